/*
 * Lists one user's ride records, pages in more from the server as the list is scrolled, and lets
 * the owner upload local-only records, delete records and merge two or more uploaded records into
 * one route. refreshRecords decides how a load starts: if any local record has a null
 * getCreateTime(), the user is asked to upload them; otherwise local rows show at once and
 * fetchRecords replaces them with remote page 0. The records list backs LineRecordAdapter, and
 * load paths change it through replaceRecords or appendRecords, which notify the adapter. Opening
 * a record, or finishing a merge, writes route data to the file "temp_latlons" and starts
 * RideDetailActivity with that file name. Merge mode keeps its choices in selectedRecords after
 * the merge starts, until a MergeSuccessEvent or MergeFailEvent from the EventBus resets it.
 */
package com.zenvalix.x318.activity.person;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseRefreshActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.tweet.RideDetailActivity;
import com.zenvalix.x318.data.LineRecordRepository;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.model.LineLocationModel;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.AppConfig;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ThreadUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.ConfirmDialog;
import com.zenvalix.x318.widget.TwoButtonDialog;
import com.zenvalix.x318.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own scroll listener (for paging), click listener (for the merge button) and
 * refresh listener (for pull to refresh), and all three are wired in onCreate.
 */
public class RideLineRecordActivity extends BaseRefreshActivity implements View.OnClickListener, AbsListView.OnScrollListener, BaseRefreshActivity.OnRefreshListener {

    private ListView listView;
    private LayoutInflater inflater;
    private LineRecordAdapter adapter;
    private LineRecordRepository recordRepository;
    /**
     * Rows shown by the adapter. The item click handler, deleteRecord and getView all index into
     * it directly, so positions must match what the adapter last saw.
     */
    private List<LineRecord> records = new ArrayList<>();
    /**
     * Remote page to request next. It is reset to 0 on refresh and advanced only when a full page
     * of 10 rows arrives.
     */
    private int pageIndex = 0;
    /**
     * True from the moment the footer is added until appendRecords runs, so a second idle stop at
     * the bottom does not add another footer or start another request.
     */
    private boolean loadingMore = false;
    /**
     * Set once a page shorter than 10 rows arrives. It stops paging until refreshRecords clears
     * it.
     */
    private boolean noMoreData = false;
    private View footerView;
    /**
     * Keeps fetchRecords from starting a second remote request while one is pending, whether the
     * first came from a refresh or from paging.
     */
    private boolean requesting = false;
    private LoadingDialog loadingDialog;
    /**
     * Owner of the listed records. When it differs from the session user, the merge button and
     * delete buttons are hidden.
     */
    private long userId;
    /**
     * Id handed to loadRemote to fetch this user's remote records.
     */
    private long serverId;
    /**
     * While true, row taps toggle selection instead of opening the record, and rows show check
     * boxes in place of delete buttons.
     */
    private boolean mergeMode = false;
    private LoadingDialog mergeDialog;
    private TextView mergeButton;
    /**
     * Records chosen for merging. They are kept after the merge starts because onEventMergeSuccess
     * still needs them to delete all but the first.
     */
    private List<LineRecord> selectedRecords = new ArrayList<>();

