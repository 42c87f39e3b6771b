package com.zenvalix.x318.activity.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.tweet.RideDetailActivity;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.data.ApiClient;
import com.zenvalix.x318.data.LineRecordRepository;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.DataManager;
import com.zenvalix.x318.utils.UserSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Checks the ride record list against the test backend for freshly signed-in users, covering
 * upload, listing, merging, deleting and paging. The helpers all read the same list view: rows
 * leaves out footer views, loaded first waits for the swipe refresh to end, scrollToEnd imitates a
 * scroll that stops on the last row, and merge runs the select-and-confirm flow. The merge flow
 * ends on the ride detail screen that performs the merge.
 */
public class RideLineRecordTest extends BackendTest {
    /**
     * One hour in milliseconds; each test's rides start 48 hours back and are spaced an hour
     * apart.
     */
    private static final long HOUR = 3600000L;

    private static ListView list(Activity records) {
        return (ListView) records.findViewById(R.id.list_view_ride_line_record);
    }

    private static List<LineRecord> local() {
        // Reads the signed-in user's ride records directly from the local database, not from the
        // list.
        return LineRecordRepository.queryLocal(UserSession.getInstance().getUserId(), Constants.RecordType.骑行记录, 0);
    }

    private static int rows(Activity records) {
        // The adapter count includes footer views; subtracting them leaves only the ride rows.
        return list(records).getCount() - list(records).getFooterViewsCount();
    }

    /** The rows once the list's refresh has ended. */
    private static int loaded(Activity records) {
        SwipeRefreshLayout swipe = records.findViewById(R.id.swipe_layout);
        // Counting while the refresh is still running could see a partly loaded list.
        assertTrue(Screens.await(() -> !swipe.isRefreshing()));
        return rows(records);
    }

