package com.zenvalix.x318.activity.person;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenvalix.x318.R;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.Constants;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A user's road books. LineNewActivity's tabs are made by class, so it hands over whose list to
 * show with setParams (CollectFragment reads the same values); LineActivity makes one with
 * newInstance, which also shows a title bar. In select mode a tap returns the road book: result
 * code 1 with its server id as extra "serverId".
 */
public class LineListFragment extends LineRecordListFragment<LineRecord> {
    private static final String ARG_OTHER = "other";
    private static final String ARG_UID = "uid";
    private static final String ARG_SELECT_MODE = "select_mode";
    private static final String ARG_BACK = "back";

    /** Whose lists the tabs show, set by the host before the pages are made. */
    static boolean other;
    static long uid;
    static boolean selectMode;
    private static boolean needRefresh;

    public static void setParams(boolean other, long uid, boolean selectMode) {
        LineListFragment.other = other;
        LineListFragment.uid = uid;
        LineListFragment.selectMode = selectMode;
    }

    public static LineListFragment newInstance(boolean other, long uid, boolean selectMode, boolean back) {
        LineListFragment fragment = new LineListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_OTHER, other);
        args.putLong(ARG_UID, uid);
        args.putBoolean(ARG_SELECT_MODE, selectMode);
        args.putBoolean(ARG_BACK, back);
        fragment.setArguments(args);
        return fragment;
    }

    /** With true, the list is loaded again the next time it is shown. */
    public static void setNeedRefresh(boolean refresh) {
        needRefresh = refresh;
    }

    private boolean fragmentOther;
    private long fragmentUid;
    private boolean fragmentSelectMode;

    public LineListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A tab page gets arguments from its pager too, but not these
        if (args != null && args.containsKey(ARG_UID)) {
            fragmentOther = args.getBoolean(ARG_OTHER);
            fragmentUid = args.getLong(ARG_UID);
            fragmentSelectMode = args.getBoolean(ARG_SELECT_MODE);
        } else {
            fragmentOther = other;
            fragmentUid = uid;
            fragmentSelectMode = selectMode;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_UID)) {
            showTitle(getString(fragmentOther ? R.string.its_roadbook : R.string.my_road_book1),
                    args.getBoolean(ARG_BACK, true));
        }
    }

    @Override
    public void onResume() {
        if (needRefresh) {
            needRefresh = false;
            loaded = false;
        }
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLineCreated(AppEvents.LineCreatedEvent event) {
        refresh();
    }

    @Override
    void loadPage(int page, ResultCallback callback) {
        repository.loadRemote(fragmentUid, Constants.RecordType.我的路书, page, true, callback);
    }

    @Override
    LineRecord recordOf(LineRecord item) {
        return item;
    }

    @Override
    void onItemClick(LineRecord item) {
        if (fragmentSelectMode) {
            if (item.getCreateTime() == null) {
                return;
            }
            Activity activity = getActivity();
            Intent data = new Intent();
            data.putExtra("serverId", item.getCreateTime().longValue());
            activity.setResult(1, data);
            activity.finish();
        } else {
            openRoadBook(item, 0);
        }
    }

    @Override
    String emptyText() {
        return "还没有路书";
    }
}
