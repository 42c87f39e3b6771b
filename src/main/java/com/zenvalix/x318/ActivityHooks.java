package com.zenvalix.x318;

/** Runs before a screen's onCreate: makes sure the app is set up. */
public class ActivityHooks {
    public static void onBeforeCreate() {
        AppBootstrap.init();
    }
}
