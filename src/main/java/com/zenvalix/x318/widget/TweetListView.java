/*
 * A pull-to-refresh tweet list that first fills from the local TweetRepository queries, then
 * replaces that data with a remote fetch and adds pages as the user scrolls to the bottom. Every
 * network and local result is posted to one Handler, and the Handler alone writes the adapter and
 * clears isLoading. A hidden header with negative top padding is revealed by dragging down at the
 * top of the list. The drag is tracked by a small state machine in onTouchEvent, drawn by
 * updateHeader, and on release it calls refreshData. loadTweets must be called first, because it
 * creates the adapter and sets the list type, keyword and user.
 */
package com.zenvalix.x318.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.tweet.TweetDetailActivity;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.TweetRepository;
import com.zenvalix.x318.data.UserRepository;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.UserSession;

import java.util.List;

public class TweetListView extends ListView implements AbsListView.OnScrollListener, TweetEvents.TakePictureListener {
    private Activity activity;
    private long userId;
    private int listType;
    private String keyword;

    private int page = 0;

    private long latestId;
    private boolean isLoading;
    private boolean isEnd;

    /**
     * Receives onTakePicture calls forwarded from the adapter. It must be set before the adapter
     * fires one, since onTakePicture calls it with no null check.
     */
    public TweetEvents.TakePictureListener takePictureListener;

    private TweetEvents tweetListAdapter;
    private TweetRepository tweetRepository;

    private static final int MSG_REFRESH = 1;
    private static final int MSG_LOAD_MORE = 2;

    /**
     * Built with no Looper, so it handles messages on the thread that built the view. Repository
     * callbacks can post results from any thread, and the adapter and flags are still only touched
     * here. MSG_REFRESH replaces the whole list, clears isEnd and collapses the header.
     * MSG_LOAD_MORE appends a page.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    isEnd = false;
                    if (tweetListAdapter != null) {
                        tweetListAdapter.setTweets((List<Tweet>) msg.obj);
                    }

                    resetRefresh();
                    isLoading = false;
                    break;
                case MSG_LOAD_MORE:
                    List<Tweet> list = (List<Tweet>) msg.obj;

                    // An empty or null page marks the end, so later scrolls to the bottom skip the
                    // network and only post an empty load-more.
                    if(list == null || list.size() ==0){
                        isEnd = true;
                    }
                    tweetListAdapter.addTweets(list);
                    isLoading = false;
                    break;
            }
        }
    };

    private LayoutInflater inflater;
    private LinearLayout headerView;

    private TextView tipsTextView;
    private ProgressBar headerProgressBar;

    /**
     * Measured height of the header. The header is hidden with a top padding of minus this value.
     */
    private int headerHeight;
    /**
     * Y of the first recorded touch in the current gesture. The pull distance is measured from
     * here.
     */
    private int startY;

    private int refreshState;

    /**
     * Set when a pull first crosses into STATE_RELEASE and cleared by updateHeader in STATE_PULL
     * or by ACTION_UP.
     */
    private boolean pendingPullRefresh;
    /**
     * True once startY has been taken for this gesture, so later DOWN or MOVE events do not move
     * the origin.
     */
    private boolean isRecorded;
    private RefreshListener refreshListener;

    /**
     * Kept by onScroll. Pull tracking in onTouchEvent only runs while this is true.
     */
    private boolean isAtTop;

    public interface RefreshListener {
        void onRefresh();
    }

    public interface OnRetryListener {
        void onRetry();
    }

    /**
     * The states are 0, 1, 2, 4, with idle as 3.
     */
    private final static int STATE_RELEASE = 0;
    private final static int STATE_PULL = 1;
    private final static int STATE_REFRESHING = 2;
    private final static int STATE_LOADING = 4;

    private final static int STATE_IDLE = 3;

    public TweetListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must be an Activity. It is cast here and later used to start
        // TweetDetailActivity.
        activity = (Activity) context;

        tweetRepository = new TweetRepository();

        initHeader(context);

        setOnScrollListener(this);
        setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // header
                if (position < 2) {
                    return;
                }

