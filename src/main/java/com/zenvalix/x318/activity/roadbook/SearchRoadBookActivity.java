/*
 * Searches road books as the user types and lists the matches with paging, keyword highlighting,
 * opening of a detail screen and toggling of the collected state. Each text change clears the
 * shared records list and then either shows an empty list or restarts the search from page 0.
 * Accepted answers are appended to records and handed to the adapter on the UI thread, and page
 * advances so that a load-more request asks for the next page. Answers whose keyword or page no
 * longer match the current state are dropped. Tapping a row loads its detail and opens the detail
 * activity, while a long press checks the collected state and offers collect or cancel through a
 * confirm dialog.
 */
package com.zenvalix.x318.activity.roadbook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.data.LineRecordRepository;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.DateUtils;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.ConfirmDialog;
import com.zenvalix.x318.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The activity is its own load-more listener, so the adapter's end-of-list trigger calls
 * onLoadMoreRequested, which fetches the page held in the page field.
 */
public class SearchRoadBookActivity extends BaseActivity implements BaseQuickAdapter.RequestLoadMoreListener {

    private EditText searchInput;
    private Button cancelButton;
    private RecyclerView roadBookList;

    /**
     * Shared by the detail, collect-state and search requests; collect and cancelCollect each
     * build a fresh repository instead.
     */
    private LineRecordRepository lineService;
    private LineRecordAdapter adapter;
    private Activity activity;
    /**
     * Holds the untrimmed current text. search reads it to reject stale answers, and the adapter
     * reads it when binding rows, so rows bound after a change highlight the new text.
     */
    private String keyword = "";
    /**
     * Index of the next page to request. It is reset to 0 for a new non-blank keyword and
     * incremented only after an accepted answer; for example, after pages 0 and 1 have been
     * accepted it is 2.
     */
    private int page = 0;
    /**
     * Backing list for the rows. Click and long-press positions index straight into it, so it has
     * to match what the adapter shows.
     */
    private List<LineRecord> records = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_roadbook);
        lineService = new LineRecordRepository();
        activity = this;
        // bindViews must run before setupAdapter because setupAdapter uses the RecyclerView that
        // bindViews looks up. lineService is created before both because the text watcher calls
        // search through it.
        bindViews();
        setupAdapter();
    }

    private void setupAdapter() {
        adapter = new LineRecordAdapter(R.layout.list_item_line_record);
        roadBookList.setLayoutManager(new LinearLayoutManager(this));
        roadBookList.setAdapter(adapter);
        // A single Intent is reused for every click. putExtra replaces the same three keys each
        // time, so each launch carries the latest record.
        final Intent intent = new Intent(MainApplication.getAppContext(), RoadBookDetailActivity.class);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The record's create time serves as the id for loadDetail and for the collect
                // calls.
                final long recordId = records.get(position).getCreateTime();
                final LoadingDialog loadingDialog = LoadingDialog.show(SearchRoadBookActivity.this,R.string.loading);
                lineService.loadDetail(recordId, new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        final LineRecord record = (LineRecord) data;
                        // Writing the file, starting the activity and dismissing the dialog are
                        // posted to the UI thread, whatever thread delivers the callback.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Only the name of the file goes into the Intent, under
                                // locations_file; the record's name is written to that file.
                                FileUtils.writeFile("temp_latlons", record.getName());

                                intent.putExtra("locations_file", "temp_latlons");
                                intent.putExtra("key_line_record", record);
                                intent.putExtra("key_line_record_user", record.getBuilder());
                                activity.startActivity(intent);
                                loadingDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        Toast.makeText(context,errorMessage,Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }
                });
            }
        });
        adapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {

                // Ownership is decided by comparing the builder's update time with the signed-in
                // user's update time. When they are equal, the press is consumed and nothing else
                // happens.
                LineRecord lineRecord = records.get(position);
                //如果是自己构建的路书 不可以收藏
                if(lineRecord.getBuilder() != null && lineRecord.getBuilder().getUpdateTime().longValue() == UserSession.getInstance().getUser().getUpdateTime().longValue())return true;

                final long recordId = lineRecord.getCreateTime();

                lineService.loadCollectState(recordId, new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        LogUtils.log(data.toString());
                        // A true state means the record is already collected, so cancellation is
                        // offered with a user id of 0; otherwise collecting is offered.
                        if ((Boolean)data)   cancelCollect(recordId,0L);
                        else     collect(recordId);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        LogUtils.log(errorMessage);
                    }
                });

                // True consumes the long press once the collect check has been started, so the item
                // click does not also open the detail.
                return true;
            }
        });

         // Registers this activity for load-more on the list, so reaching the end calls
         // onLoadMoreRequested.
         adapter.setOnLoadMoreListener(this,roadBookList);
    }

    private void cancelCollect(final long id, final long userId) {

        // The request starts from onChoice without reading the index. A cancelable loading dialog
        // covers it until either callback dismisses it.
        ConfirmDialog.show(activity, getString(R.string.cancel_collect)).setChoiceListener(new ConfirmDialog.ChoiceListener() {
            @Override
            public void onChoice(int index) {
                final LoadingDialog loadingDialog = LoadingDialog.show(activity, getString(R.string.loading));
                loadingDialog.setCancelable(true);
                new LineRecordRepository().cancelCollect(id, userId, new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // CollectChangedEvent is posted on the default EventBus only on success,
                        // so any subscriber can refresh its collected state.
                        EventBus.getDefault().post(new AppEvents.CollectChangedEvent());
                        ToastUtils.show(R.string.collect_cancel_success);
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        LogUtils.log(errorMessage);
                        ToastUtils.show(R.string.collect_cancel_fail);
                        loadingDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Works like cancelCollect but calls collect, and on failure it shows the error text in a long
     * toast.
     */
    private void collect(final long id) {

        ConfirmDialog.show(activity, getString(R.string.collect)).setChoiceListener(new ConfirmDialog.ChoiceListener() {
            @Override
            public void onChoice(int index) {
                final LoadingDialog loadingDialog = LoadingDialog.show(activity, getString(R.string.loading));
                loadingDialog.setCancelable(true);
                new LineRecordRepository().collect(id, new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        ToastUtils.show(R.string.collecting_success);
                        EventBus.getDefault().post(new AppEvents.CollectChangedEvent());
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        Toast.makeText(MainApplication.getAppContext(),"收藏失败："+errorMessage,Toast.LENGTH_LONG).show();
                        loadingDialog.dismiss();
                    }
                });
            }
        });
    }

    private void bindViews() {
        searchInput = findViewById(R.id.et_search);
        cancelButton = findViewById(R.id.bt_cancel);
        roadBookList = findViewById(R.id.rv_roadbook);
        // Any touch on the list hides the keyboard. Returning false leaves the event to the
        // RecyclerView, so scrolling and item clicks still work.
        roadBookList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Surrounding spaces are kept in keyword, so they become part of both the query
                // and the highlight.
                keyword = s.toString();
                // The list is cleared first so both branches start empty. A blank or
                // whitespace-only text shows an empty list without any request; page is not reset
                // there, because the next non-blank text resets it.
                records.clear();
                if (keyword.trim().equals("")) {
                    refreshList();
                } else {
                    page = 0;
                    search(keyword);
                }
            }
        });
    }

    private void search(final String hintText) {
        // Captured so the callback can tell which page it answers. Example: page 2 is requested
        // for "ab", then the text changes to "abc" and back to "ab", which resets page to 0; the
        // late page-2 answer then fails the page check and is dropped.
        final int requestedPage = page;
        lineService.search(hintText, page, new ResultCallback() {

            @Override
            public void onSuccess(Object data) {
                // An answer for a keyword that was changed meanwhile, or for a page that was
                // answered or restarted meanwhile (the same keyword typed again), is dropped.
                if (!hintText.equals(keyword) || requestedPage != page) {
                    return;
                }

                List<LineRecord> lineRecords = (List<LineRecord>) data;
                // On the first page, an empty answer clears the list and shows the empty layout;
                // otherwise the records fill the list.
                if (page == 0) {
                    if (lineRecords.size() == 0) {
                        records.clear();
                        refreshList();
                        showEmptyView();
                    } else {
                        records.addAll(lineRecords);
                        refreshList();
                    }
                } else {
                    // On later pages, an empty answer ends load-more so the adapter stops asking,
                    // and a non-empty answer is appended.
                    if (lineRecords.size() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.loadMoreEnd();
                            }
                        });
                    } else {
                        records.addAll(lineRecords);
                        refreshList();
                    }
                }
                // Advanced after every accepted answer, empty ones included, so the next load-more
                // asks for the following page.
                page++;
            }

            @Override
            public void onFailure(String errorMessage) {
                if (!hintText.equals(keyword) || requestedPage != page) {
                    return;
                }
                // A failed first page shows the empty layout, and a failed later page marks the
                // load-more as failed in the adapter.
                if (page == 0)
                    showEmptyView();
                else adapter.loadMoreFail();
            }
        });
    }

    /**
     * Hands the shared records list to the adapter on the UI thread and redraws it. It is called
     * both from the text watcher and from search answers.
     */
    private void refreshList() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setNewData(records);
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the empty-search layout as the adapter's empty view, which appears when the list holds
     * no rows.
     */
    private void showEmptyView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.setEmptyView(LayoutInflater.from(SearchRoadBookActivity.this).inflate(R.layout.empty_search_roadbook, null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Fetches the next page for the current keyword; page already points past the last accepted
     * answer.
     */
    @Override
    public void onLoadMoreRequested() {
        //加载更多
        search(keyword);
    }

    ////////////////////////内部类////////////////////////////
    public class LineRecordAdapter extends BaseQuickAdapter<LineRecord, BaseViewHolder> {

        /**
         * Rows are filled by bindItem, which reads the activity's keyword and getResources, so the
         * adapter has to be an inner, non-static class.
         */
        @Override
        protected void convert(BaseViewHolder helper, LineRecord item) {
            bindItem(helper, item);
        }

        public LineRecordAdapter(int layoutResId) {
            super(layoutResId);
        }

        protected void bindItem(BaseViewHolder helper, LineRecord record) {

            // The unit field holds JSON for a TweetImageModel. When parsing yields null, the image
            // is loaded with a null URL, which leaves the default drawable.
            TweetImageModel mapImage = JsonUtils.fromJson(record.getUnit(), TweetImageModel.class);
            if (mapImage != null)
                ImageUtils.load(mapImage.getUrl(), (ImageView) helper.getView(R.id.item_map_image), R.drawable.ic_ride_book_default_2);
            else ImageUtils.load(null, (ImageView) helper.getView(R.id.item_map_image), R.drawable.ic_ride_book_default_2);

            // The shown id is "#" plus the create time offset by 10000. Example: a create time of
            // 5 gives "#10005"; keyword "00" starts at index 2 and ends at 4, so those two digits
            // are drawn at 48 px in red.
            String roadBookId = "#" + (record.getCreateTime() + 10000L);
            // Only the first occurrence is highlighted. An empty keyword matches at index 0 with a
            // zero-length span, so nothing looks highlighted.
            if (roadBookId.contains(keyword)) {

                int userStart = roadBookId.indexOf(keyword);
                int userEnd = userStart + keyword.length();
                Spannable ip = new SpannableString(roadBookId);
                ip.setSpan(new AbsoluteSizeSpan(48), userStart, userEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 大小
                ip.setSpan(new ForegroundColorSpan(Color.RED), userStart, userEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 颜色
                helper.setText(R.id.tv_road_book_id, ip);
            } else helper.setText(R.id.tv_road_book_id, roadBookId);

            if (record.getBuilder() != null) {

                // The builder's email value is used as the avatar path. A null path sets the
                // default head directly, and a missing builder loads a null path with the same
                // fallback.
                String avatarPath = record.getBuilder().getEmail();
                if (avatarPath != null) {
                    ImageUtils.load(avatarPath, (ImageView) helper.getView(R.id.item_line_record_avatar), R.drawable.default_head);
                } else ((ImageView) helper.getView(R.id.item_line_record_avatar)).setImageDrawable(getResources().getDrawable(R.drawable.default_head));
            } else {
                ImageUtils.load(null, (ImageView) helper.getView(R.id.item_line_record_avatar), R.drawable.default_head);
            }

            String title = record.getDescription();
            // Uses the same first-match highlight as the id; a null title skips the highlight and
            // sets null text.
            if (title != null && title.contains(keyword)) {

                int start = title.indexOf(keyword);
                int end = start + keyword.length();
                Spannable highlightName = new SpannableString(title);
                highlightName.setSpan(new AbsoluteSizeSpan(48), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 大小
                highlightName.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 颜色
                helper.setText(R.id.item_line_record_title, highlightName);

            } else {
                helper.setText(R.id.item_line_record_title, title);
            }

            helper.setText(R.id.tv_line_time, DateUtils.formatTime(record.getUpdateTime()));

            // The unit goes into its own view. Example: "12.5km" shows 12.5 and km; a value that
            // does not end in km has every "m" removed and shows m.
            String distance = StringUtils.formatDistance(record.getDistance().floatValue());
            if (distance.endsWith("km")) {
                helper.setText(R.id.txt_all_distance, distance.replace("km", ""));
                helper.setText(R.id.txt_all_distance_km, "km");
            } else {
                helper.setText(R.id.txt_all_distance, distance.replace("m", ""));
                helper.setText(R.id.txt_all_distance_km, "m");
            }

            // Each of the three counters shows 0 when its field is null, so a recycled view
            // never keeps the text from the row it showed before.
            if (record != null) {
                if (record.getColor() != null)
                    helper.setText(R.id.tv_info_count, record.getColor() + "");
                else helper.setText(R.id.tv_info_count, "0");

                if (record.getWidth() != null)
                    helper.setText(R.id.tv_comment_count, record.getWidth() + "");
                else helper.setText(R.id.tv_comment_count, "0");
                if (record.getStyle() != null)
                    helper.setText(R.id.tv_collect_count, record.getStyle() + "");
                else helper.setText(R.id.tv_collect_count, "0");
            }
            // The delete control is hidden on every row of this search list.
            helper.setVisible(R.id.delete_line_record, false);
        }
    }

}
