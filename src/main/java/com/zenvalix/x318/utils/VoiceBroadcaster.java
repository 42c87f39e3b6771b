/*
 * Wraps one TextToSpeech engine and one SpeechRecognizer for the whole app. start builds the
 * engine once, and its asynchronous init sets ready; speak drops text until then. release tears
 * the engine down and clears ready, so start can build it again. The speech methods are
 * synchronized on the instance; startListening is not, and it replaces any earlier recognizer.
 */
package com.zenvalix.x318.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.data.ResultCallback;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Speaks navigation texts with the system text-to-speech engine, and listens for a spoken search
 * word with the system speech recogniser.
 */
public final class VoiceBroadcaster {

    private static final VoiceBroadcaster INSTANCE = new VoiceBroadcaster();

    private TextToSpeech tts;
    private boolean ready;
    /**
     * Counter for utterance ids; each speak takes the next value, so the ids run "utterance1",
     * "utterance2" and so on.
     */
    private int utteranceCount;
    private SpeechRecognizer recognizer;

    private VoiceBroadcaster() {
    }

    public static VoiceBroadcaster getInstance() {
        return INSTANCE;
    }

    /**
     * Prepares the speech engine (Chinese where available).
     */
    public synchronized void start() {
        if (tts != null) {
            return;
        }
        Context context = MainApplication.getAppContext();
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                synchronized (VoiceBroadcaster.this) {
                    // The tts check skips setup when release ran before the engine finished
                    // initialising; after a failed init, ready stays false and every speak is
                    // ignored.
                    if (status == TextToSpeech.SUCCESS && tts != null) {
                        tts.setLanguage(Locale.CHINESE);
                        ready = true;
                    }
                }
            }
        });
    }

    /**
     * Queues the text after what is being spoken; listener (may be null) follows its progress.
     */
    public synchronized void speak(String text, UtteranceProgressListener listener) {
        if (tts == null || !ready || text == null) {
            return;
        }
        if (listener != null) {
            // The listener is set on the engine for all later utterances and stays until it is
            // replaced; passing null keeps the previous one.
            tts.setOnUtteranceProgressListener(listener);
        }
        // QUEUE_ADD appends the text behind anything still being spoken instead of cutting it off.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, "utterance" + (++utteranceCount));
    }

    /**
     * Stops speaking and drops what is queued.
     */
    public synchronized void pause() {
        if (tts != null) {
            tts.stop();
        }
    }

    /**
     * Shuts the speech engine down; start() prepares it again.
     */
    public synchronized void release() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        // ready is cleared even when no engine existed, so speak stays silent until a new start
        // has finished initialising.
        ready = false;
    }

    /**
     * Listens once; callback.onSuccess gets the recognised text, onFailure a reason. Call on the
     * main thread.
     */
    public void startListening(Activity activity, final ResultCallback callback) {
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            // callback is used without a null check on every path, so it must not be null.
            callback.onFailure("speech recognition not available");
            return;
        }
        if (recognizer != null) {
            // Any earlier session is destroyed before a new recognizer takes the field.
            recognizer.destroy();
        }
        final SpeechRecognizer current = SpeechRecognizer.createSpeechRecognizer(activity);
        recognizer = current;
        current.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                ArrayList<String> texts = results == null ? null
                        : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // The recognizer is destroyed and cleared before the callback runs, so the
                // callback can start a new listen at once.
                finish(current);
                if (texts == null || texts.isEmpty()) {
                    callback.onFailure("nothing recognised");
                } else {
                    // Only the first candidate in the result list is passed on.
                    callback.onSuccess(texts.get(0));
                }
            }

            @Override
            public void onError(int error) {
                finish(current);
                callback.onFailure("speech recognition error " + error);
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Locale.CHINA.toString() gives "zh_CN".
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.CHINA.toString());
        current.startListening(intent);
    }

    private void finish(SpeechRecognizer done) {
        done.destroy();
        // Only the recognizer still held in the field is cleared, so a late result from an older
        // session never drops a newer one.
        if (recognizer == done) {
            recognizer = null;
        }
    }
}
