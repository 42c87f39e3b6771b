/*
 * Runs the AMap location client inside a foreground service and turns each update into a
 * LocationData.Fix for the callback set through LocationBinder.setCallback; accepted coordinates
 * also go to UserSession. An update with an error or accuracy worse than 20 is reported with
 * status 0, while good fixes are held back during a 5-second warm-up after the first one. Every
 * update that is not held back is appended as one text line to a per-day log file. The service
 * keeps running through an ongoing notification, START_STICKY and a 20-minute wake-up alarm that
 * restarts it through onStartCommand, which then arms the next alarm.
 */
package com.zenvalix.x318.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.zenvalix.x318.ble.LocationData;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.SplashFragment;
import com.zenvalix.x318.utils.DateUtils;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.UserSession;

public class LocationService extends Service implements AMapLocationListener {
    private static final String TAG = "LocationService";
    private static final int NOTIFICATION_ID = 0x10001;
    private static final String CHANNEL_ID = "location";
    public static final int INTERVAL_MS = 1000;
    /**
     * 60 * 1000 * 20 = 1,200,000 ms, i.e. 20 minutes between self-restart alarms.
     */
    private static final int ALARM_INTERVAL_MS = 60 * 1000 * 20;

    private Context context;
    private LocationBinder binder;
    private AMapLocationClient locationClient;
    /**
     * Null until a bound client calls LocationBinder.setCallback, and again after onDestroy;
     * updates are still written to file while it is null.
     */
    private LocationCallback callback;

    // for keeping service alive
    private PowerManager.WakeLock wakeLock;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    // for filter out false fix
    private boolean firstFix = true;
    /**
     * Zero until the first good fix, whose time then starts the 5-second warm-up.
     */
    private long firstFixTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.log(TAG, "onCreate");

        context = MainApplication.getAppContext();
        binder = new LocationBinder();
        // A new service instance reaches here with a null client, so the setup below runs once per
        // instance.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(context);
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();

//设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

//设置是否返回地址信息
            mLocationOption.setNeedAddress(false);

            mLocationOption.setOnceLocation(false);

//设置是否强制刷新WIFI
            mLocationOption.setWifiScan(true);

//不允许模拟位置
            mLocationOption.setMockEnable(false);

//设置定位间隔,单位毫秒
            mLocationOption.setInterval(INTERVAL_MS);

//给定位客户端对象设置定位参数
            locationClient.setLocationOption(mLocationOption);

// 设置定位监听
            locationClient.setLocationListener(this);

//启动定位
            locationClient.startLocation();

