/*
 * Captures 8000 Hz mono 16-bit PCM from the microphone on a background thread and streams each
 * chunk it reads to a Flutter event sink. start() builds the AudioRecord, sets the capturing flag
 * and launches readLoop. readLoop copies every read into a new array and posts it to the main
 * looper, where sendChunk passes it to the sink that onListen stored. stop() clears the flag,
 * waits up to 500 ms for the thread, then stops and releases the record; onCancel and dispose both
 * go through it. The capturing flag makes a second start() do nothing while capture runs, and it
 * is what ends the loop.
 */
package app.audio;

import io.flutter.Log;

import io.flutter.plugin.common.EventChannel;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

public class AudioCaptureHandler implements EventChannel.StreamHandler {
   public AudioRecord audioRecord;
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   public EventChannel.EventSink eventSink;
   public final AtomicBoolean capturing = new AtomicBoolean(false);
   public Thread captureThread;

   @Override
   public void onListen(Object arguments, EventChannel.EventSink events) {
      this.eventSink = events;
   }

   @Override
   public void onCancel(Object arguments) {
      // Capture stops before the sink is cleared. Chunks already posted to the main thread may run
      // after this; sendChunk's null check drops them.
      this.stop();
      this.eventSink = null;
   }

   public void dispose() {
      this.stop();
   }

   public final int computeBufferSize() {
      int minBuffer = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      // At 8000 samples per second and 2 bytes per sample, 320 bytes is 20 ms of audio. The floor
      // also applies when getMinBufferSize returns a negative error code, e.g. max(-2, 320) = 320.
      return Math.max(minBuffer, 320);
   }

   public void start() {
      if (!this.capturing.get()) {
         int bufferSize = this.computeBufferSize();
         this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
               AudioFormat.ENCODING_PCM_16BIT, bufferSize);
         // On failure, capturing stays false and the record is released at once, so a retry does not
         // overwrite it unreleased.
         if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("AudioCapture", "AudioRecord failed to initialize");
            this.audioRecord.release();
            this.audioRecord = null;
            if (this.eventSink != null) {
               this.eventSink.error("INIT_FAILED", "AudioRecord init failed", null);
            }

         } else {
            // The flag is set before the thread starts, so readLoop's first check already sees
            // true.
            this.capturing.set(true);
            this.audioRecord.startRecording();
            this.captureThread = new Thread(() -> {
               this.readLoop(bufferSize);
            });
            this.captureThread.setName("AudioCapture-Thread");
            this.captureThread.start();
            Log.d("AudioCapture", "Capture started, buffer=" + bufferSize);
         }
      }
   }

   public final void readLoop(int bufferSize) {
      byte[] buffer = new byte[bufferSize];

      while(this.capturing.get()) {
         // read reports the bytes it filled, or a negative error code; only positive counts are
         // forwarded, and the loop keeps reading either way.
         int read = this.audioRecord.read(buffer, 0, bufferSize);
         if (read > 0) {
            // A copy is needed because the buffer is reused by the next read while the posted
            // chunk is still waiting on the main thread.
            byte[] chunk = new byte[read];
            System.arraycopy(buffer, 0, chunk, 0, read);
            // Deliver chunks to the event sink on the main thread.
            this.mainHandler.post(() -> {
               this.sendChunk(chunk);
            });
         }
      }

   }

   public final void sendChunk(byte[] chunk) {
      if (this.eventSink != null) {
         this.eventSink.success(chunk);
      }

   }

   public void stop() {
      // Clearing the flag first lets readLoop exit at its next check; join then waits at most 500
      // ms for that.
      this.capturing.set(false);
      if (this.captureThread != null) {
         try {
            this.captureThread.join(500L);
         } catch (InterruptedException e) {
            // Restores the interrupt status swallowed by join so callers can still see it.
            Thread.currentThread().interrupt();
         }

         this.captureThread = null;
      }

      if (this.audioRecord != null) {
         try {
            // Stop and release are caught separately so release still runs if stop throws.
            if (this.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
               this.audioRecord.stop();
            }
         } catch (Exception e) {
            Log.e("AudioCapture", "Error stopping AudioRecord", e);
         }

         try {
            this.audioRecord.release();
         } catch (Exception e) {
            Log.e("AudioCapture", "Error releasing AudioRecord", e);
         }

         this.audioRecord = null;
      }

      Log.d("AudioCapture", "Capture stopped");
   }
}
