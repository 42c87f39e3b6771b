/*
 * Checks the notice page and the notice badge. The first test fills the server with a system
 * notice for the user, one for another id, a self-comment, and a comment and a praise from a
 * second user. It then signs the owner back in and compares the four tabs' lists. The second test
 * uses fetchNotices, which runs the same fetch a push message triggers, and badge, which reads the
 * dot on a freshly started me page. Together they show the dot rising on a new notice and staying
 * down once the notice page is opened.
 */
package com.zenvalix.x318.activity.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.tweet.FeedTest;
import com.zenvalix.x318.activity.tweet.TweetDetailTest;
import com.zenvalix.x318.dao.NotifyRecord;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.data.TweetRepository;
import com.zenvalix.x318.service.MessageService;
import com.zenvalix.x318.utils.UserSession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotifyTest extends PersonTest {

    private static List<String> shown(ListView list) {
        List<String> contents = new ArrayList<>();
        // Reads the items through the adapter, so rows not yet laid out are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            contents.add(((NotifyRecord) list.getAdapter().getItem(i)).getContent());
        }
        return contents;
    }

    @Test
    public void theFourTabsListTheUsersNoticesFromTheServer() {
        // Server users are keyed by updateTime, so the notice for id + 1 belongs to someone else
        // and must not be listed.
        long id = loginAs(PHONE).getUpdateTime();
        server.users.notice(id, 0, "系统维护通知");
        server.users.notice(id + 1, 0, "别人的通知");
        Tweet tweet = FeedTest.post("周末骑行");
        // This comment is made while signed in as the tweet's owner, so no notice is expected from
        // it.
        TweetDetailTest.comment(tweet, "自己的评论不通知自己");
        // Switches to a second user, whose comment and praise on the owner's tweet produce the two
        // expected notices.
        String other = signIn("13700000005").getName();
        TweetDetailTest.comment(tweet, "一起去");
        FeedTest.call(cb -> new TweetRepository().togglePraise(tweet, cb));
        // Logging out lets myPage sign the owner in again.
        UserSession.getInstance().logout();
        Activity notify = open(myPage(), "通知");

        ViewPager pager = notify.findViewById(R.id.viewpager);
        FragmentPagerItemAdapter adapter = (FragmentPagerItemAdapter) pager.getAdapter();
        String comment = other + " 评论了你的动态";
        String praise = other + " 赞了你的动态";
        // Tab order is all notices, then system notices, then comments, then praises; the first
        // tab lists them in reverse order of creation.
        List<List<String>> tabs = Arrays.asList(Arrays.asList(praise, comment, "系统维护通知"),
                Arrays.asList("系统维护通知"), Arrays.asList(comment), Arrays.asList(praise));
        for (int i = 0; i < tabs.size(); i++) {
            pager.setCurrentItem(i);
            // Switching pages posts work to the main looper; idling it creates the fragment's view
            // before it is read.
            ShadowLooper.idleMainLooper();
            ListView list = adapter.getPage(i).getView().findViewById(R.id.person_notify_list);
            List<String> expected = tabs.get(i);
            // Each list fills asynchronously, so the check polls until its contents match.
            assertTrue(expected.toString(), Screens.await(() -> expected.equals(shown(list))));
        }
    }

    private static int badge() {
        // A newly started me page reads the badge state afresh, so the result does not depend on
        // an already open page refreshing itself.
        Activity my = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MyActivity.class));
        return my.findViewById(R.id.view_notify).getVisibility();
    }

    /** What the app does when a push message tells of new notices. */
    private static void fetchNotices() {
        // The one-element array lets the callback lambda set a flag, and await polls until the
        // callback has run.
        final boolean[] done = new boolean[1];
        new MessageService().sendNotice(result -> done[0] = true);
        assertTrue(Screens.await(() -> done[0]));
    }

    @Test
    public void aNewNoticeRaisesTheBadgeUntilTheNoticePageIsOpen() {
        Activity my = myPage();
        server.users.notice(me.getUpdateTime(), 1, "骑友甲 评论了你的动态");
        fetchNotices();
        assertEquals(View.VISIBLE, badge());

        Activity notify = open(my, "通知");
        // Opening the notice page has already cleared the badge.
        assertEquals(View.INVISIBLE, badge());
        server.users.notice(me.getUpdateTime(), 2, "骑友乙 赞了你的动态");
        fetchNotices();
        // A notice fetched while the notice page is open, followed by leaving that page, still
        // leaves the badge hidden and the session's notify flag false.
        notify.onBackPressed();
        assertEquals(View.INVISIBLE, badge());
        assertFalse(UserSession.getInstance().hasNotify());
    }
}
