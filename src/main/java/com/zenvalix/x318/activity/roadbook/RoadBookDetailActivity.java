/*
 * Shows one saved route in detail: title, time, id, distance and altitude figures, author, a
 * static map preview of the path, info points and a paged comment list, with actions to collect,
 * share, comment and edit. onCreate takes the record, its author and a locations file path from
 * the intent, parses the locations into locationModel, then runs the setup steps in a fixed order.
 * Repository results arrive through ResultCallback and update views plus the shared counters
 * commentTotal, collectCount and collected. The comment popup, adapters and sendComment share
 * replyToUserId and tweetImages; changes are posted on EventBus, and a FinishEvent closes the
 * screen.
 */
package com.zenvalix.x318.activity.roadbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.person.UserInfoActivity;
import com.zenvalix.x318.activity.photo.ChangeImageActivity;
import com.zenvalix.x318.activity.photo.PreviewImageActivity;
import com.zenvalix.x318.activity.tweet.AMapActivity;
import com.zenvalix.x318.activity.tweet.AMapInfoActivity;
import com.zenvalix.x318.data.LineRecordRepository;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.UserRepository;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.model.LineCommentModel;
import com.zenvalix.x318.model.LineLocationModel;
import com.zenvalix.x318.model.LineRecordCollectionModel;
import com.zenvalix.x318.model.LineRecordInfoModel;
import com.zenvalix.x318.model.LineRecordInfoType;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.AltitudeCalculator;
import com.zenvalix.x318.utils.AppConfig;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.DateUtils;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.ShareUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ThreadUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.utils.route.RouteDrawer;
import com.zenvalix.x318.widget.CircleImageView;
import com.zenvalix.x318.widget.ConfirmDialog;
import com.zenvalix.x318.widget.TwoButtonDialog;
import com.zenvalix.x318.widget.ImageAddLayout;
import com.zenvalix.x318.widget.LoadingDialog;
import com.zenvalix.x318.widget.ShareDialog;
import com.zenvalix.x318.widget.TweetImageLayout;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Clicks on header views and popup buttons go to onClick, a loaded map starts the route draw in
 * onMapLoaded, the comment list's paging calls onLoadMoreRequested, and the share dialog reports
 * the picked channel to onShareChannelSelected.
 */
