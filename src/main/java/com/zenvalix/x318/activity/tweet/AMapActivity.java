package com.zenvalix.x318.activity.tweet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.roadbook.SaveRoadBookActivity;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.model.LineLocationModel;
import com.zenvalix.x318.model.LineRecordInfoModel;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.MapBoundsUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * A route on the full-screen map: polyline, start and end markers, camera fitted to it. The route
 * is LineLocationModel JSON read from the text file named by the "locations_file" extra.
 * <p>
 * With "enable", "enable_line" or "make_line" the route can be edited: each tap on the map appends
 * a point, and confirm writes the route back to the locations file, takes
 * a map screenshot (when the caller passed "ride_line_img" or makes a line) and returns result 1
 * with "distance" (float, metres), "locations_file" and "ride_line_img". With "make_line" the
 * route first goes to SaveRoadBookActivity (title and note, upload), as AMapInfoActivity does; the
 * result is set when that screen posts FinishEvent.
 */
public class AMapActivity extends BaseActivity implements AMap.OnMapLoadedListener, AMap.OnMapClickListener {
    public static final String EXTRA_LOCATIONS_FILE = "locations_file";
    public static final String EXTRA_ENABLE = "enable";
    public static final String EXTRA_ENABLE_LINE = "enable_line";
    public static final String EXTRA_MAKE_LINE = "make_line";
    public static final String EXTRA_RIDE_LINE_IMG = "ride_line_img";
    public static final String EXTRA_DISTANCE = "distance";
    public static final String EXTRA_SERVER_ID = "serverId";
    public static final String EXTRA_LINE_RECORD = "key_line_record";
    /** Result code of a confirmed route. */
    public static final int RESULT_LINE = 1;
    private static final String TEMP_LATLONS = "temp_latlons";
    /** Padding in pixels around the route when the camera is fitted to it. */
    private static final int ROUTE_PADDING = 80;

    private MapView mapView;
    private AMap aMap;
    private TextView distanceText;

    private boolean editable;
    private boolean makeLine;
    private long lineServerId;
    private LineRecord lineRecord;
    private String rideLineImage;
    private String locationsFile;

    /** The loaded model; its other fields (info points, times ...) are kept when the route is saved. */
    private LineLocationModel lineLocation;
    /** The route's points as stored ([0] latitude, [1] longitude) and as map positions, index for index. */
    private final List<double[]> latLons = new ArrayList<double[]>();
    private final List<LatLng> points = new ArrayList<LatLng>();
    /** Metres from the first point to the point of the same index. */
    private final List<Float> distances = new ArrayList<Float>();

    private Polyline routePolyline;
    private Marker startMarker;
    private Marker endMarker;