                long tweetId = tweetListAdapter.getTweetId(position - 1);
                // A tweet id of 0 opens no detail screen.
                if (tweetId == 0) {
                    return;
                }
                Intent intent = new Intent(activity, TweetDetailActivity.class);
                intent.putExtra("tweetId", tweetId);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Resets paging to page 0 and shows cached tweets at once through MSG_REFRESH. It then asks
     * the repository for the same list, and a successful result posts a second MSG_REFRESH that
     * replaces the cached one. A failed remote fetch leaves the local list in place.
     */
    public void loadTweets(int listType, String keyword, long userId) {
        this.listType = listType;
        this.keyword = keyword;
        this.userId = userId;

        page = 0;


        // latestId is only refreshed when a user id is given. Otherwise it keeps its previous
        // value, which starts at 0.
        if (this.userId > 0) {
            Tweet latest = UserRepository.getLatestTweet(this.userId);
            latestId = latest == null ? 0 : latest.getId();
        }

        // init adapter
        if (tweetListAdapter == null) {
            tweetListAdapter = new TweetEvents(activity, this.userId > 0 ? this.userId : UserSession.getInstance().getUserId());
            tweetListAdapter.setOnTakePictureListener(this);
            setAdapter(tweetListAdapter);
        }

        setVisibility(View.VISIBLE);

        // query local data
        List<Tweet> list = this.queryTweets(listType);
        handler.obtainMessage(MSG_REFRESH, 0, 0, list).sendToTarget();

        // query remote data
        tweetRepository.fetchTweets(listType, this.keyword, this.userId, latestId, page, true, new ResultCallback() {

            @Override
            public void onSuccess(Object data) {
                List<Tweet> list = (List<Tweet>) data;
                handler.obtainMessage(MSG_REFRESH, 0, 0, list).sendToTarget();
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });
    }

    // local query for the given list type
    private List<Tweet> queryTweets(int listType) {
        List<Tweet> list = null;
        if (listType == 1) {
            list = TweetRepository.queryByKeyword(keyword, page);
        } else if (listType == 2) {
            list = TweetRepository.queryByUser(this.userId, page);
        } else if (listType == 0) {
            list = TweetRepository.queryAll(page);
        } else if (listType == 3) {
            list = TweetRepository.queryByUser(this.userId, page);
        } else if (listType == 4) {
            list = TweetRepository.queryByFollow(userId, true, page);
        } else if (listType == 5) {
            list = TweetRepository.queryByFollow(userId, false, page);
        }

        return list;
    }

    /**
     * The header is measured before layout so that its height is known at once. Its top padding is
     * set to minus that height, which pushes it fully above the list until a pull reveals it. It
     * is added as a non-selectable header, so it takes adapter position 0.
     */
    private void initHeader(Context context) {
        setCacheColorHint(context.getResources().getColor(
                android.R.color.transparent));
        inflater = LayoutInflater.from(context);
        headerView = (LinearLayout) inflater
                .inflate(R.layout.lv_header_view, null);

        tipsTextView = (TextView) headerView
                .findViewById(R.id.lvHeaderTipsTv);
        headerProgressBar = (ProgressBar) headerView
                .findViewById(R.id.lvHeaderProgressBar);

        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        headerView.setPadding(0, -1 * headerHeight, 0, 0);
        headerView.invalidate();

        addHeaderView(headerView, null, false);
        setOnScrollListener(this);

        refreshState = STATE_IDLE;
        isAtTop = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when scrolling has stopped with the last row visible. getCount includes
        // the header, so count - 1 is the last tweet row.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            if ((view.getLastVisiblePosition() == view.getCount() - 1)
                    && tweetListAdapter != null) {
                if (!isLoading) {
                    Tweet tweet = tweetListAdapter.getLastTweet();
                    // With no tweets or after the end is reached, an empty MSG_LOAD_MORE is posted
                    // instead of a fetch. This keeps isEnd set and leaves isLoading false.
                    if(tweet == null || isEnd) {
                        handler.obtainMessage(MSG_LOAD_MORE, 0, 0, null).sendToTarget();
                    }else {
                        // Set before the fetch so that scroll stops during the request start no
                        // second load. The handler clears it when the page arrives.
                        isLoading = true;

                        final long tweetId = tweet.getId();
                        // page is increased before the request, so a first load-more asks for page
                        // 1. On failure, the local query also reads that new page.
                        tweetRepository.fetchTweets(listType, keyword, userId, latestId, ++page, true, new ResultCallback() {
                            @Override
                            public void onSuccess(Object data) {
                                LogUtils.log("onScrollStateChanged onSuccess id = "+ tweetId);
                                List<Tweet> list = (List<Tweet>) data;
                                handler.obtainMessage(MSG_LOAD_MORE, 0, 0, list).sendToTarget();
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                LogUtils.log("onScrollStateChanged onError id = "+ tweetId);
                                List<Tweet> list = queryTweets(listType);
                                handler.obtainMessage(MSG_LOAD_MORE, 0, 0, list).sendToTarget();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // Item 0 is the hidden header, so this means the list is scrolled fully to its top.
        if (firstVisibleItem == 0) {
            isAtTop = true;
        } else {
            isAtTop = false;
        }
    }

    /**
     * Pull distance is (moveY - startY) / 3, so the header moves at a third of finger speed. For
     * example, with headerHeight 60 the finger must travel 180 px to reach STATE_RELEASE, and at
     * 90 px the header padding is -60 + 30 = -30, half shown. The event is always passed to
     * ListView afterwards, so normal scrolling and clicks still work.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isAtTop) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!isRecorded) {
                        isRecorded = true;
                        startY = (int) event.getY();
                    }
                    Log.i("AppTag", "ACTION_DOWN startY = " + startY);
                    break;
                case MotionEvent.ACTION_UP:
                    // Releasing while only pulling collapses the header. Releasing past the
                    // threshold starts a refresh. A refresh already running is not restarted.
                    if (refreshState != STATE_REFRESHING
                            && refreshState != STATE_LOADING) {
                        if (refreshState == STATE_PULL) {
                            refreshState = STATE_IDLE;
                            updateHeader();
                        }
                        if (refreshState == STATE_RELEASE) {
                            refreshState = STATE_REFRESHING;
                            updateHeader();
                            refreshData();
                        }
                    }
                    isRecorded = false;
                    pendingPullRefresh = false;
                    Log.i("AppTag", "ACTION_UP isRecored = " + isRecorded + " startY = " + startY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.i("AppTag", "ACTION_MOVE isRecored = " + isRecorded + " state = " + refreshState);
                    final int mMoveY = (int) event.getY();
                    Log.i("AppTag", "ACTION_MOVE startY = " + startY + " tempY = " + mMoveY);

                    // A gesture may reach the top with no DOWN recorded, for example when the list
                    // scrolls to the top mid-drag. The first MOVE then becomes the origin.
                    if (!isRecorded) {
                        isRecorded = true;
                        startY = mMoveY;
                    }
                    // The state checks run in sequence within one event. A move can go from
                    // RELEASE to PULL, or from IDLE to PULL, and have the later blocks run in the
                    // same pass. The padding is therefore always set for the new state.
                    if (refreshState != STATE_REFRESHING && isRecorded
                            && refreshState != STATE_LOADING) {
                        if (refreshState == STATE_RELEASE) {
                            // Keeps the list pinned to its first row while the header is being
                            // dragged, so the drag does not also scroll the content.
                            setSelection(0);
                            if (((mMoveY - startY) / 3 < headerHeight)
                                    && (mMoveY - startY > 0)) {
                                refreshState = STATE_PULL;
                                updateHeader();
                            } else if (mMoveY - startY <= 0) {
                                refreshState = STATE_IDLE;
                                updateHeader();
                            }
                        }
                        if (refreshState == STATE_PULL) {
                            setSelection(0);
                            if ((mMoveY - startY) / 3 >= headerHeight) {
                                refreshState = STATE_RELEASE;
                                pendingPullRefresh = true;
                                updateHeader();
                            }
                            else if (mMoveY - startY <= 0) {
                                refreshState = STATE_IDLE;
                                updateHeader();
                            }
                        }
                        if (refreshState == STATE_IDLE) {
                            if (mMoveY - startY > 0) {
                                refreshState = STATE_PULL;
                                updateHeader();
                            }
                        }
                        // Padding grows from -headerHeight towards 0 as the pull lengthens, so the
                        // header slides in from above.
                        if (refreshState == STATE_PULL) {
                            headerView.setPadding(0, -1 * headerHeight
                                    + (mMoveY - startY) / 3, 0, 0);
                        }
                        // Past the threshold the padding goes above 0, so the header can be
                        // dragged further than its own height.
                        if (refreshState == STATE_RELEASE) {
                            headerView.setPadding(0, (mMoveY - startY) / 3
                                    - headerHeight, 0, 0);
                        }
                    }

                    break;
            }
        } else {
            // Outside the top, the gesture state is reset without calling updateHeader, so the
            // header's look stays as it was.
            startY = 0;
            isRecorded = false;
            refreshState = STATE_IDLE;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Applies refreshState to the header. STATE_REFRESHING shows the whole header (padding 0) with
     * the progress bar. STATE_IDLE animates the padding from its current value back to
     * -headerHeight over 300 ms. STATE_LOADING has no case, so the header is left as it is.
     */
    private void updateHeader() {
        switch (refreshState) {
            case STATE_RELEASE:
                headerProgressBar.setVisibility(View.GONE);
                tipsTextView.setVisibility(View.VISIBLE);
                tipsTextView.setText(R.string.release_refresh);
                break;
            case STATE_PULL:
                headerProgressBar.setVisibility(View.GONE);
                tipsTextView.setVisibility(View.VISIBLE);

                if (pendingPullRefresh) {
                    pendingPullRefresh = false;
                    tipsTextView.setText(R.string.pull_refresh);
                } else {
                    tipsTextView.setText(R.string.pull_refresh);
                }
                break;
            case STATE_REFRESHING:
                headerView.setPadding(0, 0, 0, 0);
                headerProgressBar.setVisibility(View.VISIBLE);
                tipsTextView.setText(R.string.refreshing);
                break;
            case STATE_IDLE:
                ValueAnimator valueAnimator = ValueAnimator.ofInt(headerView.getPaddingTop(), -1 * headerHeight);
                valueAnimator.setDuration(300);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int padding = (Integer) animation.getAnimatedValue();
                        headerView.setPadding(0, padding, 0, 0);
                    }
                });
                valueAnimator.start();
                headerProgressBar.setVisibility(View.GONE);
                tipsTextView.setText(R.string.pull_refresh);
                break;
        }
    }

    /**
     * Measures a view before it has a parent. A fixed positive layout height is measured exactly.
     * Any other height is measured UNSPECIFIED, so the view takes its natural content height.
     * Width uses getChildMeasureSpec against an empty parent spec.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec
                    .makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    public void setonRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;

        // Lets a pull start before the first onScroll callback has set isAtTop.
        this.isAtTop = true;
    }

    @Override
    public void onTakePicture() {
        takePictureListener.onTakePicture();
    }

    /**
     * Collapses the header by going back to STATE_IDLE. The handler calls it after every
     * MSG_REFRESH, whether the data came from the cache or the network.
     */
    public void resetRefresh() {
        refreshState = STATE_IDLE;
        updateHeader();
    }

    /**
     * Restarts paging at page 0 and fetches remotely. On failure it falls back to the local query
     * for page 0. Both results replace the list through MSG_REFRESH, which also collapses the
     * header.
     */
    private void refreshData() {
        page = 0;
        // query remote data
        tweetRepository.fetchTweets(listType, this.keyword, this.userId, latestId, page, true, new ResultCallback() {

            @Override
            public void onSuccess(Object data) {
                List<Tweet> list = (List<Tweet>) data;
                handler.obtainMessage(MSG_REFRESH, 0, 0, list).sendToTarget();
            }

            @Override
            public void onFailure(String errorMessage) {
                List<Tweet> list = queryTweets(listType);
                handler.obtainMessage(MSG_REFRESH, 0, 0, list).sendToTarget();
            }
        });

        // The listener is called as soon as the fetch is started, not from its callbacks.
        if(refreshListener!= null){
            refreshListener.onRefresh();
        }
    }

    public void refreshAdapter() {
        if(tweetListAdapter != null) {
            tweetListAdapter.refresh();
        }
    }

    public void setOnTakePictureListener(TweetEvents.TakePictureListener l){
        this.takePictureListener = l;
    }

    public TweetEvents getTweetListAdapter() {
        return tweetListAdapter;
    }
}
