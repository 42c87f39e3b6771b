/*
 * Shows a ride route on an AMap map and lets the user place, edit and delete typed info points
 * along it, with an altitude chart for the route and a map screenshot taken on confirm. The route
 * JSON comes from a file named in the launching intent, or from a line picked later. It is parsed
 * off the UI thread and drawn as a polyline with start, end and passed markers, and its info list
 * fills infoList, which refreshMapMarkers redraws so that marker i belongs to info i. With
 * lineServerId 0 the infos live only in this screen and point at images in tweetImages by
 * "@"-separated indexes. Otherwise every add, edit or delete sends the whole list to the server,
 * adopts the list it returns, and on failure rolls back to confirmedInfoJson. Confirming fits the
 * camera to the route, captures a square screenshot, then returns the route as a result or opens
 * the road-book save screen.
 */
package com.zenvalix.x318.activity.tweet;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.utils.SpatialRelationUtil;
import com.amap.api.services.route.RouteSearch;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.person.LineActivity;
import com.zenvalix.x318.activity.photo.ChangeImageActivity;
import com.zenvalix.x318.activity.photo.PreviewImageActivity;
import com.zenvalix.x318.activity.roadbook.InfoDetailActivity;
import com.zenvalix.x318.activity.roadbook.SaveRoadBookActivity;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.data.LineRecordRepository;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.UserRepository;
import com.zenvalix.x318.model.LineLocationModel;
import com.zenvalix.x318.model.LinePointModel;
import com.zenvalix.x318.model.LineRecordInfoModel;
import com.zenvalix.x318.model.LineRecordInfoType;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.AltitudeCalculator;
import com.zenvalix.x318.utils.AppConfig;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.MapLocationManager;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.MapBoundsUtils;
import com.zenvalix.x318.utils.ScreenUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ThreadUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.utils.VoiceBroadcaster;
import com.zenvalix.x318.utils.route.RouteDrawer;
import com.zenvalix.x318.widget.BottomDragLayout;
import com.zenvalix.x318.widget.ConfirmDialog;
import com.zenvalix.x318.widget.TwoButtonDialog;
import com.zenvalix.x318.widget.GridSpacingDecoration;
import com.zenvalix.x318.widget.InfoPointGuideDialog;
import com.zenvalix.x318.widget.InfoEditDialog;
import com.zenvalix.x318.widget.LoadingDialog;
import com.zenvalix.x318.widget.ProcessDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The activity is its own click handler, info-window adapter and marker listener for the map, the
 * chart's value listener, a listener of the shared location manager, and the bottom sheet's status
 * listener. Code generated from the permission annotations below drives the record-audio request
 * for voice search.
 */
