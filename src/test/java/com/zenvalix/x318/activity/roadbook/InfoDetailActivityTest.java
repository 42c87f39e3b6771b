/*
 * Follows a published road book's first info point from the detail screen into the info screen. It
 * checks the point's name, type, detail and two-picture banner, and that the banner's first page
 * opens the preview on both pictures.
 */
package com.zenvalix.x318.activity.roadbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.person.Rides;
import com.zenvalix.x318.activity.photo.PreviewImageActivity;
import com.zenvalix.x318.dao.LineRecord;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InfoDetailActivityTest extends RoadBookTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anInfoPointShowsItsTextsAndPictures() {
        LineRecord book = published("13800000075", "13800000076", "滇藏线", 0);
        Activity detail = RoadBookDetailActivityTest.open(book);
        RecyclerView infos = (RecyclerView) detail.findViewById(R.id.rv_info);
        // The first row must be bound before it can be clicked; Rides.open then waits for the info
        // screen's start and launches it.
        assertTrue(Screens.await(() -> infos.findViewHolderForAdapterPosition(0) != null));
        infos.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity info = Rides.open(detail, InfoDetailActivity.class);

        assertEquals("川味饭店", text(info, R.id.tv_info_name));
        assertEquals("餐饮-饭店", text(info, R.id.tv_info_type));
        assertEquals("营业到22点", text(info, R.id.tv_info_detail));
        List<ViewPager> pagers = new ArrayList<>();
        // The banner's pages sit in a ViewPager nested inside it, so the first ViewPager found
        // under the banner is used.
        Rides.find(info.findViewById(R.id.banner), ViewPager.class, pagers);
        assertEquals(2, pagers.get(0).getAdapter().getCount());

        pagers.get(0).getChildAt(0).performClick();
        Intent preview = Rides.started(info, PreviewImageActivity.class);
        assertEquals(2, preview.getStringExtra("urls").split(",").length);
        // The preview gets both picture urls, and the tapped one is served by the test server.
        assertTrue(preview.getStringExtra("url").startsWith(server.url()));
    }
}
