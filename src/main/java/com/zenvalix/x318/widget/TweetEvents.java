/*
 * The tweets list is the adapter's single source of data, and every adapter position is shifted by
 * one from it because position 0 is the top row. Two view types keep the top row and tweet rows
 * apart in recycling. A tweet row's views are held in a TweetRow stored as the row view's tag and
 * refilled by bind on every getView. The observers counter ties EventBus registration to the lists
 * attached, so DeleteTweetEvent only reaches an adapter that is on screen. ImageBannerAdapter is
 * independent of the list and is only fed through its setters.
 */
package com.zenvalix.x318.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.photo.PreviewImageActivity;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.DateUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the tweet feed (TweetListView), plus the feed's event types and the image pager of a
 * tweet. Row 0 is the top row: on the signed-in user's own feed it offers "拍照发布" (reported to the
 * TakePictureListener); rows 1.. are the tweets in order. While a list shows it, the adapter also
 * drops tweets announced by a DeleteTweetEvent.
 */
public class TweetEvents extends BaseAdapter {

    /**
     * Only the top row's button calls this, and that button exists only when the feed belongs to
     * the signed-in user.
     */
    public interface TakePictureListener {
        void onTakePicture();
    }

    /** A tweet's member count changed (posted by the member screen). */
    public static class MemberCountEvent {
        public final int count;
        public final long tweetId;

        public MemberCountEvent(int count, long tweetId) {
            this.count = count;
            this.tweetId = tweetId;
        }
    }

    /** A tweet was deleted; tweetId is its local id. */
    public static class DeleteTweetEvent {
        public final long tweetId;
        public final Constants.EventType type;

        public DeleteTweetEvent(long tweetId, Constants.EventType type) {
            this.tweetId = tweetId;
            this.type = type;
        }
    }

    /**
     * Context used to build the rows.
     */
    private final Activity activity;
    /**
     * Owner of the feed; newTopRow compares it with the session's user id.
     */
    private final long userId;
    /**
     * Adapter position p shows tweets[p - 1].
     */
    private final List<Tweet> tweets = new ArrayList<Tweet>();
    private TakePictureListener takePictureListener;
    /**
     * Number of registered DataSetObservers; EventBus registration follows it going from 0 to 1
     * and back to 0.
     */
    private int observers;

    public TweetEvents(Activity activity, long userId) {
        this.activity = activity;
        this.userId = userId;
    }

    /** Replaces the tweets; null means none. */
    public void setTweets(List<Tweet> list) {
        // Copies the elements into the adapter's own list, so adding to or removing from the
        // caller's list later does not change the rows.
        tweets.clear();
        if (list != null) {
            tweets.addAll(list);
        }
        notifyDataSetChanged();
    }

    /** Appends a page of tweets; null or empty adds nothing. */
    public void addTweets(List<Tweet> list) {
        // Nothing to redraw when nothing was added, so no notify is sent.
        if (list != null && !list.isEmpty()) {
            tweets.addAll(list);
            notifyDataSetChanged();
        }
    }

    /** Local id of the tweet in adapter row adapterPos, or 0 for the top row and rows out of range. */
    public long getTweetId(int adapterPos) {
        // Undoes the top-row offset: adapterPos 1 gives tweets[0], adapterPos 0 gives index -1 and
        // returns 0, as does a tweet whose id is null.
        int index = adapterPos - 1;
        if (index < 0 || index >= tweets.size() || tweets.get(index).getId() == null) {
            return 0;
        }
        return tweets.get(index).getId();
    }

    /** The last tweet shown, or null when there is none. */
    public Tweet getLastTweet() {
        return tweets.isEmpty() ? null : tweets.get(tweets.size() - 1);
    }

    /** Redraws the rows (e.g. after counts changed). */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void setOnTakePictureListener(TakePictureListener listener) {
        this.takePictureListener = listener;
    }

