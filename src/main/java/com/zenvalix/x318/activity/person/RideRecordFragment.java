/*
 * Pages the signed-in user's ride records from the server into the base list and opens a tapped
 * ride on the ride detail screen. A tapped record with a create time has its detail loaded first,
 * behind a waiting dialog, and its track is taken from a file or from its name. The track is
 * written to a temporary file that RideDetailActivity is told to read. A merge event refreshes the
 * list.
 */
package com.zenvalix.x318.activity.person;

import android.content.Intent;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.tweet.RideDetailActivity;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.LoadingDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The signed-in user's ride records (LineNewActivity's own tab). A tap opens the ride in
 * RideDetailActivity, as RideLineRecordActivity does.
 */
public class RideRecordFragment extends LineRecordListFragment<LineRecord> {

    public RideRecordFragment() {
    }


    /** Rides were merged into a new record on RideDetailActivity. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMergeSuccess(AppEvents.MergeSuccessEvent event) {
        // The merged ride is a new record, so the list is loaded again to include it.
        refresh();
    }

    @Override
    void loadPage(int page, ResultCallback callback) {
        repository.loadRemote(UserSession.getInstance().getServerId(), Constants.RecordType.骑行记录, page, true, callback);
    }

    @Override
    LineRecord recordOf(LineRecord item) {
        return item;
    }

    @Override
    void onItemClick(LineRecord item) {
        // The builder's update time is passed on as the user server id; a missing builder or
        // update time gives 0.
        final long builderServerId = item.getBuilder() == null || item.getBuilder().getUpdateTime() == null
                ? 0 : item.getBuilder().getUpdateTime();
        if (item.getCreateTime() == null) {
            // Without a create time there is no id to load a detail by, so the listed record is
            // opened with its own name as the track.
            openRide(item.getName(), item, builderServerId);
            return;
        }
        final LoadingDialog loadingDialog = LoadingDialog.show(getActivity(), getString(R.string.waiting_on_pls));
        repository.loadDetail(item.getCreateTime(), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // Dismissed before the checks, so the dialog closes even when the result is
                // dropped.
                loadingDialog.dismiss();
                LineRecord record = (LineRecord) result;
                if (record == null || !isAdded()) {
                    return;
                }
                // Tracks of 100 km and more are kept in the file named by the ride's description.
                String track = record.getDistance() != null && record.getDistance() >= 100000f
                        ? FileUtils.readFile(record.getDescription()) : record.getName();
                // The track came from the file for a distance of 100000 or more (for example
                // 120000); for 99999 or a null distance it came from the name.
                openRide(track, record, builderServerId);
            }

            @Override
            public void onFailure(String message) {
                loadingDialog.dismiss();
                ToastUtils.show(R.string.load_fail);
            }
        });
    }

    private void openRide(String track, LineRecord record, long builderServerId) {
        // Every opening overwrites the same file, so it holds only the latest ride's track.
        FileUtils.writeFile(TEMP_LATLONS, track);
        Intent intent = new Intent(getActivity(), RideDetailActivity.class);
        intent.putExtra(RideDetailActivity.LOCATIONS_FILE_KEY, TEMP_LATLONS);
        intent.putExtra(RideDetailActivity.FROM_KEY, RideDetailActivity.FROM_RIDE_CIRCLE);
        // The record's create time is sent as the ride's server id.
        intent.putExtra("serverId", record.getCreateTime());
        intent.putExtra("user_server_id", builderServerId);
        intent.putExtra("uid", UserSession.getInstance().getUserId());
        startActivity(intent);
    }

    @Override
    String emptyText() {
        // Text for the base list to show when the user has no ride records.
        return getString(R.string.tv_empty_ride_record_msg);
    }
}
