// Stand-in for the AMap location SDK (com.amap.api.location): locates through Android's
// LocationManager (GPS provider) and reports each fix (moved from WGS-84 to GCJ-02 inside China,
// as AMap does), or an error, as an AMapLocation to the listeners on the main thread. With
// setNeedAddress the city comes from the search stand-in's place list (amap/places.tsv).
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.PlaceData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps a single GPS-provider subscription on the main looper: startLocation registers it once,
 * and each fix must pass the started and mock checks. A fix that passes is converted to GCJ-02,
 * optionally given a city from the place list, then handed straight to every listener, while
 * errors are posted to the main thread. Unlike the AMap SDK, which can also locate by Wi-Fi and
 * cell networks, this stub never uses network positioning, so without a GPS fix it delivers no
 * position.
 */
public class AMapLocationClient {
    /** How far a district centre in the place list may be from a fix to name its city. */
    private static final double ADDRESS_REACH_METRES = 60000;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new CopyOnWriteArrayList<AMapLocationListener>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (started) {
                report(AMapLocation.error(AMapLocation.ERROR_CODE_FAILURE_NOWIFIANDAP, "GPS is not available"));
            }
        }
    };

    public AMapLocationClient(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) {
            this.option = option.copy();
        }
        if (started) {
            stopLocation();
            startLocation();
        }
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void startLocation() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    startLocation();
                }
            });
            return;
        }
        if (started) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            report(AMapLocation.error(AMapLocation.ERROR_CODE_FAILURE_NOWIFIANDAP, "no location service"));
            return;
        }
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0f, gpsListener,
                    Looper.getMainLooper());
            started = true;
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                report(AMapLocation.error(AMapLocation.ERROR_CODE_FAILURE_NOWIFIANDAP, "GPS is not available"));
            }
        } catch (SecurityException e) {
            report(AMapLocation.error(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION,
                    "missing location permission"));
        } catch (IllegalArgumentException e) {
            report(AMapLocation.error(AMapLocation.ERROR_CODE_FAILURE_NOWIFIANDAP, "no GPS provider"));
        }
    }

    public void stopLocation() {
        if (!started) {
            return;
        }
        started = false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(gpsListener);
        }
    }

    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }

    private void onFix(Location location) {
        if (!started) {
            return;
        }
        if (!option.mockEnable && location.isFromMockProvider()) {
            report(AMapLocation.error(AMapLocation.ERROR_CODE_FAILURE_SIMULATION_LOCATION,
                    "the position comes from a mock provider"));
            return;
        }
        if (option.onceLocation) {
            stopLocation();
        }
        // AMap reports positions in GCJ-02, the GPS provider in WGS-84
        AMapLocation fix = new AMapLocation(location);
        LatLng gcj = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(location.getLatitude(), location.getLongitude())).convert();
        fix.setLatitude(gcj.latitude);
        fix.setLongitude(gcj.longitude);
        if (option.needAddress) {
            PlaceData.Region region = PlaceData.get().regionAt(gcj.latitude, gcj.longitude, ADDRESS_REACH_METRES);
            if (region != null) {
                fix.city = region.city;
                fix.cityCode = region.citycode;
            }
        }
        deliver(fix);
    }

    private void report(final AMapLocation error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(error);
            }
        });
    }

    private void deliver(AMapLocation location) {
        for (AMapLocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }
}