    /**
     * MAIN delivery makes the removal and the notify run on the UI thread, whichever thread posted
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTweetDeleted(DeleteTweetEvent event) {
        // Linear scan that removes at most the first tweet with that id, then stops.
        for (int i = 0; i < tweets.size(); i++) {
            Long id = tweets.get(i).getId();
            // The null check comes first because comparing a Long with a long unboxes it, and
            // unboxing null would throw.
            if (id != null && id == event.tweetId) {
                tweets.remove(i);
                notifyDataSetChanged();
                return;
            }
        }
    }

    // A list registers an observer while it shows this adapter and drops it when it goes away, so
    // the adapter listens for deletions exactly that long.
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // Registers only on the first observer, and isRegistered guards against registering twice,
        // which EventBus rejects.
        if (observers++ == 0 && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        // Unregisters once the last observer has gone.
        if (--observers == 0) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public int getCount() {
        // One extra for the top row, so an empty feed still shows that row: count 1.
        return tweets.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The top row has no item, so position 0 gives null.
        return position == 0 ? null : tweets.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep recycling within a kind: a recycled tweet row always carries its TweetRow
        // tag, which the cast below relies on.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // A recycled top row is returned as is; userId is final, so its content would be the
            // same as a new one.
            return convertView != null ? convertView : newTopRow();
        }
        TweetRow row;
        if (convertView == null) {
            row = new TweetRow(activity);
            convertView = row.root;
            // The tag keeps the row's views so later reuse skips building them again.
            convertView.setTag(row);
        } else {
            row = (TweetRow) convertView.getTag();
        }
        // Every view is set again on each bind, so nothing is left over from the tweet this row
        // showed before.
        row.bind(tweets.get(position - 1));
        return convertView;
    }

    private View newTopRow() {
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER);
        int pad = DialogViews.dp(activity, 8);
        top.setPadding(pad, pad, pad, pad);
        // The publish button appears only on the signed-in user's own feed; other feeds get an
        // empty padded row.
        if (userId == UserSession.getInstance().getUserId()) {
            Button publish = new Button(activity);
            publish.setText("拍照发布");
            publish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (takePictureListener != null) {
                        takePictureListener.onTakePicture();
                    }
                }
            });
            top.addView(publish);
        }
        return top;
    }

    /** Views of one tweet row: author, time, text, place, images and counts. */
    private static class TweetRow {
        final LinearLayout root;
        final CircleImageView avatar;
        final TextView name;
        final TextView time;
        final TextView content;
        final TextView place;
        final TweetImageLayout images;
        final TextView counts;

        /**
         * Builds the row: an author line with a 40 dp avatar beside name and time, then text,
         * place, images and counts stacked below.
         */
        TweetRow(Context context) {
            int pad = DialogViews.dp(context, 12);
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, pad, pad, pad);

            LinearLayout author = new LinearLayout(context);
            author.setGravity(Gravity.CENTER_VERTICAL);
            avatar = new CircleImageView(context);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int size = DialogViews.dp(context, 40);
            author.addView(avatar, new LinearLayout.LayoutParams(size, size));
            LinearLayout names = new LinearLayout(context);
            names.setOrientation(LinearLayout.VERTICAL);
            names.setPadding(pad, 0, 0, 0);
            name = DialogViews.text(context, "", 15, DialogViews.TEXT_COLOR);
            time = DialogViews.text(context, "", 12, DialogViews.HINT_COLOR);
            names.addView(name);
            names.addView(time);
            author.addView(names);
            root.addView(author);

            content = DialogViews.text(context, "", 15, DialogViews.TEXT_COLOR);
            content.setPadding(0, pad / 2, 0, 0);
            root.addView(content);
            place = DialogViews.text(context, "", 12, DialogViews.HINT_COLOR);
            root.addView(place);
            images = new TweetImageLayout(context);
            images.setPadding(0, pad / 2, 0, 0);
            root.addView(images);
            counts = DialogViews.text(context, "", 12, DialogViews.HINT_COLOR);
            counts.setPadding(0, pad / 2, 0, 0);
            root.addView(counts);
        }

