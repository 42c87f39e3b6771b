/*
 * Loads lines page by page through a subclass's loadPage and shows them in a refreshable list that
 * loads more as it scrolls. onCreateView builds the views and resets the list state. onResume then
 * calls refresh while nothing is loaded, and refresh sets page back to 0 and calls load; the
 * adapter's load-more hook calls load for the next page. The loading flag lets only one request
 * run at a time. Each successful answer replaces or extends items and advances page. Taps go to
 * the subclass's onItemClick, which may call openRoadBook.
 */
package com.zenvalix.x318.activity.person;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseFragment;
import com.zenvalix.x318.activity.roadbook.RoadBookDetailActivity;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.data.LineRecordRepository;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.DateUtils;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.widget.LoadingDialog;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The list behind LineListFragment, CollectFragment and RideRecordFragment: lines (road books or
 * ride records) in pages of 10 from the server, pull to refresh, the next page when the end is
 * shown. Rows are list_item_line_record.
 *
 * @param <T> the item the server lists (a LineRecord, or a collection holding one)
 */
abstract class LineRecordListFragment<T> extends BaseFragment {
    /**
     * A page shorter than this marks the end of the list.
     */
    static final int PAGE_SIZE = 10;
    /**
     * Name of the single file openRoadBook writes the track to; each opening overwrites it.
     */
    static final String TEMP_LATLONS = "temp_latlons";

    final LineRecordRepository repository = new LineRecordRepository();
    /**
     * Every row loaded so far; the adapter is handed this same list, a page-0 answer empties it
     * first, and later pages append.
     */
    private final List<T> items = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;
    private RecordAdapter adapter;
    private View titleBar;
    private TextView titleView;
    /**
     * The empty view is attached after the first successful answer, so the empty text does not
     * show before anything has loaded.
     */
    private boolean emptyViewSet;
    /**
     * Set from sending a request until its answer; while set, refresh and load return at once, so
     * a refresh asked for meanwhile is dropped, not queued.
     */
    private boolean loading;
    /** Next page to ask for. */
    private int page;
    /**
     * Set after a successful answer; onResume refreshes only while it is false, so a failed load
     * is retried on the next resume, and LineListFragment clears it to force a reload.
     */
    boolean loaded;

    /** Asks for one page (0-based); the result is a List of T. */
    abstract void loadPage(int page, ResultCallback callback);

    /** The line an item shows. */
    abstract LineRecord recordOf(T item);

    abstract void onItemClick(T item);

    /** Text shown when the list is empty. */
    abstract String emptyText();

