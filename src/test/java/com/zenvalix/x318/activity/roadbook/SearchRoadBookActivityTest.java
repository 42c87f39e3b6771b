/*
 * Tests the road book search screen, reached from the main screen's road book tab. One rider
 * uploads twelve "川藏线N" books and a "青藏线" book, and a second rider searches them. The keyword test
 * checks rapid retyping, paging of 10 then 12 results, highlighting of the keyword in titles,
 * lookup by number, and the empty-state text. The long-press test checks that a long press offers
 * a collect dialog, and that for a book returned without its builder it starts no screen.
 */
package com.zenvalix.x318.activity.roadbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.person.Rides;
import com.zenvalix.x318.dao.LineRecord;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SearchRoadBookActivityTest extends RoadBookTest {

    @Test
    public void keywordsFindRoadBooksByTitleOrNumberPageByPage() {
        login("13800000077");
        // Twelve matches, so a first page of ten leaves two for the second page.
        for (int i = 1; i <= 12; i++) {
            Rides.upload(Rides.roadBook("川藏线" + i, Rides.ride(System.currentTimeMillis() - 86400000L, 3)));
        }
        LineRecord qinghai = Rides.upload(Rides.roadBook("青藏线", Rides.ride(System.currentTimeMillis() - 86400000L, 3)));
        login("13800000078");

        Activity main = Screens.next(Screens.launch());
        main.findViewById(R.id.ll_roadbook).performClick();
        Screens.await(() -> main.findViewById(R.id.roadbook_search) != null);
        main.findViewById(R.id.roadbook_search).performClick();
        Activity search = Rides.open(main, SearchRoadBookActivity.class);
        EditText field = (EditText) search.findViewById(R.id.et_search);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.rv_roadbook);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();

        // typed, erased back and typed again: only the last keyword's answers count, once
        field.setText("川藏");
        field.setText("川");
        field.setText("川藏");
        assertTrue(Screens.await(() -> adapter.getData().size() == 10));
        // scrolled to the end, the next page comes
        assertTrue(Screens.await(() -> {
            list.scrollToPosition(adapter.getItemCount() - 1);
            return adapter.getData().size() == 12;
        }));
        // After one more pass the count is still 12, so reaching the end of the list loads nothing
        // further.
        Screens.await(() -> true);
        assertEquals(12, adapter.getData().size());
        list.scrollToPosition(0);
        assertTrue(Screens.await(() -> list.findViewHolderForAdapterPosition(0) != null));
        CharSequence title = ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.item_line_record_title)).getText();
        // The book uploaded last among the matches comes first.
        assertEquals("川藏线12", title.toString());
        // The first colour span ends at 2, the length of the keyword "川藏", so only the typed
        // keyword is highlighted in the title.
        assertEquals(2, ((Spanned) title).getSpanEnd(((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class)[0]));

        // A number search finds "青藏线" even though it does not match the earlier keyword.
        field.setText("#" + (qinghai.getCreateTime() + 10000));
        assertTrue(Screens.await(() -> adapter.getData().size() == 1
                && ((LineRecord) adapter.getData().get(0)).getDescription().equals("青藏线")));

        field.setText("滇藏");
        assertTrue(Screens.await(() -> Rides.texts(list).contains("没有找到相关路书")));
        assertEquals(0, adapter.getData().size());
    }

    /** Holds the finger on the first row past the long-press time, then lifts it. */
    private static void longPress(RecyclerView list) {
        // The wait for row 0 comes first because the list may still be loading its results.
        assertTrue(Screens.await(() -> list.findViewHolderForAdapterPosition(0) != null));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holding for 1000 ms outlasts the platform's long-press timeout, so the up event ends a
        // long press rather than a click.
        Rides.idle(1000);
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(Screens.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Rides.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(list.getContext().getString(R.string.collect))));
        // The dialog is dismissed so that the next long press's check for a showing dialog can
        // only pass on a newly shown one.
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void aLongPressOnAnotherRidersRoadBookOffersToCollectItAndOpensNothing() {
        // Zero comments, since only the search rows matter here.
        LineRecord book = published("13800000081", "13800000082", "川藏线", 0);
        Activity search = Screens.start(new Intent(RuntimeEnvironment.getApplication(), SearchRoadBookActivity.class));
        EditText field = (EditText) search.findViewById(R.id.et_search);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.rv_roadbook);
        field.setText("川藏线");
        longPress(list);
        // the builder's account is unknown to the server: the road book comes without its builder
        server.lines.lines.get(book.getCreateTime()).addProperty("builderId", -1L);
        field.setText("#" + (book.getCreateTime() + 10000));
        assertTrue(Screens.await(() -> ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size() == 1
                && ((LineRecord) ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().get(0)).getBuilder() == null));
        longPress(list);
        // Once pending work has settled, no activity has been started, so a long press on a book
        // without its builder opens nothing.
        Screens.settle();
        assertNull(shadowOf(search).getNextStartedActivity());
    }
}
