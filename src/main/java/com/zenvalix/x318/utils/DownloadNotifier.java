/*
 * Shows each download as an ongoing progress notification keyed by its id, in a low-importance
 * "download" channel that the constructor creates on Android O and later; updateProgress redraws
 * it on each call and cancels it once progress reaches 100.
 */
package com.zenvalix.x318.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Shows a download's progress as a notification, one per id; it goes away at 100 %.
 */
public class DownloadNotifier {

    private static final String CHANNEL_ID = "download";

    private final Context context;
    private final NotificationManager manager;

    public DownloadNotifier(Context context) {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Updates notification id to progress percent (0..100); from 100 on it is removed.
     */
    public void updateProgress(int id, int progress) {
        // Without a notification service, updates are silently dropped.
        if (manager == null) {
            return;
        }
        // Completion removes the notification rather than showing a full bar, e.g. 100 or 120 both
        // cancel id.
        if (progress >= 100) {
            manager.cancel(id);
            return;
        }
        // Negative progress is clamped, so -5 shows "0%" and an empty bar.
        int percent = Math.max(0, progress);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(percent + "%")
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // Posting under the same id replaces the previous notification of that download.
        manager.notify(id, builder.build());
    }
}
