package com.zenvalix.x318.utils;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.zenvalix.x318.activity.MainApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared phone locating for the map screens, on the AMap location client. Every result goes to
 * all listeners on the main thread (null when locating failed) and is stored in UserSession
 * (position, city, city code).
 */
public final class MapLocationManager implements AMapLocationListener {

    private static final int INTERVAL_MS = 2000;

    /** A located position. */
    public static class LocationInfo {
        public double latitude;
        public double longitude;
        public String city;
    }

    public interface LocationListener {
        /** info is null when locating failed. */
        void onLocationChanged(LocationInfo info);
    }

    private static final MapLocationManager INSTANCE = new MapLocationManager();

    private final List<LocationListener> listeners = new ArrayList<LocationListener>();
    private AMapLocationClient client;
    /** Set by requestLocation when it had to start locating: stop after the next result. */
    private boolean stopAfterResult;
    private LocationInfo lastInfo;

    private MapLocationManager() {
    }

    public static MapLocationManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addListener(LocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(LocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts continuous locating (a result every 2 s) unless it runs already.
     */
    public synchronized void startLocating() {
        stopAfterResult = false;
        if (client != null) {
            return;
        }
        Context context = MainApplication.getAppContext();
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setNeedAddress(true);
        option.setOnceLocation(false);
        option.setInterval(INTERVAL_MS);
        client = new AMapLocationClient(context);
        client.setLocationOption(option);
        client.setLocationListener(this);
        client.startLocation();
    }

    public synchronized void stopLocating() {
        stopAfterResult = false;
        if (client == null) {
            return;
        }
        client.stopLocation();
        client.unRegisterLocationListener(this);
        client.onDestroy();
        client = null;
    }

    /**
     * Delivers a current position: the last result at once when locating runs, else locating
     * starts for one result.
     */
    public synchronized void requestLocation() {
        if (client != null) {
            if (lastInfo != null) {
                deliver(lastInfo);
            }
            return;
        }
        startLocating();
        stopAfterResult = true;
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        LocationInfo info = null;
        if (location != null && location.getErrorCode() == 0) {
            info = new LocationInfo();
            info.latitude = location.getLatitude();
            info.longitude = location.getLongitude();
            info.city = location.getCity();
            UserSession session = UserSession.getInstance();
            session.setLatitude(info.latitude);
            session.setLongitude(info.longitude);
            if (!StringUtils.isEmpty(info.city)) {
                session.setCity(info.city);
                session.setCityCode(location.getCityCode());
            }
        }
        synchronized (this) {
            if (info != null) {
                lastInfo = info;
            }
            if (stopAfterResult) {
                stopLocating();
            }
        }
        deliver(info);
    }

    private void deliver(final LocationInfo info) {
        final List<LocationListener> targets;
        synchronized (this) {
            targets = new ArrayList<LocationListener>(listeners);
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (LocationListener listener : targets) {
                    listener.onLocationChanged(info);
                }
            }
        });
    }
}
