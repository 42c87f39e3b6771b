/*
 * Records one ride end to end on a simulated GPS. The test grants fine location and enables the
 * GPS provider, logs in and creates `LocationService`. It registers the service's binder so the
 * app's bind receives it. From the main screen, the watch tab's start button starts the service in
 * the foreground. Fixes are fed through `fix`, which idles the main looper two seconds after each
 * so the service handles it, and a second click stops recording. After the detail screen opens,
 * the test checks the uploaded line's points, distance and ride time, and that the local
 * `LineRecord` has the server's create time. `app` and `gps` must be set before `fix` or
 * `runService` is called.
 */
package com.zenvalix.x318.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.SplashFragment;
import com.zenvalix.x318.activity.person.Rides;
import com.zenvalix.x318.activity.tweet.RideDetailActivity;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.List;

public class RecordRideTest extends BackendTest {
    private Application app;
    private ShadowLocationManager gps;

    /** A GPS fix as the phone's location provider reports it. */
    private void fix(double lat, double lon, double altitude) {
        // The default accuracy is 5 m, within the 20 m limit for a track point.
        fix(lat, lon, altitude, 5);
    }

    private void fix(double lat, double lon, double altitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        location.setSpeed(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        // Advancing the looper clock runs the service's posted work. The settling time uses the
        // wall clock, so the test has to sleep for it instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted sleep becomes a test failure instead of a shortened wait.
            throw new AssertionError(e);
        }
    }

    /** The system's side: the service the app starts is created and its binder handed to the app's bind. */
    private LocationService runService() {
        // The service is only created, not started. Its binder is registered under the service's
        // component name so the app's bind gets this instance.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.get().onBind(null));
        // The same instance is returned so its foreground notification can be read.
        return service.get();
    }

    @Test
    public void aRideOnThePhonesGpsIsStoredWithItsDistanceAndDuration() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        loginAs("13800000061");
        LocationService service = runService();

        Activity main = Screens.next(Screens.launch());
        main.findViewById(R.id.watch).performClick();
        Screens.await(() -> main.findViewById(R.id.btn_watch_start) != null);
        main.findViewById(R.id.btn_watch_start).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notice);
        // Tapping the recording notification must lead to `SplashFragment`.
        assertEquals(SplashFragment.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // the first good fix only starts the 5 s settling time (on the wall clock)
        fix(30.0, 104.0, 500);
        // Just over the 5 s settling time, measured on the wall clock.
        sleep(5100);
        fix(30.0, 104.0, 500);
        fix(30.001, 104.0, 510);
        // a fix less accurate than 20 m is no track point
        fix(30.0015, 104.01, 510, 50);
        // Three fixes are kept, at latitudes 30.000, 30.001 and 30.002; the 50 m one is dropped.
        // 0.002° of latitude is about 0.002 × 111,200 m ≈ 222 m, the distance checked below.
        fix(30.002, 104.0, 505);
        // A second click on the same button stops recording and the service.
        main.findViewById(R.id.btn_watch_start).performClick();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        Activity detail = Rides.open(main, RideDetailActivity.class);
        // Each poll idles the looper 600 ms until the server has received a line.
        assertTrue(Screens.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            return !server.lines.lines.isEmpty();
        }));
        JsonObject line = server.lines.lines.values().iterator().next();
        // The line's `name` field carries the track as a JSON string, which is parsed to read its
        // points and ride time.
        JsonObject track = JsonParser.parseString(line.get("name").getAsString()).getAsJsonObject();
        assertEquals(3, track.getAsJsonArray("latLons").size());
        assertEquals(222, line.get("distance").getAsFloat(), 2);
        assertTrue(track.get("rideTimeSec").getAsInt() >= 5);
        assertTrue(Screens.await(() -> !DataManager.getInstance().getDaoSession().getLineRecordDao().queryBuilder().list().isEmpty()
                && DataManager.getInstance().getDaoSession().getLineRecordDao().queryBuilder().list().get(0).getCreateTime() != null));
        List<LineRecord> local = DataManager.getInstance().getDaoSession().getLineRecordDao().queryBuilder().list();
        // The local record must carry the create time the server stored.
        assertEquals(line.get("createTime").getAsLong(), local.get(0).getCreateTime().longValue());
    }
}