        void bind(Tweet tweet) {
            User user = tweet.getUser();
            // Uses the author's email as the avatar source with default_head as fallback; a tweet
            // without a user passes null.
            ImageUtils.load(user == null ? null : user.getEmail(), avatar, R.drawable.default_head);
            name.setText(user == null ? "" : user.getName());
            time.setText(DateUtils.formatTime(tweet.getCreateTime()));
            content.setText(tweet.getContent());
            String where = join(tweet.getCity(), tweet.getPlace());
            place.setText(where);
            // The place line is hidden when both city and place are empty.
            place.setVisibility(where.isEmpty() ? View.GONE : View.VISIBLE);
            images.setImages(tweet.getImagesJson());
            // For example 3 praises, no comment count and 5 members give "赞 3   评论 0   参与 5".
            counts.setText("赞 " + count(tweet.getPraiseCount()) + "   评论 " + count(tweet.getCommentCount())
                    + "   参与 " + count(tweet.getMemberCount()));
        }

        /**
         * ("成都", "宽窄巷子") gives "成都 宽窄巷子", (null, "宽窄巷子") gives "宽窄巷子", and two empty values give
         * "".
         */
        private static String join(String city, String place) {
            StringBuilder text = new StringBuilder();
            if (city != null && !city.isEmpty()) {
                text.append(city);
            }
            if (place != null && !place.isEmpty()) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(place);
            }
            return text.toString();
        }

        /**
         * A null count shows as 0.
         */
        private static int count(Integer value) {
            return value == null ? 0 : value;
        }
    }

    /**
     * Pages of a tweet's images. A tap opens PreviewImageActivity on that image, with the URLs given
     * to setImageUrls as pages. When the host hands over its page dots (setDots), the adapter keeps
     * the current page's dot red.
     */
    public static class ImageBannerAdapter extends PagerAdapter {
        private final Context context;
        private final List<TweetImageModel> images = new ArrayList<TweetImageModel>();
        /**
         * Stays "" until setImageUrls, and then a tap sends only the tapped image's URL as the
         * page list.
         */
        private String urls = "";
        private Tweet tweet;
        private List<ImageView> dots;
        /**
         * Page whose dot is currently red, or -1 when none has been painted for the current dots.
         */
        private int dotPage = -1;

        public ImageBannerAdapter(Context context) {
            this.context = context;
        }

        public void setImages(List<TweetImageModel> list) {
            images.clear();
            if (list != null) {
                images.addAll(list);
            }
            notifyDataSetChanged();
        }

        /** Comma-separated URLs; a leading comma (",a,b") is dropped. */
        public void setImageUrls(StringBuilder builder) {
            String text = builder == null ? "" : builder.toString();
            // Strips only one leading comma, so ",,a" becomes ",a".
            urls = text.startsWith(",") ? text.substring(1) : text;
        }

        /** The tweet the images belong to; its text describes the pages. */
        public void setTweet(Tweet tweet) {
            this.tweet = tweet;
        }

        public void setDots(List<ImageView> dots) {
            this.dots = dots;
            // Resetting to -1 makes the next setPrimaryItem paint the new dots, even for the same
            // page.
            dotPage = -1;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's object is its ImageView itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The URL is final so the click listener below opens this very image.
            final String url = images.get(position).getUrl();
            ImageView view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (tweet != null) {
                view.setContentDescription(tweet.getContent());
            }
            ImageUtils.load(url, view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PreviewImageActivity.class);
                    // Without a URL list the preview gets the tapped image alone as its only page.
                    intent.putExtra(PreviewImageActivity.urlsExtra, urls.isEmpty() ? url : urls);
                    intent.putExtra(PreviewImageActivity.urlExtra, url);
                    context.startActivity(intent);
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // ViewPager calls setPrimaryItem repeatedly for the same page; dots are repainted only
            // when the page changes.
            if (dots == null || position == dotPage) {
                return;
            }
            dotPage = position;
            for (int i = 0; i < dots.size(); i++) {
                // Dot i stands for page i; only the current page's dot is red.
                dots.get(i).setImageResource(i == position ? R.drawable.circle_red_bg : R.drawable.circle_gray_bg);
            }
        }
    }
}