public class RoadBookDetailActivity extends BaseActivity implements View.OnClickListener,
        AMap.OnMapLoadedListener, BaseQuickAdapter.RequestLoadMoreListener, ShareDialog.ShareListener {

    /**
     * Intent extra key whose value is a file path; onCreate reads the locations JSON from that
     * file, and this screen passes the same key when it opens the map screens.
     */
    public static final String EXTRA_LOCATIONS_FILE = "locations_file";
    /**
     * Used as the file path that locationModel is written to before a map screen is opened; that
     * screen gets this path under EXTRA_LOCATIONS_FILE.
     */
    public static final String EXTRA_TEMP_LATLONS = "temp_latlons";
    public static final String EXTRA_DISTANCE = "distance";

    /**
     * Put as true only by the edit-track choice in showEditMenu.
     */
    public static final String EXTRA_IS_FIX_LINE = "key_is_fix_line";

    /**
     * Request code for ChangeImageActivity; onActivityResult only handles results that carry it.
     */
    private static final int REQUEST_PICK_IMAGE = 3;
    ImageView editButton,shareButton,sexIcon,informIcon,collectIcon,chooseImageButton;
    TextView roadBookName,roadBookTime,roadId,commentCountView,distanceView,distanceUnitView,slopeView,altitudeGainView,altitudeGainUnitView,maxAltitudeView,maxAltitudeUnitView;
    private TextView userNameView,remarkView,moreInformView,commentView,collectCountView;
    MapView detailMapView;
    private CircleImageView headImage;
    private MapView mapView;
    private AMap aMap;
    private Marker startMarker;
    private Marker endMarker;
    private Marker passedMarker;
    /**
     * Through-point markers of the current draw, kept so clearMapOverlays can remove them before
     * the next draw.
     */
    private List<Marker> passedMarkers;
    private Polyline routePolyline;
    /**
     * Gathers route points between clears; null means the next added point starts a new route.
     */
    private PolylineOptions routePolylineOptions;
    private Marker tempMarker;
    /**
     * Collects through-point coordinates as their markers are added; created in initMap and
     * cleared in clearMapOverlays.
     */
    private LineLocationModel editedLocation;
    private Marker locationMarker;
    Object imageLoader;
    private LineRecord lineRecord;
    private User author;
    /**
     * Copied from the record's create-time value in onCreate; the collect-state and collect calls,
     * the map screens and the share text use it as the record key.
     */
    long lineRecordId;
    /**
     * Read from the intent, 0 when absent, and only passed along to the map screens.
     */
    long tweetServerId;
    private RecyclerView commentList;
    private RecyclerView commentImageList;
    private CommentAdapter commentAdapter;
    private CommentImageAdapter commentImageAdapter;
    /**
     * Images picked for the comment being written, at most three; sent with the comment and
     * cleared after a successful send.
     */
    private List<TweetImageModel> tweetImages = new ArrayList<>();
    /**
     * Full info point list taken from locationModel; the info list on screen shows only its first
     * two entries.
     */
    private List<LineRecordInfoModel> infoModels = new ArrayList<>();
    /**
     * Raw JSON read from the file named by EXTRA_LOCATIONS_FILE; parsed into locationModel in
     * onCreate and parsed again when the map finishes loading.
     */
    String locationsJson = "";
    private Activity activity;
    private RouteDrawer routeHelper;
    /**
     * Shown collect count; seeded from the record's style value and moved by one on each
     * successful collect or cancel.
     */
    private int collectCount = 0;
    List<LineRecordInfoType>infoTypes = new ArrayList<>();
    List<LineRecordInfoType.SubtypeBean>infoSubtypes = new ArrayList<>();
    private LineLocationModel locationModel;
    private InfoAdapter infoAdapter;
    private RecyclerView infoList;
    /**
     * Server id of this user's collection of the route: from the intent when the screen is opened
     * from a collection, set after a successful collect, and 0 when unknown.
     */
    private long collectServerId = 0;
    /**
     * The shown comment total, seeded from the record and kept in step by send and delete.
     */
    int commentTotal = 0;
    /**
     * Next comment page to request; it only advances after a successful load.
     */
    int commentPage = 0;
    /**
     * Loaded comments, newest first after each sort; send and delete point it at the adapter's own
     * list so positions from clicks index the same rows.
     */
    List<LineCommentModel>comments = new ArrayList<>();
    /**
     * Whether the current user has collected the route; onClick reads it to choose between collect
     * and cancel.
     */
    boolean collected = false;
    private View commentBoard;
    PopupWindow commentPopup;
    private EditText commentInput;
    private Button sendButton;
    /**
     * User key of the comment being replied to, or 0 for a top-level comment; the send button
     * passes it to sendComment.
     */
    long replyToUserId = 0;
    private LinearLayout contentLayout;
    private RelativeLayout inform1Layout,inform2Layout;
    private ImageAddLayout imageAddLayout;
    private ShareDialog shareDialog;
    /**
     * Kept so the paste dialog's later callback knows which channel was picked.
     */
    int shareChannel = 0;

    /**
     * The setup order matters: initCommentPopup creates sendButton and chooseImageButton, which
     * bindViews wires to onClick; bindViews finds the recycler views that initAdapters fills; and
     * initAdapters creates infoAdapter, which showLineInfo and the author check use. The route
     * itself is drawn only once the map reports it has loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roadbook_detail);
        mapView = (MapView) findViewById(R.id.map);
        // The MapView must receive the activity's lifecycle calls. onCreate is forwarded here, the
        // others in onResume, onPause, onSaveInstanceState and onDestroy.
        mapView.onCreate(savedInstanceState);
        passedMarkers = new ArrayList<>();
        activity = this;
        // The info type list comes as JSON from AppConfig; an info row click indexes it by the
        // point's 1-based type and subtype.
        String infos = AppConfig.getInstance().getInfoTypesJson();
        infoTypes = new Gson().fromJson(
                infos,
                new TypeToken<List<LineRecordInfoType>>() {
                }.getType()
        );
        Intent intent = getIntent();
        // The record's create time becomes lineRecordId. A null file read leaves locationModel
        // null, which makes showLineInfo return early and updateAuthorInfo skip its slope check.
        if (intent != null) {
            lineRecord = intent.getParcelableExtra("key_line_record");
            lineRecordId = lineRecord.getCreateTime();
            tweetServerId = intent.getLongExtra("tweet_serverId", 0);
            author = intent.getParcelableExtra("key_line_record_user");
            locationsJson = FileUtils.readFile(getIntent().getStringExtra(RoadBookDetailActivity.EXTRA_LOCATIONS_FILE));
            collectServerId = getIntent().getLongExtra("key_collect_serverid",0);
            locationModel = locationsJson == null ? null : JsonUtils.fromJson(locationsJson, LineLocationModel.class);
        }
        initCommentPopup();
        bindViews();
        initAdapters();
        showRecordInfo();
        showLineInfo();
        loadAuthor();
        loadComments();
        loadCollectState();
        initMap();
        // Matched by the unregister in onDestroy; while registered, onEventMessageNotify closes
        // this screen on a FinishEvent.
        EventBus.getDefault().register(this);
    }

    /**
     * Builds the full-screen comment popup once; its input, image button, send button and image
     * grid are kept in fields so bindViews, initAdapters and sendComment can use them before the
     * popup is ever shown.
     */
    @SuppressLint("WrongConstant")
    private void initCommentPopup() {
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.comment_pop, null);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT for both width and height, so the popup covers
        // the whole window.
        commentPopup = new PopupWindow(view,-1,-1);
        commentPopup.setFocusable(true);
        commentPopup.setOutsideTouchable(true);
        // Black at alpha 0x80, about half opacity, behind the comment board.
        commentPopup.setBackgroundDrawable(new ColorDrawable(0x80000000));

        commentInput = (EditText) view.findViewById(R.id.et_comment);
        chooseImageButton = (ImageView) view.findViewById(R.id.iv_choose_image);
        sendButton = (Button) view.findViewById(R.id.bt_send);
        commentImageList = (RecyclerView) view.findViewById(R.id.rv_image);
        commentBoard = view.findViewById(R.id.ll_comment_board);
        commentInput.setFocusable(true);
        // Tapping the board closes the popup and drops any reply target and hint; the typed text
        // is kept.
        commentBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentPopup.dismiss();
                resetCommentInput();
            }
        });

        // Each call sets the whole mode, so the later ADJUST_RESIZE value is the one that holds,
        // letting the popup resize above the soft keyboard.
        commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Whatever closes the popup, the window dim set by toggleCommentBoard is undone here.
        commentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });

        // Back is caught on the popup's focusable view and only closes the popup; unlike a board
        // tap it leaves the reply target and hint as they are.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode== KeyEvent.KEYCODE_BACK)
                {
                    commentPopup.dismiss();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Looks the author up locally by the author's update-time value and falls back to a server
     * fetch; either way the author's remark goes to updateAuthorInfo. A failed fetch changes
     * nothing on screen.
     */
    private void loadAuthor() {
        User loadAuthor = UserRepository.findById(author.getUpdateTime());
        if(loadAuthor == null){
            UserRepository userRepository = new UserRepository();
            userRepository.fetchUser(author.getUpdateTime(), new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    if(result != null){
                        User user = (User) result;
                        String currentUserEmail = user.getRemark();
                        updateAuthorInfo(currentUserEmail);
                    }

                }

                @Override
                public void onFailure(String errorMessage) {

                }
            });
        }else{
            String currentUserEmail = loadAuthor.getRemark();
            updateAuthorInfo(currentUserEmail);
        }

    }

    /**
     * Treats the viewer as owner when the author's remark equals the current user's remark. A null
     * remark means not owner and returns before the altitude check below, so the slope figures are
     * then never recomputed here.
     */
    private void updateAuthorInfo(String currentUserEmail) {
        if(currentUserEmail == null){
            setOwnerVisibility(false);
            return;
        }
        String mineUrlEmail = UserSession.getInstance().getUser().getRemark();
        if(currentUserEmail.equals(mineUrlEmail)){
            setOwnerVisibility(true);
        }else{
            setOwnerVisibility(false);
        }

        // A max altitude of 0 is taken to mean the slope figures were never computed, so they are
        // fetched and computed now. This reads locationModel, which is only set when the locations
        // file was read in onCreate; without it nothing is computed.
        if(locationModel != null && locationModel.getMaxAltitude() == 0){
            loadLineRecordDetails(lineRecord.getCreateTime());
        }
    }

    /**
     * Owners get the share and edit buttons and the collect_norm_hover icon; others get them
     * hidden and the collect_norm_icon. loadCollectState also sets this icon, so whichever
     * callback finishes last decides it.
     */
    private void setOwnerVisibility(boolean show) {
        if(show){
            shareButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.collect_norm_hover));
            // The empty view is only set when there are no info points; the owner's version opens
            // the report page when tapped, the other one does nothing.
            if(infoModels == null  || infoModels.size() == 0){
                View empty = LayoutInflater.from(this).inflate(R.layout.empty_my_info_mine,null);
                infoAdapter.setEmptyView(empty);
                empty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       openReportPage();
                    }
                });
            }
        }else{
            shareButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.collect_norm_icon));
            if(infoModels == null  || infoModels.size() == 0){
                infoAdapter.setEmptyView(LayoutInflater.from(this).inflate(R.layout.empty_my_info,null));
            }
        }
    }

    /**
     * Sets up three lists: info points in a vertical list, comments in a vertical list with
     * load-more paging, and picked comment images in a three-column grid.
     */
    private void initAdapters() {
        //info
        infoAdapter = new InfoAdapter(R.layout.item_book_detail_info);
        infoList.setLayoutManager(new LinearLayoutManager(this));
        infoList.setAdapter(infoAdapter);
        infoAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Intent intent = new Intent(RoadBookDetailActivity.this, InfoDetailActivity.class);
                LineRecordInfoModel infoModel = infoModels.get(position);
                // Type and subtype are 1-based, so both drop by one to index infoTypes. Example:
                // type 3, subtype 2 reads infoTypes[2] and its subtype [1], and the two names are
                // joined as "name-subname" for the detail screen.
                String infoName = infoTypes.get(infoModel.getType() -1).getName();
                infoSubtypes = infoTypes.get(infoModel.getType() -1).getSubtype();
                String subInfoName = infoSubtypes.get(infoModel.getSubtype() -1).getName();
                intent.putExtra("key_Info_obj", (Serializable) infoModels.get(position));
                intent.putExtra("key_Info_type", infoName + "-" + subInfoName);
                intent.putExtra("key_Info_user", author);
                startActivity(intent);
            }
        });

        commentAdapter = new CommentAdapter(R.layout.item_line_comment);
        commentList.setLayoutManager(new LinearLayoutManager(this));
        commentList.setAdapter(commentAdapter);
        commentAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Tapping another user's comment opens the board as a reply to that user; tapping
                // one of the current user's own comments does nothing.
                if (comments != null) {
                    LineCommentModel commentModel = comments.get(position);
                    if(commentModel.getUserServerId() == UserSession.getInstance().getUser().getUpdateTime()){
                        return;
                    }
                    commentInput.setHint("回复：" + commentModel.getUserNick());
                    toggleCommentBoard(true);
                    replyToUserId = commentModel.getUserServerId();
                }
            }
        });

        // Any comment can be long-pressed to ask for deletion; returning false leaves the event
        // unconsumed.
        commentAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                confirmDeleteComment(position);
                return false;
            }
        });

        // Reaching the end of the comment list calls onLoadMoreRequested, which loads the next
        // page.
        commentAdapter.setOnLoadMoreListener(this,commentList);

        commentImageAdapter = new CommentImageAdapter(R.layout.item_image_coment);
        commentImageList.setLayoutManager(new GridLayoutManager(this,3));
        commentImageList.setAdapter(commentImageAdapter);
        commentImageAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Joins all picked image urls with commas and trims the last one. Example: urls a
                // and b give "a,b," and then "a,b"; the tapped url is sent on its own so the
                // preview can start there.
                String urls = "";
                for(int i=0;i<tweetImages.size();i++){
                    urls += tweetImages.get(i).getUrl() + ",";
                }
                urls = urls.substring(0,urls.lastIndexOf(","));
                Intent intent = new Intent(MainApplication.getAppContext(), PreviewImageActivity.class);
                // The activity is started from the application context, which on Android needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("urls", urls);
                intent.putExtra("url", tweetImages.get(position).getUrl());
                MainApplication.getAppContext().startActivity(intent);
            }
        });
    }

    /**
     * Asks before deleting; button 0 is the delete choice, and the comment's server id plus its
     * list position go to deleteComment.
     */
    private void confirmDeleteComment(final int position) {
        final LineCommentModel comment = comments.get(position);
        ConfirmDialog.show(this,getString(R.string.delete_comment),getString(R.string.cancel))
                .setChoiceListener(new ConfirmDialog.ChoiceListener() {
                    @Override
                    public void onChoice(int whichButton) {
                        if(whichButton == 0){
                            deleteComment(comment.getServerId(),position);
                        }
                    }
                });
    }

    /**
     * After the server confirms, comments is pointed at the adapter's list so removing by position
     * takes out the row that is shown; the total drops by one and a CommentChangedEvent is posted.
     * A failure is silent.
     */
    private void deleteComment(long id, final int position) {
        LineRecordRepository lineRecordRepository = new LineRecordRepository();
        lineRecordRepository.deleteComment(id, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                comments = commentAdapter.getData();
                comments.remove(position);
                commentAdapter.notifyDataSetChanged();
                commentTotal --;
                commentCountView.setText(getString(R.string.all_comment) + "("+commentTotal+")");
                EventBus.getDefault().post(new AppEvents.CommentChangedEvent());
            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });
    }

    /**
     * Fills the header from the record. When a collection id was passed, the time comes from a
     * server detail fetch and is set on the UI thread; otherwise the local record's update time is
     * shown at once.
     */
    private void showRecordInfo() {
        roadBookName.setText(lineRecord.getDescription());
        if( !(collectServerId == 0)){
            LineRecordRepository lineRecordRepository = new LineRecordRepository();
            lineRecordRepository.loadDetail(lineRecord.getCreateTime(), new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    final LineRecord tempLineRecord = (LineRecord) result;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            roadBookTime.setText(DateUtils.formatTime(tempLineRecord.getUpdateTime()));
                        }
                    });
                }

                @Override
                public void onFailure(String errorMessage) {

                }
            });
        }else{
            roadBookTime.setText(DateUtils.formatTime(lineRecord.getUpdateTime()));
        }
        // The comment total is read from the record's width value.
        commentTotal = lineRecord.getWidth();
        commentCountView.setText(getString(R.string.all_comment) + "("+commentTotal+")");
        // The shown id is the create time plus 10000. For example, a create time of 52 shows as
        // "#10052". The share text at onShareChannelSelected adds the same offset, so the two must
        // stay in step.
        roadId.setText("#"+ (lineRecord.getCreateTime().longValue()+ 10000));
        if(lineRecord.getRemark() != null){
            remarkView.setText(lineRecord.getRemark());
        }else{
            remarkView.setText(R.string.no_detail);
        }
        // A null style counts as zero collects; the value seeds collectCount, which collect and
        // cancel then change by one.
        if(lineRecord.getStyle() == null){
            collectCountView.setText("0");
            collectCount = 0;
        }else{
            collectCountView.setText("" + lineRecord.getStyle());
            collectCount = lineRecord.getStyle();
        }
        // The distance is in meters. Values over 1000 are shown in km: the formatter gives "12.5km"
        // from meters and the unit is shown apart. Exactly 1000 still shows as "1000 m".
        if(lineRecord.getDistance() > 1000){
            distanceView.setText(""+ StringUtils.formatDistance(lineRecord.getDistance()).replace("km", ""));
            distanceUnitView.setText(R.string.distance_unit_km);
        }else{
            distanceView.setText(""+ lineRecord.getDistance());
            distanceUnitView.setText(R.string.distance_unit_m);
        }

        // The author's email value is used as the avatar url, with the default head when it is
        // null. Gender 1 shows the male icon and any other value the female icon.
        if(author != null){
            String url = author.getEmail();
            if(url != null){
                ImageUtils.load(url,headImage,R.drawable.default_head);
            }else{
                headImage.setImageResource(R.drawable.default_head);
            }
            userNameView.setText(author.getName());
            if(author.getGender() == 1){
                sexIcon.setImageDrawable(getResources().getDrawable(R.drawable.sex_male_icon));
            }else{
                sexIcon.setImageDrawable(getResources().getDrawable(R.drawable.sex_female_icon));
            }

        }

        // Routes of up to 100,000 meters carry their altitude stats as JSON in the record's name;
        // longer ones read them from locationsJson. Example: a 250,000 m route parses
        // locationsJson. loadLineRecordDetails may later replace the shown values.
        LineLocationModel tempModel = null;
        if(lineRecord.getDistance() <= 100_000){
            tempModel = JsonUtils.fromJson(lineRecord.getName(), LineLocationModel.class);
        }else{
            tempModel = JsonUtils.fromJson(locationsJson, LineLocationModel.class);
        }

        slopeView.setText(tempModel.getAvgSlope() + "%");
        maxAltitudeView.setText(""+tempModel.maxAltitude);
        altitudeGainView.setText(""+tempModel.getSlopeAltitudeHeigt());

    }

    /**
     * Requests page commentPage. The first page chooses between the empty view and a list; later
     * pages either append or end load-more when they come back empty. Every load re-sorts the
     * whole accumulated list.
     */
    private void loadComments() {
        LineRecordRepository lineRecordRepository = new LineRecordRepository();
        lineRecordRepository.loadComments(lineRecord.getCreateTime(), commentPage, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                LogUtils.log(result.toString());
                List<LineCommentModel>list = (List<LineCommentModel>) result;
                if(commentPage == 0){
                    if(list.size() == 0){
                        showEmptyComments();
                    }else{
                        comments.addAll(list);
                        sortAndShowComments();
                    }
                }else{
                    if(list.size() == 0){
                        commentAdapter.loadMoreEnd();
                    }else{
                        comments.addAll(list);
                        sortAndShowComments();
                    }
                }
                // The page only advances on success, so a failed load-more asks for the same page
                // again next time.
                commentPage ++;
            }

            @Override
            public void onFailure(String errorMessage) {
                LogUtils.log(errorMessage.toString());
                // A failed first page shows the empty view; a failed later page marks load-more as
                // failed in the adapter.
                if(commentPage == 0){
                    showEmptyComments();
                }else{
                    commentAdapter.loadMoreFail();
                }
            }
        });
    }


    /**
     * Asks the server whether the current user has collected the route, keyed by lineRecordId, and
     * sets collected and the icon to match; a failure is only logged.
     */
    private void loadCollectState() {
        LineRecordRepository lineRecordRepository = new LineRecordRepository();
        lineRecordRepository.loadCollectState(lineRecordId, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                LogUtils.log(result.toString());
                collected = (Boolean) result;
                if(collected){
                    collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.collect_norm_hover));
                }else{
                    collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.collect_norm_icon));
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                LogUtils.log(errorMessage);
            }
        });
    }

    private void showEmptyComments() {
        View empty = LayoutInflater.from(this).inflate(R.layout.empty_comment,null);
        commentAdapter.setEmptyView(empty);
    }

    /**
     * Sorts by create time, newest first, then hands the same list to the adapter. Example: times
     * 100, 300 and 200 sort to 300, 200, 100.
     */
    private void sortAndShowComments() {
        Collections.sort(comments, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareTime((LineCommentModel)o1,(LineCommentModel)o2);
            }

            // newest comment first
            public int compareTime(LineCommentModel o1, LineCommentModel o2) {
                return Long.compare(o2.getCreateTime(), o1.getCreateTime());
            }

        });
        commentAdapter.setNewData(comments);
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Runs once, guarded by aMap being null. Gestures and the listed controls are all turned off,
     * so the map is a fixed preview whose only input is the click handler below.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            UiSettings settings = aMap.getUiSettings();
            settings.setMyLocationButtonEnabled(false);
            settings.setTiltGesturesEnabled(false);
            settings.setRotateGesturesEnabled(false);
            settings.setZoomControlsEnabled(false);
            settings.setScrollGesturesEnabled(false);
            settings.setAllGesturesEnabled(false);
            settings.setScaleControlsEnabled(false);

            aMap.setOnMapLoadedListener(this);
            // locationMarker is a centered my-location marker; it is only moved when there is no
            // route to draw.
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.draggable(true);
            markerOptions.setFlat(true);
            markerOptions.setGps(false);
            markerOptions.anchor(0.5f, 0.5f);

            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.img_my_location));
            locationMarker = aMap.addMarker(markerOptions);

            // A tap writes locationModel as JSON to the temp file and opens the full map screen
            // with that file path, the record and both ids.
            aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    Intent intent = new Intent(MainApplication.getAppContext(), AMapActivity.class);
                    intent.putExtra("tweet_serverId", tweetServerId);
                    intent.putExtra("serverId", lineRecordId);
                    FileUtils.writeFile(EXTRA_TEMP_LATLONS, JsonUtils.toJson(locationModel));
                    intent.putExtra(EXTRA_LOCATIONS_FILE, EXTRA_TEMP_LATLONS);
                    intent.putExtra("key_line_record", lineRecord);
                    startActivity(intent);
                }
            });

            // clearMapOverlays and addMarkerForView use editedLocation, so it has to exist before
            // the first route draw.
            editedLocation = new LineLocationModel();
        }
    }

    /**
     * Finds the views and wires their clicks to onClick; sendButton and chooseImageButton belong
     * to the popup, so initCommentPopup must have run first.
     */
    private void bindViews() {
        editButton = (ImageView)findViewById(R.id.bianji);
        shareButton = (ImageView)findViewById(R.id.iv_share);
        sexIcon = (ImageView)findViewById(R.id.iv_sex);
        informIcon = (ImageView)findViewById(R.id.iv_inform);
        collectIcon = (ImageView)findViewById(R.id.iv_collect_icon);
        roadBookName = (TextView)findViewById(R.id.tv_road_book_name);
        commentCountView = (TextView)findViewById(R.id.tv_comment_count);
        roadBookTime = (TextView)findViewById(R.id.tv_road_book_time);
        roadId = (TextView)findViewById(R.id.tv_road_id);
        distanceView = (TextView)findViewById(R.id.tv_distance);
        distanceUnitView = (TextView)findViewById(R.id.tv_distance_unit);
        slopeView = (TextView)findViewById(R.id.tv_podu);
        altitudeGainView = (TextView)findViewById(R.id.tv_pasheng);
        altitudeGainUnitView = (TextView)findViewById(R.id.tv_pasheng_unit);
        maxAltitudeView = (TextView)findViewById(R.id.tv_max_altitude);
        maxAltitudeUnitView = (TextView)findViewById(R.id.tv_max_altitude_unit);
        userNameView = (TextView)findViewById(R.id.tv_name);
        remarkView = (TextView)findViewById(R.id.tv_beizhu);
        moreInformView = (TextView)findViewById(R.id.tv_more_inform);
        commentView = (TextView)findViewById(R.id.tv_comment);
        collectCountView = (TextView)findViewById(R.id.tv_collect_count);
        inform1Layout = (RelativeLayout)findViewById(R.id.ll_inform1);
        contentLayout = (LinearLayout)findViewById(R.id.ll_content);
        detailMapView = (MapView)findViewById(R.id.map);
        headImage = (CircleImageView)findViewById(R.id.iv_head);
        commentList = (RecyclerView)findViewById(R.id.rv_comment);
        infoList = (RecyclerView)findViewById(R.id.rv_info);

        editButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        moreInformView.setOnClickListener(this);
        commentView.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        chooseImageButton.setOnClickListener(this);
        headImage.setOnClickListener(this);
        collectIcon.setOnClickListener(this);

        // Built once here and shown from the share button; its listener is this activity.
        shareDialog = new ShareDialog(this);
        shareDialog.setShareListener(this);
        shareDialog.setTitle(getString(R.string.share_roadbook_kouling_title));
        shareDialog.setDescription(getString(R.string.share_roadbook_vice_title));
    }

    /**
     * Drawing waits for the map to load and uses the raw locationsJson read in onCreate.
     */
    @Override
    public void onMapLoaded() {
        drawLocations(locationsJson);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        EventBus.getDefault().unregister(this);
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

    /**
     * Runs on the main thread for any FinishEvent and closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessageNotify(AppEvents.FinishEvent event){
        finish();
    }

    /**
     * Shows at most the first two info points as a preview. Example: five points show two, one
     * shows one, and none hides the more link and shows the plain empty view. infoModels keeps the
     * full list for setOwnerVisibility and the row click.
     */
    private void showLineInfo() {
        if(locationModel == null){
            return;
        }
        infoModels = locationModel.getInfoList();
        if(infoModels == null){
            infoModels = new ArrayList<>();
        }
        List<LineRecordInfoModel>list = new ArrayList<>();
        if(infoModels.size()>=2){
            list.add(infoModels.get(0));
            list.add(infoModels.get(1));
        }else if(infoModels.size() ==1){
            list.add(infoModels.get(0));
        }

        if(infoModels.size() >0){
            infoAdapter.setNewData(list);
            infoAdapter.notifyDataSetChanged();
        }else{
            moreInformView.setVisibility(View.GONE);
            infoAdapter.setEmptyView(LayoutInflater.from(this).inflate(R.layout.empty_my_info,null));
        }

    }

    /**
     * Puts the my-location marker at the point and centers the camera there without changing zoom.
     */
    private void moveLocationMarker(double latitude, double longitude) {
        LatLng latLng = new LatLng(latitude, longitude);
        locationMarker.setPosition(latLng);
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
    }


    /**
     * An empty locations string only centers on the user's location. Otherwise the route is parsed
     * off the UI thread and drawn on it, behind a non-cancelable dialog. The path is expected to
     * hold at least one point, since the start uses index 0 and the end uses the last index. A
     * one-point path puts both at the same place.
     */
    private void drawLocations(final String locationsJson) {

        // The old route, through markers and gathered points are cleared first so each draw starts
        // from an empty route.
        clearMapOverlays();

        if (StringUtils.isEmpty(locationsJson)) {
            moveLocationMarker(UserSession.getInstance().getLatitude(), UserSession.getInstance().getLongitude());
        } else {

            final LoadingDialog dialog = LoadingDialog.show(this, getString(R.string.waiting_on_pls));
            dialog.setCancelable(false);

            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {

                    final LineLocationModel locationModel = JsonUtils.fromJson(locationsJson, LineLocationModel.class);

                    // Map objects are only touched on the UI thread; parsing stays in the background.
                    RoadBookDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                    // Each path entry is a [latitude, longitude] pair.
                    List<double[]> path = locationModel.getLatLons();
                    LatLng startPoint = new LatLng(path.get(0)[0], path.get(0)[1]);
                    addRoutePoint(startPoint, false);
                    addMarkerForView(startPoint, R.id.view_start);
                    boundsBuilder.include(startPoint);

                    LatLng endPoint = new LatLng(path.get(path.size() - 1)[0], path.get(path.size() - 1)[1]);

                    LatLng previousDrawPoint = startPoint;
                    float sectionDistance = 0f;

                    // The loop covers only the points between start and end; the start was added
                    // before it and the end is added after it.
                    for (int i=1; i<path.size()-1; i++) {

                        double[] latLng = path.get(i);

                        LatLng currentPoint = new LatLng(latLng[0], latLng[1]);
                        sectionDistance += AMapUtils.calculateLineDistance(previousDrawPoint, currentPoint);

                        // sectionDistance sums straight-line meters since the last reset and
                        // resets once it reaches 1000. Example: steps of 400 m give 400, 800 and
                        // 1200; the third step passes false as the tracking argument and the sum
                        // restarts at 0. No point in the loop draws, since refresh is false.
                        boolean trackingMode = sectionDistance < 1000f;

                        addRoutePointAndDraw(currentPoint, trackingMode, false);
                        boundsBuilder.include(currentPoint);
                        previousDrawPoint = currentPoint;

                        if (!trackingMode)
                            sectionDistance = 0f;
                    }

                    // the end point finally draws the collected route
                    addRoutePoint(endPoint, true);
                    addMarkerForView(endPoint, R.id.view_end);
                    boundsBuilder.include(endPoint);

                    // Through points only get markers; they are not part of the polyline.
                    List<double[]> throughPath = locationModel.throughLatLons;
                    for (double[] latLng : throughPath) {
                        LatLng currentPoint = new LatLng(latLng[0], latLng[1]);
                        addMarkerForView(currentPoint, R.id.view_passed);
                    }

                    // Fits the camera to all route points with 50 pixels of padding on each side
                    // before the loading dialog closes.
                    aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), 50, 50, 50, 50));

                    dialog.dismiss();
                    }
                    });
                }
            });
        }
    }

    /**
     * Start and end markers replace any earlier marker of their kind; through markers go into
     * passedMarkers so clearMapOverlays can remove them, and their coordinates are appended to
     * editedLocation.
     */
    private void addMarkerForView(LatLng position, int editableViewId) {
        switch (editableViewId){
            case R.id.view_start:
                if (startMarker != null) startMarker.remove();
                startMarker = addMarker(position, null, null);
                startMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.amap_start));
                break;
            case R.id.view_end:
                if (endMarker != null) endMarker.remove();
                endMarker = addMarker(position, null, null);
                endMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.amap_end));
                break;
            case R.id.view_passed:
                Marker passedMarker = addMarker(position, null, null);
                passedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.amap_through));
                passedMarkers.add(passedMarker);
                editedLocation.throughLatLons.add(new double[]{position.latitude, position.longitude});
                break;
        }
    }

    /**
     * Every route marker is draggable, flat, centered on its point and at z-index 15; the caller
     * sets the icon.
     */
    private Marker addMarker(LatLng latLng, String title, String snippet){
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.draggable(true);
        markerOptions.setFlat(true);
        markerOptions.setGps(false);
        markerOptions.zIndex(15);
        markerOptions.anchor(0.5f, 0.5f);
        Marker marker = aMap.addMarker(markerOptions);
        marker.setPosition(latLng);
        marker.setTitle(title);
        marker.setSnippet(snippet);
        return marker;
    }

    /**
     * Adds a point with the tracking argument false; a refresh of true turns the gathered points
     * into a polyline.
     */
    private void addRoutePoint(LatLng point, boolean refresh) {
        addRoutePointAndDraw(point, false, refresh);
    }

    // adds the point to the route and draws the polyline when refresh is set
    private void addRoutePointAndDraw(LatLng point, boolean tracking, boolean refresh) {

        // The options are created on the first point after a clear, with a 10-pixel width and a
        // fixed blue color, and then gather every later point.
        if (routePolylineOptions == null){
            routePolylineOptions = new PolylineOptions();
            routePolylineOptions.width(10f);
            routePolylineOptions.color(Color.parseColor("#046eb8"));
        }

        routePolylineOptions.add(point);

        // Only the end point passes refresh, so one polyline holding the whole route is added per
        // draw.
        if (refresh) {
            routePolyline = aMap.addPolyline(routePolylineOptions);
        }
    }

    /**
     * Removes through markers, the polyline and the temp marker, clears the route helper if set
     * and drops the gathered points. Start and end markers stay for addMarkerForView to replace.
     */
    private void clearMapOverlays() {

        if (passedMarkers != null) {
            for (Marker m : passedMarkers) m.remove();
            passedMarkers.clear();
        }

        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }

        if (tempMarker != null) {
            tempMarker.remove();
            tempMarker = null;
        }

        if (routeHelper != null) routeHelper.clear();

        routePolylineOptions = null;
        editedLocation.remove();
    }

    /**
     * Handles clicks on the views wired in bindViews, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bianji:
                showEditMenu();
                break;
            case R.id.iv_share:
                shareDialog.show();
                break;
            case R.id.tv_more_inform:
                openReportPage();
                break;
            case R.id.tv_comment:
                // The comment link opens a top-level comment, so any earlier reply target is
                // cleared first.
                replyToUserId = 0;
                toggleCommentBoard(true);
                break;
            case R.id.bt_send:
                sendComment(replyToUserId);
                break;
            case R.id.iv_choose_image:
                // Up to three images may be attached; a pick beyond that is refused with a toast.
                if(tweetImages.size() < 3){
                    pickImage();
                }else{
                    ToastUtils.show(R.string.at_most_3_photoes);
                }
                break;
            case R.id.iv_head:
                Intent tempintent = new Intent(MainApplication.getAppContext(), UserInfoActivity.class);
                tempintent.putExtra("uid", author.getUpdateTime());
                startActivity(tempintent);
                break;
            case R.id.iv_collect_icon:
                // Collecting is refused when the author's key equals the current user's; otherwise
                // the tap toggles the collected state.
                if(author.getUpdateTime().longValue() == UserSession.getInstance().getUser().getUpdateTime().longValue()){
                    ToastUtils.show(R.string.can_not_collect_your_road);
                }else{
                    if(!collected){
                        collectRoadBook();
                    }else {
                        cancelCollect();
                    }
                }
                break;

        }
    }
    /**
     * On success the new collection's server id is kept for cancelCollect, the icon and count go
     * up by one and a CollectChangedEvent is posted. A failure is only logged.
     */
    private void collectRoadBook() {
        LineRecordRepository lineRecordRepository = new LineRecordRepository();
        lineRecordRepository.collect(lineRecordId, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                LineRecordCollectionModel collectionModel = (LineRecordCollectionModel) result;
                collectServerId = collectionModel.getServerId();
                collected = true;
                collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.collect_norm_hover));
                collectCount++;
                collectCountView.setText(""+collectCount);
                EventBus.getDefault().post(new AppEvents.CollectChangedEvent());
            }

            @Override
            public void onFailure(String errorMessage) {
                LogUtils.log(errorMessage);
            }
        });
    }

    /**
     * On success the collected flag and icon are reset, the count drops by one and a
     * CollectChangedEvent is posted; a failure shows a toast.
     */
    private void cancelCollect() {
        LineRecordRepository lineRecordRepository = new LineRecordRepository();
        // The collection is named by its server id when known (collected on this page or opened
        // from a collection), otherwise by the line's id.
        lineRecordRepository.cancelCollect(collectServerId != 0 ? 0 : lineRecordId,collectServerId, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                collected = false;
                collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.collect_norm_icon));
                ToastUtils.show(R.string.collect_cancel_success);
                collectCount--;
                collectCountView.setText(""+collectCount);
                EventBus.getDefault().post(new AppEvents.CollectChangedEvent());
            }

            @Override
            public void onFailure(String errorMessage) {
                LogUtils.log(errorMessage);
                ToastUtils.show(R.string.collect_cancel_fail);
            }
        });
    }

    /**
     * Offers two sources: button 0 sends REQUEST_CODE 2 and button 1 sends REQUEST_CODE 1 to
     * ChangeImageActivity, without cropping. The current time in milliseconds names the file.
     */
    private void pickImage() {
        ConfirmDialog.show(this,getString(R.string.choose_from_xiangce),getString(R.string.take_a_picture))
                .setChoiceListener(new ConfirmDialog.ChoiceListener() {
                    @Override
                    public void onChoice(int whichButton) {
                        Intent intent = new Intent(MainApplication.getAppContext(), ChangeImageActivity.class);
                        switch (whichButton){
                            case 0:
                                intent.putExtra("REQUEST_CODE", 2);
                                break;
                            case 1:
                                intent.putExtra("REQUEST_CODE", 1);
                                break;
                        }
                        intent.putExtra("iscrop", false);
                        intent.putExtra("imagetype", 2);
                        intent.putExtra("filename", Long.toString(System.currentTimeMillis()));

                        startActivityForResult(intent, REQUEST_PICK_IMAGE);
                    }
                });
    }

    /**
     * Any result code is accepted when data is present; the returned file path becomes a new
     * image, the grid is refreshed and the keyboard is brought back to the comment input.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_IMAGE && data != null) {
            String path = data.getStringExtra("filepath");
            TweetImageModel tweetImageModel = new TweetImageModel();
            tweetImageModel.setUrl(path);
            tweetImages.add(tweetImageModel);
            commentImageAdapter.setNewData(tweetImages);
            commentImageAdapter.notifyDataSetChanged();
            showKeyboard(commentInput,this);
        }
    }

    /**
     * Images with no text are sent with the stock image_comment text; with neither text nor images
     * a toast is shown and nothing is sent. Example: one image and empty input sends the
     * image_comment string.
     */
    private void sendComment(long replyId) {
        LineRecordRepository lineRecordRepository = new LineRecordRepository();
        String contentText = commentInput.getText().toString();
        if(tweetImages.size() > 0 && contentText.equals("")){
            contentText = getString(R.string.image_comment);
        }
        if(contentText.equals("")){
            ToastUtils.show(R.string.image_not_empty);
        }else{
            final LoadingDialog loadingDialog = LoadingDialog.show(this,R.string.send_ing);
            lineRecordRepository.sendComment(lineRecord.getCreateTime(), replyId, contentText, tweetImages, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    LineCommentModel comment = (LineCommentModel)result;
                    // The server's comment goes to the top, matching the newest-first order, and
                    // comments is pointed at the adapter's list so later positions line up.
                    commentAdapter.addData(0,comment);
                    comments = commentAdapter.getData();
                    commentAdapter.notifyDataSetChanged();
                    ToastUtils.show(R.string.send_comment_success);
                    resetCommentInput();
                    toggleCommentBoard(false);
                    loadingDialog.dismiss();
                    // Picked images are cleared only after a successful send, so a failed send
                    // keeps them for another try.
                    tweetImages.clear();
                    commentImageAdapter.setNewData(tweetImages);
                    commentImageAdapter.notifyDataSetChanged();
                    commentTotal ++;
                    commentCountView.setText(getString(R.string.all_comment) + "("+commentTotal+")");
                    EventBus.getDefault().post(new AppEvents.CommentChangedEvent());
                }

                @Override
                public void onFailure(String errorMessage) {
                    LogUtils.log(errorMessage.toString());
                    loadingDialog.dismiss();
                    ToastUtils.show(R.string.send_comment_fail);
                }
            });
        }

    }

    /**
     * Showing opens the popup at the bottom of contentLayout and dims the window to half; hiding
     * closes it, drops the reply target and clears the text. The dim is undone by the popup's
     * dismiss listener.
     */
    private void toggleCommentBoard(boolean show) {
        if(show){
            showKeyboard(commentInput,this);
            commentPopup.showAtLocation(contentLayout,Gravity.BOTTOM,0,0);
            setWindowAlpha(0.5f);
        }else{
            commentPopup.dismiss();
            resetCommentInput();
            commentInput.setText("");
        }

    }

    /**
     * Back to a top-level comment: the reply target and the reply hint are cleared. The typed
     * text stays.
     */
    private void resetCommentInput() {
        replyToUserId = 0;
        commentInput.setHint("评论...");
    }

    /**
     * Offers three edits plus cancel: button 0 opens the map screen in track-editing mode with the
     * temp locations file, 1 opens the report page and 2 opens SaveRoadBookActivity; cancel does
     * nothing.
     */
    public void showEditMenu(){
        ConfirmDialog.show(activity,
                getString(R.string.bianji_guiji),
                getString(R.string.bianji_xinxidian),
                getString(R.string.bianji_title_note),
                getString(R.string.cancel))
                .setChoiceListener(new ConfirmDialog.ChoiceListener() {
                    @Override
                    public void onChoice(int whichButton) {

                        if (whichButton == 0) {
                            Intent intent = new Intent(MainApplication.getAppContext(), AMapActivity.class);
                            intent.putExtra("enable", true);
                            intent.putExtra("make_line", true);
                            intent.putExtra("tweet_serverId", tweetServerId);
                            intent.putExtra("serverId", lineRecordId);
                            intent.putExtra("key_line_record", lineRecord);
                            FileUtils.writeFile(EXTRA_TEMP_LATLONS, JsonUtils.toJson(locationModel));
                            intent.putExtra(EXTRA_LOCATIONS_FILE, EXTRA_TEMP_LATLONS);
                            intent.putExtra(EXTRA_IS_FIX_LINE,true);
                            startActivity(intent);
                        } else if (whichButton == 1) {
                            openReportPage();
                        } else if (whichButton == 2) {
                            openSaveRoadBook();
                        }
                    }
                });
    }

    /**
     * Writes locationModel to the temp file and opens AMapInfoActivity with that file path, both
     * ids and the author.
     */
    private void openReportPage() {
        Intent intent = new Intent(MainApplication.getAppContext(), AMapInfoActivity.class);
        intent.putExtra("enable", true);
        intent.putExtra("make_line", true);
        intent.putExtra("tweet_serverId", tweetServerId);
        intent.putExtra("serverId", lineRecordId);
        FileUtils.writeFile(EXTRA_TEMP_LATLONS, JsonUtils.toJson(locationModel));
        intent.putExtra(EXTRA_LOCATIONS_FILE, EXTRA_TEMP_LATLONS);
        intent.putExtra("key_line_record_user", author);
        startActivity(intent);
    }

    /**
     * Called by the comment adapter when the list nears its end.
     */
    @Override
    public void onLoadMoreRequested() {
        loadComments();
    }

    /**
     * The channel is stored because the dialog's callback runs later. Button 0 builds the share
     * text, copies it to the clipboard and then shares to the stored channel; other buttons do
     * nothing.
     */
    @Override
    public void onShareChannelSelected(int channel) {
        shareChannel = channel;
        shareDialog.dismiss();
        TwoButtonDialog.show(this,getString(R.string.share_roadbook_kouling_title),getString(R.string.share_roadbook_kouling_content),getString(R.string.cancel),getString(R.string.go_to_paste))
                .setConfirmListener(new TwoButtonDialog.ConfirmListener() {
                    @Override
                    public void onButtonClick(int whichButton) {
                        if(whichButton == 0){
                            String kouling = getString(R.string.road_book_clip_text1) + (lineRecordId + 10000) + "】。" + getString(R.string.road_book_clip_text2);
                            ShareUtils.copyToClipboard(MainApplication.getAppContext(),kouling);
                            shareToChannel(shareChannel,kouling);

                        }
                    }
                });
    }
    /**
     * Channels 1 and 2 first check that the app for SHARE_MEDIA.WEIXIN or SHARE_MEDIA.QQ is
     * installed and show a toast if not; they are not given the text, which reaches them only
     * through the clipboard copy. Channel 3 shares the text directly; other values do nothing.
     */
    private void shareToChannel(int channel,String kouling) {
        switch (channel){
            case 1:
                UMShareAPI umShareAPI = UMShareAPI.get(MainApplication.getAppContext());
                if (umShareAPI.isInstall(this, SHARE_MEDIA.WEIXIN)) {
                    ShareUtils.shareTo(this, ShareUtils.WEIXIN);
                } else {
                    ToastUtils.show(getString(R.string.tip_install_wx_first));
                }
                break;
            case 2:
                umShareAPI = UMShareAPI.get(MainApplication.getAppContext());
                if (umShareAPI.isInstall(this, SHARE_MEDIA.QQ)) {
                    ShareUtils.shareTo(this, ShareUtils.QQ);
                } else {
                    ToastUtils.show(getString(R.string.tip_install_qq_first));
                }
                break;
            case 3:
                ShareUtils.shareText(this,kouling);
                break;
        }
    }

    /**
     * Sets the alpha of the whole activity window; 0.5 dims it behind the comment popup and 1
     * restores it.
     */
    public void setWindowAlpha(float percent) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = percent;
        getWindow().setAttributes(lp);
    }

    /**
     * Opens SaveRoadBookActivity with the record; reached only from the edit menu.
     */
    private void openSaveRoadBook() {
        Intent intent = new Intent(this, SaveRoadBookActivity.class);
        intent.putExtra("key_line_record", lineRecord);
        startActivity(intent);
    }

    /**
     * Fetches altitude samples for the record and hands them, with the distance, to
     * AltitudeCalculator, which reports average slope, altitude gain and max altitude. View
     * updates go through runOnUiThread whichever thread the callback uses. A failed fetch shows a
     * toast.
     */
    private void loadLineRecordDetails(long recordId) {
        LineRecordRepository lineRecordRepository = new LineRecordRepository();
        lineRecordRepository.fetchAltitude(recordId, 0, "", new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                List<double[]> lines = (List<double[]>) result;

                AltitudeCalculator.calculateSlope(lineRecord.getDistance(), lines, new AltitudeCalculator.SlopeCallback() {
                    @Override
                    public void onSlopeCalculated(final double avgSlope, final float slopeAltitudeHeight, final double maxAltitude) {
                        new LineRecordRepository();
                        LineRecord tempRecord = LineRecordRepository.getLocalRecord(lineRecord.getCreateTime());
                        LineLocationModel locationModel = null;
                        // Routes up to 100,000 m keep the stats JSON in the record's name; longer
                        // ones read it from the file named by the record's description.
                        if(lineRecord.getDistance() <= 100_000){
                            locationModel = JsonUtils.fromJson(lineRecord.getName(), LineLocationModel.class);
                        }else{
                            locationModel = JsonUtils.fromJson(FileUtils.readFile(lineRecord.getDescription()), LineLocationModel.class);
                        }
                        // With a local record, the new stats are written into the model, stored
                        // back as the record's name and saved, then shown from the model, where
                        // max altitude has been cut to an int. Example: 1234.7 shows as 1234.
                        if(tempRecord != null){
                            locationModel.setAvgSlope((float) avgSlope);
                            locationModel.setSlopeAltitudeHeigt(slopeAltitudeHeight);
                            locationModel.setMaxAltitude((int)maxAltitude);
                            tempRecord.setName(JsonUtils.toJson(locationModel));
                            tempRecord.update();
                            final LineLocationModel tempModel = locationModel;
                            RoadBookDetailActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    slopeView.setText(tempModel.getAvgSlope() + "%");
                                    maxAltitudeView.setText(""+tempModel.maxAltitude);
                                    altitudeGainView.setText(""+tempModel.getSlopeAltitudeHeigt());
                                }
                            });

                        }else{
                            // Without a local record the raw values are only shown; nothing is
                            // saved or sent.
                            RoadBookDetailActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    slopeView.setText(avgSlope + "%");
                                    maxAltitudeView.setText(""+maxAltitude);
                                    altitudeGainView.setText(""+slopeAltitudeHeight);
                                }
                            });

                        }
                        // Only the route's owner pushes the recomputed record to the server, and only
                        // when a local record exists. Ownership is decided by comparing remark values,
                        // as in updateAuthorInfo.
                        User user = UserRepository.findById(author.getUpdateTime());
                        String currentUserEmail = user == null ? null : user.getRemark();
                        String mineUrlEmail = UserSession.getInstance().getUser().getRemark();
                        if(tempRecord != null && currentUserEmail != null && currentUserEmail.equals(mineUrlEmail)){
                            updateRecord(tempRecord,null);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage) {
                ToastUtils.show(R.string.get_latitude_fail);

            }
        });
    }

    /**
     * Sends the record with no image; a null success result shows a failure toast, and a failure
     * is silent.
     */
    private void updateRecord(LineRecord lineRecord,TweetImageModel tweetImageModel) {
        LineRecordRepository lineRecordRepository = new LineRecordRepository();
        lineRecordRepository.updateRecord(lineRecord, tweetImageModel, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if(result == null){
                    ToastUtils.show(R.string.update_book_fail);
                }
            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });
    }

    /**
     * Binds LineCommentModel rows; items arrive as Object and are cast.
     */
    public class CommentAdapter extends BaseQuickAdapter {
        public CommentAdapter(@LayoutRes int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            LineCommentModel commentModel = (LineCommentModel) item;
            bindComment(helper,commentModel);
        }

        protected void bindComment(BaseViewHolder helper, final LineCommentModel comment) {
            helper.setText(R.id.tv_name,comment.getUserNick());
            // Sex 0 shows the female icon and any other value the male icon.
            if(comment.getUserSex() == 0){
                helper.setImageResource(R.id.iv_sex,R.drawable.sex_female_icon);
            }else{
                helper.setImageResource(R.id.iv_sex,R.drawable.sex_male_icon);
            }
            helper.setText(R.id.tv_time,DateUtils.formatTime(comment.getCreateTime()));
            // A target id of 0 marks a plain comment; otherwise the text reads as a reply with the
            // target's nick colored. Nick and content are HTML-escaped first so their markup shows
            // as text, and String.valueOf turns a null into "null".
            if (comment.getTargeterServerId() == 0){
                helper.setText(R.id.tv_comment,comment.getContent());
            }else{
                helper.setText(R.id.tv_comment, Html.fromHtml(getString(R.string.replay1) + " <font color=\"#4c98f6\">"
                        + TextUtils.htmlEncode(String.valueOf(comment.getTargeterNick())) + "</font>: "
                        + TextUtils.htmlEncode(String.valueOf(comment.getContent()))));
            }
            ((TweetImageLayout)helper.getView(R.id.layout_tweet_image)).setImages(comment.getImages());
            ((TweetImageLayout)helper.getView(R.id.layout_tweet_image)).setImageSize(80);
            // The reply button is hidden on the current user's own comments and shown on all
            // others, since rows are recycled.
            helper.setVisible(R.id.iv_line_comment,
                    comment.getUserServerId() != UserSession.getInstance().getUser().getUpdateTime().longValue());
            // The row's reply button opens the board as a reply to that row's author.
            helper.setOnClickListener(R.id.iv_line_comment, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentInput.setHint("回复：" + comment.getUserNick());
                    toggleCommentBoard(true);
                    replyToUserId = comment.getUserServerId();
                }
            });
            // The avatar opens that user's profile, keyed by the comment's user key.
            ImageUtils.load(comment.getUserAvatar(),(ImageView)helper.getView(R.id.iv_head));
            helper.setOnClickListener(R.id.iv_head, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainApplication.getAppContext(), UserInfoActivity.class);
                    intent.putExtra("uid", comment.getUserServerId());
                    startActivity(intent);
                }
            });

        }

    }

    /**
     * Shows the images picked for the comment being written.
     */
    public class CommentImageAdapter extends BaseQuickAdapter {
        public CommentImageAdapter(@LayoutRes int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            TweetImageModel tweetImageModel = (TweetImageModel) item;
            bindImage(helper,tweetImageModel);
        }

        protected void bindImage(BaseViewHolder helper,final TweetImageModel image) {
            // The delete button removes that image from tweetImages and refreshes the grid, which
            // also frees a slot under the three-image limit.
            helper.setOnClickListener(R.id.ll_del, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tweetImages.remove(image);
                    notifyDataSetChanged();
                }
            });
            ImageUtils.load(image.getUrl(),(ImageView)helper.getView(R.id.iv_comment));

        }

    }

    /**
     * Binds info point rows to their name, note and type icon.
     */
    public class InfoAdapter extends BaseQuickAdapter {
        public InfoAdapter(@LayoutRes int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            LineRecordInfoModel infoModel = (LineRecordInfoModel) item;
            bindInfo(helper,infoModel);
        }

        protected void bindInfo(BaseViewHolder helper, LineRecordInfoModel model) {
            helper.setText(R.id.tv_info_name1,model.getName());
            // A null or empty note shows the no_detail string.
            if(model.getNote() == null || model.getNote().equals("")){
                helper.setText(R.id.tv_info_detail,R.string.no_detail);
            }else{
                helper.setText(R.id.tv_info_detail,model.getNote());
            }
            helper.setImageResource(R.id.iv_inform,getInfoIconRes(model.getType(),model.getSubtype()));
        }

    }

    /**
     * Maps a type and subtype pair to an icon across six types: type 1 has two subtypes, 2 has
     * one, 3 has three, 4 has six, and 5 and 6 have five each. Example: type 4, subtype 5 gives
     * the suidao icon.
     */
    private int getInfoIconRes(int type, int subtype) {
        switch (type){
            case  1:
                if(subtype == 1){
                    return R.drawable.info_detail_fandian_icon;
                }else if(subtype == 2){
                    return R.drawable.info_detail_bianlidian_icon;
                }
                break;
            case 2:
                if(subtype == 1){
                    return R.drawable.info_detail_lvdian_icon;
                }
                break;
            case 3:
                if(subtype == 1){
                    return R.drawable.info_detail_shangpo_icon;
                }
                if(subtype == 2){
                    return R.drawable.info_detail_xiapo_icon;
                }
                if(subtype == 3){
                    return R.drawable.info_detail_shandin_icon;
                }
                break;
            case 4:
                if(subtype == 1){
                    return R.drawable.info_detail_shiqu_icon;
                }
                if(subtype == 2){
                    return R.drawable.info_detail_jiaoqu_icon;
                }
                if(subtype == 3){
                    return R.drawable.info_detail_suishilu_icon;
                }
                if(subtype == 4){
                    return R.drawable.info_detail_baiyoulu_icon;
                }
                if(subtype == 5){
                    return R.drawable.info_detail_suidao_icon;
                }
                if(subtype == 6){
                    return R.drawable.info_detail_tianqiao_icon;
                }
                break;
            case 5:
                if(subtype == 1){
                    return R.drawable.info_detail_qidian_icon;
                }
                if(subtype == 2){
                    return R.drawable.info_detail_zhongdian_icon;
                }
                if(subtype == 3){
                    return R.drawable.info_detail_buji_icon;
                }
                if(subtype == 4){
                    return R.drawable.info_detail_qiandao_icon;
                }
                if(subtype == 5){
                    return R.drawable.info_detail_wuzhi_icon;
                }
                break;
            case 6:
                if(subtype == 1){
                    return R.drawable.info_detail_fengjinqu_icon;
                }
                if(subtype == 2){
                    return R.drawable.info_detail_cesuo_icon;
                }
                if(subtype == 3){
                    return R.drawable.info_detail_yiyuan_icon;
                }
                if(subtype == 4){
                    return R.drawable.info_detail_chedian_icon;
                }
                if(subtype == 5){
                    return R.drawable.info_detail_shangchan_icon;
                }
                break;
        }
        // Any other pair, including a known type with an unknown subtype, falls through to 0.
        return 0;
    }
}
