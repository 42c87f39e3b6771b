/*
 * Shows one SOS position on a map with a bike marker and its address, and offers navigation to it
 * in an external map app. readIntentExtras takes the coordinates, address and name from intent
 * extras; missing coordinates fall back to the last longitude and latitude held by UserSession.
 * readIntentExtras must run before initMap, because initMap places the marker and camera from
 * those fields. The navigation icon opens an action sheet whose items depend on which of two map
 * packages are installed, with a web map item when neither is.
 */
package com.zenvalix.x318.activity.device;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.utils.MapBoundsUtils;
import com.zenvalix.x318.utils.ShareUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.ActionSheetDialog;

public class SosLocationDetailActivity extends BaseActivity implements View.OnClickListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener {

    /**
     * This is a relative step that zoomBy adds to the map's current zoom level.
     */
    private static final float DEFAULT_ZOOM = 5f;
    /**
     * readIntentExtras fills these fields, and initMap and the navigation items read them.
     */
    double logitude, latitude;
    String address;
    String sosName;
    TextView addressView;
    TextView subAddressView;
    TextView titleView;
    ImageView naviView;
    private MapView mapView;
    private AMap map;
    private Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_location);

        mapView = (MapView) findViewById(R.id.map);
        addressView = (TextView) findViewById(R.id.tv_address);
        subAddressView = (TextView) findViewById(R.id.tv_sub_address);
        titleView = (TextView) findViewById(R.id.tv_title);
        naviView = (ImageView) findViewById(R.id.iv_navi);
        naviView.setOnClickListener(this);

        mapView.onCreate(savedInstanceState);

        readIntentExtras();
        initMap();
    }

    private void readIntentExtras() {
        // getDoubleExtra returns the session value only when the key is absent from the intent.
        logitude = getIntent().getDoubleExtra("key_logitude", UserSession.getInstance().getLongitude());
        latitude = getIntent().getDoubleExtra("key_latitude", UserSession.getInstance().getLatitude());
        address = getIntent().getStringExtra("key_location");
        sosName = getIntent().getStringExtra("key_sosName");
        // An empty or missing name keeps the layout's default title.
        if (sosName != null && !sosName.equals("")) {
            // The title is the name, then " 的", then the detail string.
            titleView.setText(sosName + " 的" + getString(R.string.sos_location_detail));
        }
    }

    private void initMap() {
        map = mapView.getMap();
        // The location button, zoom controls, tilt and rotation are all turned off, leaving pan
        // and pinch zoom.
        UiSettings settings = map.getUiSettings();
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setRotateGesturesEnabled(false);
        map.setOnMapLoadedListener(this);
        map.setOnMarkerClickListener(this);

        // LatLng takes latitude first, so the fields are passed in the reverse of their declared
        // order.
        LatLng ownLatLng = new LatLng(latitude, logitude);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.draggable(true);
        markerOptions.setFlat(true);
        markerOptions.setGps(false);
        // The icon is centered on the point and drawn above lower z-index overlays.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.zIndex(100);
        markerOptions.position(ownLatLng);
        markerOptions.icon(BitmapDescriptorFactory
                .fromResource(R.drawable.a_static_bike));

        marker = map.addMarker(markerOptions);
        // Both camera moves apply at once without animation: first the zoom step, then the center.
        map.moveCamera(CameraUpdateFactory.zoomBy(DEFAULT_ZOOM));
        map.moveCamera(CameraUpdateFactory.changeLatLng(ownLatLng));

        addressView.setText(address);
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
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_navi:
                showNaviDialog();
                break;
        }
    }

    private void showNaviDialog() {
        ActionSheetDialog.Builder builder = new ActionSheetDialog.Builder(this);

        // This item passes the coordinates to openGaodeMap as strings made by concatenation, for
        // example 30.5 becomes "30.5", along with the address.
        if (ShareUtils.isAppInstalled(this, "com.autonavi.minimap")) {
            builder.addItem(getString(R.string.gd_map), Color.DKGRAY, new ActionSheetDialog.OnItemClickListener() {

                @Override
                public void onClick() {
                    MapBoundsUtils.openGaodeMap(SosLocationDetailActivity.this, latitude + "", logitude + "", address);

                }
            });
        }
        if (ShareUtils.isAppInstalled(this, "com.baidu.BaiduMap")) {

            builder.addItem(getString(R.string.bd_map), Color.DKGRAY, new ActionSheetDialog.OnItemClickListener() {

                @Override
                public void onClick() {
                    try {
                        // toBaiduCoordinate is expected to return "lat,lon". Any exception, such
                        // as a missing comma or a bad number, is caught and printed, and the tap
                        // then does nothing more.
                        String latLng = MapBoundsUtils.toBaiduCoordinate(latitude, logitude);
                        String[] poi = latLng.split(",");
                        String lat = poi[0];
                        String lon = poi[1];
                        MapBoundsUtils.openBaiduMap(SosLocationDetailActivity.this, Double.parseDouble(lat), Double.parseDouble(lon));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
        // The web item is added only when neither package is installed, so the sheet always has at
        // least one item.
        if (!ShareUtils.isAppInstalled(this, "com.autonavi.minimap") && !ShareUtils.isAppInstalled(this, "com.baidu.BaiduMap")) {
            builder.addItem(getString(R.string.bd_map_web), Color.DKGRAY, new ActionSheetDialog.OnItemClickListener() {

                @Override
                public void onClick() {
                    try {
                        String latLng = MapBoundsUtils.toBaiduCoordinate(latitude, logitude);
                        String[] poi = latLng.split(",");
                        String lat = poi[0];
                        String lon = poi[1];
                        MapBoundsUtils.openBaiduWebMap(SosLocationDetailActivity.this, Double.parseDouble(lat), Double.parseDouble(lon), address);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        builder.create().show();
    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves the marker click to the map's default handling.
        return false;
    }
}
