/*
 * Tests the tweet-detail screen for several cases. The screen shows the tweet with its images,
 * then its comments and their replies. The test sends comments and replies and toggles praise.
 * Only the poster may delete, after a confirmation. A tweet removed on the server closes with a
 * notice. Comments page online and then from the phone's copy. The static helpers open the newest
 * tweet from the ride-circle tab and read rows through the detail list's adapter. They also type
 * and send text, and add a comment on the server through `CommentService`. Other tests may reuse
 * them.
 */
package com.zenvalix.x318.activity.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.dao.TweetComment;
import com.zenvalix.x318.dao.TweetReply;
import com.zenvalix.x318.data.ApiClient;
import com.zenvalix.x318.data.Backend;
import com.zenvalix.x318.data.TweetRepository;
import com.zenvalix.x318.service.CommentService;
import com.zenvalix.x318.service.ReplyService;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.TweetListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class TweetDetailTest extends FeedTest {

    /** Opens the newest tweet of the ride-circle tab, as a tap on its row does. */
    static Activity openNewestTweet(FragmentActivity main) {
        main.findViewById(R.id.ride_circle).performClick();
        assertTrue(Screens.await(() -> main.findViewById(R.id.lv_ride_circle_tweets) != null));
        TweetListView list = (TweetListView) main.findViewById(R.id.lv_ride_circle_tweets);
        // More than one item means at least one row past position 0 has arrived.
        assertTrue(Screens.await(() -> list.getTweetListAdapter().getCount() > 1));
        list.performItemClick(null, 2, 0);
        // Returns the activity that the item click started from the main screen.
        return Screens.awaitNext(main);
    }

    static View row(Activity detail, int position) {
        ListView list = (ListView) detail.findViewById(R.id.lv_tweet_detail);
        // A null convert view makes the adapter build a fresh row on each call, so the row
        // reflects the adapter's current data rather than an earlier on-screen view.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int rows(Activity detail) {
        return ((ListView) detail.findViewById(R.id.lv_tweet_detail)).getAdapter().getCount();
    }

    /**
     * Text is set before the click, so the send button reads the typed text; empty text gives the
     * toast checked below.
     */
    static void send(Activity detail, String text) {
        ((EditText) detail.findViewById(R.id.ed_text)).setText(text);
        detail.findViewById(R.id.img_send).performClick();
    }

    public static TweetComment comment(Tweet tweet, String content) {
        TweetComment comment = new TweetComment();
        comment.setTweet(tweet);
        comment.setContent(content);
        comment.setUserId(UserSession.getInstance().getUserId());
        // The comment goes to the server under the signed-in user. The result handed to the
        // callback is returned and cast.
        return (TweetComment) call(cb -> new CommentService().addComment(comment, null, cb));
    }

    @Test
    public void detailShowsTheTweetAndTakesCommentsRepliesAndPraise() throws Exception {
        signIn("13800000031");
        // Two photos become two pages of the head row's image pager.
        Tweet tweet = post("周末骑行", photo("a"), photo("b"));
        TweetComment first = comment(tweet, "几点集合？");
        TweetReply answer = new TweetReply();
        answer.setComment(first);
        answer.setContent("八点");
        answer.setUserId(UserSession.getInstance().getUserId());
        call(cb -> new ReplyService().addReply(answer, cb));
        signIn("13800000032");
        Activity detail = openNewestTweet(mainScreen());
        // Two rows: the tweet's head row and its one comment.
        assertTrue(Screens.await(() -> rows(detail) == 2));
        Screens.settle(); // the cached rows show first; the server's page replaces them
        View head = row(detail, 0);
        assertEquals("周末骑行", text(head, R.id.txt_content));
        assertEquals(2, ((ViewPager) head.findViewById(R.id.vp_images)).getAdapter().getCount());
        View commentRow = row(detail, 1);
        assertEquals("几点集合？", text(commentRow, R.id.txt_content));
        assertEquals("八点", text(((ViewGroup) commentRow.findViewById(R.id.view_reply)).getChildAt(0), R.id.txt_content));

        // An empty send is refused with a toast and adds no row.
        send(detail, "");
        assertEquals(detail.getString(R.string.give_your_discuss), ShadowToast.getTextOfLatestToast());
        send(detail, "我也去");
        assertTrue(Screens.await(() -> rows(detail) == 3));
        // Clicking the comment row makes the next send a reply to that comment, so the server's
        // replies for it grow from 1 to 2.
        commentRow.performClick();
        send(detail, "好的");
        assertTrue(Screens.await(() -> ReplyService.queryReplies(first.getId()).size() == 2));
        List<TweetComment> onServer = (List<TweetComment>) call(cb -> new CommentService().loadComments(tweet, 0, cb));
        assertEquals("我也去", onServer.get(1).getContent());
        assertEquals("好的", ReplyService.queryReplies(first.getId()).get(1).getContent());
        ((ViewGroup) commentRow.findViewById(R.id.view_reply)).getChildAt(0).performClick();
        send(detail, "收到");
        assertTrue(Screens.await(() -> ReplyService.queryReplies(first.getId()).size() == 3));
        assertEquals(tweet.getCreatorId(), (long) ReplyService.queryReplies(first.getId()).get(2).getReplyUserId());

        // The first praise click sets the count to "1". `row` is fetched anew afterwards, because
        // `head` is a view built before the change.
        head.findViewById(R.id.view_praise).performClick();
        assertTrue(Screens.await(() -> TweetRepository.isPraised(tweet.getServerId())));
        assertEquals("1", text(row(detail, 0), R.id.txt_praise_count));
        row(detail, 0).findViewById(R.id.view_praise).performClick();
        assertTrue(Screens.await(() -> !TweetRepository.isPraised(tweet.getServerId())));
        assertEquals(View.GONE, row(detail, 0).findViewById(R.id.txt_praise_count).getVisibility());
        ListView list = (ListView) detail.findViewById(R.id.lv_tweet_detail);
        // Passing a comment row as the convert view for position 0 checks that reused views have
        // their reply children cleared.
        View recycled = list.getAdapter().getView(0, row(detail, 1), list);
        assertEquals(0, ((ViewGroup) recycled.findViewById(R.id.view_reply)).getChildCount());
    }

    @Test
    public void onlyThePosterDeletesATweetAndOnlyAfterConfirming() {
        signIn("13800000033");
        post("别人的活动");
        signIn("13800000034");
        Activity others = openNewestTweet(mainScreen());
        assertTrue(Screens.await(() -> rows(others) >= 1));
        assertEquals(View.INVISIBLE, row(others, 0).findViewById(R.id.txt_delete).getVisibility());

        // Posted after the other user's tweet, so a fresh main screen opens this one as the
        // newest.
        Tweet mine = post("我的活动");
        FragmentActivity main = mainScreen();
        Activity detail = openNewestTweet(main);
        View delete = row(detail, 0).findViewById(R.id.txt_delete);
        delete.performClick();
        Screens.click(Screens.dialog(), detail.getString(R.string.cancel));
        delete.performClick();
        Screens.click(Screens.dialog(), detail.getString(R.string.confirm));
        assertTrue(Screens.await(detail::isFinishing));
        assertNull(TweetRepository.findTweet(mine.getId()));
        List<Tweet> left = (List<Tweet>) call(cb -> new TweetRepository().fetchTweets(0, null, 0, 0, 0, false, cb));
        assertEquals(1, left.size());
        assertEquals("别人的活动", left.get(0).getContent());
    }

    @Test
    public void aTweetItsPosterDeletedMeanwhileClosesWithANotice() {
        signIn("13800000036");
        Tweet gone = post("取消的活动");
        // The tweet is removed on the server only, so the local copy still exists when the detail
        // screen opens and looks it up.
        call(cb -> ApiClient.post("tweet/delete", Backend.body("userId", gone.getCreatorId(), "tweetId", gone.getServerId()), null, cb));
        signIn("13800000037");
        Activity detail = Screens.start(new Intent(RuntimeEnvironment.getApplication(), TweetDetailActivity.class)
                .putExtra("tweetId", gone.getId()));
        assertTrue(Screens.await(detail::isFinishing));
        assertEquals(detail.getString(R.string.activity_has_delete), ShadowToast.getTextOfLatestToast());
        assertNull(TweetRepository.findTweet(gone.getId()));
    }

    @Test
    public void commentsPageOnPastTheFirstPageWithoutSkippingAny() {
        signIn("13800000035");
        Tweet tweet = post("评论很多的活动");
        List<String> sent = new ArrayList<>();
        for (int i = 1; i <= 23; i++) {
            sent.add("评论 " + i);
            comment(tweet, "评论 " + i);
        }
        Backend.db().getTweetCommentDao().deleteAll();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TweetDetailActivity.class)
                .putExtra("tweetId", tweet.getId());
        TweetDetailActivity detail;
        ListView list;
        // Holding the server's lock keeps it from answering until the first fling at the
        // still-empty list has happened.
        synchronized (server) {
            // The server answers only after a first fling to the end of the still empty list.
            detail = Robolectric.buildActivity(TweetDetailActivity.class, open).setup().get();
            list = (ListView) detail.findViewById(R.id.lv_tweet_detail);
            flingToEnd(list);
        }
        assertTrue(Screens.await(() -> rows(detail) == 11));
        // Each fling loads the next page of ten: 21 rows is the head plus 20 comments, 24 is the
        // head plus all 23, and a further fling must add nothing.
        for (int expected : new int[]{21, 24, 24}) {
            flingToEnd(list);
            assertTrue(Screens.await(() -> rows(detail) - list.getFooterViewsCount() == expected));
        }
        List<String> shown = new ArrayList<>();
        // Positions 1 to 23 must be the comments in sending order, with none skipped or repeated
        // across the pages.
        for (int i = 1; i < 24; i++) {
            shown.add(((TweetComment) list.getItemAtPosition(i)).getContent());
        }
        assertEquals(sent, shown);
        // offline, the next pages come from the phone's copy
        ApiClient.setBaseUrl(server.url() + "offline/");
        TweetDetailActivity offline = Robolectric.buildActivity(TweetDetailActivity.class, open).setup().get();
        ListView cached = (ListView) offline.findViewById(R.id.lv_tweet_detail);
        for (int expected : new int[]{21, 24}) {
            flingToEnd(cached);
            assertTrue(Screens.await(() -> rows(offline) - cached.getFooterViewsCount() == expected));
        }
    }
}
