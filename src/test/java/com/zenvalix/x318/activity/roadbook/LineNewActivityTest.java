/*
 * Checks the "my road books" screen opened from MyActivity. Its first tab lists the signed-in
 * rider's own road books, the second the ones they collected, and the third their rides. Opened
 * with the "other" and "uid" extras, it shows only two tabs holding another rider's lines. Order
 * matters: the first rider uploads and is kept as `other`, then the second rider signs in, uploads
 * and collects, and only then are the screens started.
 */
package com.zenvalix.x318.activity.roadbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.person.MyActivity;
import com.zenvalix.x318.activity.person.Rides;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.data.LineRecordRepository;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class LineNewActivityTest extends BackendTest {
    /**
     * Milliseconds in a day, used to back-date the uploaded rides by a whole number of days.
     */
    private static final long DAY = 86400000L;

    /** The texts the tab's page shows once one of them ends with the expected text. */
    private static List<String> page(Activity lines, int tab, String expected) {
        ViewPager pager = (ViewPager) lines.findViewById(R.id.viewpager);
        pager.setCurrentItem(tab);
        Fragment page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(tab);
        // Right after switching tabs the page fragment may still have no view, so the wait checks
        // for the view before it reads the texts.
        assertTrue(Screens.await(() -> page.getView() != null
                && Rides.texts(page.getView()).stream().anyMatch(t -> t.endsWith(expected))));
        return Rides.texts(page.getView());
    }

    private User login(String phone) {
        return loginAs(phone);
    }

    @Test
    public void myRoadBooksCollectionAndRidesAndAnotherUsersLines() {
        User other = login("13800000067");
        LineRecord tibet = Rides.upload(Rides.roadBook("川藏线", Rides.ride(System.currentTimeMillis() - 9 * DAY, 6)));
        login("13800000068");
        Rides.upload(Rides.roadBook("青海湖环线", Rides.ride(System.currentTimeMillis() - 5 * DAY, 6)));
        Rides.upload(Rides.ride(System.currentTimeMillis() - 2 * DAY, 4));
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals; the callback sets the flag and the wait below polls it.
        final boolean[] collected = new boolean[1];
        new LineRecordRepository().collect(tibet.getCreateTime(), new com.zenvalix.x318.data.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                collected[0] = true;
            }
        });
        assertTrue(Screens.await(() -> collected[0]));

        Activity my = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MyActivity.class));
        Rides.tap(my, "我的路书");
        Activity lines = Rides.open(my, LineNewActivity.class);
        // The first tab lists only the signed-in rider's own books, so the other rider's book must
        // not appear there.
        assertFalse(page(lines, 0, "青海湖环线").contains("川藏线"));
        // The collected book appears on the collections tab under its number, which is its create
        // time plus 10000.
        assertTrue(page(lines, 1, "川藏线").contains("#" + (tibet.getCreateTime() + 10000)));
        List<String> rides = page(lines, 2, "骑行");
        // Exactly one entry ends with "骑行": the single plain ride uploaded above.
        assertEquals(1, rides.stream().filter(t -> t.endsWith("骑行")).count());

        // another user's lines, as their profile opens them
        Intent theirs = new Intent(RuntimeEnvironment.getApplication(), LineNewActivity.class);
        theirs.putExtra("other", true);
        theirs.putExtra("uid", other.getId());
        Activity their = Screens.start(theirs);
        // Another rider's screen builds two tabs, not three.
        assertEquals(2, ((ViewPager) their.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertFalse(page(their, 0, "川藏线").contains("青海湖环线"));
        // The other rider collected nothing, so their second tab shows only the empty-state text.
        assertTrue(page(their, 1, "还没有收藏").contains("还没有收藏"));
    }
}
