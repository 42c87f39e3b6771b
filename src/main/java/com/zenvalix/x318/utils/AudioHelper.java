package com.zenvalix.x318.utils;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Phone audio routing and music control.
 */
public final class AudioHelper {

    private AudioHelper() {
    }

    /**
     * Routes call audio to the loudspeaker (true) or back to the earpiece or headset (false).
     */
    public static void setSpeakerMode(Context context, boolean speakerOn) {
        AudioManager manager = audioManager(context);
        if (manager != null) {
            manager.setSpeakerphoneOn(speakerOn);
        }
    }

    /**
     * Resumes (true) or pauses (false) the music player, as a headset's media key would.
     */
    public static void setMusicPlaying(Context context, boolean playing) {
        AudioManager manager = audioManager(context);
        if (manager == null) {
            return;
        }
        int keyCode = playing ? KeyEvent.KEYCODE_MEDIA_PLAY : KeyEvent.KEYCODE_MEDIA_PAUSE;
        manager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        manager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static AudioManager audioManager(Context context) {
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