    private boolean saving;
    private LoadingDialog waitDialog;
    /** With make_line: the result to return once SaveRoadBookActivity has saved the road book. */
    private Intent pendingResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amapactivity_map);
        mapView = findViewById(R.id.amap_map);
        mapView.onCreate(savedInstanceState);
        distanceText = findViewById(R.id.amap_distance);

        Intent intent = getIntent();
        makeLine = intent.getBooleanExtra(EXTRA_MAKE_LINE, false);
        editable = makeLine || intent.getBooleanExtra(EXTRA_ENABLE, false)
                || intent.getBooleanExtra(EXTRA_ENABLE_LINE, false);
        rideLineImage = intent.getStringExtra(EXTRA_RIDE_LINE_IMG);
        lineServerId = intent.getLongExtra(EXTRA_SERVER_ID, 0);
        lineRecord = intent.getParcelableExtra(EXTRA_LINE_RECORD);
        // "tweet_serverId" and "key_is_fix_line" are sent by the callers but need nothing here
        // (the route comes from the locations file; a fixed road book keeps its server id through
        // "serverId").
        locationsFile = intent.getStringExtra(EXTRA_LOCATIONS_FILE);
        if (StringUtils.isEmpty(locationsFile)) {
            locationsFile = TEMP_LATLONS;
        }
        loadRoute(intent.getStringExtra(EXTRA_LOCATIONS_FILE));

        if (editable) {
            ((TextView) findViewById(R.id.amap_title)).setText(makeLine ? "绘制路书" : "绘制路线");
            findViewById(R.id.amap_confirm).setVisibility(View.VISIBLE);
        }
        if (makeLine) {
            EventBus.getDefault().register(this);
        }
        initMap();
        updateDistanceText();
    }

    /** Reads the route from the named file; a missing or unreadable file gives an empty route. */
    private void loadRoute(String fileName) {
        lineLocation = fileName == null ? null
                : JsonUtils.fromJson(FileUtils.readFile(fileName), LineLocationModel.class);
        if (lineLocation == null) {
            lineLocation = new LineLocationModel();
        }
        if (lineLocation.getLatLons() != null) {
            for (double[] latLon : lineLocation.getLatLons()) {
                if (latLon != null && latLon.length >= 2) {
                    appendPoint(latLon, new LatLng(latLon[0], latLon[1]));
                }
            }
        }
    }

    private void initMap() {
        aMap = mapView.getMap();
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setScaleControlsEnabled(true);
        aMap.setOnMapLoadedListener(this);
        if (editable) {
            aMap.setOnMapClickListener(this);
        }
    }

    @Override
    public void onMapLoaded() {
        drawRoute();
        if (points.isEmpty()) {
            double latitude = UserSession.getInstance().getLatitude();
            double longitude = UserSession.getInstance().getLongitude();
            if (latitude != 0 || longitude != 0) {
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(latitude, longitude)));
            }
        } else {
            fitCameraToRoute();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (!editable || saving) {
            return;
        }
        appendPoint(new double[]{latLng.latitude, latLng.longitude}, latLng);
        drawRoute();
        updateDistanceText();
    }


    /** Layout handler of the confirm button (edit mode only). */
    public void onConfirmClick(View view) {
        if (!editable || saving) {
            return;
        }
        if (makeLine && points.size() < 2) {
            ToastUtils.show("请在地图上点选至少两个路线点");
            return;
        }
        saving = true;
        final float distance = getDistance();
        if (distance > 0) {
            lineLocation.setLatLons(new ArrayList<double[]>(latLons));
            lineLocation.latLonCount = latLons.size();
            lineLocation.setDistance(distance);
            FileUtils.writeFile(locationsFile, JsonUtils.toJson(lineLocation));
        }
        boolean wantsImage = makeLine || getIntent().hasExtra(EXTRA_RIDE_LINE_IMG);
        if (!wantsImage || points.size() < 2) {
            deliver(distance);
            return;
        }
        waitDialog = LoadingDialog.show(this, getString(R.string.waiting_on_pls));
        // The whole route goes into the picture.
        fitCameraToRoute();
        aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
            @Override
            public void onMapScreenShot(Bitmap bitmap) {
            }

            @Override
            public void onMapScreenShot(final Bitmap bitmap, final int status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Status 1 is a complete picture; otherwise the caller's image stays.
                        if (status == 1 && bitmap != null) {
                            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                            Bitmap square = ImageUtils.cropBitmap(bitmap, size, size);
                            rideLineImage = ImageUtils.saveBitmap(square).getAbsolutePath();
                            if (square != bitmap) {
                                square.recycle();
                            }
                            bitmap.recycle();
                        }
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                            waitDialog = null;
                        }
                        deliver(distance);
                    }
                });
            }
        });
    }

    /**
     * Result 1 with the distance; the locations file and the route image only for a route with a
     * length (a distance of 0 tells the caller the route was removed).
     */
    private void deliver(float distance) {
        Intent data = new Intent();
        data.putExtra(EXTRA_DISTANCE, distance);
        if (distance > 0) {
            data.putExtra(EXTRA_LOCATIONS_FILE, locationsFile);
            data.putExtra(EXTRA_RIDE_LINE_IMG, rideLineImage);
        }
        if (makeLine) {
            pendingResult = data;
            openSaveRoadBook(distance);
            // Back from SaveRoadBookActivity the route can be edited and confirmed again.
            saving = false;
        } else {
            setResult(RESULT_LINE, data);
            finish();
        }
    }

    /** Hands the route to SaveRoadBookActivity as AMapInfoActivity does for a made line. */
    private void openSaveRoadBook(float distance) {
        LineRecord record = new LineRecord();
        // The server id is kept as the record's create time; 0 makes a new road book.
        record.setCreateTime(lineServerId);
        record.setDistance(distance);
        record.setType(Constants.RecordType.我的路书.ordinal());
        record.setName(JsonUtils.toJson(lineLocation));
        record.setUser(UserSession.getInstance().getUser());
        record.setBuilder(record.getUser());
        if (lineRecord != null) {
            record.setDescription(lineRecord.getDescription());
            record.setRemark(lineRecord.getRemark());
        }
        TweetImageModel image = new TweetImageModel();
        image.setUrl(rideLineImage);
        image.type = 1;

        Intent intent = new Intent(this, SaveRoadBookActivity.class);
        intent.putExtra("key_line_record", record);
        intent.putExtra("key_tweet_image", image);
        intent.putExtra("key_image_paths", JsonUtils.toJson(new ArrayList<TweetImageModel>()));
        intent.putExtra("key_info_list", JsonUtils.toJson(new ArrayList<LineRecordInfoModel>()));
        startActivity(intent);
    }

    /** SaveRoadBookActivity saved the road book: the made line is returned to the caller. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFinishEvent(AppEvents.FinishEvent event) {
        if (pendingResult != null) {
            setResult(RESULT_LINE, pendingResult);
            finish();
        }
    }

    private void appendPoint(double[] latLon, LatLng point) {
        float distance = 0;
        if (!points.isEmpty()) {
            int last = points.size() - 1;
            distance = distances.get(last) + AMapUtils.calculateLineDistance(points.get(last), point);
        }
        latLons.add(latLon);
        points.add(point);
        distances.add(distance);
    }

    /** Metres along the route: the sum of the straight segments between its points. */
    private float getDistance() {
        return distances.isEmpty() ? 0 : distances.get(distances.size() - 1);
    }

    /** Brings the polyline and the start and end markers in line with the points. */
    private void drawRoute() {
        if (points.size() >= 2) {
            if (routePolyline == null) {
                PolylineOptions options = new PolylineOptions();
                options.width(10f);
                options.color(Color.parseColor("#046eb8"));
                for (LatLng point : points) {
                    options.add(point);
                }
                routePolyline = aMap.addPolyline(options);
            } else {
                routePolyline.setPoints(new ArrayList<LatLng>(points));
            }
        } else if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }

        if (points.isEmpty()) {
            if (startMarker != null) {
                startMarker.remove();
                startMarker = null;
            }
        } else if (startMarker == null) {
            startMarker = addRouteMarker(points.get(0), R.drawable.amap_start);
        } else {
            startMarker.setPosition(points.get(0));
        }

        if (points.size() < 2) {
            if (endMarker != null) {
                endMarker.remove();
                endMarker = null;
            }
        } else if (endMarker == null) {
            endMarker = addRouteMarker(points.get(points.size() - 1), R.drawable.amap_end);
        } else {
            endMarker.setPosition(points.get(points.size() - 1));
        }
    }

    private Marker addRouteMarker(LatLng position, int iconRes) {
        MarkerOptions options = new MarkerOptions();
        options.position(position);
        options.icon(BitmapDescriptorFactory.fromResource(iconRes));
        options.anchor(0.5f, 1f);
        options.zIndex(25);
        return aMap.addMarker(options);
    }

    private void fitCameraToRoute() {
        if (points.size() == 1) {
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(points.get(0)));
        } else if (points.size() > 1) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(MapBoundsUtils.getBounds(points), ROUTE_PADDING));
        }
    }

    private void updateDistanceText() {
        if (points.size() >= 2) {
            distanceText.setText("距离 " + StringUtils.formatDistance(getDistance()));
        } else if (editable) {
            distanceText.setText("点击地图添加路线点");
        } else {
            distanceText.setText("");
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
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (makeLine) {
            EventBus.getDefault().unregister(this);
        }
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        mapView.onDestroy();
        super.onDestroy();
    }
}
