/*
 * Runs turn-by-turn guidance with the AMap navigation library along a route passed in as JSON,
 * feeding it positions from LocationData instead of the phone's own GPS. onCreate sets up the
 * view, the voice player and external GPS mode and parses the route; onInitNaviSuccess calculates
 * a route, onCalculateRouteSuccess starts guidance once, and onStartNavi then subscribes to
 * location fixes. Each fix is turned into an android Location by updateLocation with a computed
 * speed and the latest sensor bearing. Spoken guidance texts go to VoiceBroadcaster.
 */
package com.zenvalix.x318.activity.tweet;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.ble.BleConnectionManager;
import com.zenvalix.x318.ble.LocationData;
import com.zenvalix.x318.model.LineLocationModel;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.CoordinateUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.utils.VoiceBroadcaster;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NaviActivity extends BaseActivity implements AMapNaviListener, AMapNaviViewListener {
    private static final String TAG = "NaviActivity";
    /**
     * Intent extra holding a LineLocationModel as JSON; its latLons give start and end and its
     * throughLatLons give waypoints.
     */
    public static final String EXTRA_LOCATIONS = "locations";

    private AMapNaviView mapView;
    private AMapNavi navi;
    private VoiceBroadcaster player;
    private LineLocationModel locations;

    /**
     * Previous fix, used only to compute the speed of the next one; cleared in onCreate so the
     * first fix reports speed 0.
     */
    private LocationData.Fix lastFix;
    /**
     * Latest bearing from sensor events of type 3; written on an EventBus background thread and
     * read whenever a fix is handed to navigation.
     */
    private float mAngle;
    /**
     * Keeps startNavi to a single call even when routes are calculated again.
     */
    private boolean naviStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navi);

        mapView = findViewById(R.id.navi_view);
        // The map view must receive each lifecycle call of the activity, which onResume, onPause
        // and onDestroy pass on.
        mapView.onCreate(savedInstanceState);
        mapView.setAMapNaviViewListener(this);

        player = VoiceBroadcaster.getInstance();
        // The player is started here, paused in onPause and released in onDestroy.
        player.start();

        navi = AMapNavi.getInstance(getApplicationContext());
        // positions come from the device, not from the phone's GPS
        navi.setIsUseExtraGPSData(true);
        navi.addAMapNaviListener(this);

        lastFix = null;
        // May leave locations without a route; onInitNaviSuccess checks for that before
        // calculating anything.
        locations = JsonUtils.fromJson(getIntent().getStringExtra(EXTRA_LOCATIONS), LineLocationModel.class);
        EventBus.getDefault().register(this);
    }

    /**
     * EventBus delivers these events on a background thread, not the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSensorChangedEvent(AppEvents.SensorEvent event) {
        if (event.type == 3) {
            mAngle = event.value;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        player.pause();
    }

    /**
     * Stops and destroys navigation, releases the player, removes the location listener so no
     * further fixes reach the destroyed navigation, and unregisters from EventBus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        navi.stopNavi();
        navi.destroy();
        player.release();
        LocationData.getInstance().removeListener(locationListener);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNaviViewLoaded() {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

    }

    @Override
    public void OnUpdateTrafficFacility(TrafficFacilityInfo trafficFacilityInfo) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

    }

    @Override
    public void onTrafficStatusUpdate() {

    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

    }

    @Override
    public void onGetNavigationText(int i, String s) {
        // Guidance texts from this two-argument callback are spoken; the one-argument variant
        // further down is left empty, so each text is spoken through this one.
        player.speak(s, null);
    }

    @Override
    public void onEndEmulatorNavi() {

    }

    @Override
    public void onArriveDestination() {

    }

    @Override
    public void onCalculateRouteFailure(int i) {

    }

    @Override
    public void onReCalculateRouteForYaw() {

    }

    @Override
    public void onReCalculateRouteForTrafficJam() {

    }

    @Override
    public void onArrivedWayPoint(int i) {

    }

    @Override
    public void onGpsOpenStatus(boolean b) {

    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {

    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {

    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] aMapServiceAreaInfos) {

    }

    @Override
    public void showCross(AMapNaviCross aMapNaviCross) {

    }

    @Override
    public void hideCross() {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

    }

    @Override
    public void hideLaneInfo() {

    }

    @Override
    public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {

    }

    @Override
    public void onNaviCancel() {
        // Cancelling guidance closes the screen.
        finish();
    }

    @Override
    public boolean onNaviBackClick() {
        return false;
    }

    @Override
    public void onNaviMapMode(int i) {

    }

    @Override
    public void onNaviTurnClick() {

    }

    @Override
    public void onNextRoadClick() {

    }

    @Override
    public void notifyParallelRoad(int i) {

    }

    @Override
    public void onStartNavi(int i) {
        // Removing before adding keeps the listener from being registered twice if guidance is
        // started again.
        LocationData.getInstance().removeListener(locationListener);
        LocationData.getInstance().addListener(locationListener);

        // feed the last known position right away; none is known before the first location (0,0),
        // which would route from the equator
        if (UserSession.getInstance().getLatitude() == 0 && UserSession.getInstance().getLongitude() == 0) {
            return;
        }
        // The seed fix is converted by CoordinateUtils.convert, stamped with the current time and
        // sent with a speed of 5 m/s; lastFix stays unset, so the next real fix reports speed 0.
        LocationData.Fix fix = new LocationData.Fix();
        double[] latLon = CoordinateUtils.convert(UserSession.getInstance().getLatitude(), UserSession.getInstance().getLongitude());
        fix.latitude = latLon[0];
        fix.longitude = latLon[1];
        fix.time = System.currentTimeMillis();
        updateLocation(fix, 5);
    }

    @Override
    public void onNaviSetting() {

    }

    @Override
    public void onLockMap(boolean b) {

    }

    @Override
    public void onScanViewButtonClick() {

    }

    @Override
    public void onInitNaviFailure() {

    }

    @Override
    public void onInitNaviSuccess() {
        // Only the first and last latLons entries are used, as start and end. Intermediate routing
        // comes only from throughLatLons. Without a route there is nothing to calculate.
        if (locations == null || locations.latLons == null || locations.latLons.isEmpty()) {
            return;
        }
        List<double[]> latLons = locations.latLons;
        // Each entry is a pair of latitude then longitude.
        NaviLatLng start = new NaviLatLng(latLons.get(0)[0], latLons.get(0)[1]);
        NaviLatLng end = new NaviLatLng(latLons.get(latLons.size() - 1)[0], latLons.get(latLons.size() - 1)[1]);
        List<NaviLatLng> startPoints = new ArrayList<>();
        startPoints.add(start);
        List<NaviLatLng> endPoints = new ArrayList<>();
        endPoints.add(end);
        List<NaviLatLng> wayPoints = new ArrayList<>();
        for (double[] points : locations.throughLatLons) {
            wayPoints.add(new NaviLatLng(points[0], points[1]));
        }
        // With at least one waypoint a drive route through them is calculated; otherwise a ride
        // route from start straight to end.
        if (wayPoints.size() > 0) {
            navi.calculateDriveRoute(startPoints, endPoints, wayPoints, 2);
        } else {
            navi.calculateRideRoute(start, end);
        }
    }

    @Override
    public void onCalculateRouteSuccess(int[] ints) {
        // Guidance starts with the first route; a route calculated again (off the route) goes on.
        if (!naviStarted) {
            naviStarted = true;
            navi.startNavi(NaviType.GPS);
        }
    }

    @Override
    public void onGetNavigationText(String s) {

    }

    @Override
    public void onPlayRing(int i) {

    }

    private LocationData.LocationListener locationListener = new LocationData.LocationListener() {
        @Override
        public void onFixUpdated(LocationData.Fix fix, int mode) {
            // Example: two fixes 50 m apart and 5000 ms apart give 10 m/s. Fixes with equal times
            // give 0 instead of dividing by zero.
            LatLng destination = new LatLng(fix.latitude, fix.longitude);
            float speed;
            // speed in m/s from the distance to the previous fix
            if (lastFix != null) {
                LatLng source = new LatLng(lastFix.latitude, lastFix.longitude);
                float distance = AMapUtils.calculateLineDistance(source, destination);
                long time = fix.time - lastFix.time;
                speed = time > 0 ? distance / (time / 1000.0f) : 0;
            } else {
                speed = 0;
            }
            lastFix = fix;
            updateLocation(fix, speed);
        }

        @Override
        public void onConnectionChanged(BleConnectionManager.ConnectionState state, BleConnectionManager.BindError bindError) {

        }

        @Override
        public void onSignalLost() {

        }

        @Override
        public void onSignalRestored() {

        }
    };

    /**
     * Builds a GPS-provider Location with accuracy fixed at 1 and bearing from mAngle, and hands
     * it to navigation, which takes it because external GPS data was enabled in onCreate.
     */
    public void updateLocation(LocationData.Fix fix, float speedInMS) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(fix.longitude);
        location.setLatitude(fix.latitude);
        location.setSpeed(speedInMS);
        location.setAccuracy(1);
        location.setBearing(mAngle);
        location.setTime(fix.time);
        navi.setExtraGPSData(location);
    }
}
