// Stand-in for the JPush SDK's on-device push service (cn.jpush.android): the push cloud
// can't be had, so whoever plays the sender (a test, a tool) hands a push for an alias in here.
// As the real service does, it delivers only when the alias is the one this device set with
// JPushInterface.setAlias: a custom message becomes the MESSAGE_RECEIVED broadcast; a
// notification is shown in the status bar (NOTIFICATION_RECEIVED broadcast), and tapping it sends
// the NOTIFICATION_OPENED broadcast with the notification's extras.
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

public final class PushDelivery {

    private static final String CHANNEL_ID = "jpush";
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private PushDelivery() {
    }

    /**
     * Delivers a custom message (the app parses it itself) to the device whose alias is this one.
     *
     * @return false when this device's alias differs (or none is set): nothing is delivered
     */
    public static boolean sendMessage(Context context, String alias, String message) {
        if (!isThisDevice(context, alias)) {
            return false;
        }
        Intent intent = appBroadcast(context, JPushInterface.ACTION_MESSAGE_RECEIVED);
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
        return true;
    }

    /**
     * Shows a notification on the device whose alias is this one.
     *
     * @param extras JSON object of the notification's key-value extras (may be null)
     * @return the notification id, or -1 when this device's alias differs (or none is set)
     */
    public static int sendNotification(Context context, String alias, String title, String content, String extras) {
        if (!isThisDevice(context, alias)) {
            return -1;
        }
        int id = NEXT_ID.getAndIncrement();
        Intent opened = appBroadcast(context, JPushInterface.ACTION_NOTIFICATION_OPENED);
        opened.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, id);
        opened.putExtra(JPushInterface.EXTRA_EXTRA, extras);
        PendingIntent tap = PendingIntent.getBroadcast(context, id, opened,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "JPush",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(tap);
        manager.notify(id, builder.build());

        Intent received = appBroadcast(context, JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        received.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, id);
        received.putExtra(JPushInterface.EXTRA_EXTRA, extras);
        context.sendBroadcast(received);
        return id;
    }

    private static boolean isThisDevice(Context context, String alias) {
        String own = context.getSharedPreferences(JPushInterface.PREFS, Context.MODE_PRIVATE)
                .getString(JPushInterface.KEY_ALIAS, null);
        return alias != null && alias.length() > 0 && alias.equals(own);
    }

    /** A broadcast for this app only, in the app's category, as the SDK sends them. */
    private static Intent appBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        return intent;
    }
}