    /** Subclasses reload on their own events (their @Subscribe methods). */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus rejects a subscriber class with no @Subscribe method, so every subclass must
        // declare one or this registration throws.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView sets loaded to false, so the first resume of each new view asks for page 0.
        if (!loaded) {
            refresh();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.rides_fragment_line_list, container, false);
        titleBar = root.findViewById(R.id.rides_title_bar);
        titleView = root.findViewById(R.id.rides_title);
        root.findViewById(R.id.rides_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        refreshLayout = root.findViewById(R.id.rides_refresh);
        RecyclerView listView = root.findViewById(R.id.rides_list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter a, View view, int position) {
                T item = adapter.getItem(position);
                if (item != null) {
                    LineRecordListFragment.this.onItemClick(item);
                }
            }
        });
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // page already points past the last page loaded, so this asks for the next one.
                load();
            }
        }, listView);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // A page of a view pager gets a new view when it comes back: its list starts again.
        items.clear();
        page = 0;
        emptyViewSet = false;
        loaded = false;
        return root;
    }

    /** Shows a title bar with this title; with back, its back button closes the screen. */
    void showTitle(String title, boolean back) {
        titleBar.setVisibility(View.VISIBLE);
        titleView.setText(title);
        titleBar.findViewById(R.id.rides_back).setVisibility(back ? View.VISIBLE : View.GONE);
    }

    /** Loads the list again from the first page. */
    void refresh() {
        // Before onCreateView there is no refreshLayout, so an event arriving then does nothing;
        // the first resume loads anyway.
        if (refreshLayout == null || loading) {
            return;
        }
        page = 0;
        refreshLayout.setRefreshing(true);
        load();
    }

    private void load() {
        if (loading) {
            return;
        }
        loading = true;
        // The callback uses the page it asked for, not the field, which onCreateView may reset to
        // 0 while the request is out.
        final int requested = page;
        loadPage(requested, new ResultCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                // Both flags are updated before the isAdded check, so a fragment that left its
                // activity is not blocked for later loads.
                loading = false;
                loaded = true;
                if (!isAdded()) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                // A null result counts as an empty page, which also ends load more; any other
                // result must be a List of T, since the cast does not check.
                List<T> list = result == null ? new ArrayList<T>() : (List<T>) result;
                // For example, two pages of 10 leave 20 rows and page 2; a refresh then asks for
                // page 0 and replaces all 20 rows.
                if (requested == 0) {
                    items.clear();
                }
                items.addAll(list);
                page = requested + 1;
                if (!emptyViewSet) {
                    emptyViewSet = true;
                    TextView empty = new TextView(getActivity());
                    empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    empty.setGravity(Gravity.CENTER);
                    empty.setText(emptyText());
                    adapter.setEmptyView(empty);
                }
                adapter.setNewData(items);
                // With 7 rows the footer is ended at once; with exactly 10 the adapter may ask
                // again, and an empty next page ends it.
                if (list.size() < PAGE_SIZE) {
                    adapter.loadMoreEnd();
                }
            }

            @Override
            public void onFailure(String message) {
                // page is left unchanged, so the next attempt asks for the same page again.
                loading = false;
                if (!isAdded()) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                adapter.loadMoreFail();
                ToastUtils.show(R.string.load_fail);
            }
        });
    }

    /**
     * Opens a road book: its detail is loaded, its track goes to the temp file and
     * RoadBookDetailActivity shows it. A collectServerId other than 0 tells that screen it was
     * opened from this collection.
     */
    void openRoadBook(LineRecord record, final long collectServerId) {
        // createTime holds the server id here, as loadDetail is given it; a line without one opens
        // nothing.
        if (record.getCreateTime() == null) {
            return;
        }
        // The dialog is dismissed in both callbacks, before the isAdded check, so it closes
        // however the request ends.
        final LoadingDialog loadingDialog = LoadingDialog.show(getActivity(), getString(R.string.waiting_on_pls));
        repository.loadDetail(record.getCreateTime(), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                loadingDialog.dismiss();
                LineRecord detail = (LineRecord) result;
                if (detail == null || !isAdded()) {
                    return;
                }
                // The detail's getName value is what goes into the file; the activity receives
                // only the file name as an extra.
                FileUtils.writeFile(TEMP_LATLONS, detail.getName());
                Intent intent = new Intent(getActivity(), RoadBookDetailActivity.class);
                intent.putExtra(RoadBookDetailActivity.EXTRA_LOCATIONS_FILE, TEMP_LATLONS);
                intent.putExtra("key_line_record", detail);
                intent.putExtra("key_line_record_user", detail.getBuilder());
                // 0 means the road book was not opened from a collection; LineListFragment passes
                // 0.
                if (collectServerId != 0) {
                    intent.putExtra("key_collect_serverid", collectServerId);
                }
                startActivity(intent);
            }

            @Override
            public void onFailure(String message) {
                loadingDialog.dismiss();
                ToastUtils.show(R.string.load_fail);
            }
        });
    }

    private class RecordAdapter extends BaseQuickAdapter<T, BaseViewHolder> {
        RecordAdapter() {
            super(R.layout.list_item_line_record);
        }

        @Override
        protected void convert(BaseViewHolder holder, T item) {
            LineRecord record = recordOf(item);
            // getUnit holds JSON for a TweetImageModel; when parsing yields no model, the default
            // map image is loaded.
            TweetImageModel mapImage = JsonUtils.fromJson(record.getUnit(), TweetImageModel.class);
            ImageUtils.load(mapImage == null ? null : mapImage.getUrl(),
                    holder.getView(R.id.item_map_image), R.drawable.ic_ride_book_default_2);
            ImageUtils.load(record.getBuilder() == null ? null : record.getBuilder().getEmail(),
                    holder.getView(R.id.item_line_record_avatar), R.drawable.default_head);

            // Ride records are told apart by a type equal to the ordinal of RecordType.骑行记录; every
            // other type is shown as a road book.
            boolean ride = record.getType() == Constants.RecordType.骑行记录.ordinal();
            String description = record.getDescription() == null ? "" : record.getDescription();
            if (ride) {
                // A ride's description is its start minute: the title is the day, the time the minute.
                int space = description.indexOf(' ');
                // For the description "x y" the title is "x骑行"; with no space, or a space at index
                // 0, the whole description is used.
                holder.setText(R.id.item_line_record_title, (space > 0 ? description.substring(0, space) : description) + "骑行");
                holder.setText(R.id.tv_line_time, description);
            } else {
                holder.setText(R.id.item_line_record_title, description);
                holder.setText(R.id.tv_line_time, record.getUpdateTime() == null ? "" : DateUtils.formatTime(record.getUpdateTime()));
            }

            String distance = StringUtils.formatDistance(record.getDistance() == null ? 0 : record.getDistance());
            // The formatted text is split into number and unit: "12.5km" gives 12.5 and km, while
            // any other text loses its last character and gets m, so "800m" gives 800 and m.
            if (distance.endsWith("km")) {
                holder.setText(R.id.txt_all_distance, distance.substring(0, distance.length() - 2));
                holder.setText(R.id.txt_all_distance_km, "km");
            } else {
                holder.setText(R.id.txt_all_distance, distance.substring(0, distance.length() - 1));
                holder.setText(R.id.txt_all_distance_km, "m");
            }

            // This list offers neither merging nor deleting, so those controls are hidden in each
            // row.
            holder.getView(R.id.cb_choose_merge).setVisibility(View.GONE);
            holder.getView(R.id.delete_line_record).setVisibility(View.GONE);
            holder.getView(R.id.tv_un_upload).setVisibility(record.getCreateTime() == null ? View.VISIBLE : View.GONE);
            // Ride records and lines without a server id show no road book number and no counts.
            if (ride || record.getCreateTime() == null) {
                holder.getView(R.id.tv_road_book_id).setVisibility(View.GONE);
                holder.getView(R.id.ll_info_view).setVisibility(View.GONE);
            } else {
                // A server id of 523, for example, is shown as #10523.
                holder.getView(R.id.tv_road_book_id).setVisibility(View.VISIBLE);
                holder.getView(R.id.ll_info_view).setVisibility(View.VISIBLE);
                // The number a road book is known by is its server id plus 10000, as on its detail page.
                holder.setText(R.id.tv_road_book_id, "#" + (record.getCreateTime() + 10000L));
                // The info, comment and collect counts come from getColor, getWidth and getStyle,
                // with null shown as 0.
                holder.setText(R.id.tv_info_count, String.valueOf(record.getColor() == null ? 0 : record.getColor()));
                holder.setText(R.id.tv_comment_count, String.valueOf(record.getWidth() == null ? 0 : record.getWidth()));
                holder.setText(R.id.tv_collect_count, String.valueOf(record.getStyle() == null ? 0 : record.getStyle()));
            }
        }
    }
}
