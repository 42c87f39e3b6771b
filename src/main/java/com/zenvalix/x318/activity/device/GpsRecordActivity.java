/*
 * Draws a ride track on a map from location fixes delivered by the shared LocationData object
 * after the user taps sync. Each fix extends the blue polyline and the raw coordinate list in
 * lineLocation, adds a marker whose info window shows the path length so far, and recenters the
 * camera. syncListener shows a progress dialog from onSyncStart until onSyncFinish or a connection
 * error. The MapView must receive the activity's lifecycle calls, and its onCreate must run before
 * initMap asks it for the map.
 */
package com.zenvalix.x318.activity.device;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.ble.BleConnectionManager;
import com.zenvalix.x318.ble.LocationData;
import com.zenvalix.x318.model.LineLocationModel;
import com.zenvalix.x318.model.RideRecordModel;
import com.zenvalix.x318.service.DeviceBindUtil;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.widget.DialogManager;
import com.zenvalix.x318.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Map screen for a ride track. The listener below draws each point of the box's GPS log as it
 * arrives (registered in onCreate, removed in onDestroy).
 */
public class GpsRecordActivity extends BaseActivity implements AMap.OnMapLoadedListener {
    /**
     * This is a relative step. zoomBy adds 3 levels to whatever zoom the map currently has rather
     * than setting an absolute level.
     */
    private static final float zoomStep = 3f;
    private MapView mapView;
    private AMap map;
    private Polyline trackLine;
    private List<LatLng> trackPoints;
    private LineLocationModel lineLocation;

    private HashMap<Long, RideRecordModel> rideRecords;
    private LoadingDialog syncDialog;

    private LocationData.LocationListener syncListener = new LocationData.LocationListener() {

        @Override
        public void onSyncStart() {
            // The dialog is kept in a field so that onLocationReceived can update its text and
            // closeSyncDialog can cancel it.
            syncDialog = LoadingDialog.show(GpsRecordActivity.this, getString(R.string.synchronizing));
        }

        @Override
        public void onConnectionChanged(BleConnectionManager.ConnectionState state, BleConnectionManager.BindError error) {
            // A link error ends a running sync; the box is asked to be switched on.
            if (state == BleConnectionManager.ConnectionState.ERR) {
                closeSyncDialog();
                ToastUtils.show(R.string.connect_fail_check_box_start);
            }
        }

        @Override
        public void onLocationReceived(LocationData.Fix fix, int progress) {
            // The progress value is appended as is, so 42 gives the synchronizing text followed by
            // "42%". When no dialog is open the fix is still drawn.
            if (syncDialog != null) {
                syncDialog.setMessage(getString(R.string.synchronizing) + progress + "%");
            }
            // Every fix both extends the track and recenters the view on the newest point.
            addTrackPoint(new LatLng(fix.latitude, fix.longitude));
            moveCameraTo(fix.latitude, fix.longitude);
        }

        @Override
        public void onSyncFinish() {
            closeSyncDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_record);

        mapView = (MapView) findViewById(R.id.map);
        // The MapView gets the saved state here, before initMap calls getMap. The same Bundle is
        // written back in onSaveInstanceState.
        mapView.onCreate(savedInstanceState);

        initMap();
        // The listener is added after initMap, so any fix that arrives finds map, trackPoints and
        // lineLocation already set.
        LocationData.getInstance().addListener(syncListener);
    }

    private void initMap() {
        rideRecords = new HashMap<>();
        // Map settings and the load listener are applied only while no map is held. The lists
        // below are created on every call.
        if (map == null) {
            map = mapView.getMap();
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
            map.setOnMapLoadedListener(this);
        }
        map.moveCamera(CameraUpdateFactory.zoomBy(zoomStep));
        trackPoints = new ArrayList<>();
        lineLocation = new LineLocationModel();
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
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops further sync callbacks from drawing onto this activity's map
        // once it is destroyed.
        LocationData.getInstance().removeListener(syncListener);
        mapView.onDestroy();
    }

    @Override
    public void onMapLoaded() {
        handleStartTime(new Date());
    }

    public void onMapTypeClick(View view) {
        DialogManager.with(this).setMapTypeListener(new DialogManager.MapTypeListener() {
            @Override
            public void onMapTypeSelected(int itemId) {
                // Only the two listed item ids change the map type. Any other id leaves it as it
                // is.
                switch (itemId) {
                    case R.id.item_2d:
                        map.setMapType(AMap.MAP_TYPE_NORMAL);
                        break;
                    case R.id.item_satellite:
                        map.setMapType(AMap.MAP_TYPE_SATELLITE);
                        break;
                }
            }
        });
    }

    public void onSyncClick(View view) {
        // The sync only starts here. Progress, points and the end of the sync come back through
        // syncListener.
        LocationData.getInstance().sync(DeviceBindUtil.getAccount());
    }

    private void closeSyncDialog() {
        // The field is cleared so later progress callbacks skip the dialog, and a second close
        // does nothing.
        if (syncDialog != null) {
            syncDialog.cancel();
            syncDialog = null;
        }
    }

    private void handleStartTime(Date startTime) {
    }

    /**
     * 移动镜头到坐标位置
     */
    public void moveCameraTo(double latitude, double longitude) {
        LatLng latLng = new LatLng(latitude, longitude);
        // changeLatLng moves only the center and keeps the current zoom.
        map.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
    }

    private void addTrackPoint(LatLng point) {
        // The polyline is created on the first point and reused for every later point.
        if (trackLine == null) {
            PolylineOptions options = new PolylineOptions();
            options.color(Color.BLUE);
            trackLine = map.addPolyline(options);
        }
        // lineLocation keeps each point as a {latitude, longitude} pair, in step with trackPoints.
        lineLocation.getLatLons().add(new double[]{point.latitude, point.longitude});
        trackPoints.add(point);
        // The whole list is passed on each call, so the line is redrawn through every point so
        // far.
        trackLine.setPoints(trackPoints);
        Marker marker = addPointMarker(point);
        marker.setTitle(getString(R.string.distance));
        // The length is summed over every segment of the polyline on each call. For segments of
        // 120.0 m and 80.3 m the snippet reads "200.3m". A single point is labelled as the start
        // point instead, and the distance is not set.
        List<LatLng> linePoints = trackLine.getPoints();
        if (linePoints.size() == 1) {
            marker.setSnippet(getString(R.string.start_point));
        } else {
            float distance = 0;
            for (int i = 0; i < linePoints.size() - 1; i++) {
                distance += AMapUtils.calculateLineDistance(linePoints.get(i), linePoints.get(i + 1));
            }
            // String.format uses the default locale, so the decimal separator follows the device
            // settings.
            marker.setSnippet(String.format("%.1fm", distance));
            lineLocation.setDistance(distance);
        }
        marker.showInfoWindow();
    }

    private Marker addPointMarker(LatLng point) {
        // The markers are draggable and flat and keep the default icon. The position is set after
        // the marker is added.
        MarkerOptions options = new MarkerOptions();
        options.draggable(true);
        options.setFlat(true);
        options.setGps(false);
        Marker marker = map.addMarker(options);
        marker.setPosition(point);
        return marker;
    }

}