    /**
     * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        public ImageView avatar;
        public ImageView mapImage;
        public TextView titleText;
        public TextView distanceText;
        public ImageView deleteButton;
        public TextView distanceUnitText;
        public TextView unuploadedText;
        public CheckBox checkBox;
        public TextView timeText;
        public TextView roadBookIdText;
        public LinearLayout infoLayout;
    }

    private View emptyView;
    private ImageView emptyImage;
    private TextView emptyText;

    /**
     * Swaps between the empty placeholder and the refreshable list. Only fetchRecords calls it,
     * after a replacing load.
     */
    public void showEmptyView(boolean show) {
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            emptyImage.setImageResource(R.drawable.empty_no_ride_line_msg);
            emptyText.setText(R.string.tv_empty_ride_record_msg);
        } else {
            emptyView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listView = findViewById(R.id.list_view_ride_line_record);

        mergeButton = findViewById(R.id.tv_merge);
        inflater = LayoutInflater.from(this);
        mergeButton.setOnClickListener(this);

        emptyView = findViewById(R.id.view_empty);
        emptyImage = findViewById(R.id.iv_empty);
        emptyText = findViewById(R.id.tv_empty);

        // Intent extras, when present, name the user to show, and a missing key yields 0. Without
        // extras, the signed-in user's own list is shown.
        if (getIntent().getExtras() != null) {
            userId = getIntent().getLongExtra("uid", 0);
            serverId = getIntent().getLongExtra("serverId", 0);
        } else {
            userId = UserSession.getInstance().getUserId();
            serverId = UserSession.getInstance().getServerId();
        }
        // Merging is offered only on the signed-in user's own list.
        if (userId != UserSession.getInstance().getUserId()) {
            mergeButton.setVisibility(View.GONE);
        }
        // Registration here is paired with unregister in onDestroy. The merge outcome reaches this
        // screen only through the two @Subscribe methods.
        EventBus.getDefault().register(this);

        adapter = new LineRecordAdapter();
        // Footer row shown while a further page loads. The paging code adds it and appendRecords
        // removes it again.
        footerView = inflater.inflate(R.layout.item_tweet_last, null);
        listView.setAdapter(adapter);
        recordRepository = new LineRecordRepository();

        // A tap either toggles merge selection or opens the record in RideDetailActivity, which is
        // given the file "temp_latlons" to read the route from.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Taps on the footer row, whose position equals records.size(), are ignored.
                if (position == records.size()) {
                    return;
                }
                final LineRecord clicked = records.get(position);


                final Intent intent = new Intent(MainApplication.getAppContext(), RideDetailActivity.class);

                // A record with a getCreateTime() value has its full detail loaded before opening.
                // A record without one is opened from its own getName() data.
                if (clicked.getCreateTime() != null) {
                    if (mergeMode) {
                        // The selection list is changed before the box is toggled, so the box's
                        // own listener finds the list already in step and adds no duplicate.
                        CheckBox cb = view.findViewById(R.id.cb_choose_merge);
                        if (cb.isChecked()) {
                            selectedRecords.remove(clicked);
                            cb.setChecked(false);
                        } else {
                            selectedRecords.add(clicked);
                            cb.setChecked(true);
                        }
                        // Rebuilds the rows so every check box matches selectedRecords again.
                        adapter.notifyDataSetInvalidated();
                    } else {
                        // The loading dialog closes after the detail screen starts, or when the
                        // load fails.
                        loadingDialog = LoadingDialog.show(RideLineRecordActivity.this, getString(R.string.waiting_on_pls));
                        recordRepository.loadDetail(clicked.getCreateTime(), new ResultCallback() {
                            @Override
                            public void onSuccess(final Object data) {
                                final LineRecord record = (LineRecord) data;
                                // The loaded record's distance decides where the route text comes
                                // from. Below 100000.0F, its getName() text is written out as it
                                // is. Otherwise getDescription() is read as a file path and that
                                // file's contents are copied. Both branches write off the UI
                                // thread.
                                if (record.getDistance() < 100000.0F) {
                                    ThreadUtils.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            FileUtils.writeFile("temp_latlons", record.getName());
                                            // The extras and startActivity run back on the UI
                                            // thread only after the file is written, so the detail
                                            // screen never opens before its file exists.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    intent.putExtra("locations_file", "temp_latlons");
                                                    intent.putExtra(RideDetailActivity.FROM_KEY, RideDetailActivity.FROM_RIDE_CIRCLE);
                                                    // "serverId" carries the loaded record's
                                                    // getCreateTime(), and "user_server_id" carries the
                                                    // tapped row's getBuilder().getUpdateTime().
                                                    intent.putExtra("serverId", record.getCreateTime());
                                                    intent.putExtra("user_server_id", clicked.getBuilder().getUpdateTime());
                                                    intent.putExtra("uid", userId);
                                                    startActivity(intent);
                                                    loadingDialog.dismiss();
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    ThreadUtils.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            FileUtils.writeFile("temp_latlons", FileUtils.readFile(record.getDescription()));
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    intent.putExtra("locations_file", "temp_latlons");
                                                    intent.putExtra(RideDetailActivity.FROM_KEY, RideDetailActivity.FROM_RIDE_CIRCLE);
                                                    intent.putExtra("serverId", record.getCreateTime());
                                                    intent.putExtra("user_server_id", clicked.getBuilder().getUpdateTime());
                                                    intent.putExtra("uid", userId);
                                                    startActivity(intent);
                                                    loadingDialog.dismiss();
                                                }
                                            });
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(String message) {
                                loadingDialog.dismiss();
                                ToastUtils.show(R.string.load_fail);
                            }
                        });
                    }
                } else {
                    // Local-only record: its getName() data is written on the UI thread and the
                    // screen opens at once, with no loading dialog and no remote load.
                    FileUtils.writeFile("temp_latlons", clicked.getName());
                    intent.putExtra("locations_file", "temp_latlons");
                    intent.putExtra(RideDetailActivity.FROM_KEY, RideDetailActivity.FROM_RIDE_CIRCLE);
                    intent.putExtra("serverId", clicked.getCreateTime());
                    intent.putExtra("user_server_id", clicked.getBuilder().getUpdateTime());
                    intent.putExtra("uid", userId);
                    startActivity(intent);
                }
            }
        });

        listView.setOnScrollListener(this);
        // refreshRecords fills the adapter and list, so it runs only after both are set up.
        refreshRecords();
        setRefreshListener(this);
    }

    /**
     * Starts a full reload. If any local record has a null getCreateTime(), the user is first
     * asked to upload them and no remote page is fetched in this pass. Otherwise local records
     * show at once and remote page 0 is requested.
     */
    private void refreshRecords() {
        final List<LineRecord> unsynced = new ArrayList<>();
        // Local records of this user and record type, fetched with page argument 0.
        final List<LineRecord> localRecords = LineRecordRepository.queryLocal(userId, Constants.RecordType.骑行记录, 0);
        for (int i = 0; i < localRecords.size(); i++) {
            if (localRecords.get(i).getCreateTime() == null) {
                unsynced.add(localRecords.get(i));
            }
        }
        if (unsynced.size() > 0) {
            final TwoButtonDialog confirmDialog = TwoButtonDialog.show(this, getString(R.string.friendly_tips), getString(R.string.find_unsync_data_upload), getString(R.string.cancel), getString(R.string.upload_data));

            confirmDialog.setConfirmListener(new TwoButtonDialog.ConfirmListener() {

                @Override
                public void onButtonClick(int index) {
                    // Index 0 uploads every unsynced record. Any other index only lists the local
                    // records, the unsynced ones included, without a remote fetch.
                    if (index == 0) {
                        syncDialog = LoadingDialog.show(RideLineRecordActivity.this, getString(R.string.synchronize_to_server));
                        // The counters are reset before the uploads begin, so onSynced counts this
                        // batch from zero. With 3 uploads, syncDone reaches 3 on the last answer.
                        syncDone = 0;
                        syncFailed = false;
                        for (int i = 0; i < unsynced.size(); i++) {
                            final LineRecord record = unsynced.get(i);
                            // Each upload reports to onSynced: the last answer, in whatever order
                            // the answers come, closes the dialog and reports.
                            ResultCallback callback = new ResultCallback() {
                                @Override
                                public void onSuccess(Object data) {
                                    onSynced(true, unsynced.size());
                                }

                                @Override
                                public void onFailure(String message) {
                                    onSynced(false, unsynced.size());
                                }
                            };
                            // The record's getUnit() text is parsed as the image model. When it
                            // yields null, no image url is passed to uploadWithKey.
                            TweetImageModel imageModel = JsonUtils.fromJson(record.getUnit(), TweetImageModel.class);
                            // A non-empty AppConfig value stored under the record id selects
                            // uploadWithKey with that value. Otherwise the record is uploaded with
                            // its image.
                            if (AppConfig.getInstance().getString(record.getId() + "") != null && !AppConfig.getInstance().getString(record.getId() + "").equals("")) {
                                recordRepository.uploadWithKey(record, AppConfig.getInstance().getString(record.getId() + ""), imageModel == null ? null : imageModel.getUrl(), callback);
                            } else {
                                recordRepository.saveRecord(record, imageModel, callback);
                            }
                        }
                    } else {
                        replaceRecords(LineRecordRepository.queryLocal(userId, Constants.RecordType.骑行记录, 0));
                    }
                    // Stops the pull indicator in both branches. The upload outcome is reported
                    // later by onSynced.
                    refreshLayout.setRefreshing(false);
                }
            });
        } else {
            // Local records are shown at once and then replaced by the first remote page.
            // pageIndex and noMoreData are reset so paging restarts.
            replaceRecords(localRecords);

            pageIndex = 0;
            noMoreData = false;
            fetchRecords(false);
            // The indicator stays on until fetchRecords gets an answer.
            refreshLayout.setRefreshing(true);
        }
    }

    /**
     * State for one upload batch, shared by all of that batch's callbacks. After the reset, only
     * onSynced changes it.
     */
    private LoadingDialog syncDialog;
    private int syncDone;
    private boolean syncFailed;

    /** One upload answered; after the last one the dialog closes and the outcome is shown. */
    private void onSynced(boolean ok, int total) {
        // One failure anywhere marks the whole batch as failed. Example: with a total of 3 and
        // answers success, failure, success, the first two calls return early, and the third
        // closes the dialog and shows the failure toast.
        syncFailed |= !ok;
        if (++syncDone < total) {
            return;
        }
        syncDialog.dismiss();
        // On failure the list falls back to local records, so records that were not sent stay
        // visible. On success, startRefresh reloads the list.
        if (syncFailed) {
            ToastUtils.show(R.string.synchronize_fail);
            replaceRecords(LineRecordRepository.queryLocal(userId, Constants.RecordType.骑行记录, 0));
        } else {
            ToastUtils.show(R.string.synchronize_success);
            startRefresh(this);
        }
    }

    /**
     * Replaces the whole list, and null simply empties it. Refresh, a failed sync and a failed
     * merge all use it.
     */
    private void replaceRecords(List<LineRecord> toReplaced) {
        this.records.clear();

        if (toReplaced != null) {
            this.records.addAll(toReplaced);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Ends a paging round. A page that arrived is added, and loadingMore is then cleared and the
     * footer removed in every case, so a failed page passed as null still unlocks paging.
     */
    private void appendRecords(List<LineRecord> loaded) {
        if (loaded != null) {
            this.records.addAll(loaded);
            adapter.notifyDataSetChanged();
        }
        loadingMore = false;
        listView.removeFooterView(footerView);
    }

    /**
     * Adapter over records. Each row reflects merge mode, upload state and whether the list is the
     * signed-in user's own.
     */
    class LineRecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A fresh row is inflated when none is recycled. A recycled row that has no holder tag
            // also gets one below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_line_record, null);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.avatar = convertView.findViewById(R.id.item_line_record_avatar);
                viewHolder.mapImage = convertView.findViewById(R.id.item_map_image);
                viewHolder.titleText = convertView.findViewById(R.id.item_line_record_title);
                viewHolder.distanceText = convertView.findViewById(R.id.txt_all_distance);
                viewHolder.deleteButton = convertView.findViewById(R.id.delete_line_record);
                viewHolder.distanceUnitText = convertView.findViewById(R.id.txt_all_distance_km);
                viewHolder.unuploadedText = convertView.findViewById(R.id.tv_un_upload);
                viewHolder.checkBox = convertView.findViewById(R.id.cb_choose_merge);
                viewHolder.timeText = convertView.findViewById(R.id.tv_line_time);
                viewHolder.roadBookIdText = convertView.findViewById(R.id.tv_road_book_id);
                viewHolder.infoLayout = convertView.findViewById(R.id.ll_info_view);
                convertView.setTag(viewHolder);
            }
            // Both views are hidden on every bind, and nothing in this adapter shows them again.
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.roadBookIdText.setVisibility(View.GONE);
            LineRecord record = records.get(position);

            // The map thumbnail's url is kept in the image view's tag. A recycled row already
            // showing the same url is not reloaded, and a new url first clears the old bitmap so
            // another record's map is not left on screen.
            TweetImageModel imageModel = JsonUtils.fromJson(record.getUnit(), TweetImageModel.class);
            if (imageModel != null) {
                String url = imageModel.getUrl();
                if (url != null && !url.equals(viewHolder.mapImage.getTag())) {
                    viewHolder.mapImage.setImageBitmap(null);
                    ImageUtils.load(url, viewHolder.mapImage, R.drawable.ic_ride_book_default_2);
                    viewHolder.mapImage.setTag(url);
                }
            } else {
                viewHolder.mapImage.setImageResource(R.drawable.ic_ride_book_default_2);
                viewHolder.mapImage.setTag(null);
            }

            // A record with a null getCreateTime() is marked as not uploaded.
            if (record.getCreateTime() == null) {
                viewHolder.unuploadedText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.unuploadedText.setVisibility(View.GONE);
            }
            // The avatar url is taken from getBuilder().getEmail().
            ImageUtils.load(record.getBuilder().getEmail(), viewHolder.avatar, R.drawable.default_head);
            String start = "";
            // The title is the part of getDescription() before its first space, so "A B" gives
            // "A骑行". With no space, indexOf returns -1, substring throws, and the title falls back
            // to "骑行" alone.
            try {
                start = record.getDescription().substring(0, record.getDescription().indexOf(" "));
            } catch (Exception e) {
                e.printStackTrace();
            }
            viewHolder.titleText.setText(start + "骑行");
            // formatDistance's result is split into a number and a unit. For example, "12.5km"
            // shows "12.5" and "km", and any other result has "m" stripped and shows "m".
            String distanceString = StringUtils.formatDistance(record.getDistance());
            if (distanceString.endsWith("km")) {
                viewHolder.distanceText.setText(distanceString.replace("km", ""));
                viewHolder.distanceUnitText.setText("km");
            } else {
                viewHolder.distanceText.setText(distanceString.replace("m", ""));
                viewHolder.distanceUnitText.setText("m");
            }
            viewHolder.timeText.setText(record.getDescription());
            // The listener captures the position of this bind. It is replaced on every bind, so a
            // recycled row deletes the record it now shows.
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteRecord(position);
                }
            });

            // The old listener is removed before setChecked, so restoring a recycled row's state
            // does not change selectedRecords on behalf of another record.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            if (mergeMode) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                if (selectedRecords.contains(record)) {
                    viewHolder.checkBox.setChecked(true);
                } else {
                    viewHolder.checkBox.setChecked(false);
                }
                viewHolder.deleteButton.setVisibility(View.GONE);
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
                // Delete is offered only on the signed-in user's own list.
                if (userId != UserSession.getInstance().getUserId()) {
                    viewHolder.deleteButton.setVisibility(View.GONE);
                } else {
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                }
            }
            // Records that are not uploaded cannot be picked for merging, even in merge mode.
            if (record.getCreateTime() == null) {
                viewHolder.checkBox.setVisibility(View.GONE);
            }
            // The box's tag holds the record bound now, so the listener acts on that record and
            // not on the one the row was first built for.
            viewHolder.checkBox.setTag(record);
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LineRecord clicked = (LineRecord) buttonView.getTag();
                    if (isChecked) {
                        if (!selectedRecords.contains(clicked)) {
                            selectedRecords.add(clicked);
                        }
                    } else if (selectedRecords.contains(clicked)) {
                        selectedRecords.remove(clicked);
                    }
                }
            });
            return convertView;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Loads the page at pageIndex from the server. With append true the rows are added for paging,
     * and with false they replace the list for a refresh. It returns at once while another request
     * is pending.
     */
    private void fetchRecords(final boolean append) {

        if (requesting) {
            return;
        }

        requesting = true;

        recordRepository.loadRemote(serverId, Constants.RecordType.骑行记录, pageIndex, true, new ResultCallback() {

            @Override
            public void onSuccess(final Object data) {
                // List and view changes are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        final List<LineRecord> loaded = (List<LineRecord>) data;
                        if (append) {
                            appendRecords(loaded);
                        } else {
                            replaceRecords(loaded);
                            // An empty first page hides the merge button and shows the empty
                            // placeholder.
                            if (loaded.size() == 0) {
                                mergeButton.setVisibility(View.GONE);
                                showEmptyView(true);
                            } else {
                                showEmptyView(false);
                            }
                        }

                        // 10 rows count as a full page. Example: page 0 returns 10 rows, so
                        // pageIndex becomes 1 and paging can go on. Page 1 then returns 4 rows, so
                        // noMoreData is set and pageIndex stays at 1.
                        if (loaded.size() < 10) {
                            noMoreData = true;
                        } else {
                            pageIndex++;
                        }
                    }
                });

                // requesting is cleared right after the update is posted, which can be before the
                // posted list update runs.
                requesting = false;
            }

            @Override
            public void onFailure(String message) {
                refreshLayout.setRefreshing(false);
                ToastUtils.show(R.string.load_fail);
                requesting = false;
                // A failed paging round still removes the footer and clears loadingMore, through
                // appendRecords(null).
                if (append) {
                    appendRecords(null);
                }
            }
        });
    }

    /**
     * Asks for confirmation, then deletes the record at position through the repository. The row
     * leaves the list only when the delete succeeds.
     */
    public void deleteRecord(final int position) {
        // The record is read before the dialog opens, so the delete acts on the row that was
        // tapped.
        final LineRecord toDelete = records.get(position);
        final ConfirmDialog confirmDialog = ConfirmDialog.show(this, getString(R.string.confirm_delete), getString(R.string.cancel));
        confirmDialog.setChoiceListener(new ConfirmDialog.ChoiceListener() {
            @Override
            public void onChoice(int index) {
                if (index == 0) {
                    recordRepository.delete(toDelete, new ResultCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            // Removal goes by the position captured when the row was bound.
                            records.remove(position);
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(String message) {
                            ToastUtils.show(message);
                        }
                    });

                } else {
                    confirmDialog.dismiss();
                }
            }
        });
    }

    /**
     * Starts the next page once the list comes to rest with its last row in view. That row is the
     * footer while the footer is attached.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 当不滚动时
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // 判断是否滚动到底部
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                // 当滚到最后一行且停止滚动时，执行加载

                if (adapter == null || loadingMore || noMoreData || requesting) {
                    return;
                }
                // loadingMore is set before the footer is added, so further idle events are
                // ignored until appendRecords clears it.
                loadingMore = true;

                // The footer goes in first, then the request is sent. While attached, the footer
                // counts in view.getCount().
                listView.addFooterView(footerView);
                fetchRecords(true);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Pull to refresh reruns the whole start-up load, the unsynced-upload prompt included.
     */
    @Override
    public void onRefresh() {
        refreshRecords();
    }

    /**
     * The merge button has two states. The first press enters merge mode and relabels the button
     * as confirm. The second press leaves merge mode and tries to merge the selection.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_merge) {
            if (!mergeMode) {
                mergeMode = true;
                mergeButton.setText(R.string.confirm);
                adapter.notifyDataSetChanged();
            } else {
                mergeMode = false;
                mergeSelectedRecords();
            }
        }
    }

    /**
     * Number of detail loads a merge waits for, and how many have answered. resetMergeState sets
     * both back to zero.
     */
    int mergeCount;
    int mergedCount = 0;

    /**
     * Merges the selection only when it holds at least two records and every one of them is
     * uploaded. Otherwise a toast is shown and merge mode turns back on with the selection kept.
     * After confirmation, each record's detail is loaded. When the last load answers, the routes
     * are split into segments, sorted by start time, joined, and opened in RideDetailActivity.
     */
    private void mergeSelectedRecords() {
        if (selectedRecords.size() >= 2) {
            for (int i = 0; i < selectedRecords.size(); i++) {
                // Any record with a null getCreateTime() blocks the merge.
                if (selectedRecords.get(i).getCreateTime() == null) {
                    ToastUtils.show(R.string.merge_not_include_local);
                    mergeMode = true;
                    return;
                }
            }

            final TwoButtonDialog confirmDialog = TwoButtonDialog.show(this, getString(R.string.friendly_tips), getString(R.string.merge_record_will_delete_choose), getString(R.string.cancel), getString(R.string.merge));
            confirmDialog.setConfirmListener(new TwoButtonDialog.ConfirmListener() {


                @Override
                public void onButtonClick(int index) {
                    // Index 0 starts the merge. Other choices leave merge mode off with the
                    // selection still held.
                    if (index == 0) {

                        mergeDialog = LoadingDialog.show(RideLineRecordActivity.this, getString(R.string.merge_ing));
                        ThreadUtils.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The work runs on a background thread, and every dialog update is
                                // posted to the UI thread.
                                mergeCount = selectedRecords.size();
                                final List<LineLocationModel> mergeLocationModels = new ArrayList<>();
                                for (int i = 0; i < selectedRecords.size(); i++) {
                                    final int index = i;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Stage one of the progress: index divided by
                                            // mergeCount*2 plus the number of segments gathered so
                                            // far, read when the post runs. Example: 3 records and
                                            // no segments give a total of 6, so index 1 shows
                                            // ceil(1/6*100) = 17.0, printed as "17.0%" because
                                            // Math.ceil returns a double.
                                            mergeDialog.setMessage(getString(R.string.merge_ing) + "(" +
                                                    Math.ceil(index * 1.0 / (mergeCount * 2 + mergeLocationModels.size()) * 100) + "%)");

                                            Log.d("progress", "==============一次=====================");
                                            Log.d("progress", "i:" + index * 1.0d + " total:" + (mergeCount * 2 + mergeLocationModels.size())
                                                    + " percent0:" + (index * 1.0d / (mergeCount * 2 + mergeLocationModels.size()))
                                                    + " percent:" + Math.ceil(index * 1.0 / (mergeCount * 2 + mergeLocationModels.size()) * 100));
                                        }
                                    });
                                    // Each selected record's detail is requested. The merge starts
                                    // only when mergedCount reaches mergeCount, and it reads each
                                    // selected record's getName() JSON.
                                    recordRepository.loadDetail(selectedRecords.get(i).getCreateTime(), new ResultCallback() {
                                        @Override
                                        public void onSuccess(Object data) {
                                            mergedCount++;
                                            if (mergeCount == mergedCount) {
                                                // Collects every selected record's getCreateTime(),
                                                // each with a leading comma. The first comma is
                                                // stripped later.
                                                String serverIdsString = "";
                                                for (int i = 0; i < selectedRecords.size(); i++) {

                                                    serverIdsString += "," + selectedRecords.get(i).getCreateTime();
                                                    LineLocationModel lineLocationModel = JsonUtils.fromJson(selectedRecords.get(i).getName(), LineLocationModel.class);
                                                    // A route with no mergeLocationModels is a single
                                                    // segment, and a latLonCount of zero is filled in
                                                    // from its point list.
                                                    if (lineLocationModel.mergeLocationModels == null || lineLocationModel.mergeLocationModels.size() == 0) {
                                                        if (lineLocationModel.latLonCount == 0) {
                                                            lineLocationModel.latLonCount = lineLocationModel.latLons.size();
                                                        }
                                                        mergeLocationModels.add(lineLocationModel);
                                                    } else {
                                                        // Split an already merged record back into its segments,
                                                        // rebasing each segment's cumulative distance (index 4) to zero
                                                        int startIndex = 0;
                                                        for (LineLocationModel item : lineLocationModel.mergeLocationModels) {
                                                            // Example: segments of 50 and 30 points cover points
                                                            // 0 to 49 and 50 to 79. For the second segment,
                                                            // point 50's index-4 value is subtracted from points
                                                            // 50 to 79, so its distance starts at zero.
                                                            int endIndex = startIndex + item.latLonCount;

                                                            if (startIndex > 0) {
                                                                double offset = lineLocationModel.latLons.get(startIndex)[4];
                                                                for (int j = startIndex; j < endIndex; j++) {
                                                                    lineLocationModel.latLons.get(j)[4] -= offset;
                                                                }

                                                            }
                                                            // Each segment gets its own list holding its slice
                                                            // of the points.
                                                            item.latLons = new ArrayList<>();
                                                            item.latLons.addAll(lineLocationModel.latLons.subList(startIndex, endIndex));
                                                            mergeLocationModels.add(item);
                                                            startIndex = endIndex;
                                                        }
                                                    }

                                                    final int index = i;
                                                    // Stage two of the progress uses index plus
                                                    // mergeCount over the same kind of total.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mergeDialog.setMessage(getString(R.string.merge_ing) + "(" +
                                                                    Math.ceil((index + mergeCount) * 1.0 / (mergeCount * 2 + mergeLocationModels.size()) * 100) + "%)");
                                                            Log.d("progress", "==============二次=====================");
                                                            Log.d("progress", "i:" + (index + mergeCount) * 1.0d + " total: " + (mergeCount * 2 + mergeLocationModels.size())
                                                                    + " percent0:" + ((index + mergeCount) * 1.0d / (mergeCount * 2 + mergeLocationModels.size()))
                                                                    + " percent:" + Math.ceil((index + mergeCount) * 1.0 / (mergeCount * 2 + mergeLocationModels.size()) * 100));
                                                        }
                                                    });
                                                }

                                                // Segments are sorted earliest startTime first. A
                                                // tie compares as 1.
                                                Collections.sort(mergeLocationModels, new Comparator() {
                                                    @Override
                                                    public int compare(Object lhs, Object rhs) {
                                                        return compareByStartTime((LineLocationModel) lhs, (LineLocationModel) rhs);
                                                    }

                                                    public int compareByStartTime(LineLocationModel lhs, LineLocationModel rhs) {
                                                        return lhs.startTime < rhs.startTime ? -1 : 1;
                                                    }
                                                });

                                                // The merged route is built up one segment at a time
                                                // in sorted order.
                                                LineLocationModel mergedModel = new LineLocationModel();

                                                for (int i = 0; i < mergeLocationModels.size(); i++) {
                                                    LineLocationModel item = mergeLocationModels.get(i);
                                                    if (mergedModel.latLons.size() > 0) {
                                                        // Continue the cumulative distance from the end of the previous segment
                                                        double[] lastLatLon = mergedModel.latLons.get(mergedModel.latLons.size() - 1);
                                                        // The offset is the straight-line gap from the
                                                        // previous segment's last point to this segment's
                                                        // first point, plus the previous last index-4 value.
                                                        // Example: if the previous segment ends at 5000 and
                                                        // the gap is 20, every index-4 value here grows by
                                                        // 5020.
                                                        double offset = AMapUtils.calculateLineDistance(new LatLng(lastLatLon[0], lastLatLon[1]),
                                                                new LatLng(item.latLons.get(0)[0], item.latLons.get(0)[1]));
                                                        offset += lastLatLon[4];
                                                        for (double[] latlon : item.latLons) {
                                                            latlon[4] += offset;
                                                        }
                                                    }

                                                    mergedModel.latLons.addAll(item.latLons);
                                                    mergedModel.latLonCount += item.latLonCount;
                                                    mergedModel.distance += item.distance;
                                                    mergedModel.maxSpeed = Math.max(mergedModel.maxSpeed, item.maxSpeed);
                                                    mergedModel.rideTimeSec += item.rideTimeSec;
                                                    mergedModel.slopeAltitudeHeigt += item.slopeAltitudeHeigt;
                                                    // Speed is summed weighted by point count and
                                                    // divided by the total count after the loop.
                                                    mergedModel.speed += item.speed * item.latLonCount;
                                                    // The segment is kept without its points, which now
                                                    // live only in mergedModel.latLons. Its latLonCount
                                                    // still tells where to split them again, as the
                                                    // splitting branch above does.
                                                    item.latLons.clear();
                                                    item.latLons = null;
                                                    mergedModel.mergeLocationModels.add(item);

                                                    final int index = i;
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Stage three of the progress uses index plus
                                                            // mergeCount*2.
                                                            mergeDialog.setMessage(getString(R.string.merge_ing) + "(" +
                                                                    Math.ceil((index + mergeCount * 2) * 1.0 / (mergeCount * 2 + mergeLocationModels.size()) * 100) + "%)");
                                                            Log.d("progress", "==============三次=====================");
                                                            Log.d("progress", "i:" + (index + mergeCount * 2) * 1.0d + " total: " + (mergeCount * 2 + mergeLocationModels.size())
                                                                    + " percent0:" + ((index + mergeCount * 2) * 1.0d / (mergeCount * 2 + mergeLocationModels.size()))
                                                                    + " percent:" + Math.ceil((index + mergeCount * 2) * 1.0 / (mergeCount * 2 + mergeLocationModels.size()) * 100));
                                                        }
                                                    });
                                                }

                                                // After sorting, the first segment's start and the
                                                // last segment's end bound the merged route.
                                                mergedModel.startTime = mergeLocationModels.get(0).startTime;
                                                mergedModel.endTime = mergeLocationModels.get(mergeLocationModels.size() - 1).endTime;
                                                // Turns the weighted sum into a mean. Example: 100
                                                // points at 10 and 300 points at 20 give
                                                // (1000+6000)/400 = 17.5.
                                                mergedModel.speed = (mergedModel.speed / mergedModel.latLonCount);
                                                // Drops the leading comma, so ",a,b" becomes "a,b".
                                                serverIdsString = serverIdsString.substring(1);
                                                Intent intent = new Intent(MainApplication.getAppContext(), RideDetailActivity.class);
                                                // The joined route goes to "temp_latlons", and the
                                                // chosen ids go as key_merge_serverids with
                                                // FROM_ROUTE_MAP. selectedRecords is left as it is
                                                // for the event handlers.
                                                FileUtils.writeFile("temp_latlons", JsonUtils.toJson(mergedModel));
                                                intent.putExtra("locations_file", "temp_latlons");
                                                intent.putExtra("key_merge_serverids", serverIdsString);
                                                intent.putExtra(RideDetailActivity.FROM_KEY, RideDetailActivity.FROM_ROUTE_MAP);
                                                intent.putExtra("uid", userId);
                                                startActivity(intent);
                                                // The dialog is closed through the UI thread because
                                                // this runs inside a load callback.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mergeDialog.dismiss();
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onFailure(String message) {
                                            // Any failed load closes the dialog, redraws the rows,
                                            // shows a toast and resets the merge state.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mergeDialog.dismiss();
                                                    adapter.notifyDataSetInvalidated();
                                                    ToastUtils.show(R.string.merge_fail);
                                                }
                                            });
                                            resetMergeState();
                                        }
                                    });
                                }
                            }
                        });

                    }
                }
            });
        } else {
            ToastUtils.show(R.string.merge_more_than_2);
            mergeMode = true;
        }
    }

    /**
     * Nothing clears selectedRecords between the start of a merge and this event, so it still
     * holds the merged records here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMergeSuccess(AppEvents.MergeSuccessEvent event) {
        LogUtils.debug("合并成功");
        // Only a successful merge deletes the selected local records, all but the first one
        for (int i = 1; i < selectedRecords.size(); i++) {
            selectedRecords.get(i).delete();
        }
        resetMergeState();
        startRefresh(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMergeFail(AppEvents.MergeFailEvent event) {
        LogUtils.debug("合并失败");
        resetMergeState();
        replaceRecords(LineRecordRepository.queryLocal(userId, Constants.RecordType.骑行记录, 0));

    }

    /**
     * Unregisters the bus listener that onCreate registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Leaves merge mode and clears the selection, the button label and both counters, so the next
     * merge counts from zero.
     */
    private void resetMergeState() {
        selectedRecords.clear();
        mergeMode = false;
        mergeButton.setText(R.string.merge_record);
        mergedCount = 0;
        mergeCount = 0;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_ride_line_record;
    }

    /**
     * In merge mode, back leaves the mode and drops the selection, returning false without calling
     * super, so the activity stays open. Any other case goes to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mergeMode) {
                mergeMode = false;
                adapter.notifyDataSetInvalidated();
                mergeButton.setText(R.string.merge_record);
                selectedRecords.clear();
                return false;
            }
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Does the same for the screen's back control: merge mode is left first, and only outside
     * merge mode does the base class handle it.
     */
    @Override
    public void onBackClick(View v) {
        if (mergeMode) {
            mergeMode = false;
            adapter.notifyDataSetChanged();
            mergeButton.setText(R.string.merge_record);
            selectedRecords.clear();
        } else {
            super.onBackClick(v);
        }
    }
}