            // The alarm delivers a plain start intent back to this service (request code 0,
            // immutable).
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, LocationService.class);
            alarmIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The wake lock is created here and touched only by acquireWakeLock and onDestroy.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "weak_lock");

            // The alarm and the foreground notification are set up only after the location client
            // has started.
            scheduleAlarm();
            startForegroundNotice();
        }
    }

    /**
     * Shows the ongoing low-importance notification and moves the service to the foreground under
     * NOTIFICATION_ID.
     */
    private void startForegroundNotice() {
        // Since Android 8 a notification needs a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "318", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle("318")
                .setContentText("KEEP ON THE WAY")
                .setOngoing(true)
                .setAutoCancel(false);

        Intent intentHome = new Intent(context, SplashFragment.class);
        PendingIntent intent = PendingIntent.getActivity(context,
                0, intentHome, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(intent);

        Notification notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private void scheduleAlarm() {
        // Cancelling first leaves at most one pending alarm, so each start moves the next wake-up
        // to 20 minutes from now.
        alarmManager.cancel(alarmIntent);

        long triggerAtMillis = System.currentTimeMillis() + ALARM_INTERVAL_MS;
        // A window length of 0 asks for delivery at triggerAtMillis itself; RTC_WAKEUP wakes the
        // device if it sleeps.
        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, triggerAtMillis, 0, alarmIntent);
    }

    /**
     * Acquire is followed at once by release, so the lock is not held past this call; isHeld skips
     * both when it is already held.
     */
    private void acquireWakeLock() {
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
            wakeLock.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.log(TAG, "onStartCommand");

        // Every start, including the one the alarm triggers, runs the wake step and re-arms the
        // alarm.
        acquireWakeLock();
        scheduleAlarm();
        // START_STICKY has the system recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.log(TAG, "onDestroy");

        // Teardown removes the notification, stops and releases the location client, cancels the
        // alarm so it cannot restart the service, and releases the wake lock.
        stopForeground(true);

        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.unRegisterLocationListener(this);
            locationClient.onDestroy();
            locationClient = null;
        }

        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
            alarmManager = null;
        }

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }

        alarmIntent = null;
        callback = null;
        binder = null;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.log(TAG, "onBind");
        // Null once onDestroy has run.
        return binder;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        LogUtils.log(TAG, "onLocationChanged");
        LocationData.Fix fix = new LocationData.Fix();

        // A fix is good when AMap reports error code 0 and accuracy at most 20; anything else
        // becomes a status-0 fix that still reaches the callback and the log.
        if (aMapLocation.getErrorCode() == 0 && !(aMapLocation.getAccuracy() > 20.0f))
        {

            // The first good fix only records its time and is dropped, as is each good fix within
            // 5000 ms of it. Example: good fixes at 0, 3000 and 6000 ms: the first two return
            // early with no callback and no log line, the third is delivered and ends the warm-up
            // for good.
            if (firstFix) {
                if (firstFixTime == 0) {
                    firstFixTime = System.currentTimeMillis();
                    return;
                } else if (System.currentTimeMillis() - firstFixTime < 5000) {
                    return;
                }
            }

            firstFix = false;

            fix.status = 1;
            fix.latitude = aMapLocation.getLatitude();
            fix.longitude = aMapLocation.getLongitude();
            fix.satellites = aMapLocation.getSatellites();
            // 精确到毫秒
            fix.time = System.currentTimeMillis();
            // AMap speed is scaled by 3.6, the factor from metres per second to km/h.
            fix.speed = aMapLocation.getSpeed() * 3.6f;
            int alt = (int) Math.round(aMapLocation.getAltitude());
            // Rounded altitudes between -5 and 0, both excluded, become 0, others are kept: -3
            // gives 0, -7 stays -7, 12 stays 12.
            fix.altitude = alt > 0 ? alt : (alt > -5 && alt < 0 ? 0 : alt);

            // Only good fixes update the shared session position; a failed one leaves the last
            // position in place.
            UserSession.getInstance().setLatitude(fix.latitude);
            UserSession.getInstance().setLongitude(fix.longitude);
        } else {
            //定位失败或精度不足
            fix.status = 0x0;
        }

        if (callback != null) {
            callback.onLocationData(fix);
        }

        // The line records the raw AMap values for every update, failed ones included, next to the
        // converted speed and the fix status.
        String string = String.format(
                "lat:%f,lon:%f,accu:%f,speed:%f,satel:%d,alt:%f,stus:%d,gpsAccuracyStatus:%d,locationType:%d,err:%d",
                aMapLocation.getLatitude(),
                aMapLocation.getLongitude(),
                aMapLocation.getAccuracy(),
                fix.speed,
                aMapLocation.getSatellites(),
                aMapLocation.getAltitude(),
                fix.status,
                aMapLocation.getGpsAccuracyStatus(),
                aMapLocation.getLocationType(),
                aMapLocation.getErrorCode());

        StringBuilder sb = new StringBuilder();
        // On an error the AMap error text is put on its own line before the entry.
        if (aMapLocation.getErrorCode() != 0) {
            sb.append(aMapLocation.getErrorInfo()).append("\n");
        }
        sb.append(DateUtils.formatTime(System.currentTimeMillis())).append(": ").append(string).append("\n");

        // One file per day, named from DateUtils.formatDate; the true flag makes writeFile append.
        String fn = "phone_gps_" + DateUtils.formatDate(System.currentTimeMillis()) + ".txt";
        FileUtils.writeFile(fn, sb.toString(), true);
    }

    /**
     * Implemented by the bound client and called once for each update that is not held back.
     */
    public interface LocationCallback {
        void onLocationData(LocationData.Fix fix);
    }

    /**
     * setCallback replaces any previous callback, so only one listener receives fixes.
     */
    public class LocationBinder extends Binder {
        public void setCallback(LocationCallback callback) {
            LocationService.this.callback = callback;
        }
    }
}