@RuntimePermissions
public class AMapInfoActivity extends BaseActivity implements View.OnClickListener, AMap.InfoWindowAdapter,
        AMap.OnInfoWindowClickListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener,
        OnChartValueSelectedListener, MapLocationManager.LocationListener, BottomDragLayout.BottomStatusListener {
    /**
     * Keys for intent extras. locationsFileKey names a file whose contents are read as the route
     * JSON. tempLatLonsFile is the file name this screen writes the route to before returning it,
     * and distanceKey carries the route length with that result.
     */
    public static final String locationsFileKey = "locations_file";
    public static final String enableKey = "enable";
    public static final String enableLineKey = "enable_line";
    public static final String makeLineKey = "make_line";
    public static final String rideLineImgKey = "ride_line_img";
    public static final String lineRecordServerIdKey = "line_record_serverId";
    public static final String tempLatLonsFile = "temp_latlons";
    public static final String distanceKey = "distance";
    /**
     * Passed to zoomBy in initMap, so it raises the current zoom by this many levels instead of
     * setting an absolute level.
     */
    private static final float defaultZoom = 8;

    private static final int typeLimit = 3;

    private MapLocationManager locationManager;
    private MapView mapView;
    private AMap aMap;
    /**
     * Toggled between 1 and 2 by the map-type button and handed straight to setMapType.
     */
    private int mapType = 1;

    private Marker myLocationMarker;
    /**
     * 路书轨迹
     */
    private Polyline routePolyline;
    /**
     * Collects route points as drawLocations adds them. routePolyline is only created from it when
     * the end point arrives, so before that the options hold points that are not yet on the map.
     */
    private PolylineOptions routeOptions;
    private List<LinePointModel> linePoints = new ArrayList<>();
    private List<LinePointModel> tempPoints = new ArrayList<>();
    private boolean infoVisible = true;
    /**
     * Read by the added-info adapter on every bind: true shows the delete and edit icons on each
     * row, false shows the look button instead. Forced to true when the screen starts without a
     * server line.
     */
    public boolean editMode = false;
    private TextView titleView;

    /**
     * Route model built up while the route is drawn: distance, all points and passed points. It is
     * sent for altitude lookup and written out in finishWithResult and saveRoadBook.
     */
    private LineLocationModel lineLocation;
    /**
     * The three flags come from the launching intent with false as the default. enabled turns on
     * the crosshair, search, confirm and the custom info windows. makeLine sends confirm to the
     * road-book save screen instead of returning a result.
     */
    private boolean enabled;
    private boolean enableLine;
    private boolean makeLine;
    /**
     * Image path handed on with the result. captureMapScreenshot replaces it with the path of the
     * saved square screenshot.
     */
    private String rideLineImage;
    private View dividerView;
    private View searchView;
    private View speechView;
    private View altitudeView;
    private Marker startMarker;
    private Marker endMarker;
    /**
     * Crosshair marker held at the map centre. It is created in onMapLoaded only when enabled is
     * set, and new infos take its position.
     */
    private Marker pointMarker;
    /**
     * Markers of the route's passed points, in drawing order. Their position in this list gives
     * the number in each one's snippet.
     */
    private List<Marker> passedMarkers;
    private RouteSearch routeSearch;
    private RouteDrawer routeHelper;
    /**
     * altitudeShown tracks whether the altitude sheet is open. altitudePoints stays null until an
     * altitude fetch succeeds, and the altitude button uses that to choose between fetching and
     * toggling.
     */
    private boolean altitudeShown = false;
    private List<double[]> altitudePoints;
    private Marker altitudeMarker;
    private LineChart chart;
    private Typeface chartTypeface;
    private BottomDragLayout bottomLayout;
    private BottomDragLayout mapBottomLayout;
    private ImageView altitudeIcon;
    private TextView searchText;
    private ImageView speechIcon;
    private LoadingDialog waitDialog;
    /**
     * Both ids default to 0. lineServerId 0 selects local mode throughout the class, and the line
     * picker can later set it to a picked line's id.
     */
    long lineServerId;
    long tweetServerId;
    private LineRecord lineRecord;
    private TweetImageModel tweetImage;
    private TextView confirmText;
    /**
     * When set, confirm takes the screenshot-and-return path even for a server line.
     */
    private boolean fixLine;
    /**
     * Builder of the shown line. checkOwnership uses it to decide whether the edit and confirm
     * controls are shown, and the detail screen receives it.
     */
    private User lineUser;
    private com.bigkoo.pickerview.view.OptionsPickerView optionsPicker;
    /**
     * Index in passedMarkers of the passed point the crosshair currently stands in for. It is only
     * meaningful while passedMarkerSelected is true.
     */
    private int passedMarkerIndex;

    private ImageView downIcon;
    /**
     * Whether the map's bottom panel is open. The arrow's click handler and the drag callback keep
     * it in step with the panel.
     */
    private boolean mapBottomExpanded = true;
    private LineRecordRepository lineService = new LineRecordRepository();
    private FrameLayout mapContainer;

    /**
     * GONE rather than INVISIBLE, so a hidden panel also gives up its space while the altitude
     * sheet is open.
     */
    private void setMapBottomVisible(boolean visible) {
        if (visible) {
            mapBottomLayout.setVisibility(View.VISIBLE);
        } else {
            mapBottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The order of the calls below matters. The intent flags are read before initMap, because
     * initMap checks enabled. initLists creates the adapters before loadInitialData posts work
     * that binds them. editMode is settled only after the lists exist, because updateEditViews
     * notifies addedAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amap_info);
        mapView = findViewById(R.id.map);
        // Passes the saved state to the map view before initMap asks it for its map.
        mapView.onCreate(savedInstanceState);
        titleView = findViewById(R.id.txt_title);
        newText = findViewById(R.id.tv_new);
        editText = findViewById(R.id.tv_edit);
        addedCountText = findViewById(R.id.has_add);
        categoryList = findViewById(R.id.rv_info_category);
        newInfoList = findViewById(R.id.rv_info_new);
        addedInfoList = findViewById(R.id.rv_info_added);
        mapContainer = findViewById(R.id.mapContainer);
        View confirm = findViewById(R.id.line_confirm);
        dividerView = findViewById(R.id.view_divider);
        altitudeView = findViewById(R.id.view_show_altitude);
        bottomLayout = findViewById(R.id.view_bottom);
        mapBottomLayout = findViewById(R.id.view_map_bottom);
        altitudeIcon = findViewById(R.id.iv_cal_altitude);
        confirmText = findViewById(R.id.line_confirm);
        searchView = findViewById(R.id.view_search);
        speechView = findViewById(R.id.view_speech);
        searchText = findViewById(R.id.ev_search);
        speechIcon = findViewById(R.id.iv_speech);
        downIcon = findViewById(R.id.iv_down_icon);

        View mapType = findViewById(R.id.img_map_type);
        mapType.setOnClickListener(this);
        altitudeView.setOnClickListener(this);

        searchView.setOnClickListener(this);
        routeSearch = new RouteSearch(this);
        findViewById(R.id.img_location).setOnClickListener(this);
        // The altitude sheet reports its final open state after a drag, so a drag and a button tap
        // leave the same flag.
        bottomLayout.setOnDragCompleteListener(new BottomDragLayout.DragCompleteListener() {
            @Override
            public void onDragComplete(boolean visible) {
                altitudeShown = visible;
            }
        });
        // Rotates the arrow from the current state, then opens the panel if it was closed and
        // closes it if it was open, then flips the flag. For example, when expanded, the arrow
        // turns from 0 to 180 degrees, the panel closes over 2000 ms and the flag becomes false.
        downIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rotateDownIcon(mapBottomExpanded, 400);
                mapBottomLayout.setOpened(mapBottomExpanded != true, 2000);
                mapBottomExpanded = !mapBottomExpanded;
            }
        });
        mapBottomLayout.setOnDragCompleteListener(new BottomDragLayout.DragCompleteListener() {
            @Override
            public void onDragComplete(boolean visible) {
                // The drag callback reports whether the layout is now open; the flag follows it, as
                // after a click, and the icon turns as for a click from the opposite state.
                mapBottomExpanded = visible;
                rotateDownIcon(!visible, 400);
            }
        });
        bottomLayout.setOnBottomStatusListener(this);
        // The location manager is a shared instance. Removing this listener before adding it keeps
        // it from being registered twice, and onDestroy removes it again.
        locationManager = MapLocationManager.getInstance();
        locationManager.removeListener(this);
        locationManager.addListener(this);
        speechIcon.setOnClickListener(this);
        speechView.setOnClickListener(this);
        editText.setOnClickListener(this);
        passedMarkers = new ArrayList<>();
        Intent intent = getIntent();
        // Missing extras fall back to false, null or 0. A missing serverId therefore starts the
        // screen in local mode.
        enabled = intent.getBooleanExtra(enableKey, false);
        enableLine = intent.getBooleanExtra(enableLineKey, false);
        makeLine = intent.getBooleanExtra(makeLineKey, false);
        rideLineImage = intent.getStringExtra(rideLineImgKey);
        lineServerId = intent.getLongExtra("serverId", 0);
        tweetServerId = intent.getLongExtra("tweet_serverId", 0);
        lineRecord = intent.getParcelableExtra("key_line_record");

        fixLine = intent.getBooleanExtra("key_is_fix_line", false);
        lineUser = intent.getParcelableExtra("key_line_record_user");
        titleView.setText(R.string.add_info_point);
        // confirm and confirmText are found from the same view id, so both calls act on the same
        // view.
        if (enabled) {
            confirm.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.VISIBLE);
            confirmText.setVisibility(View.VISIBLE);
        }
        // Needed for the FinishEvent subscriber below. onDestroy unregisters it.
        EventBus.getDefault().register(this);
        initMap();
        initChart();
        initLists();
        loadInitialData();
        initPicker();
        // Without a server line there is nothing to switch out of, so editing is on and the edit
        // toggle is hidden.
        if (lineServerId == 0) {
            editMode = true;
            editText.setVisibility(View.GONE);
        }
        updateEditViews(editMode);
        // This can hide the edit and confirm controls set above. With no line user, both are
        // hidden.
        checkOwnership();
    }

    /**
     * Besides the header views, every added-info row depends on editMode, so the adapter is told
     * to rebind its rows.
     */
    private void updateEditViews(boolean isEdit) {
        if (isEdit) {
            newText.setVisibility(View.VISIBLE);
            newInfoList.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            editText.setText(R.string.complete);
        } else {
            newText.setVisibility(View.GONE);
            newInfoList.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            editText.setText(R.string.edit);
        }
        addedAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a two-level category picker over infoTypes, styled dark. Each change of selection
     * shows the chosen indexes in a toast.
     */
    private void initPicker() {
        optionsPicker = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(this, new com.bigkoo.pickerview.listener.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String tx = infoTypes.get(options1).getName()
                        + infoTypes.get(options1).getSubtype().get(options2).getName();
            }
        }).setTitleText("信息点类别选择").setContentTextSize(20).setDividerColor(Color.LTGRAY)
                .setSelectOptions(0, 1).setBgColor(Color.BLACK).setTitleBgColor(Color.DKGRAY).setTitleColor(Color.LTGRAY).setCancelColor(Color.YELLOW).setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY).isRestoreItem(true).isCenterLabel(false).setLabels("大类", "子类", "").setBackgroundId(0).setOptionsSelectChangeListener(new com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener() {

                    @Override
                    public void onOptionsSelectChanged(int options1, int option2, int options3) {
                        //返回的分别是三个级别的选中的viewType
                        String str = "options1: " + options1 + "\noptions2: " + option2 + "\noptions3: " + options3;
                        Toast.makeText(AMapInfoActivity.this, str, Toast.LENGTH_SHORT).show();
                    }
                }).build();
    }

    /**
     * Sets up three lists: the category column, a two-column grid of subtypes for adding new
     * infos, and the added infos of the selected category.
     */
    private void initLists() {
        typeAdapter = new InfoTypeAdapter(R.layout.item_info_type);
        categoryList.setLayoutManager(new LinearLayoutManager(this));
        categoryList.setAdapter(typeAdapter);

        subTypeAdapter = new InfoSubTypeAdapter(R.layout.item_info_subtype);
        GridLayoutManager manager = new GridLayoutManager(this, 2, LinearLayoutManager.VERTICAL, false);
        newInfoList.setLayoutManager(manager);
        newInfoList.addItemDecoration(new GridSpacingDecoration(2, 0, true));
        newInfoList.setHasFixedSize(true);
        newInfoList.setAdapter(subTypeAdapter);

        addedAdapter = new LineRecorInfoAdpter(R.layout.item_info_added);
        addedInfoList.setLayoutManager(new LinearLayoutManager(this));
        addedInfoList.setAdapter(addedAdapter);
        addedAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The added list only holds infos of the selected category, so the row's position
                // is not an info index. The info is looked up in infoList instead, and that index
                // also picks its marker because refreshMapMarkers builds markers in infoList
                // order.
                LineRecordInfoModel info = addedAdapter.getItem(position);
                int index = infoList.indexOf(info);
                Marker infoMarker = infoMarkers.get(index);
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(infoMarker.getPosition()));
                infoMarker.showInfoWindow();
            }
        });

    }

    /**
     * The map and its settings are set up once per activity. The info-window adapter and click
     * listener are attached only when enabled, so without it markers fall back to the map's
     * default info window.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            UiSettings uiSettings = aMap.getUiSettings();
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setTiltGesturesEnabled(false);
            uiSettings.setRotateGesturesEnabled(false);
            uiSettings.setScaleControlsEnabled(true);
            if (enabled) {
                aMap.setInfoWindowAdapter(this);
                aMap.setOnInfoWindowClickListener(this);
            }
            aMap.setOnMapLoadedListener(this);
            aMap.setOnMarkerClickListener(this);
            // Flat, centre-anchored marker for the user's position. onLocationChanged and
            // moveToLocation move it later.
            MarkerOptions options = new MarkerOptions();
            options.draggable(true);
            options.setFlat(true);
            options.setGps(false);
            options.anchor(0.5f, 0.5f);
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.img_my_location));
            myLocationMarker = aMap.addMarker(options);
        }
        // Runs on every call, outside the null check, and zooms in relative to the current camera.
        aMap.moveCamera(CameraUpdateFactory.zoomBy(defaultZoom));
        // A fresh route model; drawLocations fills it once the map has loaded.
        lineLocation = new LineLocationModel();
    }

    /**
     * The chart scrolls but does not scale. Highlighting while dragging sends a stream of values
     * to onValueSelected, which moves the bike marker along the route.
     */
    private void initChart() {
        chartTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");

        chart = findViewById(R.id.chart1);
        chart.setOnChartValueSelectedListener(this);

        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable scaling and dragging
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);

        Description description = new Description();
        description.setText(getResources().getString(R.string.latitude_show));
        description.setTextColor(Color.WHITE);
        description.setTextSize(16f);
        description.setPosition(0, 0);
        chart.setDescription(description);

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);

        // set an alternative background color
        chart.setBackgroundColor(getResources().getColor(R.color.watch_chart_bg));
    }

    /**
     * Chart points of altitude against distance, set by calculateAltitude before showAltitudeChart
     * reads them.
     */
    ArrayList<Entry> altitudeEntries;

    /**
     * The x axis is distance along the route in metres. Labels below 1000 show as whole metres, so
     * 850 gives "850m", and larger values are divided by 1000 and shown as km, so 2500 passes 2.5
     * to the decimal formatter. An existing data set is refilled in place instead of being
     * rebuilt.
     */
    private void showAltitudeChart(float yMax, float yMin) {
        AxisBase value = chart.getXAxis();
        value.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (value < 1000) {
                    return StringUtils.formatInteger(value) + "m";
                }
                return StringUtils.formatDecimal(value / 1000) + "km";
            }
        });
        // On a second or later showing, only the values change, and both the data and the chart
        // must be told before they redraw.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            LineDataSet set = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set.setValues(altitudeEntries);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            LineDataSet set = new LineDataSet(altitudeEntries, getString(R.string.latitude_show));
            set.setAxisDependency(YAxis.AxisDependency.LEFT);
            set.setColor(Color.WHITE);
            set.setCircleColor(Color.WHITE);
            set.setLineWidth(2f);
            set.setCircleRadius(3f);
            set.setFillAlpha(65);
            set.setFillColor(Color.WHITE);
            set.setHighLightColor(Color.rgb(244, 117, 117));
            set.setDrawCircleHole(false);
            set.setDrawCircles(false);
            set.setMode(LineDataSet.Mode.LINEAR);

            set.setDrawValues(false);
            LineData data = new LineData(set);
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize(9f);
            chart.setData(data);
        }

        // Each showing replays a 2.5-second left-to-right drawing animation.
        chart.animateX(2500);

        // get the legend (only possible after setting data)
        Legend l = chart.getLegend();

        // modify the legend ...
        l.setForm(Legend.LegendForm.LINE);
        l.setTypeface(chartTypeface);
        l.setTextSize(12f);
        l.setTextColor(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setWordWrapEnabled(true);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineWidth(1.5f);
        xAxis.setDrawLabels(true);
        xAxis.setAvoidFirstLastClipping(true);
        // The x range is pinned from 0 to the route's distance with exactly 6 labels. With a
        // 12,000 m route, labels fall every 2,400 m.
        xAxis.setLabelCount(6, true);
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(lineLocation.distance);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTypeface(chartTypeface);
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setAxisLineWidth(1.5f);
        leftAxis.enableGridDashedLine(5, 5, 0);
        // The y range is exactly the min and max altitude that calculateAltitude found.
        leftAxis.setAxisMaximum(yMax);
        leftAxis.setAxisMinimum(yMin);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setLabelCount(6, true);


        chart.fitScreen();
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * The info being created from the subtype grid. saveInfoToServer's failure path removes this
     * same object from infoList.
     */
    LineRecordInfoModel editingInfo;

    InfoTypeAdapter typeAdapter;
    InfoSubTypeAdapter subTypeAdapter;
    /**
     * The selection state shared by the category column, subtype grid and added list.
     * selectedTypeIndex is a row position, selectedTypeId is that row's id, and selectedType and
     * selectedSubtype are the 1-based values stored on a new info.
     */
    List<LineRecordInfoType> infoTypes = new ArrayList<>();
    List<LineRecordInfoType.SubtypeBean> infoSubtypes = new ArrayList<>();
    private int selectedTypeIndex = 0;
    private int selectedTypeId = 1;
    int selectedType;
    int selectedSubtype;
    InfoEditDialog infoDialog;

    /**
     * infoTypes must not be empty, because entry 0 is read below. Type ids are used as 1-based
     * positions in infoTypes, so id 3 reads the subtypes at index 2.
     */
    private void bindCategories() {
        typeAdapter.setNewData(infoTypes);
        typeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The clicked row becomes the highlighted one. The subtype grid, the added list
                // and the counts then follow the new category.
                selectedTypeIndex = position;
                typeAdapter.notifyDataSetChanged();
                selectedTypeId = infoTypes.get(position).getId();
                infoSubtypes = infoTypes.get(selectedTypeId - 1).getSubtype();
                bindSubtypes();
                refreshInfoCounts();
            }
        });
        typeAdapter.notifyDataSetChanged();
        selectedTypeId = infoTypes.get(0).getId();
        infoSubtypes = infoTypes.get(selectedTypeId - 1).getSubtype();
        bindSubtypes();
    }

    /**
     * The click listener is attached again on every rebind and reads infoSubtypes at click time,
     * so it always sees the current category's subtypes.
     */
    private void bindSubtypes() {
        subTypeAdapter.setNewData(infoSubtypes);
        subTypeAdapter.notifyDataSetChanged();
        subTypeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Both values come from positions, not from ids. Tapping the second tile while the
                // third category is selected gives type 3 and subtype 2.
                selectedType = selectedTypeIndex + 1;
                selectedSubtype = position + 1;

                // types 3 to 5 must be placed within 30 m of the route
                if (selectedType == 3 || selectedType == 4 || selectedType == 5) {
                    // The nearest point on the drawn route is found and its straight-line distance
                    // to the crosshair position is measured. Anything over 30 m is refused before
                    // a dialog opens. Without a drawn route there is no nearest point, and the info
                    // is refused as well.
                    Pair<Integer, LatLng> latLngPair = SpatialRelationUtil.calShortestDistancePoint(routePolyline != null ? routePolyline.getPoints() : new ArrayList<LatLng>(), pointMarker.getPosition());
                    float pp = latLngPair == null ? Float.MAX_VALUE : AMapUtils.calculateLineDistance(latLngPair.second, pointMarker.getPosition());
                    // A crosshair 42 m from the nearest route point gives 42 here and is refused.
                    // One at 12 m goes on to the dialog.
                    if (pp > 30) {
                        ToastUtils.show(getString(R.string.put_the_info_on_the_road));
                        return;
                    }
                }

                // Label shown in the dialog, such as "category - subtype", built from the selected
                // category and the tapped tile.
                String infoTypes = AMapInfoActivity.this.infoTypes.get(selectedTypeIndex).getName() + " - "
                        + infoSubtypes.get(position).getName();

                // The new info takes the crosshair's position and the type and subtype picked
                // above. Its name, note and images are filled in on save.
                editingInfo = new LineRecordInfoModel();
                editingInfo.setLat(pointMarker.getPosition().latitude);
                editingInfo.setLon(pointMarker.getPosition().longitude);
                editingInfo.setType(selectedType);
                editingInfo.setSubtype(selectedSubtype);

                // A picked image comes back through pickImage and onActivityResult with request
                // code 3, which adds it to this dialog.
                infoDialog = new InfoEditDialog(AMapInfoActivity.this);
                infoDialog.setTypeText(infoTypes);
                infoDialog.setActionListener(new InfoEditDialog.InfoEditActionListener() {
                    @Override
                    public void onAddImage() {
                        pickImage();
                    }

                    @Override
                    public void onDeleteImage(String image) {
                        infoDialog.removeImage(image);
                    }

                    @Override
                    public void onPreviewImage(String imgUrl) {

                        Intent intent = new Intent(MainApplication.getAppContext(), PreviewImageActivity.class);
                        intent.putExtra("urls", infoDialog.getImageUrls());
                        intent.putExtra("url", imgUrl);
                        startActivity(intent);

                    }
                });
                infoDialog.show();
                // Only the name is required here. The note may be empty, unlike in the edit
                // dialog.
                infoDialog.setSaveListener(new InfoEditDialog.InfoEditSaveListener() {
                    @Override
                    public void onSave(int clickId) {
                        String newName = infoDialog.getNameText();
                        String newNote = infoDialog.getNoteText();

                        if (!newName.equals("")) {
                            editingInfo.setName(newName);
                            editingInfo.setNote(newNote);
                            List<TweetImageModel> list = infoDialog.getImages();

                            // images are stored as "@"-separated indexes
                            if (lineServerId != 0) {
                                // Server mode: the indexes point into the list handed to
                                // saveNewInfo, starting at 0. Three images give "0@1@2". One image
                                // gives "0@", and the trailing "@" is what makes imageCount see
                                // it. No images give "".
                                String imgsStr = "";
                                for (int i = 0; i < list.size(); i++) {
                                    imgsStr = imgsStr + i + "@";
                                }
                                imgsStr = list.size() == 0 ? "" : imgsStr.substring(0, imgsStr.lastIndexOf("@"));
                                imgsStr = list.size() == 1 ? imgsStr + "@" : imgsStr;
                                editingInfo.setImages(imgsStr);

                                saveNewInfo(editingInfo, list);
                            } else {
                                // Local mode: the indexes continue after the images already in
                                // tweetImages. With 2 stored and 2 added, the loop yields "2@3@",
                                // trimmed to "2@3". The images are appended only after their
                                // indexes are computed.
                                String imgsStr = "";
                                for (int i = tweetImages.size(); i < tweetImages.size() + list.size(); i++) {
                                    if (imgsStr.endsWith("@")) {
                                        imgsStr.substring(0, imgsStr.lastIndexOf("@"));
                                    }
                                    imgsStr = imgsStr + i + "@";

                                }
                                tweetImages.addAll(list);

                                imgsStr = list.size() == 0 ? "" : imgsStr.substring(0, imgsStr.lastIndexOf("@"));
                                imgsStr = list.size() == 1 ? imgsStr + "@" : imgsStr;
                                editingInfo.setImages(imgsStr);
                                // The info and its marker are appended together, which keeps
                                // marker i matched to info i without a full redraw.
                                infoList.add(editingInfo);
                                addInfoMarker(pointMarker.getPosition().latitude, pointMarker.getPosition().longitude, selectedType, selectedSubtype, editingInfo.getName());
                                refreshInfoCounts();
                                if (infoDialog != null)
                                    infoDialog.dismiss();
                            }
                        } else {
                            ToastUtils.show(R.string.info_name_note_not_null);
                        }
                    }
                });
                infoDialog.setInfoEditListener(new InfoEditDialog.InfoEditListener() {
                    @Override
                    public void onClose() {

                    }
                });


            }
        });
    }

    /**
     * Rebuilds the six per-type count maps and refills the added list with infos of
     * selectedTypeId. Only types 1 to 6 are counted. For example, infos of types 1, 1 and 4 with
     * category 1 selected show two rows, counts 2 and 1, and a header total of 3.
     */
    private void refreshInfoCounts() {
        type1Counts = new HashMap<>();
        type2Counts = new HashMap<>();
        type3Counts = new HashMap<>();
        type4Counts = new HashMap<>();
        type5Counts = new HashMap<>();
        type6Counts = new HashMap<>();
        List<LineRecordInfoModel> type2List = new ArrayList<>();

        int count4 = 0;
        int count1 = 0;
        int count6 = 0;
        int count5 = 0;
        int count2 = 0;
        int count3 = 0;
        // The header shows the total over every type, while the list below holds only the selected
        // type.
        addedCountText.setText(getString(R.string.has_added) + "(" + infoList.size() + ")");
        for (int j = 0; j < infoList.size(); j++) {
            LineRecordInfoModel info = infoList.get(j);
            if (selectedTypeId == info.getType()) {
                type2List.add(infoList.get(j));
            }
            if (infoList.get(j).getType() == 1) {
                count1++;
            } else if (infoList.get(j).getType() == 2) {
                count2++;
            } else if (infoList.get(j).getType() == 3) {
                count3++;
            } else if (infoList.get(j).getType() == 4) {
                count4++;
            } else if (infoList.get(j).getType() == 5) {
                count5++;
            } else if (infoList.get(j).getType() == 6) {
                count6++;
            }
        }
        addedAdapter.setNewData(type2List);
        addedAdapter.notifyDataSetChanged();
        type1Counts.put("type_" + 1, count1);
        type2Counts.put("type_" + 2, count2);
        type3Counts.put("type_" + 3, count3);
        type4Counts.put("type_" + 4, count4);
        type5Counts.put("type_" + 5, count5);
        type6Counts.put("type_" + 6, count6);
        typeAdapter.notifyDataSetChanged();
    }

    //inner view adapter
    public class InfoTypeAdapter extends BaseQuickAdapter<LineRecordInfoType, BaseViewHolder> {
        public InfoTypeAdapter(@LayoutRes int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, LineRecordInfoType item) {
            bindType(helper, item);
        }

        protected void bindType(BaseViewHolder baseViewHolder, LineRecordInfoType infoType) {
            baseViewHolder.setText(R.id.tv_info_type_name, infoType.getName());

            // The selected row turns red on white with its icon shown. Every other row is black on
            // the light background.
            if (selectedTypeIndex == baseViewHolder.getLayoutPosition()) {
                baseViewHolder.setTextColor(R.id.tv_info_type_name, getResources().getColor(R.color.default_red));
                baseViewHolder.setTextColor(R.id.tv_info_type_count, getResources().getColor(R.color.default_red));
                baseViewHolder.getView(R.id.iv_info_type_icon).setVisibility(View.VISIBLE);
                baseViewHolder.setBackgroundColor(R.id.rl_info_type, getResources().getColor(R.color.white));
            } else {
                baseViewHolder.setTextColor(R.id.tv_info_type_name, getResources().getColor(R.color.black));
                baseViewHolder.setTextColor(R.id.tv_info_type_count, getResources().getColor(R.color.black));
                baseViewHolder.getView(R.id.iv_info_type_icon).setVisibility(View.GONE);
                baseViewHolder.setBackgroundColor(R.id.rl_info_type, getResources().getColor(R.color.black_fa));
            }
            // A count is shown as "(n)" only when it is above zero. At zero the text is hidden but
            // still set to "(0)".
            if (baseViewHolder.getLayoutPosition() + 1 == 2) {
                int count = type2Counts.get("type_" + (baseViewHolder.getLayoutPosition() + 1));
                if (count > 0) {
                    baseViewHolder.setVisible(R.id.tv_info_type_count, true);
                    baseViewHolder.setText(R.id.tv_info_type_count, "(" + count + ")");
                } else {
                    baseViewHolder.setVisible(R.id.tv_info_type_count, false);
                    baseViewHolder.setText(R.id.tv_info_type_count, "(" + 0 + ")");
                }
            } else if (baseViewHolder.getLayoutPosition() + 1 == 1) {
                int count = type1Counts.get("type_" + (baseViewHolder.getLayoutPosition() + 1));
                if (count > 0) {
                    baseViewHolder.setVisible(R.id.tv_info_type_count, true);
                    baseViewHolder.setText(R.id.tv_info_type_count, "(" + count + ")");
                } else {
                    baseViewHolder.setVisible(R.id.tv_info_type_count, false);
                    baseViewHolder.setText(R.id.tv_info_type_count, "(" + 0 + ")");
                }
            } else if (baseViewHolder.getLayoutPosition() + 1 == 3) {
                int count = type3Counts.get("type_" + (baseViewHolder.getLayoutPosition() + 1));
                if (count > 0) {
                    baseViewHolder.setVisible(R.id.tv_info_type_count, true);
                    baseViewHolder.setText(R.id.tv_info_type_count, "(" + count + ")");
                } else {
                    baseViewHolder.setVisible(R.id.tv_info_type_count, false);
                    baseViewHolder.setText(R.id.tv_info_type_count, "(" + 0 + ")");
                }
            } else if (baseViewHolder.getLayoutPosition() + 1 == 4) {
                int count = type4Counts.get("type_" + (baseViewHolder.getLayoutPosition() + 1));
                if (count > 0) {
                    baseViewHolder.setVisible(R.id.tv_info_type_count, true);
                    baseViewHolder.setText(R.id.tv_info_type_count, "(" + count + ")");
                } else {
                    baseViewHolder.setVisible(R.id.tv_info_type_count, false);
                    baseViewHolder.setText(R.id.tv_info_type_count, "(" + 0 + ")");
                }
            } else if (baseViewHolder.getLayoutPosition() + 1 == 5) {
                int count = type5Counts.get("type_" + (baseViewHolder.getLayoutPosition() + 1));
                if (count > 0) {
                    baseViewHolder.setVisible(R.id.tv_info_type_count, true);
                    baseViewHolder.setText(R.id.tv_info_type_count, "(" + count + ")");
                } else {
                    baseViewHolder.setVisible(R.id.tv_info_type_count, false);
                    baseViewHolder.setText(R.id.tv_info_type_count, "(" + 0 + ")");
                }
            } else if (baseViewHolder.getLayoutPosition() + 1 == 6) {
                int count = type6Counts.get("type_" + (baseViewHolder.getLayoutPosition() + 1));
                if (count > 0) {
                    baseViewHolder.setVisible(R.id.tv_info_type_count, true);
                    baseViewHolder.setText(R.id.tv_info_type_count, "(" + count + ")");
                } else {
                    baseViewHolder.setVisible(R.id.tv_info_type_count, false);
                    baseViewHolder.setText(R.id.tv_info_type_count, "(" + 0 + ")");
                }
            }
        }
    }

    /**
     * Grid tile for a subtype, with its icon loaded from the subtype's icon value and its name.
     */
    public class InfoSubTypeAdapter extends BaseQuickAdapter<LineRecordInfoType.SubtypeBean, BaseViewHolder> {
        public InfoSubTypeAdapter(@LayoutRes int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, LineRecordInfoType.SubtypeBean item) {
            bindSubtype(helper, item);
        }

        protected void bindSubtype(BaseViewHolder baseViewHolder, LineRecordInfoType.SubtypeBean subType) {
            ImageView img = baseViewHolder.getView(R.id.iv_subtype_icon);
            ImageUtils.load(subType.getIcon(), img);
            baseViewHolder.setText(R.id.tv_subtype_name, subType.getName());
        }
    }

    /**
     * Each map holds a single key, "type_N" for its own N, and all six are replaced on every
     * refreshInfoCounts.
     */
    Map<String, Integer> type1Counts;
    Map<String, Integer> type2Counts;
    Map<String, Integer> type3Counts;
    Map<String, Integer> type4Counts;
    Map<String, Integer> type5Counts;
    Map<String, Integer> type6Counts;
    LineRecorInfoAdpter addedAdapter;

    /**
     * Local-mode edit state set by showEditDialog: the edited info's position, and how many images
     * belong to the infos before it.
     */
    int editIndex = 0;
    int imageOffset = 0;
    // adapter
    public class LineRecorInfoAdpter extends BaseQuickAdapter<LineRecordInfoModel, BaseViewHolder> {

        public LineRecorInfoAdpter(@LayoutRes int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, LineRecordInfoModel item) {
            bindAddedInfo(helper, item);
        }

        protected void bindAddedInfo(BaseViewHolder baseViewHolder, LineRecordInfoModel info) {
            baseViewHolder.setText(R.id.tv_info_name, info.getName());
            if (editMode) {
                baseViewHolder.setVisible(R.id.iv_delete_icon, true);
                baseViewHolder.setVisible(R.id.iv_edit, true);
                baseViewHolder.setVisible(R.id.tv_look, false);
            } else {
                baseViewHolder.setVisible(R.id.iv_delete_icon, false);
                baseViewHolder.setVisible(R.id.iv_edit, false);
                baseViewHolder.setVisible(R.id.tv_look, true);
            }
            baseViewHolder.setOnClickListener(R.id.iv_delete_icon, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Server mode: the info is dropped locally and the whole remaining list is
                    // sent with no new images. If that fails, updateInfoOnServer restores the list
                    // from confirmedInfoJson.
                    if (lineServerId != 0) {
                        List<TweetImageModel> infoImgs = new ArrayList<>();
                        infoList.remove(info);
                        updateInfoOnServer(lineServerId, JsonUtils.toJson(infoList), infoImgs);
                    } else {
                        // The info's images leave tweetImages from the highest index down, so
                        // the ones still to remove keep their place, and the later infos'
                        // "@"-indexes move down by as many (see showEditDialog).
                        int removed = imageCount(info);
                        if (removed > 0) {
                            String[] imaggeSize = info.getImages().split("@");
                            for (int i = imaggeSize.length - 1; i >= 0; i--) {
                                int imageIndex = Integer.parseInt(imaggeSize[i]);
                                tweetImages.remove(imageIndex);
                            }
                        }
                        // The position is read before removal, so the loop below shifts exactly
                        // the infos that came after the removed one. With tweetImages [a,b,c,d,e],
                        // A "0@1", B "2@" and C "3@4", deleting B leaves [a,b,d,e] and C becomes
                        // "2@3".
                        int position = infoList.indexOf(info);
                        infoList.remove(info);
                        for (int j = position; j < infoList.size(); j++) {
                            shiftImages(infoList.get(j), -removed);
                        }
                        // Marker order follows infoList, so the markers are redrawn after any
                        // removal rather than removing a single one.
                        refreshInfoCounts();
                        refreshMapMarkers();
                    }
                }
            });
            baseViewHolder.setOnClickListener(R.id.iv_edit, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditDialog(info);
                }
            });
            baseViewHolder.setOnClickListener(R.id.tv_look, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the detail screen with the info, a "category - subtype" label found
                    // through its 1-based type and subtype, and the line's builder.
                    String name = infoTypes.get(info.getType() - 1).getName() + " - " + infoTypes.get(info.getType() - 1).getSubtype().get(info.getSubtype() - 1).getName();
                    Intent infoDetailIntent = new Intent(AMapInfoActivity.this, InfoDetailActivity.class);
                    infoDetailIntent.putExtra("key_Info_obj", info);
                    infoDetailIntent.putExtra("key_Info_type", name);
                    infoDetailIntent.putExtra("key_Info_user", lineUser);
                    startActivity(infoDetailIntent);
                }
            });
        }
    }

    /**
     * Drops every info marker and redraws one per info in infoList order. This is what keeps
     * infoMarkers.get(i) matched to infoList.get(i), which marker clicks and list clicks rely on.
     */
    private void refreshMapMarkers()

    {
        for (int i = 0; i < infoMarkers.size(); i++) {
            infoMarkers.get(i).remove();
        }
        infoMarkers.clear();
        for (int i = 0; i < infoList.size(); i++) {
            LineRecordInfoModel info = infoList.get(i);
            addInfoMarker(info.getLat(), info.getLon(), info.getType(), info.getSubtype(), info.getName());
        }
    }

    /**
     * Scratch lists for one local-mode edit: the infos and images before and after the edited
     * info. showEditDialog clears them first, so each edit starts empty.
     */
    List<LineRecordInfoModel> infoBefore = new ArrayList<>();
    List<LineRecordInfoModel> infoAfter = new ArrayList<>();
    List<TweetImageModel> imagesBefore = new ArrayList<>();
    List<TweetImageModel> imagesAfter = new ArrayList<>();

    /**
     * Fills an edit dialog with the info's name, note and images. Local mode also splits infoList
     * and tweetImages around the info, so the save can rebuild both with the edited images in
     * place and the later infos' indexes moved.
     */
    private void showEditDialog(final LineRecordInfoModel info) {
        infoBefore.clear();
        infoAfter.clear();
        imagesBefore.clear();
        imagesAfter.clear();

        editIndex = 0;
        imageOffset = 0;
        String name = infoTypes.get(info.getType() - 1).getName() + " - " + infoTypes.get(info.getType() - 1).getSubtype().get(info.getSubtype() - 1).getName();
        infoDialog = new InfoEditDialog(AMapInfoActivity.this);
        infoDialog.setTitleText(getString(R.string.edit_info_point));
        infoDialog.setTypeText(name);
        infoDialog.setNameText(info.getName());
        infoDialog.setNoteText(info.getNote());
        List<TweetImageModel> imageList = new ArrayList<>();
        // imageOffset sums the image counts of all infos before this one, so it is the index of
        // this info's first image in tweetImages.
        if (lineServerId == 0) {
            editIndex = infoList.indexOf(info);
            for (int i = 0; i < editIndex; i++) {
                infoBefore.add(infoList.get(i));

                imageOffset = imageOffset + imageCount(infoList.get(i));
            }
            for (int j = editIndex + 1; j < infoList.size(); j++) {
                infoAfter.add(infoList.get(j));
            }

            // Only a value containing "@" names images. Each part is an index into tweetImages.
            if (info.getImages() != null && !info.getImages().equals("")) {
                if (info.getImages().contains("@")) {
                    String[] imagesIndex = info.getImages().split("@");
                    for (int i = 0; i < imagesIndex.length; i++) {
                        int index = Integer.parseInt(imagesIndex[i]);
                        imageList.add(tweetImages.get(index));
                    }
                }
            }
        } else {
            // Server mode: the images field is read as a JSON list of image models. If parsing
            // fails, the method returns before the dialog is shown.
            try {
                imageList = new Gson().fromJson(info.getImages(), new TypeToken<List<TweetImageModel>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        if (imageList == null) {
            imageList = new ArrayList();
        }
        for (int i = 0; i < imageList.size(); i++) {
            infoDialog.addImage(imageList.get(i));
        }

        for (int i = 0; i < imageOffset; i++) {
            imagesBefore.add(tweetImages.get(i));
        }
        // Example: tweetImages [a,b,c,d,e] with A = "0@1", edited B = "2@", C = "3@4". imageOffset
        // is 2 and B owns one image, so imagesBefore is [a,b] and imagesAfter is [d,e]. An info
        // without images ("") owns none.
        for (int i = imageOffset + imageCount(info); i < tweetImages.size(); i++) {
            imagesAfter.add(tweetImages.get(i));
        }

        infoDialog.show();
        // The edited info is looked up again at save time. Both name and note must be non-empty,
        // which is stricter than the check on a new info.
        infoDialog.setSaveListener(new InfoEditDialog.InfoEditSaveListener() {
            @Override
            public void onSave(int clickId) {
                int index = infoList.indexOf(info);
                LineRecordInfoModel editedInfo = infoList.get(index);

                String newName = infoDialog.getNameText();
                String newNote = infoDialog.getNoteText();
                if (!newName.equals("") && !newNote.equals("")) {
                    editedInfo.setName(newName);
                    editedInfo.setNote(newNote);
                    List<TweetImageModel> images = infoDialog.getImages();
                    List<TweetImageModel> newImages = new ArrayList<>();
                    List<TweetImageModel> copyNewImages = new ArrayList<>();
                    String imageIndexs = "";
                    // Server mode: images whose URL starts with "http" are kept as they are, and
                    // the rest are new files sent with the update. One kept and two new images
                    // give the kept JSON, then "@0@1". One new image alone gives "0@". Two kept
                    // images alone give just their JSON.
                    if (lineServerId != 0) {
                        for (int i = 0; i < images.size(); i++) {
                            if (images.get(i).getUrl().startsWith("http")) {
                                newImages.add(images.get(i));
                            } else {
                                copyNewImages.add(images.get(i));
                            }
                        }
                        if (copyNewImages.size() > 0) {
                            String imgsStr = "";
                            for (int i = 0; i < copyNewImages.size(); i++) {
                                imgsStr = imgsStr + i + "@";
                            }
                            imgsStr = imgsStr.substring(0, imgsStr.lastIndexOf("@"));
                            if (newImages.size() == 0 && copyNewImages.size() == 1) {
                                imgsStr += "@";
                            }
                            if (newImages.size() > 0) {
                                editedInfo.setImages(JsonUtils.toJson(newImages) + "@" + imgsStr);
                            } else {
                                editedInfo.setImages(imgsStr);
                            }
                        } else {
                            editedInfo.setImages(JsonUtils.toJson(newImages));
                        }
                        // An info left with no images is stored as "", whatever the branches above
                        // built.
                        if (images.size() == 0) {
                            editedInfo.setImages("");
                        }
                        updateInfoOnServer(lineServerId, JsonUtils.toJson(infoList), copyNewImages);
                    } else {
                        // Local mode: the edited info's images take the slots right after
                        // imageOffset. With imageOffset 2 and three images this gives "2@3@4". A
                        // single image gives "2@", and none gives "".
                        for (int i = imageOffset; i < imageOffset + images.size(); i++) {
                            imageIndexs = imageIndexs + i + "@";
                        }
                        imageIndexs = imageIndexs.contains("@") ? imageIndexs.substring(0, imageIndexs.lastIndexOf("@")) : imageIndexs;
                        imageIndexs = images.size() == 1 ? imageIndexs + "@" : imageIndexs;
                        editedInfo.setImages(imageIndexs);
                        // infoBefore becomes the rebuilt list in its old order: earlier infos, the
                        // edited info, then the later ones with shifted indexes.
                        infoBefore.add(editedInfo);
                        int offset = 0;
                        // shift the image indexes of the infos after the edited one
                        for (int j = 0; j < infoAfter.size(); j++) {
                            int sizeLeft = 0;
                            String leftImgIndexStr = "";
                            sizeLeft = imageCount(infoAfter.get(j));
                            if (j > 0) {
                                // offset sums the image counts of the following infos already
                                // handled, so each one starts where the previous one ended.
                                offset = offset + imageCount(infoAfter.get(j - 1));
                            }
                            // Each later info's images start after the edited info's new images
                            // plus those of the later infos before it. Continuing the earlier
                            // example, if B is edited to hold three images, C's two images move to
                            // "5@6".
                            for (int i = imageOffset + offset + images.size(); i < imageOffset + offset + images.size() + sizeLeft; i++) {
                                leftImgIndexStr = leftImgIndexStr + i + "@";
                            }
                            leftImgIndexStr = leftImgIndexStr.contains("@") ? leftImgIndexStr.substring(0, leftImgIndexStr.lastIndexOf("@")) : leftImgIndexStr;
                            leftImgIndexStr = sizeLeft == 1 ? leftImgIndexStr + "@" : leftImgIndexStr;
                            infoAfter.get(j).setImages(leftImgIndexStr);
                        }

                        infoBefore.addAll(infoAfter);
                        imagesBefore.addAll(images);
                        imagesBefore.addAll(imagesAfter);
                        // Both shared lists are refilled in place, so every holder of these list
                        // objects sees the new contents. tweetImages becomes the images before,
                        // the edited info's images, then the images after, which matches the new
                        // indexes.
                        infoList.clear();
                        infoList.addAll(infoBefore);

                        tweetImages.clear();
                        tweetImages.addAll(imagesBefore);
                        // The marker titles carry the info names, so the markers are redrawn after
                        // a rename.
                        refreshMapMarkers();
                        addedAdapter.notifyDataSetChanged();
                        infoDialog.dismiss();
                    }
                } else {
                    ToastUtils.show(R.string.info_name_note_not_null);
                }
            }
        });
        infoDialog.setActionListener(new InfoEditDialog.InfoEditActionListener() {
            @Override
            public void onAddImage() {
                pickImage();
            }

            @Override
            public void onDeleteImage(String imgPath) {
                infoDialog.removeImage(imgPath);
            }

            @Override
            public void onPreviewImage(String imgUrl) {
                Intent intent = new Intent(MainApplication.getAppContext(), PreviewImageActivity.class);
                intent.putExtra("urls", infoDialog.getImageUrls());
                intent.putExtra("url", imgUrl);
                startActivity(intent);
            }
        });
    }

    /**
     * The new info is appended before the request, so the full list sent includes it.
     * saveInfoToServer removes it again if the request fails.
     */
    private void saveNewInfo(LineRecordInfoModel info, List<TweetImageModel> imageList) {
        if (infoList == null) {
            infoList = new ArrayList<>();
        }
        infoList.add(info);
        saveInfoToServer(lineServerId, JsonUtils.toJson(infoList), imageList);
    }

    /**
     * Sends the whole info list and the new info's images. The server's returned list then
     * replaces infoList and becomes the new rollback point.
     */
    private void saveInfoToServer(final long lineId, final String infoListStr, final List<TweetImageModel> infoImgs) {
        final LoadingDialog waiteDlg = LoadingDialog.show(this, R.string.wait_later);
        new LineRecordRepository().updateInfoList(lineId, infoListStr, infoImgs,
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        LogUtils.log(o.toString());
                        // infoList is replaced by the list the server returns, and the info
                        // markers are redrawn from it, so marker i stays info i.
                        infoList.clear();
                        infoList.addAll((List<LineRecordInfoModel>) o);
                        // Becomes the state that a later failed update rolls back to.
                        confirmedInfoJson = JsonUtils.toJson(infoList);
                        refreshMapMarkers();
                        infoDialog.dismiss();
                        refreshInfoCounts();
                        // The stored copy of the line is updated too, so it matches what the
                        // server returned.
                        keepInfoListLocally(lineId, (List<LineRecordInfoModel>) o);
                        waiteDlg.dismiss();
                    }

                    @Override
                    public void onFailure(String s) {
                        ToastUtils.show(s);
                        LogUtils.log(s);
                        waiteDlg.dismiss();
                        // Undoes the append made in saveNewInfo. No marker was added for it in
                        // server mode, so the markers need no redraw.
                        infoList.remove(editingInfo);
                        infoDialog.dismiss();
                    }
                });
    }

    /**
     * Used by server-mode edits and deletes, whose changes are already applied to infoList. On
     * success the server's list replaces it and the markers are redrawn the same way
     * refreshMapMarkers does. On failure the list is restored from the last confirmed JSON.
     */
    private void updateInfoOnServer(final long lineId, final String infoListStr, final List<TweetImageModel> infoImgs) {
        final LoadingDialog waiteDlg = LoadingDialog.show(this, R.string.wait_later);
        new LineRecordRepository().updateInfoList(lineId, infoListStr, infoImgs,
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        infoList.clear();
                        infoList.addAll((List<LineRecordInfoModel>) o);
                        confirmedInfoJson = JsonUtils.toJson(infoList);
                        keepInfoListLocally(lineId, (List<LineRecordInfoModel>) o);
                        for (int i = 0; i < infoMarkers.size(); i++) {
                            infoMarkers.get(i).remove();
                        }
                        infoMarkers.clear();
                        for (int i = 0; i < infoList.size(); i++) {
                            LineRecordInfoModel info = infoList.get(i);
                            addInfoMarker(info.getLat(), info.getLon(), info.getType(), info.getSubtype(), info.getName());
                        }
                        refreshInfoCounts();
                        waiteDlg.dismiss();
                        if (infoDialog != null)
                            infoDialog.dismiss();
                    }

                    @Override
                    public void onFailure(String s) {
                        // The server kept its list, so the local edit or removal is undone.
                        LogUtils.log(s);
                        ToastUtils.show(s);
                        infoList.clear();
                        infoList.addAll(confirmedInfoList());
                        refreshMapMarkers();
                        refreshInfoCounts();
                        waiteDlg.dismiss();

                        if (infoDialog != null)
                            infoDialog.dismiss();
                    }
                });
    }

    /**
     * Offers gallery or camera, then opens the image activity with request code 2 or 1 for that
     * choice, no cropping and a file name taken from the current time. The chosen file comes back
     * through onActivityResult with request code 3.
     */
    private void pickImage() {
        ConfirmDialog.show(this, getString(R.string.choose_from_xiangce),
                getString(R.string.take_a_picture)).setChoiceListener(new ConfirmDialog.ChoiceListener() {
            @Override
            public void onChoice(int clickedPosition) {
                Intent intent = new Intent(MainApplication.getAppContext(), ChangeImageActivity.class);
                switch (clickedPosition) {
                    case 0:
                        // 从图片库中选择照片
                        intent.putExtra("REQUEST_CODE", 2);
                        break;
                    case 1:
                        // 使用摄像头拍摄照片
                        intent.putExtra("REQUEST_CODE", 1);
                        break;
                }
                intent.putExtra("iscrop", false);
                intent.putExtra("imagetype", 2);
                intent.putExtra("filename", Long
                        .toString(System.currentTimeMillis()));
                startActivityForResult(intent, 3);
            }
        });
    }

    /**
     * Loads the category list and the route file's info list on a worker thread, then, when
     * enabled, may show the guide dialog after two seconds. Closing the guide leads on to the
     * process tip.
     */
    private void loadInitialData() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                String typeJson = AppConfig.getInstance().getInfoTypesJson();
                infoTypes = new Gson().fromJson(typeJson, new TypeToken<List<LineRecordInfoType>>() {
                }.getType());

                // This runs off the UI thread. infoTypes is replaced wholesale here; infoList and
                // the views only in the runnable posted below.
                LineLocationModel locationsModel = JsonUtils.fromJson(FileUtils.readFile(getIntent().getStringExtra(locationsFileKey)), LineLocationModel.class);

                // A missing file, unreadable JSON or a route without infos all give an empty list,
                // so infoList is never set to null here.
                final List<LineRecordInfoModel> loaded = locationsModel == null || locationsModel.getInfoList() == null
                        ? new ArrayList<LineRecordInfoModel>() : locationsModel.getInfoList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        infoList = loaded;
                        confirmedInfoJson = JsonUtils.toJson(infoList);
                        // refreshInfoCounts must run before bindCategories. The type adapter's
                        // first bind unboxes values from the count maps, and those maps are null
                        // until refreshInfoCounts creates them. The info markers are drawn here
                        // and by loadLocations, both on the UI thread, whichever comes last.
                        refreshInfoCounts();
                        bindCategories();
                        refreshMapMarkers();
                    }
                });
            }
        });

        // The two-second delay runs on ThreadUtils, and the dialog is shown back on the UI thread.
        // The guide appears only when the app config says it should.
        if (enabled) {
            ThreadUtils.runDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppConfig.getInstance().shouldShowGuide()) {
                                InfoPointGuideDialog guideDialog = new InfoPointGuideDialog(AMapInfoActivity.this);
                                guideDialog.show();
                                guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        showTipDialog();
                                    }
                                });
                            }
                        }
                    });
                }
            }, 2000);

        }
    }

    /**
     * The map view follows the activity's lifecycle through these forwarded calls. Resuming also
     * moves the map container up by 180 dp, which onConfirmClick undoes before the screenshot.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        updateMapPadding(true);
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

    /**
     * The location manager is shared, so this activity is removed from it here. Otherwise location
     * updates would keep reaching a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        locationManager.removeListener(this);

        EventBus.getDefault().unregister(this);
    }

    /**
     * The same event is posted by onConfirmClick for a server line. Every subscribed screen, this
     * one included, then closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessageNotify(AppEvents.FinishEvent event) {
        finish();
    }


    /**
     * With no route yet, the map centres on the new location. Once a route exists, the camera fits
     * the location and every route point with 200 px of padding, so both stay in view.
     */
    @Override
    public void onLocationChanged(MapLocationManager.LocationInfo info) {
        if (info == null) {
            return;
        }
        if (routeOptions == null || routeOptions.getPoints().size() == 0) {
            moveToLocation(info.latitude, info.longitude);
        } else {
            LatLng location = new LatLng(info.latitude, info.longitude);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(location);
            for (LatLng point : routeOptions.getPoints()) {
                builder.include(point);
            }
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
            myLocationMarker.setPosition(location);
        }
    }

    /**
     * Only the centre changes; the zoom is kept.
     */
    private void moveToLocation(double lat, double lon) {
        LatLng location = new LatLng(lat, lon);
        myLocationMarker.setPosition(location);
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(location));
    }

    /**
     * Start and end replace any earlier marker of their kind. Passed markers accumulate, and each
     * gets a numbered snippet built from its place in the list, so the third one carries 3. The
     * passing-point prefix is used only when enabled.
     */
    private void addTypedMarker(LatLng location, int typeId) {
        switch (typeId) {
            case R.id.view_start: {
                if (startMarker != null) {
                    startMarker.remove();
                }
                startMarker = createMarker(location, null, null);
                startMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.amap_start));
                break;
            }
            case R.id.view_passed: {
                Marker passedMarker = createMarker(location, null, (enabled ? getString(R.string.passing_point) : "") + (passedMarkers.size() + 1) + getString(R.string.hao_icon));

                passedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.amap_through));
                passedMarkers.add(passedMarker);

                // drawLocations clears this list after drawing and refills it from the model, so
                // the entries added here during drawing do not stay doubled.
                lineLocation.throughLatLons.add(new double[]{location.latitude, location.longitude});
                break;
            }
            case R.id.view_end: {
                if (endMarker != null) {
                    endMarker.remove();
                }
                endMarker = createMarker(location, null, null);
                endMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.amap_end));
                break;
            }
        }
    }

    private void addRoutePoint(LatLng location, boolean isEnd) {
        addPolylinePoint(location, false, isEnd);
    }

    /**
     * Creates the options with their width and colour on first use. Points only pile up in the
     * options until an end point creates the polyline from all of them.
     */
    private void addPolylinePoint(LatLng location, boolean isThrough, boolean isEnd) {
        if (routeOptions == null) {
            routeOptions = new PolylineOptions();
            routeOptions.width(10f);
            routeOptions.color(Color.parseColor("#046eb8"));
        }

        routeOptions.add(location);
        if (isEnd) {
            routePolyline = aMap.addPolyline(routeOptions);
        }
    }

    /**
     * Returns true for every marker, so the map's default click handling never runs. A click on an
     * info marker selects that info's category, through the shared index of marker and info, and
     * refreshes the grid, the added list and the counts.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (infoMarkers.contains(marker)) {
            marker.showInfoWindow();
            int index = infoMarkers.indexOf(marker);
            LineRecordInfoModel info = infoList.get(index);
            selectedTypeId = infoTypes.get(info.getType() - 1).getId();
            infoSubtypes = infoTypes.get(selectedTypeId - 1).getSubtype();
            selectedTypeIndex = info.getType() - 1;
            typeAdapter.notifyDataSetChanged();
            bindSubtypes();
            refreshInfoCounts();
        }
        return true;
    }

    /**
     * The custom window shows only the marker's title. It is attached only when enabled.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        View infoWindow = getLayoutInflater().inflate(
                R.layout.info_marker, null);

        TextView name = (TextView) infoWindow.findViewById(R.id.tv_name);
        name.setText(marker.getTitle());
        return infoWindow;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * A previously chosen passed point is first shown again and the crosshair gets its plain icon
     * back. At most one passed point is hidden at a time.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

        if (passedMarkerSelected) {
            passedMarkers.get(passedMarkerIndex).setAlpha(1);
            pointMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_point));
            passedMarkerSelected = false;
        }

        // Only snippets starting with this string are acted on; info markers have no snippet. The
        // matching passed marker is hidden, and the crosshair changes icon to stand in for that
        // point.
        if (marker.getSnippet() != null && marker.getSnippet().startsWith(getString(R.string.tu_icon))) {
            Marker found = null;
            for (Marker passMarker : passedMarkers) {
                if (passMarker.getSnippet().equals(marker.getSnippet())) {
                    passMarker.setAlpha(0);
                    passMarker.hideInfoWindow();
                    found = passMarker;
                    break;
                }
            }
            if (found == null) {
                return;
            }
            // The crosshair's icon marks it as standing in for this passed point, and the camera
            // centres on the crosshair.
            passedMarkerIndex = passedMarkers.indexOf(found);
            passedMarkerSelected = true;

            pointMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_point_passed));
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(pointMarker.getPosition()));
        }
    }

    private boolean passedMarkerSelected;

    /**
     * The route is drawn only once the map has loaded. The crosshair is also placed here, because
     * it is positioned from the map view's measured size.
     */
    @Override
    public void onMapLoaded() {
        String locationsStr = FileUtils.readFile(getIntent().getStringExtra(locationsFileKey));
        loadLocations(locationsStr);
        if (!StringUtils.isEmpty(locationsStr)) {
            altitudeView.setVisibility(View.VISIBLE);
        }
        if (enabled) {
            addPointMarker();
        }
    }

    /**
     * Created without a position and then placed at the view's centre pixel, for example (540,
     * 800) on a 1080 × 1600 view. The z-index of 20 is set on it.
     */
    private void addPointMarker() {
        pointMarker = createMarker(null, null, null);
        pointMarker.setAnchor(0.5f, 0.5f);
        pointMarker.setZIndex(20f);
        pointMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_point));
        pointMarker.setPositionByPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
    }

    /**
     * The old route is always cleared first. An empty string centres the map on the session's
     * saved position. Otherwise a non-cancellable loading dialog stays up until the route is
     * drawn.
     */
    private void loadLocations(final String locationsStr) {
        clearRoute();
        if (StringUtils.isEmpty(locationsStr)) {
            moveToLocation(UserSession.getInstance().getLatitude(), UserSession.getInstance().getLongitude());
        } else {
            final LoadingDialog waitDlg = LoadingDialog.show(this, getString(R.string.waiting_on_pls));
            waitDlg.setCancelable(false);

            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    final LineLocationModel locationsModel = JsonUtils.fromJson(locationsStr, LineLocationModel.class);
                    // The JSON is parsed here; the map is only touched on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawLocations(locationsModel);
                            waitDlg.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Needs at least one point. The first point becomes the start and the last the end, and with a
     * single point both use it. The loop covers indexes 1 to size−2, so the end point is added
     * once, by addRoutePoint.
     */
    private void drawLocations(LineLocationModel locationsModel) {
                    if (locationsModel == null || locationsModel.getLatLons() == null || locationsModel.getLatLons().isEmpty()) {
                        return;
                    }
                    LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
                    List<double[]> rawLatLons = locationsModel.getLatLons();

                    LatLng firstPoint = new LatLng(rawLatLons.get(0)[0], rawLatLons.get(0)[1]);
                    addRoutePoint(firstPoint, false);
                    addTypedMarker(firstPoint, R.id.view_start);
                    boundBuilder.include(firstPoint);

                    // tempDis adds up the step lengths between consecutive points and goes back to
                    // 0 once it reaches 1000 m. Steps of 400, 400 and 300 m give 400, 800, then
                    // 1100, which resets it.
                    float tempDis = 0;
                    for (int i = 1, size = rawLatLons.size() - 1; i < size; i++) {
                        LatLng point = new LatLng(rawLatLons.get(i)[0], rawLatLons.get(i)[1]);
                        tempDis += AMapUtils.calculateLineDistance(firstPoint, point);
                        boolean isThrough = false;
                        if (tempDis < 1000) {
                            isThrough = true;
                        }
                        addPolylinePoint(point, isThrough, false);
                        boundBuilder.include(point);
                        if (!isThrough) {
                            tempDis = 0;
                        }
                        firstPoint = point;
                    }

                    // Passed markers come from the model's own list, numbered in that order.
                    for (double[] plnLatLn : locationsModel.throughLatLons) {
                        LatLng latLng1 = new LatLng(plnLatLn[0], plnLatLn[1]);
                        addTypedMarker(latLng1, R.id.view_passed);
                    }
                    LatLng lastPoint = new LatLng(rawLatLons.get(rawLatLons.size() - 1)[0], rawLatLons.get(rawLatLons.size() - 1)[1]);
                    addRoutePoint(lastPoint, true);
                    addTypedMarker(lastPoint, R.id.view_end);
                    boundBuilder.include(lastPoint);

                    // The route redraw only clears passed markers, so the info markers are rebuilt
                    // here. This keeps exactly one set whichever load finishes last.
                    refreshMapMarkers();

                    aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 200));
                    // lineLocation takes over the model's distance, passed points and all raw
                    // points. It is what gets sent for altitude and written out on confirm.
                    lineLocation.setDistance(locationsModel.getDistance());
                    lineLocation.throughLatLons.clear();
                    lineLocation.throughLatLons.addAll(locationsModel.throughLatLons);
                    lineLocation.getLatLons().addAll(rawLatLons);
    }

    List<Marker> infoMarkers = new ArrayList<>();


    /**
     * Title is the info's name, and the empty snippet leaves no snippet set, so onInfoWindowClick
     * ignores info markers. The icon follows the type and subtype, and a pair not listed keeps the
     * default icon. The marker is appended last, matching the info's position when infos are drawn
     * in order.
     */
    private void addInfoMarker(double lat, double lon, int type, int subtype, String infoName) {
        Marker infoMaker = createMarker(new LatLng(lat, lon), infoName, "");
        switch (type) {
            case 1:
                if (subtype == 1) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_fandian));
                } else if (subtype == 2) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_bianlidian));
                }
                break;
            case 2:
                if (subtype == 1) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_lvdian));

                }
                break;
            case 3:
                if (subtype == 1) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mareker_icon_shangpo));
                } else if (subtype == 2) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_xiapo));
                } else if (subtype == 3) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_shangding));
                }

                break;
            case 4:
                if (subtype == 1) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_shiqu));

                } else if (subtype == 2) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_jiaoqu));

                } else if (subtype == 3) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_suishilu));

                } else if (subtype == 4) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_baiyoulu));

                } else if (subtype == 5) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_suidao));

                } else if (subtype == 6) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_tianqiao));

                }
                break;
            case 5:
                if (subtype == 1) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_qidian));

                } else if (subtype == 2) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_zhongdian));

                } else if (subtype == 3) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_bujidian));

                } else if (subtype == 4) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_qiandao));

                } else if (subtype == 5) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_wuzhi));

                }
                break;
            case 6:
                if (subtype == 1) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_fengjianqu));

                } else if (subtype == 2) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_cesuo));

                } else if (subtype == 3) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_yiyuan));

                } else if (subtype == 4) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_chedian));

                } else if (subtype == 5) {
                    infoMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_shangchang));

                }
                break;
        }
        infoMarkers.add(infoMaker);
    }

    /**
     * Removes passed markers, the polyline, altitude data and the bike marker, clears the route
     * helper and resets routeOptions. Start and end markers are left for addTypedMarker to
     * replace, and info markers for refreshMapMarkers.
     */
    private void clearRoute() {
        if (passedMarkers != null) {
            for (Marker marker : passedMarkers) {
                marker.remove();
            }
            passedMarkers.clear();
        }

        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }

        if (altitudePoints != null) {
            altitudePoints.clear();
            altitudePoints = null;
        }

        if (altitudeMarker != null) {
            altitudeMarker.remove();
            altitudeMarker = null;
        }
        if (routeHelper != null) {
            routeHelper.clear();
        }
        routeOptions = null;
        lineLocation.remove();
    }

    /**
     * In local mode or with fixLine, the camera is fitted to the route, a screenshot is taken once
     * the camera stops, and then the result is finished. A road book gets the tight bounds, and
     * otherwise bounds scaled by 1.2. For any other server line, the screens listening for
     * FinishEvent close along with this one.
     */
    public void onConfirmClick(View view) {
        if (lineServerId == 0 || fixLine) {
            final LoadingDialog waitDlg = LoadingDialog.show(this, getString(R.string.waiting_on_pls));
            waitDlg.setCancelable(true);
            updateMapPadding(false);
            // The map and the screens are touched on the UI thread only.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LatLngBounds bounds = null;
                    if (routeHelper != null) {
                        if (makeLine) {
                            bounds = MapBoundsUtils.getBounds(routeHelper.getPoints());
                        } else {
                            bounds = MapBoundsUtils.getScaledBounds(routeHelper.getPoints(), 1.2);
                        }
                    } else if (routePolyline != null) {
                        if (makeLine) {
                            bounds = MapBoundsUtils.getBounds(routePolyline.getPoints());
                        } else {
                            bounds = MapBoundsUtils.getScaledBounds(routePolyline.getPoints(), 1.2);
                        }
                    }

                    // With no route there is nothing to fit or capture, so the result is finished
                    // at once.
                    if (bounds == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waitDlg.dismiss();
                            }
                        });
                        finishWithResult();
                        com.umeng.analytics.MobclickAgent.onEvent(context, "make_line_save_line");
                    } else {
                        // The screenshot waits for the bounds animation to end. The padding of 1
                        // px lets the route fill the frame.
                        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition cameraPosition) {

                            }

                            @Override
                            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                                captureMapScreenshot(new ScreenshotCallback() {
                                    @Override
                                    public void onScreenshotDone() {
                                        waitDlg.dismiss();
                                        finishWithResult();
                                    }
                                });
                            }
                        });
                        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 1));
                    }

                }
            });
        } else {
            EventBus.getDefault().post(new AppEvents.FinishEvent());
            finish();
        }
    }

    /**
     * A road book goes to the save screen, and this screen stays open. Otherwise a route with a
     * positive distance is written to the temp file and its name, distance and image path go back
     * with result code 1. A route of distance 0 returns code 1 with no extras.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        if (makeLine) {
            saveRoadBook(data);
        } else {
            if (lineLocation.distance > 0) {
                FileUtils.writeFile(tempLatLonsFile, JsonUtils.toJson(lineLocation));
                data.putExtra(locationsFileKey, tempLatLonsFile);
                data.putExtra(AMapInfoActivity.distanceKey, lineLocation.getDistance());
                data.putExtra(rideLineImgKey, rideLineImage);
            }
            setResult(1, data);
            finish();
        }
    }

    /**
     * The shared info and image lists. In local mode, infos point into tweetImages by index, so
     * every change to one must keep the indexes in the other correct.
     */
    List<LineRecordInfoModel> infoList = new ArrayList<>();
    List<TweetImageModel> tweetImages = new ArrayList<>();

    /**
     * Only runs for a route with a positive distance. The record's name holds the route JSON, the
     * same field onActivityResult later parses back. The infos are put into that JSON only in
     * server mode, while both modes pass the info list and image paths separately.
     */
    private void saveRoadBook(Intent infoIntent) {
        float distance = lineLocation.distance;
        if (distance > 0) {

            if (lineServerId != 0) {
                lineLocation.setInfoList(infoList);
            }
            String locations = JsonUtils.toJson(lineLocation);

            LineRecord record = new LineRecord();
            record.setCreateTime(lineServerId);
            record.setDistance(distance);
            record.setType(Constants.RecordType.我的路书.ordinal());
            record.setName(locations);
            record.setUser(UserSession.getInstance().getUser());
            record.setBuilder(record.getUser());

            tweetImage = new TweetImageModel();
            tweetImage.setUrl(rideLineImage);
            tweetImage.type = 1;
            if (lineRecord != null) {
                record.setDescription(lineRecord.getDescription());
                record.setRemark(lineRecord.getRemark());
            }


            Intent saveIntent = new Intent(this, SaveRoadBookActivity.class);
            saveIntent.putExtra("key_line_record", record);
            saveIntent.putExtra("key_tweet_image", tweetImage);
            saveIntent.putExtra("key_image_paths", JsonUtils.toJson(tweetImages));
            saveIntent.putExtra("key_info_list", JsonUtils.toJson(infoList));
            startActivity(saveIntent);
        } else {
            ToastUtils.show(R.string.save_road_fail_data_empty);
        }
    }

    /**
     * The line list answers with request code 1, handled in onActivityResult.
     */
    public void onLineClick(View view) {
        Intent intent = new Intent(this, LineActivity.class);
        intent.putExtra("select_mode", true);
        startActivityForResult(intent, 1);
    }

    /**
     * Request code 1 loads a picked line, 2 moves the map to a searched place given as "lat,lon"
     * (for example "30.5,104.1"), and 3 adds a picked image to the open info dialog. Each needs
     * result code 1 and non-null data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == 1 && data != null) {
                // A picked line with an id above 0 switches the screen to server mode from here
                // on.
                lineServerId = data.getLongExtra("serverId", 0);
                if (lineServerId > 0) {
                    lineService.loadDetail(lineServerId, new ResultCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            final LineRecord lineRecord = (LineRecord) o;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The record's name field holds the locations JSON that
                                    // loadLocations parses, with the line's infos; the owner's
                                    // controls follow the picked line.
                                    LineLocationModel picked = JsonUtils.fromJson(lineRecord.getName(), LineLocationModel.class);
                                    infoList = picked == null || picked.getInfoList() == null
                                            ? new ArrayList<LineRecordInfoModel>() : picked.getInfoList();
                                    confirmedInfoJson = JsonUtils.toJson(infoList);
                                    refreshInfoCounts();
                                    loadLocations(lineRecord.getName());
                                    lineUser = lineRecord.getBuilder();
                                    checkOwnership();
                                }
                            });
                        }

                        @Override
                        public void onFailure(String s) {
                            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // The altitude sheet is closed and the chart cleared, since its data belonged
                    // to the previous route.
                    altitudeView.setVisibility(View.VISIBLE);
                    if (altitudeShown) {
                        altitudeShown = !altitudeShown;
                        bottomLayout.setOpened(altitudeShown, 1);
                    }
                    if (chart.getMarker() != null) {
                        chart.removeAllViews();
                    }

                }

            }
        } else if (requestCode == 2) {
            if (resultCode == 1 && data != null) {
                String latLonStr = data.getStringExtra("latlon");
                String[] latLonArr = latLonStr.split(",");
                double lat = Double.parseDouble(latLonArr[0]);
                double lon = Double.parseDouble(latLonArr[1]);
                CameraUpdate update = CameraUpdateFactory.changeLatLng(new LatLng(lat, lon));
                aMap.moveCamera(update);
            }
        } else if (requestCode == 3) {
            if (resultCode == 1 && data != null) {
                String image = data.getStringExtra("filepath");
                TweetImageModel imageModel = new TweetImageModel();
                imageModel.setUrl(image);
                infoDialog.addImage(imageModel);
            }
        }
    }

    private boolean recordPermitted;

    @Override
    public void onClick(View view) {
        LatLng location = null;
        if (pointMarker != null) {
            location = pointMarker.getPosition();
        }
        switch (view.getId()) {
            case R.id.img_location:
                locationManager.requestLocation();
                break;
            case R.id.img_map_type:
                // Each tap swaps the map type between 1 and 2.
                mapType = mapType == 1 ? 2 : 1;
                aMap.setMapType(mapType);
                break;
            case R.id.iv_speech:
            case R.id.view_speech:
                com.umeng.analytics.MobclickAgent.onEvent(context, "make_line_voice_search_place");
                // Voice search needs the record permission. recordPermitted is set only by the
                // permission callbacks below, through the dispatcher's check or request.
                if (recordPermitted == false) {
                    // The dispatcher runs onRecordAudioGranted at once when the permission is
                    // already held, which sets the flag before the second check. Otherwise the
                    // user is asked, and this tap stops at the toast.
                    AMapInfoActivityPermissionsDispatcher.onRecordAudioGrantedWithPermissionCheck(this);
                }
                if (recordPermitted == false) {
                    ToastUtils.show(R.string.voice_search_need_record_permission);
                    return;
                }
                // The recognised words are handed to the place search, whose pick returns with
                // request code 2.
                VoiceBroadcaster.getInstance().startListening(AMapInfoActivity.this, new ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        Intent intent = new Intent(context, PoiActivity.class);
                        intent.putExtra("voice_search_word", o.toString());
                        startActivityForResult(intent, 2);
                    }

                    @Override
                    public void onFailure(String s) {

                    }

                });
                break;

            case R.id.ev_search:
            case R.id.view_search:
                com.umeng.analytics.MobclickAgent.onEvent(context, "make_line_search_place");
                Intent intent = new Intent(context, PoiActivity.class);
                startActivityForResult(intent, 2);
                break;

            case R.id.tv_edit: {
                editMode = !editMode;
                updateEditViews(editMode);
                break;
            }
            // The first tap fetches altitudes. Once points exist, each tap opens or closes the
            // sheet, hides the map's bottom panel while it is open, and removes the bike marker
            // when it closes.
            case R.id.view_show_altitude: {
                if (altitudePoints == null) {
                    fetchAltitude();

                } else {
                    altitudeShown = !altitudeShown;
                    bottomLayout.setOpened(altitudeShown, 400);
                    setMapBottomVisible(altitudeShown == true ? false : true);
                    if (altitudeShown) {
                        showAltitudeChart(altitudeMax, altitudeMin);
                    } else {
                        if (altitudeMarker != null) {
                            altitudeMarker.remove();
                            altitudeMarker = null;
                        }
                    }

                }
                break;
            }


        }
    }

    LoadingDialog latitudeDialog;

    /**
     * Sends the line and tweet ids and the route JSON. Success hands the points to
     * calculateAltitude, which dismisses the dialog. Failure dismisses it here.
     */
    private void fetchAltitude() {
        latitudeDialog = LoadingDialog.show(this, getString(R.string.getting_the_latitude));
        new LineRecordRepository().fetchAltitude(lineServerId, tweetServerId, JsonUtils.toJson(lineLocation), new ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                List<double[]> points = (List<double[]>) o;
                calculateAltitude(points);
            }

            @Override
            public void onFailure(String s) {
                if (latitudeDialog != null) {
                    latitudeDialog.dismiss();
                }
                ToastUtils.show(R.string.get_latitude_fail);
            }
        });
    }

    /**
     * Every marker made here is draggable and flat, with a z-index of 25 and a centred anchor. A
     * title or snippet is set only when non-empty, so "" leaves none, which onInfoWindowClick
     * relies on. The location may be null, as it is for the crosshair.
     */
    private Marker createMarker(LatLng location, String title, String snippet) {
        MarkerOptions options = new MarkerOptions();
        options.draggable(true);
        options.setFlat(true);
        options.setGps(false);
        options.zIndex(25);
        options.anchor(0.5f, 0.5f);
        Marker marker = aMap.addMarker(options);
        marker.setPosition(location);
        if (title != null && !title.equals("")) {
            marker.setTitle(title);
        }
        if (snippet != null && !snippet.equals("")) {
            marker.setSnippet(snippet);
        }
        return marker;
    }

    /**
     * Replaces the route's points and distance with the given ones, drops stale altitude data and
     * the bike marker, and closes the sheet if it is open.
     */
    private void applyAltitudeResult(List<double[]> points, float distance) {
        lineLocation.getLatLons().clear();
        lineLocation.getLatLons().addAll(points);
        lineLocation.setDistance(distance);

        altitudeView.setVisibility(View.VISIBLE);
        latitudeDialog.dismiss();
        if (altitudePoints != null) {
            altitudePoints.clear();
            altitudePoints = null;
        }
        if (altitudeMarker != null) {
            altitudeMarker.remove();
            altitudeMarker = null;
        }
        if (altitudeShown) {
            altitudeShown = !altitudeShown;
            bottomLayout.setOpened(altitudeShown, 400);
        }
    }

    /**
     * Metres of route between consecutive altitude points, used to map a chart x value back to a
     * point.
     */
    float pointSpacing = 0;

    /**
     * Stores the range, the chart entries and the points, then opens the sheet and draws the chart
     * on the UI thread. The sheet is only opened if the loading dialog is still showing. The
     * spacing is the distance split evenly over the gaps: 10,000 m over 101 points gives 100 m.
     */
    private void calculateAltitude(final List<double[]> points) {
        AltitudeCalculator.calculate(lineLocation.distance, points, new AltitudeCalculator.AltitudeCallback() {
            @Override
            public void onResult(final float max, final float min, float average, ArrayList<Entry> entries) {
                AMapInfoActivity.this.altitudeMax = max;
                AMapInfoActivity.this.altitudeMin = min;
                altitudeEntries = entries;
                if (altitudePoints != null) {
                    altitudePoints.clear();
                    altitudePoints = null;
                }
                if (altitudeMarker != null) {
                    altitudeMarker.remove();
                    altitudeMarker = null;
                }
                altitudePoints = points;
                pointSpacing = points.size() > 1 ? lineLocation.distance / (points.size() - 1) : 0;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (latitudeDialog != null && latitudeDialog.isShowing()) {
                            latitudeDialog.dismiss();

                            showAltitudeChart(max, min);
                            // The sheet opens to the opposite of the current flag, and the flag
                            // then flips to match.
                            bottomLayout.setOpened(altitudeShown != true, 400);
                            altitudeShown = !altitudeShown;
                            setMapBottomVisible(altitudeShown == true ? false : true);


                        }
                    }
                });
            }
        });
    }

    private float altitudeMax = 0.0f;
    private float altitudeMin = 0.0f;

    /**
     * Moves a bike marker to the route point under the chart's selected distance. At x = 2,350 m
     * with 100 m spacing the index is 23, capped at the last point. With zero spacing the first
     * point is used. The marker is created on first use and moved after that.
     */
    @Override
    public void onValueSelected(Entry entry, Highlight highlight) {
        LogUtils.log(entry.toString());

        if (altitudePoints == null || altitudePoints.isEmpty()) {
            return;
        }
        int index = pointSpacing > 0 ? Math.min((int) (entry.getX() / pointSpacing), altitudePoints.size() - 1) : 0;
        double[] ll = altitudePoints.get(index);
        LatLng position = new LatLng(ll[0], ll[1]);

        if (altitudeMarker == null) {
            MarkerOptions options = new MarkerOptions();
            options.draggable(true);
            options.setFlat(true);
            options.setGps(false);
            options.zIndex(100);
            options.position(position);
            altitudeMarker = aMap.addMarker(options);
            altitudeMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.a_static_bike));
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(position));
        } else {
            altitudeMarker.setPosition(position);
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(position));
        }
    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Hides the crosshair, the location marker and the info markers, and closes passed-marker
     * windows. It waits 500 ms on a worker thread before asking the map for a screenshot. When the
     * result is 1, the markers are shown again and the image is cropped to a square of the shorter
     * side (1080 for 1080 × 1700), saved and recycled. Any other result starts the whole capture
     * again.
     */
    private void captureMapScreenshot(final ScreenshotCallback callback) {
        if (pointMarker != null) {
            pointMarker.setAlpha(0);
        }
        if (myLocationMarker != null) {
            myLocationMarker.setAlpha(0);
        }
        for (Marker marker : passedMarkers) {
            marker.hideInfoWindow();
        }
        for (Marker marker : infoMarkers) {
            marker.setAlpha(0);
            marker.hideInfoWindow();
        }

        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                    @Override
                    public void onMapScreenShot(Bitmap bitmap) {

                    }

                    @Override
                    public void onMapScreenShot(Bitmap bitmap, int result) {
                        LogUtils.log("onMapScreenShot", "onMapScreenShot " + result);
                        if (result == 1) {
                            if (pointMarker != null) {
                                pointMarker.setAlpha(1);
                            }
                            if (myLocationMarker != null) {
                                myLocationMarker.setAlpha(1);
                            }
                            for (Marker marker : infoMarkers) {
                                marker.setAlpha(1);
                            }

                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            int size = Math.min(width, height);

                            Bitmap squareMap = ImageUtils.cropBitmap(bitmap, size, size);
                            rideLineImage = ImageUtils.saveBitmap(squareMap).getAbsolutePath();
                            bitmap.recycle();
                            squareMap.recycle();
                            if (callback != null) {
                                callback.onScreenshotDone();
                            }
                        } else {
                            captureMapScreenshot(callback);
                        }
                    }
                });
            }
        });
    }

    /**
     * Swaps the altitude icon to match the sheet's state, always on the UI thread.
     */
    @Override
    public void onStatusChanged(boolean hidden) {
        if (hidden) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    altitudeIcon.setImageResource(R.drawable.cal_altitude_hover);
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    altitudeIcon.setImageResource(R.drawable.cal_altitude_norm);
                }
            });
        }
    }

    /**
     * The three annotated methods below are the permission callbacks that set recordPermitted,
     * which the voice-search click checks.
     */
    @NeedsPermission("android.permission.RECORD_AUDIO")
    void onRecordAudioGranted() {
        recordPermitted = true;
    }

    @OnShowRationale("android.permission.RECORD_AUDIO")
    void showRecordAudioRationale(final PermissionRequest request) {
        showRationaleDialog(getString(R.string.choose_road_into_nettalk_need_recordpermission), request);
    }

    @OnPermissionDenied("android.permission.RECORD_AUDIO")
    void onRecordAudioDenied() {
        showPermissionDialog(getString(R.string.choose_road_into_nettalk_need_recordpermission), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recordPermitted = false;
            }
        });
    }

    /**
     * Passes permission answers to the generated dispatcher, which then calls the granted or
     * denied method.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AMapInfoActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);

    }

    private TextView addedCountText;
    private RecyclerView categoryList;
    private RecyclerView newInfoList;
    private RecyclerView addedInfoList;
    private TextView newText;
    private TextView editText;

    /**
     * Without a line user, the owner controls are hidden. Otherwise the user is looked up locally
     * by the value of getUpdateTime and fetched from the server if not found there. Their remark
     * is then compared with the signed-in user's.
     */
    private void checkOwnership() {
        if (lineUser == null) {
            updateOwnerControls(null);
            return;
        }
        User user = UserRepository.findById(lineUser.getUpdateTime());
        if (user == null) {
            new UserRepository().fetchUser(lineUser.getUpdateTime(), new ResultCallback() {
                @Override
                public void onSuccess(Object o) {
                    if (o != null) {
                        User user = (User) o;
                        updateOwnerControls(user.getRemark());
                    }
                }

                @Override
                public void onFailure(String s) {

                }
            });
        } else {
            updateOwnerControls(user.getRemark());
        }
    }

    /**
     * The controls appear only when the remarks match. A null name hides them, and a failed fetch
     * leaves them as they were.
     */
    private void updateOwnerControls(String userName) {
        if (userName == null) {
            editText.setVisibility(View.GONE);
            confirmText.setVisibility(View.GONE);
        } else {
            if (userName.equals(UserSession.getInstance().getUser().getRemark())) {
                editText.setVisibility(View.VISIBLE);
                confirmText.setVisibility(View.VISIBLE);
            } else {
                editText.setVisibility(View.GONE);
                confirmText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the process tip one second later, unless the activity is finishing by then. It only
     * shows when the app config says it should.
     */
    private void showTipDialog() {
        if (AppConfig.getInstance().shouldShowProcessTip()) {
            ThreadUtils.runDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                processDialog = new ProcessDialog(AMapInfoActivity.this);
                                processDialog.show();
                            }
                        }
                    });
                }
            }, 1000);
        }
    }


    private ProcessDialog processDialog;

    @Override
    public void onBackClick(View view) {
        handleBackPress();
    }

    /**
     * Back goes through handleBackPress. Returning false keeps the default back handling from also
     * running.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * In local mode with unsaved infos, a dialog asks first: button 0 closes the screen and button
     * 1 stays. With no infos, or for a server line, the screen closes at once.
     */
    private void handleBackPress() {
        if (lineServerId == 0) {
            if (infoList.size() > 0) {
                TwoButtonDialog.show(this, getString(R.string.friendly_tips),
                        getString(R.string.info_not_saved), getString(R.string.cancel),
                        getString(R.string.confirm)).setConfirmListener(new TwoButtonDialog.ConfirmListener() {
                    @Override
                    public void onButtonClick(int clickedPosition) {
                        switch (clickedPosition) {
                            case 0:
                                finish();
                                break;
                            case 1:

                                break;
                        }
                    }
                });

            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * True pulls the map container up by 180 dp with a negative top margin. False resets every
     * margin to 0 before the confirm screenshot.
     */
    private void updateMapPadding(boolean isAltitudeShown) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mapContainer.getLayoutParams();
        if (isAltitudeShown) {
            layoutParams.setMargins(0, ScreenUtils.dp2px(-180), 0, 0);
        } else {
            layoutParams.setMargins(0, 0, 0, 0);
        }
        mapContainer.setLayoutParams(layoutParams);
    }

    /**
     * True turns the arrow from 0 to 180 degrees and false from 180 to 360, so each turn continues
     * in the same direction.
     */
    private void rotateDownIcon(boolean isAltitudeShown, long duration) {
        float startAngle = isAltitudeShown ? 0 : 180;
        float endAngle = isAltitudeShown ? 180 : 360;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(startAngle, endAngle);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float transYValue = (float) animation.getAnimatedValue();
                downIcon.setRotation(transYValue);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        valueAnimator.setDuration(duration);
        valueAnimator.start();

    }

    /**
     * Called by captureMapScreenshot once the square image is saved.
     */
    private interface ScreenshotCallback {
        void onScreenshotDone();
    }

    /** Server mode: the info list as the server last confirmed it (JSON). */
    private String confirmedInfoJson = "[]";

    /**
     * Parses a fresh copy of the last confirmed list. Edits change the infos in infoList in place,
     * so a rollback needs objects of its own.
     */
    private List<LineRecordInfoModel> confirmedInfoList() {
        List<LineRecordInfoModel> list = new Gson().fromJson(confirmedInfoJson, new TypeToken<List<LineRecordInfoModel>>() {
        }.getType());
        return list == null ? new ArrayList<LineRecordInfoModel>() : list;
    }

    /** The local copy of the line (name JSON) keeps the info list the server returned. */
    private static void keepInfoListLocally(long lineId, List<LineRecordInfoModel> infos) {
        // Does nothing when there is no stored record for the id or its name does not parse as
        // route JSON.
        LineRecord dbLineRecord = LineRecordRepository.getLocalRecord(lineId);
        LineLocationModel locationsModel = dbLineRecord == null ? null
                : JsonUtils.fromJson(dbLineRecord.getName(), LineLocationModel.class);
        if (locationsModel != null) {
            locationsModel.setInfoList(infos);
            dbLineRecord.setName(JsonUtils.toJson(locationsModel));
            dbLineRecord.update();
        }
    }

    /** Local mode: how many images an info holds ("@"-indexes into tweetImages); 0 for "" or null. */
    private static int imageCount(LineRecordInfoModel info) {
        String images = info.getImages();
        // Java's split drops the trailing empty part, so "2@" counts 1 and "0@1" counts 2. A lone
        // index without "@" counts 0.
        return images == null || !images.contains("@") ? 0 : images.split("@").length;
    }

    /** Local mode: moves an info's image indexes by delta, keeping the "@" form ("2@", "2@3"). */
    private static void shiftImages(LineRecordInfoModel info, int delta) {
        // Shifting "3@4" by −1 gives "2@3", and "2@" by −1 gives "1@". A single index keeps its
        // trailing "@" so that imageCount still sees it.
        if (imageCount(info) == 0 || delta == 0) {
            return;
        }
        String[] indexes = info.getImages().split("@");
        StringBuilder shifted = new StringBuilder();
        for (String index : indexes) {
            if (shifted.length() > 0) {
                shifted.append('@');
            }
            shifted.append(Integer.parseInt(index) + delta);
        }
        info.setImages(indexes.length == 1 ? shifted + "@" : shifted.toString());
    }

}
