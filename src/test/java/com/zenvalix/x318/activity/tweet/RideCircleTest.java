/*
 * Robolectric tests of the ride-circle tweet list, built from tweets that one phone number posts
 * and a second signed-in user reads. The first test checks that the tab shows the server's tweets
 * newest first, one page at a time, loading the rest once the list is scrolled to its end and
 * comes to rest. The second opens a given user's circle directly with the local tweet table
 * emptied, so only the server can fill it. The helper `contents` reads the list's adapter, and
 * `rides` builds the expected strings in the same order.
 */
package com.zenvalix.x318.activity.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.AbsListView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.data.Backend;
import com.zenvalix.x318.widget.TweetEvents;
import com.zenvalix.x318.widget.TweetListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class RideCircleTest extends FeedTest {

    /** The contents of the tweets a ride-circle list shows, top to bottom. */
    static List<String> contents(TweetListView list) {
        List<String> contents = new ArrayList<>();
        TweetEvents adapter = list.getTweetListAdapter();
        // Position 0 is skipped, so only items from 1 on are cast to `Tweet`. A null adapter gives
        // an empty list, which the `await` calls keep polling past.
        for (int i = 1; adapter != null && i < adapter.getCount(); i++) {
            contents.add(((Tweet) adapter.getItem(i)).getContent());
        }
        return contents;
    }

    /**
     * Counts down, so `rides(12, 3)` is "ride 12" … "ride 3", ten entries in the newest-first
     * order the list uses.
     */
    static List<String> rides(int from, int downTo) {
        List<String> rides = new ArrayList<>();
        for (int i = from; i >= downTo; i--) {
            rides.add("ride " + i);
        }
        return rides;
    }

    @Test
    public void rideCircleTabListsTheServersTweetsNewestFirstPageByPage() {
        signIn("13800000021");
        for (int i = 1; i <= 12; i++) {
            post("ride " + i);
        }
        signIn("13800000022");
        FragmentActivity main = mainScreen();
        main.findViewById(R.id.ride_circle).performClick();
        assertTrue(Screens.await(() -> main.findViewById(R.id.lv_ride_circle_tweets) != null));
        TweetListView list = (TweetListView) main.findViewById(R.id.lv_ride_circle_tweets);
        // Of the twelve posts, only the ten newest (12 down to 3) are on the first page.
        assertTrue(Screens.await(() -> contents(list).equals(rides(12, 3))));

        scrollToEnd(list);
        // The scroll listener is called directly with the idle state, because the next page is
        // requested only after the scroll has come to rest at the end.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(Screens.await(() -> contents(list).equals(rides(12, 1))));
    }

    @Test
    public void anotherUsersCircleShowsOnlyTheirTweetsWithNoneCached() {
        User other = signIn("13800000023");
        post("ride of the other");
        signIn("13800000024");
        post("my own ride");
        // With the cached tweets deleted, whatever the circle shows must come from the server's
        // answer for that user id.
        Backend.db().getTweetDao().deleteAll();
        Activity circle = Screens.start(new Intent(RuntimeEnvironment.getApplication(), RideCircleActivity.class)
                .putExtra("ride_circle_user_id", other.getId()));
        TweetListView list = (TweetListView) circle.findViewById(R.id.lv_ride_circle_tweets);
        assertTrue(Screens.await(() -> !contents(list).isEmpty()));
        assertEquals(List.of("ride of the other"), contents(list));
    }
}
