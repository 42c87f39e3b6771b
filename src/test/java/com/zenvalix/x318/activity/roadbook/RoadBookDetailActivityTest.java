/*
 * Drives the road book detail screen as a reader sees it. A book published through `published` is
 * found on the search screen by its number and opened from there. The first test checks the header
 * fields, the info rows, the paged comment list, sending comments, toggling the collection, and a
 * map tap that opens AMapActivity, then reopens the book to confirm the collection was kept on the
 * server. The second test draws a track whose distance is zero, then restarts the screen without
 * the locations-file extra so the map centres on the position held in UserSession.
 */
package com.zenvalix.x318.activity.roadbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.person.Rides;
import com.zenvalix.x318.activity.tweet.AMapActivity;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.model.LineLocationModel;
import com.zenvalix.x318.utils.UserSession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RoadBookDetailActivityTest extends RoadBookTest {

    /** A road book found by its number on the search screen, opened as the reader taps it. */
    static Activity open(LineRecord book) {
        Activity search = Screens.start(new Intent(RuntimeEnvironment.getApplication(), SearchRoadBookActivity.class));
        ((EditText) search.findViewById(R.id.et_search)).setText("#" + (book.getCreateTime() + 10000));
        RecyclerView list = (RecyclerView) search.findViewById(R.id.rv_roadbook);
        // The number search matches a single book, so once row 0 exists it is the book to tap.
        assertTrue(Screens.await(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.getAdapter().getItemCount() >= 1));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return Rides.open(search, RoadBookDetailActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int count(Activity activity, int list) {
        return ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount();
    }

    private static void send(Activity detail, String text) {
        // The comment box is a popup window, so `send` only works after tv_comment has been
        // tapped; the application's latest popup is then that box.
        View board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) board.findViewById(R.id.et_comment)).setText(text);
        board.findViewById(R.id.bt_send).performClick();
    }

    @Test
    public void aReaderSeesTheRoadBookCommentsAndCollectsIt() {
        LineRecord book = published("13800000073", "13800000074", "川藏线", 12);
        Activity detail = open(book);
        // The slope text is filled only once the detail has loaded, so waiting on it first lets
        // the other fields be read without further waits.
        assertTrue(Screens.await(() -> "4.0%".equals(text(detail, R.id.tv_podu))));
        assertEquals("川藏线", text(detail, R.id.tv_road_book_name));
        assertEquals("#" + (book.getCreateTime() + 10000), text(detail, R.id.tv_road_id));
        assertEquals("500.0", text(detail, R.id.tv_distance));
        assertEquals("20.0", text(detail, R.id.tv_pasheng));
        assertEquals(author.getName(), text(detail, R.id.tv_name));
        assertEquals("沿途补给充足", text(detail, R.id.tv_beizhu));
        assertEquals(2, count(detail, R.id.rv_info));
        // comments come ten a page, newest first
        assertTrue(Screens.await(() -> Rides.texts(detail.findViewById(R.id.rv_comment)).contains("第1条评论")));
        java.util.List<String> comments = Rides.texts(detail.findViewById(R.id.rv_comment));
        // The newer comment sits at a lower index than the older one.
        assertTrue(comments.indexOf("第12条评论") < comments.indexOf("第11条评论"));

        detail.findViewById(R.id.tv_comment).performClick();
        // An empty comment is refused with a toast and nothing is sent.
        send(detail, "");
        assertEquals(detail.getString(R.string.image_not_empty), ShadowToast.getTextOfLatestToast());
        send(detail, "收藏了，明年出发");
        assertTrue(Screens.await(() -> Rides.texts(detail.findViewById(R.id.rv_comment)).contains("收藏了，明年出发")));

        detail.findViewById(R.id.iv_collect_icon).performClick();
        // Each tap on the icon flips the collection, and the count follows it from 0 to 1 and back
        // to 0.
        assertTrue(Screens.await(() -> "1".equals(text(detail, R.id.tv_collect_count))));
        detail.findViewById(R.id.iv_collect_icon).performClick();
        assertTrue(Screens.await(() -> "0".equals(text(detail, R.id.tv_collect_count))));

        View map = detail.findViewById(R.id.map);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap on the map, which opens
        // AMapActivity.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Rides.open(detail, AMapActivity.class);

        // collected, then opened anew: the page learns it from the server and cancels it by the line
        detail.findViewById(R.id.iv_collect_icon).performClick();
        assertTrue(Screens.await(() -> "1".equals(text(detail, R.id.tv_collect_count))));
        RoadBookDetailActivity again = (RoadBookDetailActivity) open(book);
        // The test reads the activity's `collected` field directly, which works because the test
        // shares the activity's package.
        assertTrue(Screens.await(() -> again.collected && "1".equals(text(again, R.id.tv_collect_count))));
        again.findViewById(R.id.iv_collect_icon).performClick();
        assertTrue(Screens.await(() -> "0".equals(text(again, R.id.tv_collect_count))));
    }

    private static LatLng centre(Activity activity) {
        return ((MapView) activity.findViewById(R.id.map)).getMap().getCameraPosition().target;
    }

    @Test
    public void aRouteWithoutDistanceIsDrawnAndAPageWithoutLocationsFileCentresOnTheRider() {
        login("13800000083");
        LineLocationModel track = Rides.ride(System.currentTimeMillis() - 86400000L, 6);
        // Zero distance is the case under test: the route must still be drawn.
        track.distance = 0;
        LineRecord book = Rides.upload(Rides.roadBook("滇藏线", track));
        login("13800000084");
        Activity detail = open(book);
        // The map centre must be within 0.0001 of the expected latitude, and no dialog that was
        // shown may still be showing.
        assertTrue(Screens.await(() -> Math.abs(centre(detail).latitude - 30.00225) < 0.0001
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));

        UserSession.getInstance().setLatitude(30.5);
        UserSession.getInstance().setLongitude(104.5);
        // The intent is the detail's own intent minus the locations-file extra, so only the
        // position fallback differs.
        Intent intent = new Intent(detail.getIntent());
        intent.removeExtra(RoadBookDetailActivity.EXTRA_LOCATIONS_FILE);
        Activity bare = Screens.start(intent);
        assertEquals("滇藏线", text(bare, R.id.tv_road_book_name));
        // Exact equality holds because the centre is expected to be the session values set above,
        // unchanged.
        assertTrue(Screens.await(() -> centre(bare).latitude == 30.5 && centre(bare).longitude == 104.5));
    }
}
