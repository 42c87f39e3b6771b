/*
 * Shows one recorded ride: once the map has loaded, a worker thread reads the ride's JSON from the
 * file named in the intent, and the UI thread then fills in the statistics, draws the route with
 * its markers and lists the ride's merged segments. loadChartData hands the ride to
 * AltitudeCalculator, which fills the altitude and speed line chart and the slope pie charts, and
 * then splits the full point list into per-segment lists that segment highlighting draws from. For
 * a new ride the map is captured and saved as a LineRecord, and in route-map mode the captured
 * ride is merged with the server ids from the intent. Sharing stacks the map capture and several
 * views into one tall bitmap and sends it to WeChat, QQ, Weibo, the publish screen or the comment
 * screen. The call order matters: onCreate must finish setting up the views, map and extras before
 * onMapLoaded, and rideRecord is null until the worker thread has parsed it.
 */
package com.zenvalix.x318.activity.tweet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.data.LineRecordRepository;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.UserRepository;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.model.LineLocationModel;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.AltitudeCalculator;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.DateUtils;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ThreadUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.CircleImageView;
import com.zenvalix.x318.widget.TwoButtonDialog;
import com.zenvalix.x318.widget.LoadingDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RideDetailActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, AMap.OnMapLoadedListener, OnChartValueSelectedListener {
	/**
	 * Intent extra whose string of server ids goes unchanged to LineRecordRepository.mergeRecords
	 * when the screen runs in route-map mode.
	 */
	public static final String MERGE_SERVER_IDS_KEY = "key_merge_serverids";
	/**
	 * Intent extra that names the file holding the ride JSON; onMapLoaded reads that file, and
	 * every screen opened from here gets the current ride written to a file and that file's name
	 * under this key.
	 */
	public static final String LOCATIONS_FILE_KEY = "locations_file";
	/**
	 * Used both as the file name the ride JSON is written to and as the value passed under
	 * LOCATIONS_FILE_KEY, so every outgoing screen and any nested RideDetailActivity overwrites
	 * the same file.
	 */
	public static final String TEMP_LATLONS_KEY = "temp_latlons";

	//跳转方式与骑行记录model
	public static final String FROM_KEY = "key_from";
	/**
	 * Default when the intent has no FROM_KEY; this mode saves the ride automatically 500 ms after
	 * the route is drawn and asks about sharing when the user goes back.
	 */
	public static final int FROM_NEW_RIDE = 17;
	/**
	 * Set when a segment row's look button opens a nested detail screen; drawRoute then only fits
	 * the camera and saves nothing.
	 */
	public static final int FROM_RIDE_CIRCLE = 18;
	/**
	 * In this mode drawRoute merges the ride with mergeServerIds instead of saving it.
	 */
	public static final int FROM_ROUTE_MAP=19;//地图路线
	/**
	 * Stays -1 when the activity has no intent; drawRoute then only fits the camera, and going
	 * back just finishes.
	 */
	int fromType = -1;
	/**
	 * Adapter position of the tapped segment row, or -1; bindCircleItem gives the row at this
	 * position the darker background.
	 */
	int selectedSegment = -1;

	//骑行记录model与models
	private LineLocationModel rideRecord;
	/**
	 * After loading, this holds the same list object as rideRecord.mergeLocationModels, so
	 * splitSegmentLatLons stores point lists on models that also belong to rideRecord.
	 */
	public List<LineLocationModel> segmentModels = new ArrayList<>();


	//消息，用户id与msgid
	private long tweetId;
	private long serverId;
	private long tweetServerId;
	private long uid;
	private long userServerId;

	/**
	 * Sent as the WeChat request scene; it is private and only assigned here, so it is always 0.
	 */
	private int shareScene = 0;
	/**
	 * Null when the intent lacks the extra, because getStringExtra returns null in that case.
	 */
	private String mergeServerIds = "";

	/**
	 * WeChat SDK handle used only by the WeChat branch of onShareClick.
	 */
	private IWXAPI wxApi;

	private ScrollView scrollView;
	private CircleImageView avatarView;
	private TextView nameView, idView;
	private TextView totalCircleView;

	private TextView distanceUnitView,slopeUnitView,maxAltitudeUnitView,timeView,commonSpeedView,
			fastSpeedView,upDistanceView,rideTimeView,downDistanceView,averageDistanceView,
			rideTitleTextView,maxAltitudeView,slopeHeightView,titleView,totalDistanceView;


	//骑行路线
	private MapView mapView;
	/**
	 * Taken from mapView once in initMap; every overlay and camera call in this class goes through
	 * it.
	 */
	private AMap aMap;
	/**
	 * Filled circle added when the show-map box is checked; unchecking removes it.
	 */
	Circle circleOverlay;
	/**
	 * Full-route line from drawRoute; onShareClick makes it visible again before taking the
	 * screenshot.
	 */
	private Polyline routePolyline;

	private TextView toChartDetailView, changeRoadbookView;


	private ImageView shareWechatView, shareQqView, shareMomentView, shareWeiboView, shareActivityImage, shareCommentImage, downloadAppImage;

	//LinearLayout
	private LinearLayout downloadCodeLayout;

	//RelativeLayout
	private RelativeLayout chartTitleLayout;

	//RecyclerView
	private RecyclerView circleRecycler;

	//View
	private View shareWayView, shareLogoView, shareChartView, rideTitleView, rideDataView, rideDetailDataView, emptyView;

	private ImageView logoImage;

	private Button saveButton;

	private LineChart elevationChart;
	private Typeface chartTypeface;

	private PieChart compositionChart;
	private PieChart upDistanceChart;
	private PieChart downDistanceChart;
	private PieChart averageDistanceChart;

	private CheckBox showMapCheckBox;

	/**
	 * Holds the path of the latest screenshot with type 0; its JSON goes into LineRecord.unit, and
	 * each capture overwrites its url.
	 */
	TweetImageModel tweetImage;
	UserRepository userService;
	User currentUser;
	/**
	 * Adapter for the segment list; setSegments replaces its data.
	 */
	RideCircleAdapter circleAdapter;
	/**
	 * Shown when the intent extras are read and dismissed at the end of loadChartData, or when
	 * that method takes one of its early exits.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Progress dialog for building the share image; each share branch cancels it.
	 */
	LoadingDialog shareDialog;
	/**
	 * Stays null until drawRoute sees at least one point; the camera moves after saving reuse it.
	 */
	LatLngBounds.Builder boundsBuilder;

	/**
	 * Set once the share prompt has been shown or the activity-share button has been tapped, so a
	 * later back press on a new ride finishes at once.
	 */
	private boolean shareDialogShown = false;
	/**
	 * Set after the publish screen is opened; after that, back on an unsaved new ride offers to
	 * save instead of to share.
	 */
	private boolean publishedFromShare;
	/**
	 * Set on the UI thread by the save callbacks; handleBackExit reads it to decide whether to
	 * offer another save.
	 */
	private boolean saved = false;

	/**
	 * Run after a capture has handed its record to the repository, to move the camera back to the
	 * normal framing; it runs right after the repository call returns and does not wait for the
	 * save result.
	 */
	public interface SaveCompleteCallback {
		void onFinished();
	}

	public SaveCompleteCallback saveCallback;

	/**
	 * Order matters: initViews must run first, because it calls mapView.onCreate before initMap
	 * calls getMap, and because loadIntentExtras hides a view found there; the extras must be read
	 * before loadUserInfo uses uid and userServerId.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ride_detail);
		tweetImage = new TweetImageModel();
		initViews(savedInstanceState);
		initMap();
		loadIntentExtras();
		loadUserInfo();
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
	}

	private void loadIntentExtras() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		// A missing mode extra means new ride, and the missing long extras become 0.
		fromType = intent.getIntExtra(FROM_KEY, FROM_NEW_RIDE);
		tweetId = intent.getLongExtra("tweetId", 0);
		serverId = intent.getLongExtra("serverId", 0);
		tweetServerId = intent.getLongExtra("tweet_serverId", 0);
		uid = intent.getLongExtra("uid", 0);
		userServerId = intent.getLongExtra("user_server_id", 0);
		mergeServerIds = intent.getStringExtra(MERGE_SERVER_IDS_KEY);
		if (tweetId == 0) {
			shareCommentImage.setVisibility(View.GONE);
		}
		// Stays up until loadChartData finishes or exits early.
		loadingDialog = LoadingDialog.show(this, this.getString(R.string.get_data_pls_waiting));
	}

	private void initViews(Bundle savedInstanceState) {
		// AMap's MapView needs onCreate with the saved state before its map is used.
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		scrollView = (ScrollView) findViewById(R.id.sv_scroll);
		saveButton = (Button) findViewById(R.id.btn_save);
		avatarView = (CircleImageView) findViewById(R.id.iv_headImage);
		nameView = (TextView) findViewById(R.id.tv_name);
		idView = (TextView) findViewById(R.id.tv_id);
		totalCircleView = (TextView) findViewById(R.id.tv_total_circle);
		totalDistanceView = (TextView) findViewById(R.id.txt_total_distance);
		distanceUnitView = (TextView) findViewById(R.id.tv_distance_unit);
		slopeUnitView = (TextView) findViewById(R.id.tv_slope_unit);
		maxAltitudeUnitView = (TextView) findViewById(R.id.tv_max_altitude_unit);
		timeView = (TextView) findViewById(R.id.txt_time);
		commonSpeedView = (TextView) findViewById(R.id.txt_common_speed);
		fastSpeedView = (TextView) findViewById(R.id.txt_fast_speed);
		rideTimeView = (TextView) findViewById(R.id.tv_ride_time);
		changeRoadbookView = (TextView) findViewById(R.id.tv_change_roadbook);
		upDistanceView = (TextView) findViewById(R.id.txt_updistance);
		downDistanceView = (TextView) findViewById(R.id.txt_down_distance);
		averageDistanceView = (TextView) findViewById(R.id.txt_average_distance);
		rideTitleTextView = (TextView) findViewById(R.id.ride_title_text);
		maxAltitudeView = (TextView) findViewById(R.id.txt_max_altitude);
		slopeHeightView = (TextView) findViewById(R.id.txt_slopeHeight);
		titleView = (TextView) findViewById(R.id.txt_title);
		toChartDetailView = (TextView) findViewById(R.id.tv_to_chart_detail);

		downloadAppImage = (ImageView) findViewById(R.id.iv_download_app);
		shareActivityImage = (ImageView) findViewById(R.id.iv_share_activity);

		rideDataView = findViewById(R.id.ride_data_view);
		rideDetailDataView = findViewById(R.id.view_ride_detail_data);
		shareChartView = findViewById(R.id.share_chart_view);
		shareLogoView = findViewById(R.id.share_logo);
		rideTitleView = findViewById(R.id.ride_title_view);
		shareWayView = findViewById(R.id.share_way_view);

		emptyView = findViewById(R.id.view_empty);

		shareWechatView = (ImageView) findViewById(R.id.iv_share_wechat);
		shareQqView = (ImageView) findViewById(R.id.iv_share_qq);
		shareMomentView = (ImageView) findViewById(R.id.iv_share_moment);
		shareWeiboView = (ImageView) findViewById(R.id.iv_share_weibo);
		shareCommentImage = (ImageView) findViewById(R.id.img_share_comment);

		logoImage = (ImageView) findViewById(R.id.iv_logo);
		downloadCodeLayout = (LinearLayout) findViewById(R.id.ll_download_code);
		chartTitleLayout = (RelativeLayout) findViewById(R.id.rl_chart_title);

		elevationChart = (LineChart) findViewById(R.id.chart);
		compositionChart = (PieChart) findViewById(R.id.pine_chart);
		upDistanceChart = (PieChart) findViewById(R.id.up_distance_chart);
		downDistanceChart = (PieChart) findViewById(R.id.down_distance_chart);
		averageDistanceChart = (PieChart) findViewById(R.id.average_distance_chart);

		shareCommentImage = (ImageView) findViewById(R.id.img_share_comment);
		showMapCheckBox = (CheckBox) findViewById(R.id.cb_show_map);
		circleRecycler = (RecyclerView) findViewById(R.id.rv_ride_circle);
		// The adapter must exist before onMapLoaded can hand it segments.
		initRideCircleList();
		saveButton.setOnClickListener(this);
		shareWechatView.setOnClickListener(this);
		shareQqView.setOnClickListener(this);
		shareMomentView.setOnClickListener(this);
		shareWeiboView.setOnClickListener(this);
		shareCommentImage.setOnClickListener(this);
		changeRoadbookView.setOnClickListener(this);
		toChartDetailView.setOnClickListener(this);
		shareActivityImage.setOnClickListener(this);
		showMapCheckBox.setOnCheckedChangeListener(this);

		// initLineChart loads chartTypeface, so it has to run before initPieCharts, which passes
		// that typeface to every pie chart.
		initLineChart();
		initPieCharts();
	}

	/**
	 * A ride belongs to someone else when uid is set and differs from the session user; the header
	 * then comes from the cached user or from a fetch, and the share, show-map and roadbook
	 * controls are hidden.
	 */
	private void loadUserInfo() {
		//他人的骑行记录信息
		if (uid != 0 && uid != UserSession.getInstance().getUserId()) {
			// Looks up a locally stored user by server id first, so the network fetch runs only on
			// a cache miss.
			currentUser = UserRepository.findById(userServerId);
			if (currentUser == null) {
				if (userService == null) {
					userService = new UserRepository();
				}
				// Asynchronous; the header is filled only when a non-null user arrives, and on
				// failure the error is only logged and the header stays empty.
				userService.fetchUser(userServerId, new ResultCallback() {
					@Override
					public void onSuccess(Object result) {
						if (result != null) {
							User user = (User) result;
							currentUser = user;
							ImageUtils.load(user.getEmail(), avatarView);
							nameView.setText(user.getName());
							idView.setText("ID:" + user.getLastLoginTime());
						}
					}

					@Override
					public void onFailure(String msg) {
						LogUtils.log(msg);
					}
				});
			} else {
				ImageUtils.load(currentUser.getEmail(), avatarView);
				nameView.setText(currentUser.getName());
				idView.setText("ID:" + currentUser.getLastLoginTime());
			}
			shareWayView.setVisibility(View.INVISIBLE);
			showMapCheckBox.setVisibility(View.INVISIBLE);
			changeRoadbookView.setVisibility(View.INVISIBLE);
		}
		//我的骑行记录信息
		else {
			// Own ride: the header and the user handed to the roadbook screen both come from the
			// session.
			ImageUtils.load(UserSession.getInstance().getUser().getEmail(), avatarView);
			nameView.setText(UserSession.getInstance().getUser().getName());
			idView.setText("ID:" + UserSession.getInstance().getUser().getLastLoginTime());
			shareWayView.setVisibility(View.VISIBLE);
			showMapCheckBox.setVisibility(View.VISIBLE);
			changeRoadbookView.setVisibility(View.VISIBLE);
			currentUser = UserSession.getInstance().getUser();
		}
		// QR image for downloading the app, with a bundled drawable as the placeholder.
		ImageUtils.load("http://downloads.example/images/s/share_qr.png", downloadAppImage, R.drawable
				.scan_download);
	}

	/**
	 * The composition pie shows every category and has no center text; the other three pies each
	 * compare one category with the rest and show its percentage in the center, and they begin at
	 * rotation angles 0, 90 and 180 degrees.
	 */
	private void initPieCharts() {
		compositionChart.setUsePercentValues(true);
		compositionChart.getDescription().setEnabled(false);
		compositionChart.setDragDecelerationFrictionCoef(0.95f);
		compositionChart.setCenterTextTypeface(chartTypeface);
		compositionChart.setDrawHoleEnabled(true);
		compositionChart.setHoleColor(Color.WHITE);
		compositionChart.setHoleRadius(55f);
		compositionChart.setDrawCenterText(false);
		compositionChart.setRotationAngle(0);
		// enable rotation of the chart by touch
		compositionChart.setRotationEnabled(true);
		compositionChart.setHighlightPerTapEnabled(true);

		// This activity's selection callbacks are empty, so tapping a slice only highlights it.
		compositionChart.setOnChartValueSelectedListener(this);

		//up
		upDistanceChart.setUsePercentValues(true);
		upDistanceChart.getDescription().setEnabled(false);
		upDistanceChart.setDragDecelerationFrictionCoef(0.95f);
		upDistanceChart.setCenterTextTypeface(chartTypeface);
		upDistanceChart.setDrawHoleEnabled(true);
		upDistanceChart.setHoleColor(Color.WHITE);
		upDistanceChart.setHoleRadius(60f);
		upDistanceChart.setTransparentCircleRadius(61f);
		upDistanceChart.setDrawCenterText(true);
		upDistanceChart.setRotationAngle(0);
		// enable rotation of the chart by touch
		upDistanceChart.setRotationEnabled(true);
		upDistanceChart.setHighlightPerTapEnabled(true);

		upDistanceChart.setOnChartValueSelectedListener(this);

		//down
		downDistanceChart.setUsePercentValues(true);
		downDistanceChart.getDescription().setEnabled(false);
		downDistanceChart.setDragDecelerationFrictionCoef(0.95f);
		downDistanceChart.setCenterTextTypeface(chartTypeface);
		downDistanceChart.setDrawHoleEnabled(true);
		downDistanceChart.setHoleColor(Color.WHITE);
		downDistanceChart.setHoleRadius(60f);
		downDistanceChart.setTransparentCircleRadius(61f);
		downDistanceChart.setDrawCenterText(true);
		downDistanceChart.setRotationAngle(90);
		// enable rotation of the chart by touch
		downDistanceChart.setRotationEnabled(true);
		downDistanceChart.setHighlightPerTapEnabled(true);

		downDistanceChart.setOnChartValueSelectedListener(this);

		//average
		averageDistanceChart.setUsePercentValues(true);
		averageDistanceChart.getDescription().setEnabled(false);
		averageDistanceChart.setDragDecelerationFrictionCoef(0.95f);
		averageDistanceChart.setCenterTextTypeface(chartTypeface);
		averageDistanceChart.setDrawHoleEnabled(true);
		averageDistanceChart.setHoleColor(Color.WHITE);
		averageDistanceChart.setHoleRadius(60f);
		averageDistanceChart.setTransparentCircleRadius(61f);
		averageDistanceChart.setDrawCenterText(true);
		averageDistanceChart.setRotationAngle(180);
		// enable rotation of the chart by touch
		averageDistanceChart.setRotationEnabled(true);
		averageDistanceChart.setHighlightPerTapEnabled(true);

		averageDistanceChart.setOnChartValueSelectedListener(this);
	}

	private void initLineChart() {
		// This typeface is read by initPieCharts and setupLineChart, so they must not run before
		// this line.
		chartTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");
		elevationChart.setOnChartValueSelectedListener(this);
		elevationChart.setTouchEnabled(true);
		elevationChart.setDragDecelerationFrictionCoef(0.9f);
		elevationChart.setDragEnabled(true);
		// Dragging stays on while scaling and highlighting are off, so the chart can be panned but
		// not zoomed or tapped.
		elevationChart.setScaleEnabled(false);
		elevationChart.setDrawGridBackground(false);
		elevationChart.setHighlightPerDragEnabled(false);
		elevationChart.setHighlightPerTapEnabled(false);

		Description description = new Description();
		description.setText(getString(R.string.latitude_show));
		description.setTextColor(Color.WHITE);
		description.setTextSize(16f);
		description.setPosition(0, 0);
		elevationChart.setDescription(description);

		// if disabled, scaling can be done on x- and y-axis separately
		elevationChart.setPinchZoom(true);
	}

	/**
	 * The null check makes setup run only once; all gestures are off, so the map is a fixed
	 * preview and a tap opens the full map screen.
	 */
	private void initMap() {
		if (aMap == null) {
			aMap = mapView.getMap();
			UiSettings uiSettings = aMap.getUiSettings();
			uiSettings.setMyLocationButtonEnabled(false);
			uiSettings.setTiltGesturesEnabled(false);
			uiSettings.setRotateGesturesEnabled(false);
			uiSettings.setZoomControlsEnabled(false);
			uiSettings.setScrollGesturesEnabled(false);
			uiSettings.setAllGesturesEnabled(false);
			uiSettings.setScaleControlsEnabled(false);
			aMap.setOnMapLoadedListener(this);

			MarkerOptions myPointMarkerOptions = new MarkerOptions();
			myPointMarkerOptions.draggable(true);
			myPointMarkerOptions.setFlat(true);
			myPointMarkerOptions.setGps(false);
			myPointMarkerOptions.anchor(0.5f, 0.5f);
			myPointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.img_my_location));
			aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					Intent intent = new Intent(MainApplication.getAppContext(), AMapActivity.class);
					intent.putExtra("tweet_serverId", tweetServerId);
					intent.putExtra("serverId", serverId);
					// The current ride is written to the shared temp file so the map screen can
					// read it through LOCATIONS_FILE_KEY.
					FileUtils.writeFile(TEMP_LATLONS_KEY, JsonUtils.toJson(rideRecord));
					intent.putExtra(LOCATIONS_FILE_KEY, TEMP_LATLONS_KEY);
					startActivity(intent);
				}
			});
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// A null callback sends captureAndSave to saveNewRecord, which saves in any mode.
			case R.id.btn_save:
				captureAndSave(null);
				break;
			case R.id.iv_share_wechat:
				//检测微信是否安装
				if (!UMShareAPI.get(MainApplication.getAppContext()).isInstall(this, SHARE_MEDIA.WEIXIN)) {
					ToastUtils.show(R.string.pls_install_wechat);
					return;
				}
				onShareClick(v.getId());
				break;
			case R.id.iv_share_qq:
				//检测QQ是否安装
				if (!UMShareAPI.get(MainApplication.getAppContext()).isInstall(this, SHARE_MEDIA.QQ)) {
					ToastUtils.show(R.string.pls_install_QQ);
					return;
				}
				onShareClick(v.getId());
				break;
			case R.id.iv_share_moment:
				//检测微信是否安装
				if (!UMShareAPI.get(MainApplication.getAppContext()).isInstall(this, SHARE_MEDIA.WEIXIN)) {
					ToastUtils.show(R.string.pls_install_wechat);
					return;
				}
				onShareClick(v.getId());
				break;
			case R.id.iv_share_weibo:
				//检测新浪微博是否安装
				if (!UMShareAPI.get(MainApplication.getAppContext()).isInstall(this, SHARE_MEDIA.SINA)) {
					ToastUtils.show(R.string.pls_install_weibo);
					return;
				}
				onShareClick(v.getId());
				break;
			case R.id.img_share_comment:
				onShareClick(v.getId());
				break;
			case R.id.iv_share_activity:
				// Marking the prompt as shown keeps a later back press from asking about sharing
				// again.
				shareDialogShown = true;
				onShareClick(v.getId());
				break;
			case R.id.tv_to_chart_detail:
				openChartDetail();
				break;
			case R.id.tv_change_roadbook:
				openRoadbook();
				break;
		}
	}

	/**
	 * Opens the chart screen; the ride goes through the shared temp file.
	 */
	private void openChartDetail() {
		Intent intent = new Intent(MainApplication.getAppContext(), RideDetailChartActivity.class);
		FileUtils.writeFile(TEMP_LATLONS_KEY, JsonUtils.toJson(rideRecord));
		intent.putExtra(LOCATIONS_FILE_KEY, TEMP_LATLONS_KEY);
		startActivity(intent);
	}

	/**
	 * Opens the route editor in line-making mode with zero server ids; putExtra with currentUser
	 * requires User to be Serializable or Parcelable.
	 */
	private void openRoadbook() {
		Intent intent = new Intent(MainApplication.getAppContext(), AMapInfoActivity.class);
		intent.putExtra("enable", true);
		intent.putExtra("make_line", true);
		intent.putExtra("tweet_serverId", 0);
		intent.putExtra("serverId", 0);
		FileUtils.writeFile(TEMP_LATLONS_KEY, JsonUtils.toJson(rideRecord));
		intent.putExtra(LOCATIONS_FILE_KEY, TEMP_LATLONS_KEY);
		intent.putExtra("key_line_record_user", currentUser);
		intent.putExtra("key_is_fix_line", false);
		startActivity(intent);
	}

	/**
	 * Entry point for all data loading, called by AMap once the map is ready; reading the file and
	 * parsing the JSON run on a worker thread, and every view change is posted with runOnUiThread.
	 */
	@Override
	public void onMapLoaded() {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				String locationLoadingFile = getIntent().getStringExtra(LOCATIONS_FILE_KEY);
				String locationJson = FileUtils.readFile(locationLoadingFile);
				rideRecord = locationJson == null ? null : JsonUtils.fromJson(locationJson,
						LineLocationModel.class);
				if (rideRecord != null) {
					// Segments come from the ride's mergeLocationModels. An empty (or missing) list
					// hides the segment list and its header.
					if (rideRecord.mergeLocationModels != null) {
						segmentModels = rideRecord.mergeLocationModels;
					}
				}
				//空的
				if (segmentModels.size() == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							circleRecycler.setVisibility(View.GONE);
							totalCircleView.setVisibility(View.GONE);
							emptyView.setVisibility(View.GONE);
						}
					});
				}
				//有数据的
				else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							totalCircleView.setVisibility(View.VISIBLE);
							// Shows the segment count in parentheses, for example three segments
							// end in "(3)".
							totalCircleView.setText(getString(R.string.fenduan_circle) + "(" + segmentModels.size() +
									")");
						}
					});
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Without a ride, the camera only centres on the session's location; no
						// chart loading starts in this case.
						if (rideRecord == null) {
							moveCameraTo(UserSession.getInstance().getLatitude(), UserSession.getInstance().getLongitude());
						} else {
							// Values above 1000 m are shown in km: 1500 becomes formatDecimal(1.5)
							// with the km unit, while exactly 1000 stays "1000" in metres.
							if (rideRecord.getSlopeAltitudeHeigt() > 1000) {
								slopeHeightView.setText("" + StringUtils.formatDecimal(rideRecord.getSlopeAltitudeHeigt() / 1000f));
								slopeUnitView.setText(R.string.pasheng_km);
							} else {
								slopeHeightView.setText("" + StringUtils.formatInteger(rideRecord.getSlopeAltitudeHeigt()));
								slopeUnitView.setText(R.string.pasheng_m);
							}

							if (rideRecord.getDistance() > 1000) {
								totalDistanceView.setText("" + StringUtils.formatDecimal(rideRecord.getDistance() / 1000f));
								distanceUnitView.setText(R.string.ride_distance_guiji_km);
							} else {
								totalDistanceView.setText("" + StringUtils.formatInteger(rideRecord.getDistance()));
								distanceUnitView.setText(R.string.ride_distance_guiji_m);
							}
							int timeSec = rideRecord.rideTimeSec;
							timeView.setText(StringUtils.formatDuration(timeSec));
							commonSpeedView.setText("" + StringUtils.formatDecimal(rideRecord.speed));
							if (rideRecord != null) {
								fastSpeedView.setText("" + StringUtils.formatDecimal(rideRecord.getMaxSpeed()));
							}
							rideTitleTextView.setText(DateUtils.format("yyyy-MM-dd HH:mm", rideRecord
									.startTime) + " 骑行");
							rideTimeView.setText(DateUtils.format("yyyy-MM-dd HH:mm", rideRecord.startTime));


							// drawRoute may schedule the automatic save screenshot, so the
							// statistics are set before it runs.
							drawRoute(rideRecord);
							if (segmentModels.size() > 0) {
								setSegments(segmentModels);
							}
						}
					}
				});
				// Chart loading starts on the worker thread after the UI work above has been
				// posted.
				if (rideRecord != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingDialog.setMessage(getString(R.string.get_data_pls_waiting));
						}
					});
					loadChartData();
				}
			}
		});
	}

	/**
	 * Replaces the adapter's list with the segment models and redraws every row.
	 */
	private void setSegments(List<LineLocationModel> segmentModels) {
		circleAdapter.setNewData(segmentModels);
		circleAdapter.notifyDataSetChanged();
	}

	/**
	 * Cuts the ride's full point list into consecutive slices, one per segment, each sized by that
	 * segment's latLonCount. For example, counts 3 and 2 over five points give points 0 to 2 and
	 * points 3 to 4. The counts must not add up to more than the number of points, or get throws.
	 * highlightSegment draws from the lists stored here.
	 */
	private void splitSegmentLatLons() {
		//获取全部latlons
		List<double[]> latLons = rideRecord.getLatLons();
		//截取每一段的latlons数组
		int startIndex = 0, endIndex = 0;
		for (int i = 0; i < segmentModels.size(); i++) {
			// startIndex carries on from where the previous segment ended; for the first segment
			// both are 0.
			startIndex = i == 0 ? 0 : endIndex;
			List<double[]> longerSegmentLatlons = new ArrayList<>();
			for (int segmentIndex = startIndex;
				 segmentIndex < segmentModels.get(i).latLonCount + startIndex; segmentIndex++) {
				double[] tempNumbers = new double[]{latLons.size()};
				// Each point array is copied so that moving index 4 below leaves rideRecord's own
				// points unchanged.
				tempNumbers = Arrays.copyOfRange(latLons.get(segmentIndex), 0, latLons.get(segmentIndex).length);
				longerSegmentLatlons.add(tempNumbers);
			}
			//拆分出来的latlons的distance重新起算
			if (i > 0) {
				double baseDistance = longerSegmentLatlons.get(0)[4];
				for (int k = 0; k < longerSegmentLatlons.size(); k++) {
					longerSegmentLatlons.get(k)[4] = longerSegmentLatlons.get(k)[4] - baseDistance;
				}
			}
			// endIndex advances by this segment's count, so the next segment starts right after
			// it.
			endIndex += segmentModels.get(i).latLonCount;
			segmentModels.get(i).setLatLons(longerSegmentLatlons);

		}
	}

	/**
	 * 绘制路线
	 */
	private void drawRoute(LineLocationModel rideRecord) {
		// Builds the route line, its bounds and the start, through and end markers, then frames
		// the camera according to the mode.
		if (rideRecord != null) {
			if (rideRecord.getLatLons().size() != 0) {
				PolylineOptions linePoptions = new PolylineOptions();
				linePoptions.color(Color.parseColor("#046eb8"));
				linePoptions.zIndex(4f);
				boundsBuilder = new LatLngBounds.Builder();
				List<double[]> latLons = rideRecord.getLatLons();
				// The first and last points are always added, so a single-point ride gives a line
				// from that point back to itself.
				int size = latLons.size();
				LatLng start = new LatLng(latLons.get(0)[0], latLons.get(0)[1]);
				linePoptions.add(start);
				boundsBuilder.include(start);
				double distance = 0;
				// 点数过多时按距离抽稀
				if (size > 5000) {
					distance = rideRecord.distance / 5000f;
				}
				double nextPointDistance = distance;
				for (int i = 1; i < size - 1; i++) {
					double[] latLon = latLons.get(i);
					if (latLon[4] >= nextPointDistance) {
						nextPointDistance += distance;
						LatLng latlng = new LatLng(latLon[0], latLon[1]);
						linePoptions.add(latlng);
						boundsBuilder.include(latlng);
					}
				}
				LatLng end = new LatLng(latLons.get(size - 1)[0], latLons.get(size - 1)[1]);
				linePoptions.add(end);
				boundsBuilder.include(end);
				routePolyline = aMap.addPolyline(linePoptions);
				// Start marker at the first polyline point, plus any through points from
				// rideRecord.throughLatLons.
				addRouteMarker(linePoptions.getPoints().get(0), 0);
				if (rideRecord.throughLatLons != null) {
					for (double[] throughPoint : rideRecord.throughLatLons) {
						addRouteMarker(new LatLng(throughPoint[0], throughPoint[1]), 1);
					}
				}
				try {
					addRouteMarker(linePoptions.getPoints().get(linePoptions.getPoints().size() - 1), 2);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		// A ride without points has no bounds to show
		if (boundsBuilder == null) {
			return;
		}
		//显示全部
		if (fromType == FROM_NEW_RIDE || fromType==FROM_ROUTE_MAP) {
			aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), 50, 50, 150, 150));
			if (fromType == FROM_NEW_RIDE) {
				// The screenshot is requested 500 ms after the camera move; captureAndSave keeps
				// retrying every 500 ms if the map reports that it is not ready.
				ThreadUtils.runDelayed(new Runnable() {
					@Override
					public void run() {
						captureAndSave(new SaveCompleteCallback() {
							@Override
							public void onFinished() {
								aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), 70, 50,
										100, 230));
							}
						});
					}
				}, 500);
			} else {
				ThreadUtils.runDelayed(new Runnable() {
					@Override
					public void run() {
						captureAndMerge(new SaveCompleteCallback() {
							@Override
							public void onFinished() {
								aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), 70, 50,
										100, 230));
							}
						});
					}
				}, 500);
			}
		} else {
			aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), 70, 50, 100, 230));
		}
	}

	// type: 0 起点, 1 途经点, 2 终点
	private Marker addRouteMarker(LatLng position, int type) {
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.draggable(false);
		markerOptions.setFlat(true);
		markerOptions.setGps(false);
		markerOptions.anchor(0.5f, 0.5f);
		Marker marker = aMap.addMarker(markerOptions);
		marker.setPosition(position);
		int recId = R.drawable.amap_start;
		switch (type) {
			case 0:
				marker.setZIndex(1);
				break;
			case 1:
				recId = R.drawable.amap_through;
				marker.setZIndex(2);
				break;
			case 2:
				recId = R.drawable.amap_end;
				marker.setZIndex(3);
				break;
		}
		marker.setIcon(BitmapDescriptorFactory.fromResource(recId));
		return marker;
	}

	/**
	 * changeLatLng moves only the centre and keeps the current zoom.
	 */
	private void moveCameraTo(double latitude, double longitude) {
		LatLng position = new LatLng(latitude, longitude);
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(position));
	}

	/**
	 * 截图并保存骑行记录
	 */
	private void captureAndSave(final SaveCompleteCallback callback) {
		aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
			@Override
			public void onMapScreenShot(Bitmap bitmap) {

			}

			@Override
			public void onMapScreenShot(Bitmap bitmap, int status) {
				if (status == 1) {
					// The record's name holds the whole ride as JSON, and its unit holds
					// tweetImage with the screenshot path.
					String unit = JsonUtils.toJson(rideRecord);
					String imagePath = ImageUtils.saveBitmap(ImageUtils.scaleBitmap(bitmap, bitmap.getWidth(),
							bitmap.getHeight()), DateUtils.format("yyyy-MM-dd HH:mm", rideRecord.startTime))
							.getAbsolutePath();
					tweetImage.setUrl(imagePath);
					tweetImage.type = 0;
					LineRecord record = new LineRecord();
					record.setDistance(rideRecord.getDistance());
					// The stored type is the enum ordinal, so reordering Constants.RecordType
					// would change the stored values.
					record.setType(Constants.RecordType.骑行记录.ordinal());
					record.setName(unit);
					record.setUser(UserSession.getInstance().getUser());
					// The builder is the same session user as the owner.
					record.setBuilder(record.getUser());
					// The start time, formatted to the minute, is stored as the description.
					record.setDescription(DateUtils.format("yyyy-MM-dd HH:mm", rideRecord.startTime));
					record.setUnit(JsonUtils.toJson(tweetImage));
					record.setUpdateTime(System.currentTimeMillis());
					if (callback != null) {
						saveRecord(record);
						if (callback != null) {
							callback.onFinished();
						}
					} else {
						saveNewRecord(record);
					}
				} else {
					ThreadUtils.runDelayed(new Runnable() {
						@Override
						public void run() {
							captureAndSave(callback);
						}
					}, 500);
				}
			}
		});
	}

	/**
	 * 截图并合并骑行记录
	 */
	private void captureAndMerge(final SaveCompleteCallback callback) {
		aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
			@Override
			public void onMapScreenShot(Bitmap bitmap) {

			}

			@Override
			public void onMapScreenShot(Bitmap bitmap, int status) {
				if (status == 1) {
					String unit = JsonUtils.toJson(rideRecord);
					String imagePath = ImageUtils.saveBitmap(ImageUtils.scaleBitmap(bitmap, bitmap.getWidth(),
							bitmap.getHeight()), DateUtils.format("yyyy-MM-dd HH:mm", rideRecord.startTime))
							.getAbsolutePath();
					tweetImage.setUrl(imagePath);
					tweetImage.type = 0;
					// The merged rides' local copies are removed by the repository once the server
					// has merged them; a failed merge keeps them.
					LineRecord record = new LineRecord();
					record.setDistance(rideRecord.getDistance());
					record.setType(Constants.RecordType.骑行记录.ordinal());
					record.setName(unit);
					record.setUser(UserSession.getInstance().getUser());
					record.setBuilder(record.getUser());
					record.setDescription(DateUtils.format("yyyy-MM-dd HH:mm", rideRecord.startTime));
					record.setUnit(JsonUtils.toJson(tweetImage));
					record.setUpdateTime(System.currentTimeMillis());
					if (callback != null) {
						// The callback runs right after the merge request has started and does not
						// wait for its result.
						mergeRecord(record, mergeServerIds, imagePath);
						if (callback != null) {
							callback.onFinished();
						}

					}
				} else {
					ThreadUtils.runDelayed(new Runnable() {
						@Override
						public void run() {
							captureAndMerge(callback);
						}
					}, 500);
				}
			}
		});
	}

	/**
	 * When checked, adds a light filled circle centred on the camera target whose radius is the
	 * ground width across the top of the visible region, so it covers the whole view; its z of 0.5
	 * keeps it below the route's 4. When unchecked, removes the last circle added.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			VisibleRegion visibleRegion = aMap.getProjection().getVisibleRegion();
			LatLng farLeft = visibleRegion.farLeft;
			LatLng farRight = visibleRegion.farRight;
			CircleOptions circleOptions = new CircleOptions();
			circleOptions.fillColor(Color.parseColor("#fcf9f2"));
			circleOptions.zIndex(0.5f);
			circleOptions.radius(AMapUtils.calculateLineDistance(farLeft, farRight));
			circleOptions.center(aMap.getCameraPosition().target);
			circleOverlay = aMap.addCircle(circleOptions);
		} else {
			if (circleOverlay != null) {
				circleOverlay.remove();
			}
		}
	}

	public void setSaveCallback(SaveCompleteCallback saveCallback) {
		this.saveCallback = saveCallback;
	}

	/**
	 * Acts only for new rides; in other modes the record is dropped. Results may arrive off the UI
	 * thread, so view and flag changes are posted.
	 */
	private void saveRecord(LineRecord record) {
		LineRecordRepository repository = new LineRecordRepository();
		if (fromType == FROM_NEW_RIDE) {
			repository.saveRecord(record, tweetImage, new ResultCallback() {
				@Override
				public void onSuccess(Object result) {
					if (result != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(R.string.saving_success);
								saved = true;
							}
						});
					}
					// The temp files are cleared after success and after failure alike, on the
					// callback's thread.
					clearTempLatLons();
				}

				@Override
				public void onFailure(String msg) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.show(R.string.saving_fail);
							// After a failure, the save button is shown and wired up again so the
							// user can save by hand.
							saveButton.setVisibility(View.VISIBLE);
							saveButton.setOnClickListener(RideDetailActivity.this);
							saved = false;
						}
					});
					clearTempLatLons();
				}
			});
		}
	}

	/**
	 * Merges the new record with the given server ids; a non-null success posts MergeSuccessEvent
	 * and a failure posts MergeFailEvent on the default EventBus for other screens.
	 */
	private void mergeRecord(LineRecord record, String serverIds, String imagePath) {
		new LineRecordRepository().mergeRecords(record, serverIds, imagePath, new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				// A success with a null result shows no toast and posts no event.
				if (result != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.show(R.string.merge_success);
							EventBus.getDefault().post(new AppEvents.MergeSuccessEvent());
						}
					});
				}
			}

			@Override
			public void onFailure(String msg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(R.string.merge_fail);
						EventBus.getDefault().post(new AppEvents.MergeFailEvent());
					}
				});
			}
		});
	}

	/**
	 * Shared by both save paths so the temp ride file does not outlive the save.
	 */
	private void clearTempLatLons() {
		FileUtils.clearTempFiles();
	}

	/**
	 * Same handling as the new-ride branch of saveRecord, but without the mode check; used by the
	 * save button and the save-again dialog.
	 */
	private void saveNewRecord(LineRecord record) {
		new LineRecordRepository().saveRecord(record, tweetImage, new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				if (result != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.show(R.string.saving_success);
							saved = true;
						}
					});
				}
				clearTempLatLons();
			}

			@Override
			public void onFailure(String msg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(R.string.saving_fail);
						saveButton.setVisibility(View.VISIBLE);
						saveButton.setOnClickListener(RideDetailActivity.this);
						saved = false;
					}
				});
				clearTempLatLons();
			}
		});
	}

	private void loadChartData() {
		try {
			// Charts need at least five values per point (up to [4] distance, see AltitudeCalculator);
			// shorter points skip the charts and just close the loading dialog. An empty point list
			// throws at get(0) and ends in the catch below, which closes the dialog too.
			if (rideRecord.getLatLons().get(0).length < 5) {
				loadingDialog.dismiss();
				return;
			}
			// The calculator reports slope distances and chart entries through the first callback
			// and its progress through the second.
			AltitudeCalculator.calculate(rideRecord, new AltitudeCalculator.ChartDataWithGradesCallback() {
				@Override
				public void onCalculated(float altitudeMax, float altitudeMin, float uphillDistance, float downhillDistance,
							  float flatDistance, final ArrayList<Entry> altitudeEntries,
							  final ArrayList<Entry> speedEntries, final float maxAltitude) {
					// The distances are stored in fields before the UI work is posted, because the
					// pie binders read these fields instead of taking arguments.
					RideDetailActivity.this.uphillDistance = uphillDistance;
					RideDetailActivity.this.downhillDistance = downhillDistance;
					RideDetailActivity.this.flatDistance = flatDistance;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setupLineChart(altitudeMax, altitudeMin, altitudeEntries, speedEntries);
							//构成比
							bindCompositionPie();
							//上坡里程比
							bindUphillPie();
							//下坡里程比
							bindDownhillPie();
							//平路里程比
							bindFlatPie();
							// The distances are in metres and shown in km: 2345 becomes
							// formatDecimal(2.345) + "km".
							upDistanceView.setText(StringUtils.formatDecimal(uphillDistance / 1000f) + "km");
							downDistanceView.setText(StringUtils.formatDecimal(downhillDistance / 1000f) + "km");
							averageDistanceView.setText(StringUtils.formatDecimal(flatDistance / 1000f) + "km");
							// Same 1000 threshold as the other statistics: 1200 is shown as
							// formatDecimal(1.2) in km, and 800 as formatInteger(800) in metres.
							if (maxAltitude > 1000) {
								maxAltitudeView.setText("" + StringUtils.formatDecimal(maxAltitude / 1000f));
								maxAltitudeUnitView.setText(R.string.max_altitude_km);
							} else {
								maxAltitudeView.setText("" + StringUtils.formatInteger(maxAltitude));
								maxAltitudeUnitView.setText(R.string.max_altitude_m);
							}
							loadingDialog.setMessage(getString(R.string.get_data_pls_waiting) + "(100)%");
							loadingDialog.dismiss();

						}
					});
					// Runs on the calculator's callback thread right after the UI work is posted,
					// without waiting for it.
					splitSegmentLatLons();

				}
			}, new AltitudeCalculator.ChartProgressCallback() {
				@Override
				public void onProgress(final double progress) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The raw double is placed in the text, for example "(42.5)%".
							loadingDialog.setMessage(getString(R.string.get_data_pls_waiting) + "(" + progress + ")%");
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			loadingDialog.dismiss();
		}

	}

	/**
	 * 绑定高度/速度折线数据
	 */
	private void setupLineChart(float altitudeMax, float altitudeMin, ArrayList<Entry> altitudeEntries,
								ArrayList<Entry> speedEntries) {
		// x轴单位
		IAxisValueFormatter xAxisValueFormatter = new IAxisValueFormatter() {
			@Override
			public String getFormattedValue(float value, AxisBase axis) {
				// The x values are distances in metres: 750 is shown as formatInteger(750) + "m"
				// and 2500 as formatDecimal(2.5) + "km".
				if (value < 1000) {
					return StringUtils.formatInteger(value) + "m";
				} else {
					return StringUtils.formatDecimal(value / 1000f) + "km";
				}
			}
		};
		elevationChart.getXAxis().setValueFormatter(xAxisValueFormatter);

		// A chart that already has data gets its entries replaced and is notified; set 1 is
		// expected to exist whenever speed entries are present.
		if (elevationChart.getData() != null && elevationChart.getData().getDataSetCount() > 0) {
			LineDataSet set1 = (LineDataSet) elevationChart.getData().getDataSetByIndex(0);
			set1.setValues(altitudeEntries);
			if (speedEntries.size() > 0) {
				LineDataSet set2 = (LineDataSet) elevationChart.getData().getDataSetByIndex(1);
				set2.setValues(speedEntries);
			}
			elevationChart.getData().notifyDataChanged();
			elevationChart.notifyDataSetChanged();
		} else {
			// Altitude, drawn filled, uses the left axis; speed gets a second set on the right
			// axis only when there are speed entries.
			LineDataSet set1 = new LineDataSet(altitudeEntries, "");
			LineDataSet set2 = null;
			if (speedEntries.size() > 0) {
				set2 = new LineDataSet(speedEntries, "");
			}
			set1.setAxisDependency(YAxis.AxisDependency.LEFT);
			set1.setColor(Color.parseColor("#1d4fd0"));
			set1.setCircleColor(Color.BLUE);
			set1.setLineWidth(1.5f);
			set1.setCircleRadius(3f);
			set1.setFillAlpha(65);
			set1.setFillColor(Color.WHITE);
			set1.setHighLightColor(Color.rgb(244, 117, 117));
			set1.setDrawCircleHole(false);
			set1.setDrawCircles(false);
			set1.setMode(LineDataSet.Mode.LINEAR);
			set1.setDrawValues(false);
			set1.setDrawFilled(true);
			if (speedEntries.size() > 0) {
				set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
				set2.setColor(Color.parseColor("#47c420"));
				set2.setCircleColor(Color.parseColor("#47c420"));
				set2.setLineWidth(1.5f);
				set2.setCircleRadius(3f);
				set2.setFillAlpha(65);
				set2.setFillColor(Color.WHITE);
				set2.setHighLightColor(Color.rgb(244, 117, 117));
				set2.setDrawCircleHole(false);
				set2.setDrawCircles(false);
				set2.setMode(LineDataSet.Mode.LINEAR);
				set2.setDrawValues(false);
			}

			// The gradient fill drawable is used on API 18 and above; older devices keep the white
			// fill color at alpha 65.
			if (Utils.getSDKInt() >= 18) {
				Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_gray);
				set1.setFillDrawable(drawable);
			}
			LineData data = null;
			if (speedEntries.size() > 0) {
				data = new LineData(set1, set2);
			} else {
				data = new LineData(set1);
			}
			data.setValueTextColor(Color.WHITE);
			data.setValueTextSize(9f);

			// set data
			elevationChart.setData(data);
		}

		// Animates along the x axis over 1000 ms.
		elevationChart.animateX(1000);
		// get the legend (only possible after setting data)
		Legend l = elevationChart.getLegend();
		l.setEnabled(false);
		// modify the legend ...
		l.setForm(Legend.LegendForm.LINE);
		l.setTypeface(chartTypeface);
		l.setTextSize(12f);
		l.setTextColor(Color.BLUE);
		l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
		l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
		l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
		l.setDrawInside(false);
		l.setWordWrapEnabled(true);

		XAxis xAxis = elevationChart.getXAxis();
		xAxis.setTextSize(11f);
		xAxis.setTextColor(getResources().getColor(R.color.chart_x_line_color));
		xAxis.setDrawGridLines(false);
		xAxis.setDrawAxisLine(true);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setAxisLineWidth(1f);
		xAxis.setAxisLineColor(Color.parseColor("#cccccc"));
		xAxis.setDrawLabels(true);//文字
		xAxis.setAvoidFirstLastClipping(true);
		xAxis.setLabelCount(6, true);
		// The x axis runs from 0 to the ride's distance with 6 evenly forced labels, so the line
		// spans the full width.
		xAxis.setAxisMinimum(0f);
		xAxis.setAxisMaximum(rideRecord.distance);

		YAxis leftAxis = elevationChart.getAxisLeft();
		leftAxis.setTypeface(chartTypeface);
		leftAxis.setTextColor(Color.parseColor("#1d4fd0"));
		leftAxis.setAxisLineWidth(1f);
		leftAxis.setAxisLineColor(Color.parseColor("#cccccc"));
		leftAxis.enableGridDashedLine(5f, 5f, 0f);
		// The altitude axis bounds come straight from the calculator's minimum and maximum.
		leftAxis.setAxisMaximum(altitudeMax);
		leftAxis.setAxisMinimum(altitudeMin);
		leftAxis.setDrawGridLines(true);
		leftAxis.setGranularityEnabled(true);
		leftAxis.setLabelCount(6, true);

		if (speedEntries.size() > 0) {
			YAxis rightAxis = elevationChart.getAxisRight();
			rightAxis.setTypeface(chartTypeface);
			rightAxis.setTextColor(Color.parseColor("#47c420"));
			rightAxis.setAxisLineWidth(1f);
			rightAxis.setAxisLineColor(Color.parseColor("#cccccc"));
			rightAxis.enableGridDashedLine(5f, 5f, 0f);
			// Top of the speed axis is ceil(max speed) + 1: 23.4 gives 24.0, which goes through a
			// string and becomes 25.
			rightAxis.setAxisMaximum(Float.parseFloat(Math.ceil(rideRecord.getMaxSpeed()) + "") + 1f);
			rightAxis.setAxisMinimum(0f);
			rightAxis.setDrawGridLines(true);
			rightAxis.setGranularityEnabled(true);
			rightAxis.setLabelCount(6, true);
			rightAxis.setEnabled(false);
		}
		elevationChart.fitScreen();
		// The right axis is shown again only when a speed line exists, which overrides the disable
		// call above.
		if (speedEntries.size() > 0) {
			elevationChart.getAxisRight().setEnabled(true);
		} else {
			elevationChart.getAxisRight().setEnabled(false);
		}
		// Tells the chart about the axis changes as well as the data changes.
		elevationChart.getData().notifyDataChanged();
		elevationChart.notifyDataSetChanged();

	}


	/**
	 * Slope distances in metres from AltitudeCalculator; they stay 0 until onCalculated assigns
	 * them.
	 */
	private float uphillDistance = 0.0f, downhillDistance = 0.0f, flatDistance = 0.0f;

	/**
	 * 绑定构成比饼图数据
	 */
	private void bindCompositionPie() {
		// Only categories longer than 0 get a slice, and colors are added under the same
		// conditions so color i matches slice i. For example, uphill 0, downhill 3000 and flat
		// 7000 give two slices colored #958bff and #00dace.
		ArrayList<PieEntry> entries = new ArrayList<>();

		if (uphillDistance > 0) {
			entries.add(new PieEntry(uphillDistance, getString(R.string.uphill)));
		}
		if (downhillDistance > 0) {
			entries.add(new PieEntry(downhillDistance, getString(R.string.downhill)));
		}
		if (flatDistance > 0) {
			entries.add(new PieEntry(flatDistance, getString(R.string.flat_hill)));
		}

		PieDataSet dataSet = new PieDataSet(entries, "");

		dataSet.setDrawIcons(false);

		dataSet.setSliceSpace(3f);
		dataSet.setIconsOffset(new MPPointF(0, 40));
		dataSet.setSelectionShift(5f);

		ArrayList<Integer> colors = new ArrayList<>();
		
		if (uphillDistance > 0) {
			colors.add(Color.parseColor("#ff688d"));
		}
		if (downhillDistance > 0) {
			colors.add(Color.parseColor("#958bff"));
		}
		if (flatDistance > 0) {
			colors.add(Color.parseColor("#00dace"));
		}
		
		dataSet.setColors(colors);

		// No values are drawn on the slices; only the white entry labels appear.
		dataSet.setDrawValues(false);

		PieData data = new PieData(dataSet);
		data.setValueFormatter(new PercentFormatter());
		data.setValueTextSize(12f);
		data.setValueTextColor(Color.WHITE);
		data.setValueTypeface(chartTypeface);
		compositionChart.setData(data);
		// undo all highlights
		compositionChart.highlightValues(null);

		compositionChart.invalidate();
		compositionChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

		Legend l = compositionChart.getLegend();
		l.setEnabled(false);
		compositionChart.setEntryLabelColor(Color.WHITE);
		compositionChart.setEntryLabelTypeface(chartTypeface);
		compositionChart.setEntryLabelTextSize(12f);
	}

	/**
	 * 绑定上升里程饼图数据
	 */
	private void bindUphillPie() {

		// Two slices, uphill against everything else, drawn pink against gray.
		ArrayList<PieEntry> entries = new ArrayList<>();

        entries.add(new PieEntry(uphillDistance));
        entries.add(new PieEntry(downhillDistance + flatDistance));

        PieDataSet dataSet = new PieDataSet(entries, "");

        dataSet.setDrawIcons(false);

        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<>();

		colors.add(Color.parseColor("#ff688d"));
        colors.add(Color.parseColor("#e9e8e8"));
        dataSet.setColors(colors);
        dataSet.setDrawValues(false);
        
		PieData data = new PieData(dataSet);
		data.setValueFormatter(new PercentFormatter());
		data.setValueTextSize(12f);
		data.setValueTextColor(Color.WHITE);
		data.setValueTypeface(chartTypeface);
		upDistanceChart.setData(data);
		// undo all highlights
		upDistanceChart.highlightValues(null);

		upDistanceChart.invalidate();
		upDistanceChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

		// The percentage uses the ride's total distance rather than the sum of the three
		// categories: 2500 uphill over 10000 gives 25.
		upDistanceChart.setCenterText(StringUtils.formatDecimal(uphillDistance / rideRecord.getDistance() * 100) + "%");
		upDistanceChart.setCenterTextSize(10f);
		upDistanceChart.setCenterTextColor(Color.parseColor("#ff688d"));
		Legend l = upDistanceChart.getLegend();
		l.setEnabled(false);
		upDistanceChart.setEntryLabelColor(Color.WHITE);
		upDistanceChart.setEntryLabelTypeface(chartTypeface);
		upDistanceChart.setEntryLabelTextSize(12f);
	}

	/**
	 * 绑定下降里程饼图数据
	 */
	private void bindDownhillPie() {
		// Two slices, downhill against uphill plus flat, drawn purple against gray.
		ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(downhillDistance));
        entries.add(new PieEntry(uphillDistance + flatDistance));

        PieDataSet dataSet = new PieDataSet(entries, "");

        dataSet.setDrawIcons(false);

        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<>();

        colors.add(Color.parseColor("#958bff"));
        colors.add(Color.parseColor("#e9e8e8"));
		dataSet.setColors(colors);
        dataSet.setDrawValues(false);
        
		PieData data = new PieData(dataSet);
		data.setValueFormatter(new PercentFormatter());
		data.setValueTextSize(12f);
		data.setValueTextColor(Color.WHITE);
		data.setValueTypeface(chartTypeface);
		downDistanceChart.setData(data);
		// undo all highlights
		downDistanceChart.highlightValues(null);

		downDistanceChart.invalidate();
		downDistanceChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

		// For example, 1500 downhill over 10000 total gives formatDecimal(15.0) followed by "%".
		downDistanceChart.setCenterText(StringUtils.formatDecimal(downhillDistance / rideRecord.getDistance() * 100) + "%");
		downDistanceChart.setCenterTextSize(10f);
		downDistanceChart.setCenterTextColor(Color.parseColor("#958bff"));

		Legend l = downDistanceChart.getLegend();
		l.setEnabled(false);
		downDistanceChart.setEntryLabelColor(Color.WHITE);
		downDistanceChart.setEntryLabelTypeface(chartTypeface);
		downDistanceChart.setEntryLabelTextSize(12f);
	}

	/**
	 * 绑定平路里程饼图
	 */
	private void bindFlatPie() {
		// Two slices, flat against uphill plus downhill, drawn teal against gray.
		ArrayList<PieEntry> entries = new ArrayList<>();

        entries.add(new PieEntry(flatDistance));
        entries.add(new PieEntry(uphillDistance + downhillDistance));

        PieDataSet dataSet = new PieDataSet(entries, "");

        dataSet.setDrawIcons(false);

        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<>();

        colors.add(Color.parseColor("#00dace"));
        colors.add(Color.parseColor("#e9e8e8"));
        dataSet.setColors(colors);
        dataSet.setDrawValues(false);
        
		PieData data = new PieData(dataSet);
		data.setValueFormatter(new PercentFormatter());
		data.setValueTextSize(12f);
		data.setValueTextColor(Color.WHITE);
		data.setValueTypeface(chartTypeface);
		averageDistanceChart.setData(data);
		// undo all highlights
		averageDistanceChart.highlightValues(null);

		averageDistanceChart.invalidate();
		averageDistanceChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

		// For example, 6000 flat over 10000 total gives formatDecimal(60.0) followed by "%".
		averageDistanceChart.setCenterText(StringUtils.formatDecimal(flatDistance / rideRecord.getDistance() * 100) + "%");
		averageDistanceChart.setCenterTextSize(10f);
		averageDistanceChart.setCenterTextColor(Color.parseColor("#00dace"));

		Legend l = averageDistanceChart.getLegend();
		l.setEnabled(false);
		averageDistanceChart.setEntryLabelColor(Color.WHITE);
		averageDistanceChart.setEntryLabelTypeface(chartTypeface);
		averageDistanceChart.setEntryLabelTextSize(12f);

	}

	// 生成分享长图并分享到对应平台
	public void onShareClick(int viewId) {
		// Switches the views into share layout (title and QR code shown; chart link, segment
		// count, logo and chart title hidden), shows the full route without segment highlights,
		// and captures the map; the one-argument screenshot callback builds the image, and
		// restoreShareViews switches the layout back.
		shareDialog = LoadingDialog.show(this, getString(R.string.waiting_on_pls));
		rideTitleView.setVisibility(View.VISIBLE);
		downloadCodeLayout.setVisibility(View.VISIBLE);
		toChartDetailView.setVisibility(View.GONE);
		totalCircleView.setVisibility(View.GONE);
		logoImage.setVisibility(View.GONE);
		chartTitleLayout.setVisibility(View.GONE);
		if (routePolyline != null) {
			routePolyline.setVisible(true);
		}
		clearRouteHighlights();
		aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
			@Override
			public void onMapScreenShot(Bitmap bitmap) {
				Bitmap tempBitmap = bitmap;
				// The plain map capture is saved under a millisecond file name and becomes
				// tweetImage's url.
				File routeFile = ImageUtils.saveBitmap(tempBitmap, System.currentTimeMillis() + "");
				tweetImage.setUrl(routeFile.getAbsolutePath());

				Bitmap titleBitmap = ImageUtils.viewToBitmap(rideTitleView);
				// The title strip is placed above the map image.
				Bitmap withTitle = ImageUtils.appendBitmap(titleBitmap, tempBitmap);
				titleBitmap.recycle();
				Bitmap withCheckBox = null;
				Bitmap withDataView = null;
				Bitmap withChartView = null;
				Bitmap withChartTitle = null;
				Bitmap withLogo = null;
				Bitmap finalBitmap = null;
				//处理cb_show_map
				if (showMapCheckBox.isChecked()) {
					Bitmap showMapBitmap = ImageUtils.viewToBitmap(showMapCheckBox);
					int cbHeight = showMapCheckBox.getHeight();
					withCheckBox = ImageUtils.overlayBitmap(withTitle, showMapBitmap, showMapCheckBox.getX(), rideDataView.getY
							() + cbHeight / 2);
					showMapBitmap.recycle();
					Bitmap datViewBitmap = ImageUtils.viewToBitmap(rideDataView);
					// The negative offset equal to the data panel's height makes that panel
					// overlap the bottom of the map image.
					withDataView = ImageUtils.appendBitmapWithOffset(withCheckBox, datViewBitmap, 0 - datViewBitmap.getHeight());
					datViewBitmap.recycle();
					Bitmap chartData = ImageUtils.viewToBitmap(rideDetailDataView);
					withChartView = ImageUtils.appendBitmap(withDataView, chartData);
					chartData.recycle();
					Bitmap chartBitmap = ImageUtils.viewToBitmap(shareChartView);
					withChartTitle = ImageUtils.appendBitmap(withChartView, chartBitmap);
					chartBitmap.recycle();
					Bitmap logoBitmap = ImageUtils.viewToBitmap(shareLogoView);
					withLogo = ImageUtils.appendBitmap(withChartTitle, logoBitmap);
					logoBitmap.recycle();
					finalBitmap = ImageUtils.toShareBitmap(withLogo);
				} else {
					Bitmap datViewBitmap = ImageUtils.viewToBitmap(rideDataView);
					withDataView = ImageUtils.appendBitmapWithOffset(withTitle, datViewBitmap, 0 - datViewBitmap.getHeight());
					datViewBitmap.recycle();
					Bitmap chartData = ImageUtils.viewToBitmap(rideDetailDataView);
					withChartView = ImageUtils.appendBitmap(withDataView, chartData);
					chartData.recycle();
					Bitmap chartBitmap = ImageUtils.viewToBitmap(shareChartView);
					withChartTitle = ImageUtils.appendBitmap(withChartView, chartBitmap);
					chartBitmap.recycle();
					Bitmap logoBitmap = ImageUtils.viewToBitmap(shareLogoView);
					withLogo = ImageUtils.appendBitmap(withChartTitle, logoBitmap);
					logoBitmap.recycle();
					finalBitmap = ImageUtils.toShareBitmap(withLogo);
				}
				// Every intermediate bitmap is recycled once the final one exists; finalBitmap is
				// kept until its target has used it.
				if (withTitle != null)
					withTitle.recycle();
				if (withDataView != null)
					withDataView.recycle();
				if (withCheckBox != null)
					withCheckBox.recycle();
				if (withChartView != null)
					withChartView.recycle();
				if (withChartTitle != null)
					withChartTitle.recycle();
				if (withLogo != null)
					withLogo.recycle();
				// Comment share: the image is saved as "share_image" and opened in the tweet
				// screen together with tweetId.
				if (viewId == R.id.img_share_comment) {
					File file = ImageUtils.saveBitmap(finalBitmap, "share_image");
					finalBitmap.recycle();
					Intent intent = new Intent(MainApplication.getAppContext(), TweetDetailActivity.class);
					intent.putExtra("tweetId", tweetId);
					intent.putExtra("share_image_path", file.getAbsolutePath());
					startActivity(intent);
					shareDialog.cancel();
					restoreShareViews();
				} else if (viewId == R.id.iv_share_activity) {
					File file = ImageUtils.saveBitmap(finalBitmap, "share_image");
					finalBitmap.recycle();
					Intent intent = new Intent(MainApplication.getAppContext(), PublishActivity.class);
					intent.putExtra(PublishActivity.EXTRA_FROM, PublishActivity.SHARE_FROM);
					intent.putExtra("ride_line_img", file.getAbsolutePath());
					intent.putExtra("distance", rideRecord.getDistance());
					FileUtils.writeFile(TEMP_LATLONS_KEY, JsonUtils.toJson(rideRecord));
					intent.putExtra(LOCATIONS_FILE_KEY, TEMP_LATLONS_KEY);
					intent.putExtra("startTime", rideRecord.startTime);
					startActivity(intent);
					shareDialog.cancel();
					restoreShareViews();
					publishedFromShare = true;
				} else {
					// Third-party share: the full image carries a 32x32 thumbnail and is
					// compressed as PNG by quality; the views are restored before the platform is
					// picked.
					ShareAction mShareAction = new ShareAction(RideDetailActivity.this);
					mShareAction.setCallback(shareListener);
					UMImage image = new UMImage(RideDetailActivity.this.context, finalBitmap);
					Bitmap smallBitmap = ImageUtils.scaleBitmap(finalBitmap, 32, 32);
					UMImage thumb = new UMImage(RideDetailActivity.this.context, smallBitmap);
					image.setThumb(thumb);
					image.compressStyle = UMImage.CompressStyle.QUALITY;
					image.compressFormat = Bitmap.CompressFormat.PNG;
					mShareAction.withMedia(image);
					restoreShareViews();
					if (viewId == R.id.iv_share_moment) {
						mShareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
						shareDialog.cancel();
					} else if (viewId == R.id.iv_share_qq) {
						mShareAction.setPlatform(SHARE_MEDIA.QQ);
						shareDialog.cancel();
					} else if (viewId == R.id.iv_share_weibo) {
						mShareAction.setPlatform(SHARE_MEDIA.SINA);
						shareDialog.cancel();
					} else if (viewId == R.id.iv_share_wechat) {
						WXImageObject imgObj = new WXImageObject(finalBitmap);
						WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = imgObj;
						byte[] thumbData = FileUtils.bitmapToByteArray(smallBitmap, true);
						msg.thumbData = thumbData;
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("img");
						req.message = msg;
						req.scene = shareScene;
						wxApi.sendReq(req);
						shareDialog.cancel();
						return;
					}
					mShareAction.share();
					shareDialog.cancel();
				}
			}

			@Override
			public void onMapScreenShot(Bitmap bitmap, int status) {

			}
		});
	}

	/**
	 * Reverses the share layout; the segment count comes back only when segments exist, matching
	 * what onMapLoaded shows.
	 */
	private void restoreShareViews() {
		rideTitleView.setVisibility(View.GONE);
		downloadCodeLayout.setVisibility(View.GONE);
		toChartDetailView.setVisibility(View.VISIBLE);
		logoImage.setVisibility(View.VISIBLE);
		chartTitleLayout.setVisibility(View.VISIBLE);
		if (segmentModels.size() != 0) {
			totalCircleView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Prefixes the current time in milliseconds with the type, giving an id for the WeChat
	 * request; a null type gives just the time.
	 */
	private String buildTransaction(String type) {
		if (type == null) {
			return String.valueOf(System.currentTimeMillis());
		}
		return type + System.currentTimeMillis();
	}

	/**
	 * Shows the share result as a toast and asks the VM to collect garbage after each finished,
	 * failed or cancelled share.
	 */
	private UMShareListener shareListener = new UMShareListener() {
		@Override
		public void onStart(SHARE_MEDIA share_media) {
			LogUtils.debug("UMShareListener", "onStart");
		}

		@Override
		public void onResult(SHARE_MEDIA share_media) {
			ToastUtils.show(R.string.share_success);
			System.gc();

		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			LogUtils.logError("UMShareListener", t);
			ToastUtils.show(R.string.share_fail);
			System.gc();

		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			System.gc();

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the result to the share SDK so it receives replies from the platform apps.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// AMap's MapView must receive each lifecycle call from its activity.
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
		mapView.onDestroy();
		// Releases the share SDK's resources held for this activity.
		UMShareAPI.get(this).release();
	}

	@Override
	public void onBackClick(View view) {
		// Takes the same exit path as the hardware back key.
		handleBackExit();
	}

	/**
	 * Returns true for new rides and handles them: the first time, a dialog offers to share to an
	 * activity (button 0) or to leave; after that it just finishes. For other modes it returns
	 * false and does nothing.
	 */
	private boolean promptShareOrFinish() {
		if (fromType == FROM_NEW_RIDE) {
			if (!shareDialogShown) {
				TwoButtonDialog dialog = TwoButtonDialog.show(this,
						getString(R.string.friendly_tips),
						getString(R.string.share_to_activity),
						getString(R.string.do_not_need),
						getString(R.string.share));
				shareDialogShown = true;
				dialog.setConfirmListener(new TwoButtonDialog.ConfirmListener() {
					@Override
					public void onButtonClick(int which) {
						if (which == 0) {
							onShareClick(R.id.iv_share_activity);
						} else {
							finish();
						}
					}
				});
			} else {
				finish();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled here and skips super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackExit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * For a new ride opened to the publish screen and not yet saved, asks whether to try saving
	 * again (button 0 captures and saves; the other button finishes). If it was saved, finishes.
	 * If it was never published, goes to the share prompt. In any other mode, finishes.
	 */
	private void handleBackExit() {
		if (fromType == FROM_NEW_RIDE) {
			if (publishedFromShare) {
				if (!saved && fromType == FROM_NEW_RIDE) {
					TwoButtonDialog.show(this,
							getString(R.string.friendly_tips),
							getString(R.string.quit_to_save),
							getString(R.string.quit_save),
							getString(R.string.save_again))
							.setConfirmListener(new TwoButtonDialog.ConfirmListener() {
								@Override
								public void onButtonClick(int which) {
									if (which == 0) {
										captureAndSave(null);
									} else {
										finish();
									}
								}
							});
				} else {
					finish();
				}
			} else if (promptShareOrFinish()) {
				return;
			}
		} else {
			finish();
		}
	}

	/**
	 * Tapping a row records its position, redraws every row so only that one is shaded, and draws
	 * that segment on the map.
	 */
	private void initRideCircleList() {
		circleAdapter = new RideCircleAdapter(R.layout.item_ride_circle);
		circleRecycler.setLayoutManager(new LinearLayoutManager(this));
		circleRecycler.setAdapter(circleAdapter);
		circleAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
				selectedSegment = position;
				circleAdapter.notifyDataSetChanged();
				highlightSegment(position);
			}
		});
	}

	/**
	 * Red polylines for highlighted segments; clearRouteHighlights takes each one off the map.
	 */
	private List<Polyline> circlePolylines = new ArrayList<>();

	/**
	 * Draws only the segment at the given position in red at z 8, above the route at z 4, using
	 * the same 5000-point thinning as drawRoute; its distances at index 4 start near 0 after
	 * splitSegmentLatLons, so the thresholds follow the segment's own distance.
	 */
	private void highlightSegment(int position) {
		clearRouteHighlights();
		for (int i = 0; i < segmentModels.size(); i++) {
			LineLocationModel record = segmentModels.get(i);
			if (position == i) {
				PolylineOptions segmentLinePoptions = new PolylineOptions();
				segmentLinePoptions.color(Color.parseColor("#f93a5a"));
				segmentLinePoptions.zIndex(8f);
				List<double[]> latLons = record.getLatLons();
				int size = latLons.size();
				LatLng start = new LatLng(latLons.get(0)[0], latLons.get(0)[1]);
				segmentLinePoptions.add(start);
				double distance = 0;
				if (size > 5000) {
					distance = record.distance / 5000f;
				}
				double nextPointDistance = distance;
				for (int j = 1; j < size - 1; j++) {
					double[] latLon = latLons.get(j);
					if (latLon[4] >= nextPointDistance) {
						nextPointDistance += distance;
						LatLng latlng = new LatLng(latLon[0], latLon[1]);
						segmentLinePoptions.add(latlng);
					}
				}
				LatLng end = new LatLng(latLons.get(size - 1)[0], latLons.get(size - 1)[1]);
				segmentLinePoptions.add(end);
				Polyline segmentPolyline = aMap.addPolyline(segmentLinePoptions);
				circlePolylines.add(segmentPolyline);
			}
		}
	}

	private void clearRouteHighlights() {
		if (circlePolylines != null && circlePolylines.size() > 0) {
			for (int i = 0; i < circlePolylines.size(); i++) {
				circlePolylines.get(i).remove();
			}
		}
	}

	@Override
	public void onValueSelected(Entry e, Highlight h) {

	}

	@Override
	public void onNothingSelected() {

	}

	/**
	 * Segment rows show the start time, the distance in m or km, the duration and a 1-based
	 * number; the look button opens a nested detail screen for that segment.
	 */
	public class RideCircleAdapter extends BaseQuickAdapter<LineLocationModel, BaseViewHolder> {

		public RideCircleAdapter(@LayoutRes int layoutResId) {
			super(layoutResId);
		}

		protected void bindCircleItem(BaseViewHolder vh, final LineLocationModel model) {
			vh.setText(R.id.tv_name, DateUtils.format("yyyy-MM-dd HH:mm", model.startTime));
			if (model.getDistance() > 1000) {
				vh.setText(R.id.tv_distance, "" + StringUtils.formatDecimal(model.getDistance() / 1000f));
				vh.setText(R.id.tv_distance_unit, "km");
			} else {
				vh.setText(R.id.tv_distance, "" + StringUtils.formatInteger(model.getDistance()));
				vh.setText(R.id.tv_distance_unit, "m");
			}
			vh.setText(R.id.tv_time, StringUtils.formatDuration(model.rideTimeSec));
			vh.setBackgroundRes(R.id.tv_point_id, R.drawable.point_circle_bg);
			// The row number is the adapter position plus one, so the first row shows "1".
			vh.setText(R.id.tv_point_id, "" + (vh.getAdapterPosition() + 1));
			vh.setOnClickListener(R.id.tv_look, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The segment's JSON overwrites the same temp file the parent used, and the
					// nested screen opens in segment mode with the parent's ids.
					Intent intent = new Intent(MainApplication.getAppContext(), RideDetailActivity.class);
					FileUtils.writeFile(TEMP_LATLONS_KEY, JsonUtils.toJson(model));
					intent.putExtra(LOCATIONS_FILE_KEY, TEMP_LATLONS_KEY);
					intent.putExtra(RideDetailActivity.FROM_KEY, FROM_RIDE_CIRCLE);
					intent.putExtra("serverId", serverId);
					intent.putExtra("user_server_id", userServerId);
					intent.putExtra("uid", uid);
					startActivity(intent);
				}
			});
			//change background
			if (selectedSegment == vh.getAdapterPosition()) {
				vh.setBackgroundColor(R.id.rl_content, getResources().getColor(R.color.black_ed));
			} else {
				vh.setBackgroundColor(R.id.rl_content, getResources().getColor(R.color.white));
			}
		}

		/**
		 * The adapter's bind hook passes each row to bindCircleItem.
		 */
		@Override
		protected void convert(BaseViewHolder vh, LineLocationModel item) {
			bindCircleItem(vh, item);
		}
	}

}
