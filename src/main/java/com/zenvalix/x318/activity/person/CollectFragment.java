package com.zenvalix.x318.activity.person;

import android.os.Bundle;

import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.model.LineRecordCollectionModel;
import com.zenvalix.x318.utils.AppEvents;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The road books a user collected (LineNewActivity's tab; whose collection comes from
 * LineListFragment.setParams). A tap opens the road book as one opened from this collection.
 */
public class CollectFragment extends LineRecordListFragment<LineRecordCollectionModel> {

    private long fragmentUid;

    public CollectFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentUid = LineListFragment.uid;
    }

    /** A road book was collected or its collection cancelled. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCollectChanged(AppEvents.CollectChangedEvent event) {
        refresh();
    }

    @Override
    void loadPage(int page, ResultCallback callback) {
        repository.loadCollections(fragmentUid, page, callback);
    }

    @Override
    LineRecord recordOf(LineRecordCollectionModel item) {
        return item.getLine();
    }

    @Override
    void onItemClick(LineRecordCollectionModel item) {
        openRoadBook(item.getLine(), item.getServerId());
    }

    @Override
    String emptyText() {
        return "还没有收藏";
    }
}
