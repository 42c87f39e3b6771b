package com.zenvalix.x318.activity;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.zenvalix.x318.AppBootstrap;

/** The application: keeps the app context for the rest of the code and sets up the SDKs once. */
public class MainApplication extends Application {
    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppBootstrap.init();
    }
}
