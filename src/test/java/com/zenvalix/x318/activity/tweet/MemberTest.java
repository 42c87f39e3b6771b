/*
 * Exercises a ride tweet's member list: who is listed, signing up and quitting, no joining after
 * the start time, closing when the tweet is not stored locally, and paging past thirty members,
 * including a reload offline. Tests post as one signed-in user through FeedTest.post, then sign in
 * as another user or call server endpoints directly. The member screen is opened either from the
 * tweet detail or by an Intent carrying tweetId, createUserId and startTime. names reads the
 * nickname rows and is polled with Screens.await until the expected members appear.
 */
package com.zenvalix.x318.activity.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.data.ApiClient;
import com.zenvalix.x318.data.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class MemberTest extends FeedTest {

    static List<String> names(Activity members) {
        ListView list = (ListView) members.findViewById(R.id.lv_member);
        List<String> names = new ArrayList<>();
        // The loop counts adapter rows minus footer views, so a loading footer at the end is never
        // read as a member.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // getView with a null convertView builds a fresh row from the adapter's data, so the
            // result does not depend on which rows are laid out on screen.
            names.add(TweetDetailTest.text(list.getAdapter().getView(i, null, list), R.id.txt_nick));
        }
        return names;
    }

    @Test
    public void membersShowThePosterAndTakeAJoinAndAQuit() {
        User poster = signIn("13800000041");
        post("约骑青城山");
        // Signing in again switches the session to a second user, who is not the poster and so
        // starts as a non-member.
        User me = signIn("13800000042");
        Activity detail = TweetDetailTest.openNewestTweet(mainScreen());
        assertTrue(Screens.await(() -> TweetDetailTest.rows(detail) >= 1));
        TweetDetailTest.row(detail, 0).findViewById(R.id.view_members).performClick();
        Activity members = Screens.awaitNext(detail);
        // At first only the poster is listed, so the creator counts as a member without joining.
        assertTrue(Screens.await(() -> names(members).equals(List.of(poster.getName()))));
        Button enlist = (Button) members.findViewById(R.id.btn_enlist);
        assertEquals(members.getString(R.string.sign_up), enlist.getText().toString());

        // The same button toggles. The first click appends the current user after the poster and
        // relabels the button to quit; the second click removes them and restores the sign-up
        // label.
        enlist.performClick();
        assertTrue(Screens.await(() -> names(members).equals(List.of(poster.getName(), me.getName()))));
        assertEquals(members.getString(R.string.member_quit), enlist.getText().toString());
        enlist.performClick();
        assertTrue(Screens.await(() -> names(members).equals(List.of(poster.getName()))));
        assertEquals(members.getString(R.string.sign_up), enlist.getText().toString());
    }

    @Test
    public void nobodyJoinsOnceTheRideHasStarted() {
        User poster = signIn("13800000044");
        // A start time one second in the past makes the ride already started when the screen
        // opens.
        Tweet started = post("已出发的活动", System.currentTimeMillis() - 1000);
        signIn("13800000045");
        // The member screen is opened directly with the three extras it reads, without going
        // through the detail screen.
        Activity members = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MemberActivity.class)
                .putExtra("tweetId", started.getServerId()).putExtra("createUserId", started.getCreatorId())
                .putExtra("startTime", started.getStartTime()));
        Button enlist = (Button) members.findViewById(R.id.btn_enlist);
        // The finished label is shown right away, and a later click opens no dialog.
        assertEquals(members.getString(R.string.tweet_over), enlist.getText().toString());
        assertTrue(Screens.await(() -> names(members).equals(List.of(poster.getName()))));
        enlist.performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTweetNotStoredHereClosesTheMemberScreen() {
        signIn("13800000046");
        Tweet tweet = post("未缓存的活动");
        // After the local copy is deleted, the tweet exists only on the server, and the screen
        // opened for it finishes during startup.
        tweet.deleteLocal();
        Activity members = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MemberActivity.class)
                .putExtra("tweetId", tweet.getServerId()).putExtra("createUserId", tweet.getCreatorId())
                .putExtra("startTime", tweet.getStartTime()));
        assertTrue(members.isFinishing());
    }

    /** A rider who signs up with this phone and joins the tweet's ride, straight through the server calls. */
    void join(String phone, Tweet tweet) {
        // Each call goes through FeedTest.call, so any server error fails the test. The sent code
        // is read back from the test server's account store to log in, and the user id from the
        // login answer is used to toggle membership. For a new rider, that toggle adds them.
        call(cb -> ApiClient.post("account/sendCode", Backend.body("phone", phone), null, cb));
        JsonObject login = (JsonObject) call(cb -> ApiClient.post("account/phoneLogin",
                Backend.body("phone", phone, "code", server.accounts.lastCode(phone)), JsonObject.class, cb));
        long userId = login.getAsJsonObject("user").get("id").getAsLong();
        call(cb -> ApiClient.post("member/toggle", Backend.body("userId", userId, "tweetId", tweet.getServerId()),
                JsonObject.class, cb));
    }

    @Test
    public void membersPageOnPastThirtyEvenAfterAFlingWhileLoading() {
        signIn("13800000043");
        Tweet tweet = post("大型骑行活动");
        // 34 riders join, so together with the poster the list holds 35 members: a first page of
        // 30 and a second of 5.
        for (int i = 0; i < 34; i++) {
            join(String.format("139000001%02d", i), tweet);
        }
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MemberActivity.class)
                .putExtra("tweetId", tweet.getServerId()).putExtra("createUserId", tweet.getCreatorId())
                .putExtra("startTime", tweet.getStartTime());
        MemberActivity members;
        ListView list;
        // The screen is created and flung inside a block synchronized on server, matching the case
        // of a fling made while the first page is still loading.
        synchronized (server) {
            members = Robolectric.buildActivity(MemberActivity.class, open).setup().get();
            list = (ListView) members.findViewById(R.id.lv_member);
            flingToEnd(list);
        }
        assertTrue(Screens.await(() -> names(members).size() == 30));
        // Two more flings follow. The first loads the last five (30 + 5 = 35), and the second
        // finds nothing more and must leave 35. Both times no footer may remain.
        for (int expected : new int[]{35, 35}) {
            flingToEnd(list);
            assertTrue(Screens.await(() -> names(members).size() == expected));
            assertEquals(0, list.getFooterViewsCount());
        }
        // offline, the next page comes from the phone's copy
        ApiClient.setBaseUrl(server.url() + "offline/");
        MemberActivity offline = Robolectric.buildActivity(MemberActivity.class, open).setup().get();
        flingToEnd((ListView) offline.findViewById(R.id.lv_member));
        assertTrue(Screens.await(() -> names(offline).size() == 35));
    }
}
