/*
 * Shows short toasts from any thread through ThreadUtils.runOnMainThread; when there is no app
 * context, the message is dropped silently.
 */
package com.zenvalix.x318.utils;

import android.content.Context;
import android.widget.Toast;

import com.zenvalix.x318.activity.MainApplication;

/**
 * Short toasts from any thread; off the main thread they are posted to it.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(int resId) {
        Context context = MainApplication.getAppContext();
        if (context == null) {
            return;
        }
        show(context.getString(resId));
    }

    public static void show(final String text) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The context is read again here, when the posted task runs on the main thread,
                // not when show was called.
                Context context = MainApplication.getAppContext();
                if (context != null) {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
