package com.zenvalix.x318.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network state and the download callback.
 */
public final class NetworkUtils {

    private static final int TYPE_NONE = 0;
    private static final int TYPE_WIFI = 1;
    private static final int TYPE_MOBILE = 2;

    /**
     * Progress and outcome of a file download; called on the download's thread.
     */
    public interface DownloadCallback {
        /** percent 0..100 */
        void onProgress(int percent);

        void onSuccess(File file);

        void onError(String message);
    }

    private NetworkUtils() {
    }

    /**
     * 1 on Wi-Fi, 2 on any other connected network, 0 when offline.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }
}
