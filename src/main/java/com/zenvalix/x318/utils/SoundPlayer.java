/*
 * Plays one raw sound at a time through a single shared MediaPlayer held in the player field. play
 * releases any earlier player before it creates the next one. The completion, error and
 * start-failure paths each hand their player to done, which clears the field only if that player
 * is still current. Every outcome goes through finish, which delivers the result on the main
 * thread.
 */
package com.zenvalix.x318.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.zenvalix.x318.activity.MainApplication;

/**
 * Plays short raw sounds, one at a time.
 */
public final class SoundPlayer {

    public interface SoundCallback {
        /** Called on the main thread when the sound ended (true) or could not be played (false). */
        void onComplete(boolean success);
    }

    private static final SoundPlayer INSTANCE = new SoundPlayer();

    private MediaPlayer player;

    private SoundPlayer() {
    }

    public static SoundPlayer getInstance() {
        return INSTANCE;
    }

    /**
     * Plays the raw resource, stopping a sound still playing; callback may be null.
     */
    public synchronized void play(int rawRes, final SoundCallback callback) {
        // Releasing here drops a sound that is still playing without calling its callback, so only
        // the new sound's callback can fire.
        release();
        Context context = MainApplication.getAppContext();
        final MediaPlayer mediaPlayer;
        try {
            mediaPlayer = MediaPlayer.create(context, rawRes);
        } catch (RuntimeException e) {
            LogUtils.logError("SoundPlayer", e);
            finish(callback, false);
            return;
        }
        // create reports a resource it cannot prepare by returning null rather than by throwing.
        if (mediaPlayer == null) {
            finish(callback, false);
            return;
        }
        player = mediaPlayer;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                done(mp);
                finish(callback, true);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                done(mp);
                finish(callback, false);
                // Returning true marks the error as handled, so the completion listener does not
                // also run and the callback fires once.
                return true;
            }
        });
        try {
            mediaPlayer.start();
        } catch (RuntimeException e) {
            LogUtils.logError("SoundPlayer", e);
            done(mediaPlayer);
            finish(callback, false);
        }
    }

    private synchronized void done(MediaPlayer mp) {
        // A player already replaced by a later play is still released, but the newer player stays
        // in the field.
        if (player == mp) {
            player = null;
        }
        mp.release();
    }

    private synchronized void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private static void finish(final SoundCallback callback, final boolean success) {
        if (callback == null) {
            return;
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(success);
            }
        });
    }
}