    /** A scroll that stops at the last row, once the list has loaded. */
    private static void scrollToEnd(Activity records) {
        // Selecting the last loaded row brings it into view; with 10 rows loaded, that is row 9.
        // The scroll listener is then called directly with SCROLL_STATE_IDLE, since no real scroll
        // happens, and the test expects this to load the next page.
        list(records).setSelection(loaded(records) - 1);
        Rides.idle(100);
        ((RideLineRecordActivity) records).onScrollStateChanged(list(records), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** In merge mode, selects the rows and confirms the merge; the ride detail screen that merges. */
    private static Activity merge(Activity records, int... rows) {
        // The first tap on the merge control enters merge mode; the second tap, after the rows are
        // selected, asks for confirmation.
        records.findViewById(R.id.tv_merge).performClick();
        Screens.await(() -> true);
        ListView list = list(records);
        for (int row : rows) {
            // Rows are clicked as visible children by position, so the chosen rows must be on
            // screen.
            list.performItemClick(list.getChildAt(row), row, 0);
        }
        records.findViewById(R.id.tv_merge).performClick();
        Rides.tapInDialog(records.getString(R.string.merge));
        Screens.await(() -> true);
        // The ride detail screen is returned so the caller can finish it after the merge.
        return Rides.open(records, RideDetailActivity.class);
    }

    @Test
    public void recordsAreUploadedListedMergedAndDeleted() {
        loginAs("13800000062");
        long start = System.currentTimeMillis() - 48 * HOUR;
        Rides.upload(Rides.ride(start, 5));
        Rides.upload(Rides.ride(start + HOUR, 4));
        // a ride whose upload failed is kept on the phone only
        LineRecord kept = Rides.record(Rides.ride(start + 2 * HOUR, 3));
        kept.setUnit(Rides.mapImage());
        DataManager.getInstance().getDaoSession().getLineRecordDao().insert(kept);

        Activity records = Rides.openRecords();
        // Opening the list offers to upload the ride kept only on the phone; confirming brings the
        // server to three rides and the list to three rows.
        Rides.tapInDialog(records.getString(R.string.upload_data));
        assertTrue(Screens.await(() -> server.lines.lines.size() == 3 && list(records).getAdapter().getCount() == 3));

        Activity detail = merge(records, 1, 2);
        assertTrue(Screens.await(() -> {
            // Idling inside the poll gives the merge more time on each check.
            Rides.idle(600);
            return server.lines.lines.size() == 2 && list(records).getAdapter().getCount() == 2;
        }));
        // reduce((a, b) -> b) takes the last value in the map's iteration order, which the test
        // expects to be the merged ride.
        JsonObject merged = server.lines.lines.values().stream().reduce((a, b) -> b).get();
        // The merged ride's track is JSON text stored under "name", and it must list the two
        // merged parts.
        JsonObject track = JsonParser.parseString(merged.get("name").getAsString()).getAsJsonObject();
        assertEquals(2, track.getAsJsonArray("mergeLocationModels").size());
        assertEquals(700, merged.get("distance").getAsFloat(), 0.1);
        detail.finish();

        // Deleting the first row and confirming removes one ride from the server and from the
        // list.
        list(records).getChildAt(0).findViewById(R.id.delete_line_record).performClick();
        Rides.tapInDialog(records.getString(R.string.confirm_delete));
        assertTrue(Screens.await(() -> server.lines.lines.size() == 1 && list(records).getAdapter().getCount() == 1));
        // The delete also reaches the local database, leaving one stored record.
        assertEquals(1, local().size());
    }

    @Test
    public void aFailedMergeKeepsTheRides() {
        loginAs("13800000063");
        long start = System.currentTimeMillis() - 48 * HOUR;
        Rides.upload(Rides.ride(start, 5));
        LineRecord second = Rides.upload(Rides.ride(start + HOUR, 4));
        Activity records = Rides.openRecords();
        assertTrue(Screens.await(() -> list(records).getAdapter().getCount() == 2));

        merge(records, 0, 1);
        // meanwhile the second ride was deleted on another phone: the server refuses the merge
        server.lines.lines.remove(second.getCreateTime());
        assertTrue(Screens.await(() -> {
            Rides.idle(300);
            return records.getString(R.string.merge_fail).equals(ShadowToast.getTextOfLatestToast());
        }));
        // After the refused merge, both rides remain both locally and in the list.
        assertEquals(2, local().size());
        assertEquals(2, list(records).getAdapter().getCount());
    }

    @Test
    public void pagingGoesOnAfterAFailedLoadAndAfterARefresh() {
        loginAs("13800000069");
        long start = System.currentTimeMillis() - 48 * HOUR;
        for (int i = 0; i < 12; i++) {
            Rides.upload(Rides.ride(start + i * HOUR, 3));
        }
        Activity records = Rides.openRecords();
        // Twelve rides are on the server, but the first page shows ten.
        assertEquals(10, loaded(records));

        // offline: neither the tapped ride nor the next page loads, and neither blocks the list
        ApiClient.setBaseUrl(server.url() + "offline/");
        // Resetting the toasts makes the count below include only the two failures.
        ShadowToast.reset();
        list(records).performItemClick(list(records).getChildAt(0), 0, 0);
        scrollToEnd(records);
        // Expects one toast for the failed ride open and one for the failed page load.
        assertTrue(Screens.await(() -> ShadowToast.shownToastCount() == 2));
        // No dialog is left showing after either failure, so the list stays usable.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ApiClient.setBaseUrl(server.url());
        // With the real address restored, the same scroll loads the remaining two rides, making
        // 12.
        scrollToEnd(records);
        assertTrue(Screens.await(() -> rows(records) == 12));

        // a ride not uploaded yet is offered for upload on refresh, and paging starts again
        DataManager.getInstance().getDaoSession().getLineRecordDao().insert(Rides.record(Rides.ride(start - HOUR, 3)));
        ((RideLineRecordActivity) records).onRefresh();
        Rides.tapInDialog(records.getString(R.string.upload_data));
        assertTrue(Screens.await(() -> records.getString(R.string.synchronize_success).equals(ShadowToast.getTextOfLatestToast())));
        scrollToEnd(records);
        // After the refresh, paging starts again, and scrolling to the end reaches all 13 rides.
        assertTrue(Screens.await(() -> rows(records) == 13));
    }
}
