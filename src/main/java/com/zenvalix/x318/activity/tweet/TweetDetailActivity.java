/*
 * Shows one tweet with its paged comments and nested replies, and lets the user comment, reply,
 * praise, open members, delete the tweet and share an invite text. onCreate shows the locally
 * cached tweet and comments at once, then fetches the tweet from the server and replaces the list
 * with page 0 through the main-thread handler. Scrolling to the end loads further pages into the
 * same comments list, which the adapter draws after a leading tweet row. The chat bar's tag
 * decides what sendComment creates: no tag means a new comment, a ReplyTag means a reply.
 */
package com.zenvalix.x318.activity.tweet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.person.UserInfoActivity;
import com.zenvalix.x318.activity.photo.ChangeImageActivity;
import com.zenvalix.x318.activity.photo.PreviewImageActivity;
import com.zenvalix.x318.service.CommentService;
import com.zenvalix.x318.service.MemberService;
import com.zenvalix.x318.service.ReplyService;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.TweetRepository;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.dao.TweetComment;
import com.zenvalix.x318.dao.TweetMember;
import com.zenvalix.x318.dao.TweetReply;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.DateUtils;
import com.zenvalix.x318.utils.DensityUtils;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.ScreenUtils;
import com.zenvalix.x318.utils.ShareUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.BottomChatBar;
import com.zenvalix.x318.widget.TwoButtonDialog;
import com.zenvalix.x318.widget.ImageAddLayout;
import com.zenvalix.x318.widget.LoadingDialog;
import com.zenvalix.x318.widget.ShareDialog;
import com.zenvalix.x318.widget.TweetEvents;
import com.zenvalix.x318.widget.TweetImageLayout;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own click, scroll, chat-bar image and share-channel listener. Both onClick here and
 * TweetAdapter.onClick serve taps: this one handles reply rows and the invite view, the adapter
 * handles row contents.
 */
public class TweetDetailActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,
        ImageAddLayout.ImageActionListener, ShareDialog.ShareListener {

    /**
     * Message codes for handler: MSG_REFRESH replaces the comment list, MSG_LOAD_MORE appends a
     * page.
     */
    private interface Messages {
        int MSG_REFRESH = 1;
        int MSG_LOAD_MORE = 2;
    }

    /**
     * Intent extra naming an image path that should be preloaded into the chat bar's picture panel
     * when the screen opens.
     */
    public static final String SHARE_IMAGE_PATH = "share_image_path";
    private ListView listView;
    private TweetAdapter adapter;
    /**
     * Backing list for every adapter row after position 0. refreshComments, appendComments and a
     * successful comment send all mutate it, each followed by notifyDataSetChanged.
     */
    private List<TweetComment> comments = new ArrayList<>();
    private CommentService commentService;
    /**
     * Server page of the last comment request. refreshComments resets it to 0 and each load-more
     * pre-increments it.
     */
    private int pageIndex;
    private BottomChatBar chatBar;
    private LayoutInflater inflater;
    private View footerView;
    /**
     * Set once a page comes back with fewer than 10 comments; after that, reaching the end only
     * removes the footer.
     */
    private boolean noMoreData;
    /**
     * True while a load-more request is outstanding, so repeated idle scrolls at the bottom do not
     * start a second request.
     */
    private boolean loading;
    private User currentUser;
    private Activity activity;
    private ShareDialog shareDialog;
    private TextView inviteView;
    /**
     * Local tweet id from the "tweetId" extra, 0 when absent; also embedded in the invite
     * clipboard text.
     */
    long tweetId;
    /**
     * Comma-joined image URLs of the tweet, rebuilt on every bind of row 0 and handed to the
     * banner adapter.
     */
    private StringBuilder imageUrlsBuilder;
    /**
     * Share channel picked in the share dialog, kept here because the confirm dialog's listener
     * reads it later.
     */
    int shareType = 0;
    /**
     * Created with the no-argument constructor during activity construction, so it binds to that
     * thread's looper and refresh or append run there whichever thread the service callback uses.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Messages.MSG_REFRESH:
                    // msg.obj is the raw callback result, cast unchecked to a comment list.
                    refreshComments((List<TweetComment>) msg.obj);
                    break;
                case Messages.MSG_LOAD_MORE:
                    appendComments((List<TweetComment>) msg.obj);
                    break;
            }
        }
    };

    /**
     * Loading indicator for this screen.
     */
    private LoadingDialog loadingDialog;
    /**
     * Starts as the locally stored tweet and is replaced by the server copy once fetchTweet
     * succeeds; the adapter reads it for row 0.
     */
    private Tweet tweet;
    private TweetRepository tweetRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tweet_detail);
        // Inflater built on the application context; it creates the footer, every list row and
        // every reply item.
        inflater = LayoutInflater.from(MainApplication.getAppContext());
        listView = (ListView) findViewById(R.id.lv_tweet_detail);
        chatBar = (BottomChatBar) findViewById(R.id.view_chat_bar);
        // Footer shown only while a load-more request runs; appendComments removes it again.
        footerView = inflater.inflate(R.layout.item_tweet_last, null);
        inviteView = (TextView) findViewById(R.id.tv_invite);
        shareDialog = new ShareDialog(this);
        shareDialog.setTitle(getString(R.string.huodong_kouling));
        shareDialog.setDescription(getString(R.string.huodong_kouling_vice));
        shareDialog.setShareListener(this);
        activity = this;
        commentService = new CommentService();
        tweetRepository = new TweetRepository();
        Intent intent = getIntent();
        String fromImage = intent.getStringExtra(SHARE_IMAGE_PATH);
        // A non-empty SHARE_IMAGE_PATH opens the picture panel and adds that path, so the first
        // send carries the image.
        if (!StringUtils.isEmpty(fromImage)) {
            chatBar.togglePicPanel();
            chatBar.addImageUrl(fromImage);
        }
        tweetId = intent.getLongExtra("tweetId", 0);
        tweet = loadTweet(tweetId);
        // No local tweet means nothing to show: the adapter, scroll listener, chat bar listeners
        // and EventBus registration below are all skipped.
        if (tweet == null) {
            return;
        }
        // Cached comments for page 0 fill the list before any network reply, so the screen is not
        // blank while the request runs.
        List<TweetComment> comments = loadCachedComments();
        if (comments != null && comments.size() > 0) {
            this.comments.addAll(comments);
        }
        adapter = new TweetAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        currentUser = UserSession.getInstance().getUser();
        // Server fetch. A null result means the tweet no longer exists: the user is told, the
        // local copy is deleted and the screen closes. Otherwise the fresh tweet replaces the
        // local one and page 0 of comments is requested.
        new TweetRepository().fetchTweet(tweetId, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result == null) {
                    ToastUtils.show(R.string.activity_has_delete);
                    if (tweet != null) {
                        tweet.deleteLocal();
                    }
                    finish();
                    return;
                }
                tweet = (Tweet) result;
                // pageIndex is still 0 here. The result goes through MSG_REFRESH, which clears the
                // cached comments added in onCreate and resets the page counter.
                commentService.loadComments(tweet, pageIndex, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        List<TweetComment> comments = (List<TweetComment>) result;
                        Message msg = handler.obtainMessage(Messages.MSG_REFRESH, 0, 0, comments);
                        msg.sendToTarget();
                    }

                    @Override
                    public void onFailure(String error) {
                    }
                });
            }

            @Override
            public void onFailure(String error) {
            }
        });
        initChatBar();
        // Registration happens only after adapter is set, so onEventMainThread never meets a null
        // adapter.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the invite button each time the screen returns to the foreground.
        if (tweet != null) {
            new TweetRepository().fetchInviteState(tweet.getServerId(), new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    String state = (String) result;
                    // Once the tweet's start time has passed, the invite view is hidden whatever
                    // the server state says.
                    if (tweet.getStartTime() < System.currentTimeMillis()) {
                        inviteView.setVisibility(View.GONE);
                        return;
                    }
                    // State "1" shows the invite view and routes its taps to this activity's
                    // onClick; "0" hides it; any other string leaves visibility as it was.
                    if (state.equals("1")) {
                        inviteView.setVisibility(View.VISIBLE);
                        inviteView.setOnClickListener(TweetDetailActivity.this);
                    } else if (state.equals("0")) {
                        inviteView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(String error) {
                }
            });
        }
    }

    /**
     * Wires the chat bar's image actions to this activity and its send button to sendComment.
     */
    private void initChatBar() {
        chatBar.setOnImageClickListener(this);
        chatBar.setChatBarListener(new BottomChatBar.ChatBarListener() {
            @Override
            public void onSend() {
                sendComment();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Runs for every back-key event, both press and release. An open chat-bar panel is closed
        // and the event consumed; otherwise the bar drops any reply target and normal back
        // handling follows.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (chatBar.isPanelShowing()) {
                chatBar.hidePanel();
                return true;
            } else {
                chatBar.resetForComment();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Replaces all comments with a fresh first page, e.g. after the initial server load, and
     * resets pageIndex to 0 so the next load-more asks for page 1.
     */
    public void refreshComments(List<TweetComment> comments) {
        this.comments.clear();
        if (comments != null && comments.size() > 0) {
            this.comments.addAll(comments);
        }
        pageIndex = 0;
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds one loaded page. Fewer than 10 items, or null, marks the end: a page of 4 sets
     * noMoreData, a page of 10 does not. Also clears loading and the footer so the next scroll can
     * trigger a load.
     */
    public void appendComments(List<TweetComment> comments) {
        if (comments != null && comments.size() > 0) {
            this.comments.addAll(comments);
        }
        if (comments == null || comments.size() < 10) {
            noMoreData = true;
        }
        loading = false;
        adapter.notifyDataSetChanged();
        listView.removeFooterView(footerView);
    }

    /**
     * Text and target are read before any dialog opens. Empty text stops with a prompt and sends
     * nothing.
     */
    public void sendComment() {
        final String content = chatBar.getText();
        final ReplyTag tag = (ReplyTag) chatBar.getTag();
        if (StringUtils.isEmpty(content)) {
            ToastUtils.show(R.string.give_your_discuss);
            return;
        }
        super.hideKeyboard();
        // Non-cancelable dialog; each callback branch below cancels it.
        final LoadingDialog dialog = LoadingDialog.show(this, getString(R.string.waiting_on_pls));
        dialog.setCancelable(false);
        // No tag means a top-level comment on the tweet, sent with the chat bar's image paths. On
        // success the server's comment is appended and the bar is cleared only then, so a failed
        // send keeps the text and images.
        if (tag == null) {
            final TweetComment comment = new TweetComment();
            comment.setTweet(tweet);
            comment.setContent(content);
            comment.setUserId(UserSession.getInstance().getUserId());
            commentService.addComment(comment, chatBar.getImagePaths(), new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    comments.add((TweetComment) result);
                    adapter.notifyDataSetChanged();
                    chatBar.setText(null);
                    chatBar.hidePanel();
                    listView.setSelection(listView.getBottom());
                    chatBar.clearImages();
                    dialog.cancel();
                }

                @Override
                public void onFailure(String error) {
                    dialog.cancel();
                    Toast.makeText(MainApplication.getAppContext(), error, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            final TweetReply reply = new TweetReply();
            reply.setContent(content);
            reply.setUserId(UserSession.getInstance().getUserId());
            // Replying to another reply: reuse its comment and address its author
            if (tag.comment == null) {
                reply.setCommentId(tag.reply.getCommentId());
                reply.setReplyUser(tag.reply.getUser());
            } else {
                reply.setComment(tag.comment);
            }
            // On success the returned reply is added to the reply container saved in the tag, i.e.
            // the row that was tapped.
            new ReplyService().addReply(reply, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    addReplyView(tag.layout, (TweetReply) result);
                    dialog.cancel();
                }

                @Override
                public void onFailure(String error) {
                    dialog.cancel();
                    Toast.makeText(MainApplication.getAppContext(), error, Toast.LENGTH_LONG).show();
                }
            });
            // The reply path resets the bar right away, before the server answers; content was
            // already captured, so the request is unaffected.
            chatBar.resetForComment();
            chatBar.hidePanel();
        }
    }

    @Override
    public void onBackClick(View view) {
        finish();
    }

    /**
     * Reads the tweet from local storage by local id; null when none is stored.
     */
    private Tweet loadTweet(long tweetId) {
        return TweetRepository.findTweet(tweetId);
    }

    /**
     * Reads the locally cached comments for the current pageIndex of this tweet's local id; tweet
     * must be non-null.
     */
    private List<TweetComment> loadCachedComments() {
        return CommentService.queryCachedComments(tweet.getId(), pageIndex);
    }

    /**
     * Handles taps on reply items, which addReplyView tags with a ReplyTag, and on the invite
     * view. A reply tap puts the bar into reply mode addressed to that reply's author and keeps
     * the tag for sendComment.
     */
    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof ReplyTag) {
            ReplyTag replyTag = (ReplyTag) tag;
            chatBar.setReplyMode(replyTag.reply.getUser().getName());
            chatBar.setTag(replyTag);
            chatBar.requestInputFocus();
            chatBar.toggleKeyboard(true);
            return;
        }
        if (view.getId() == R.id.tv_invite) {
            shareDialog.show();
        }
    }

    /**
     * Draws one row for the tweet followed by one per comment, reusing a single layout for both
     * kinds. Also handles the taps inside rows.
     */
    private class TweetAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * True while a praise toggle is in flight; further taps on the praise view are ignored
         * until it ends.
         */
        private boolean praising;

        @Override
        public int getCount() {
            // One extra row for the tweet at position 0, so 5 comments give 6 rows.
            return comments.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 holds the tweet itself, the rest are its comments
            if (position == 0) {
                return tweet;
            }
            return comments.get(position - 1);
        }

        /**
         * Row ids are not used; always 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row uses item_tweet_content, so a recycled view may come from either row kind;
            // each branch below sets the visibility of all parts it relies on.
            TweetViewHolder holder = null;
            if (convertView != null) {
                holder = (TweetViewHolder) convertView.getTag();
            }
            View view = convertView;
            if (holder == null) {
                view = inflater.inflate(R.layout.item_tweet_content, null);
                holder = new TweetViewHolder();
                holder.headerImage = (ImageView) view.findViewById(R.id.img_header);
                holder.nickText = (TextView) view.findViewById(R.id.txt_nick);
                holder.sexImage = (ImageView) view.findViewById(R.id.img_sex);
                holder.contentText = (TextView) view.findViewById(R.id.txt_content);
                holder.timeText = (TextView) view.findViewById(R.id.txt_time);
                holder.imageLayout = (TweetImageLayout) view.findViewById(R.id.layout_tweet_image);
                holder.commentView = view.findViewById(R.id.view_comment);
                holder.imagePager = (ViewPager) view.findViewById(R.id.vp_images);
                holder.dotsLayout = (LinearLayout) view.findViewById(R.id.ll_dots);
                holder.dot2Text = (TextView) view.findViewById(R.id.dot2);
                holder.dot1Text = (TextView) view.findViewById(R.id.dot1);
                holder.deleteText = (TextView) view.findViewById(R.id.txt_delete);
                holder.membersView = view.findViewById(R.id.view_members);
                holder.praiseView = view.findViewById(R.id.view_praise);
                holder.socialView = view.findViewById(R.id.rl_social);
                holder.commentView = view.findViewById(R.id.view_comment);
                holder.lineLengthText = (TextView) view.findViewById(R.id.txt_line_length);
                holder.cityText = (TextView) view.findViewById(R.id.tv_city);
                holder.placeText = (TextView) view.findViewById(R.id.tv_place);
                holder.replyLayout = (LinearLayout) view.findViewById(R.id.view_reply);
                holder.detailLayout = (LinearLayout) view.findViewById(R.id.ll_detail_content);
                holder.dateText = (TextView) view.findViewById(R.id.tv_date);
                view.setTag(holder);
            }
            // Drawable used for any gender other than the Constants.Gender.男 value, which gets
            // ic_boy.
            int defaultImage = R.drawable.ic_girl;
            // Comment rows: tweet-only parts are hidden, the avatar is fixed at 100 by 100 pixels,
            // and the comment's own images are shown in imageLayout.
            if (position > 0) {
                holder.deleteText.setVisibility(View.GONE);
                holder.membersView.setVisibility(View.GONE);
                holder.praiseView.setVisibility(View.GONE);
                holder.socialView.setVisibility(View.GONE);
                holder.detailLayout.setVisibility(View.GONE);
                holder.commentView.setVisibility(View.GONE);
                holder.lineLengthText.setVisibility(View.GONE);
                holder.imagePager.setVisibility(View.GONE);
                TweetComment comment = (TweetComment) getItem(position);
                User commentUser = comment.getUser();
                // The avatar's tag is the user's email string, which is also the image key for
                // ImageUtils. A tap on it falls through onClick to PreviewImageActivity with
                // that string as "urls".
                holder.headerImage.setTag(commentUser.getEmail());
                holder.headerImage.setOnClickListener(this);
                ViewGroup.LayoutParams params = holder.headerImage.getLayoutParams();
                params.height = 100;
                params.width = 100;
                holder.headerImage.setLayoutParams(params);
                ImageUtils.load(commentUser.getEmail(), holder.headerImage, R.drawable.default_head);
                holder.nickText.setText(commentUser.getName());
                // The User tag sends a nick tap to UserInfoActivity in onClick.
                holder.nickText.setTag(commentUser);
                holder.nickText.setOnClickListener(this);
                holder.sexImage.setImageResource(Constants.Gender.男.getValue() == commentUser.getGender() ? R.drawable.ic_boy : defaultImage);
                holder.contentText.setText(comment.getContent());
                holder.imageLayout.setImages(comment.getImages());
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.timeText.setText(DateUtils.formatTime(comment.getCreateTime()));
                // Row id is the list position and the row's tag is the holder; onClick uses both
                // to find the comment when the row itself is tapped and starts a reply to it.
                view.setId(position);
                view.setOnClickListener(this);
                view.setBackgroundColor(0x05000000);
                // Reply rows are rebuilt from local storage on every bind, so the container
                // matches this comment even after recycling.
                loadReplies(holder.replyLayout, comment.getId());
            } else {
                // Tweet row: shows the parts hidden for comments and sets the avatar to 62 dp.
                holder.deleteText.setVisibility(View.VISIBLE);
                holder.membersView.setVisibility(View.VISIBLE);
                holder.praiseView.setVisibility(View.VISIBLE);
                holder.commentView.setVisibility(View.VISIBLE);
                holder.socialView.setVisibility(View.VISIBLE);
                holder.detailLayout.setVisibility(View.VISIBLE);
                holder.imageLayout.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = holder.headerImage.getLayoutParams();
                params.height = DensityUtils.dp2px(62);
                params.width = DensityUtils.dp2px(62);
                holder.headerImage.setLayoutParams(params);
                holder.lineLengthText.setVisibility(View.VISIBLE);
                Tweet tweet = (Tweet) getItem(position);
                User tweetUser = tweet.getUser();
                holder.headerImage.setTag(tweetUser.getEmail());
                holder.headerImage.setOnClickListener(this);
                ImageUtils.load(tweetUser.getEmail(), holder.headerImage);
                holder.nickText.setText(tweetUser.getName());
                holder.nickText.setTag(tweetUser);
                holder.nickText.setOnClickListener(this);
                holder.sexImage.setImageResource(Constants.Gender.男.getValue() == tweetUser.getGender() ? R.drawable.ic_boy : defaultImage);
                holder.contentText.setText(tweet.getContent());
                holder.cityText.setText(tweet.getCity());
                holder.placeText.setText(tweet.getPlace());
                holder.timeText.setText(DateUtils.formatTime(tweet.getCreateTime()));
                if (tweet.getStartTime() != 0) {
                    // A start time of 0 leaves the date text unchanged.
                    holder.dateText.setText(DateUtils.formatDate(tweet.getStartTime()));
                }

                TweetEvents.ImageBannerAdapter imageAdapter = new TweetEvents.ImageBannerAdapter(TweetDetailActivity.this);
                // Images come from the tweet's JSON; unparsable or absent JSON gives null and
                // hides the pager.
                TweetImageModel[] imageModels = JsonUtils.fromJson(tweet.getImagesJson(), TweetImageModel[].class);
                List<TweetImageModel> images = imageModels == null ? null : Arrays.asList(imageModels);
                final List<ImageView> dots = new ArrayList<>();
                if (images != null && images.size() > 0) {
                    holder.imagePager.setVisibility(View.VISIBLE);
                    imageAdapter.setImages(images);

                    // Pager height is 80% of the screen height, e.g. 1920 pixels gives 1536.
                    double pagerHeight = ScreenUtils.getScreenHeight() * 0.8;
                    ViewGroup.LayoutParams params1 = holder.imagePager.getLayoutParams();
                    params1.height = (int) pagerHeight;
                    holder.imagePager.setLayoutParams(params1);
                    holder.imagePager.setAdapter(imageAdapter);

                    imageUrlsBuilder = new StringBuilder();
                    // Each URL gets a leading comma, so URLs a and b build ",a,b".
                    for (int i = 0; i < images.size(); ++i) {
                        imageUrlsBuilder.append(",").append(images.get(i).getUrl());
                    }
                    imageAdapter.setImageUrls(imageUrlsBuilder);
                    imageAdapter.setTweet(tweet);
                    // Old dots are cleared before new ones are added, so rebinding does not stack
                    // them.
                    holder.dotsLayout.removeAllViews();
                    // One dot per image appears only for two or more images; the first starts red
                    // and the rest gray.
                    if (images.size() > 1) {
                        holder.dotsLayout.setVisibility(View.VISIBLE);
                        for (int i = 0; i < images.size(); ++i) {
                            ImageView img = new ImageView(context);
                            if (i == 0) {
                                int len = ScreenUtils.dp2px(7f);
                                img.setLayoutParams(new ViewGroup.LayoutParams(len, len));
                                img.setImageResource(R.drawable.circle_red_bg);
                                img.setPadding(ScreenUtils.dp2px(2), 0, 0, 0);
                                holder.dotsLayout.addView(img);

                            } else {

                                int len = ScreenUtils.dp2px(7f);
                                img.setLayoutParams(new ViewGroup.LayoutParams(len, len));
                                img.setImageResource(R.drawable.circle_gray_bg);
                                img.setPadding(ScreenUtils.dp2px(2), 0, 0, 0);
                                holder.dotsLayout.addView(img);
                            }
                            // dots is captured by the page listener below, which recolors the same
                            // ImageViews.
                            dots.add(img);
                        }
                        imageAdapter.setDots(dots);
                        holder.imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int i, float v, int i1) {

                            }

                            @Override
                            public void onPageSelected(int currentPosition) {
                                // Only the dot at the selected page index is red; e.g. page 2 of 3
                                // turns dot 2 red and dots 1 and 3 gray.
                                for (int i = 0; i < dots.size(); i++) {
                                    if (currentPosition == i) {
                                        dots.get(i).setImageResource(R.drawable.circle_red_bg);
                                    } else {
                                        dots.get(i).setImageResource(R.drawable.circle_gray_bg);
                                    }
                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int i) {

                            }
                        });

                    } else {
                        holder.dotsLayout.setVisibility(View.GONE);
                    }
                } else {
                    holder.imagePager.setVisibility(View.GONE);
                }

                // Only the creator sees an active delete view. INVISIBLE keeps its space for
                // others, and the Tweet tag lets onClick delete that tweet.
                if (currentUser.getId().longValue() == tweet.getCreatorId()) {
                    holder.deleteText.setOnClickListener(this);
                    holder.deleteText.setTag(tweet);
                    holder.deleteText.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteText.setVisibility(View.INVISIBLE);
                }

                // The Tweet tag lets onClick tell the praise view apart by id and act on that
                // tweet.
                holder.praiseView.setOnClickListener(this);
                holder.praiseView.setTag(tweet);

                // A null or zero praise count hides the counter.
                if (tweet.getPraiseCount() != null && tweet.getPraiseCount() != 0) {
                    holder.praiseView.findViewById(R.id.txt_praise_count).setVisibility(View.VISIBLE);
                    ((TextView) holder.praiseView.findViewById(R.id.txt_praise_count)).setText(
                            tweet.getPraiseCount() + "");
                } else {
                    holder.praiseView.findViewById(R.id.txt_praise_count).setVisibility(View.GONE);
                }

                ImageView praiseImage = (ImageView) holder.praiseView.findViewById(R.id.img_praise);

                ImageView bikeImage = (ImageView) holder.membersView.findViewById(R.id.tv_bike_icon);

                // Praise and join icons follow local lookups by the tweet's server id; a
                // successful toggle redraws the row through notifyDataSetChanged.
                if (TweetRepository.isPraised(tweet.getServerId())) {
                    praiseImage.setImageResource(R.drawable.ic_praise_pressed);
                } else {
                    praiseImage.setImageResource(R.drawable.ic_praise);
                }

                if (TweetRepository.isJoined(tweet.getServerId())) {
                    bikeImage.setImageResource(R.drawable.ic_enlist_hover_count);
                } else {
                    bikeImage.setImageResource(R.drawable.ic_enlist_count);
                }

                // A null or zero comment count hides the counter.
                if (tweet.getCommentCount() != null && tweet.getCommentCount() != 0) {
                    holder.commentView.findViewById(R.id.txt_comment_count).setVisibility(View.VISIBLE);
                    ((TextView) holder.commentView.findViewById(R.id.txt_comment_count)).setText(
                            tweet.getCommentCount() + "");
                } else {
                    holder.commentView.findViewById(R.id.txt_comment_count).setVisibility(View.GONE);
                }
                holder.membersView.setOnClickListener(this);
                holder.membersView.setTag(tweet);
                ((TextView) holder.membersView.findViewById(R.id.txt_member_count)).setText(
                        tweet.getMemberCount() == null ? "0" : tweet.getMemberCount() + "");
                // Tweets with a route get highlighted, clickable location fields
                if (tweet.getDistance() != null && tweet.getDistance() != 0) {
                    holder.lineLengthText.setText(StringUtils.formatDistance(tweet.getDistance()));
                    holder.dot2Text.setVisibility(View.VISIBLE);
                    holder.dot2Text.setBackground(context.getResources().getDrawable(R.drawable.tweet_circle_blue_icon));
                    holder.dot2Text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    holder.dot1Text.setBackground(context.getResources().getDrawable(R.drawable.tweet_circle_blue_icon));
                    holder.dot1Text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    holder.cityText.setTextColor(context.getResources().getColor(R.color.blue5b));
                    holder.cityText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    holder.placeText.setTextColor(context.getResources().getColor(R.color.blue5b));
                    holder.placeText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    holder.dateText.setTextColor(context.getResources().getColor(R.color.blue5b));
                    holder.dateText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    holder.deleteText.setTextColor(context.getResources().getColor(R.color.blue5b));
                    holder.deleteText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    holder.lineLengthText.setTextColor(context.getResources().getColor(R.color.blue5b));
                    holder.lineLengthText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    holder.lineLengthText.setOnClickListener(this);
                    holder.cityText.setOnClickListener(this);
                    holder.placeText.setOnClickListener(this);
                    holder.dateText.setOnClickListener(this);
                    // The route JSON becomes the tag of all four location fields. onClick writes it
                    // to a file for the map screen. With a null route the tag is null, and the tap
                    // is ignored.
                    holder.lineLengthText.setTag(tweet.getLocations());
                    holder.cityText.setTag(tweet.getLocations());
                    holder.placeText.setTag(tweet.getLocations());
                    holder.dateText.setTag(tweet.getLocations());
                } else {
                    holder.lineLengthText.setText("");
                    holder.dot2Text.setVisibility(View.GONE);
                    holder.dot2Text.setBackground(context.getResources().getDrawable(R.drawable.tweet_circle_icon));
                    holder.dot2Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    holder.dot1Text.setBackground(context.getResources().getDrawable(R.drawable.tweet_circle_icon));
                    holder.dot1Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    holder.cityText.setTextColor(context.getResources().getColor(R.color.black99));
                    holder.cityText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    holder.placeText.setTextColor(context.getResources().getColor(R.color.black99));
                    holder.placeText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    holder.dateText.setTextColor(context.getResources().getColor(R.color.black99));
                    holder.dateText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    holder.deleteText.setTextColor(context.getResources().getColor(R.color.black99));
                    holder.deleteText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    holder.lineLengthText.setTextColor(context.getResources().getColor(R.color.black99));
                    holder.lineLengthText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    // With no distance the location fields get no listener, so taps on them do
                    // nothing.
                    holder.lineLengthText.setOnClickListener(null);
                    holder.cityText.setOnClickListener(null);
                    holder.placeText.setOnClickListener(null);
                    holder.dateText.setOnClickListener(null);
                }

                // Called on every bind of the tweet row with the tweet's start time.
                DateUtils.recordViewed(tweet.getStartTime());
                // Clears the faint tint given to comment rows.
                view.setBackgroundColor(0x00000000);
                // A recycled comment row keeps its reply listener and replies otherwise.
                view.setOnClickListener(null);
                // Row 0 has no replies.
                holder.replyLayout.removeAllViews();
            }
            return view;
        }

        @Override
        public void onClick(View view) {
            // Views with no tag do nothing. Otherwise the tag's type, with the view id, picks the
            // action, and any tap that builds no intent opens PreviewImageActivity with the tag's
            // text as "urls".
            if (view.getTag() == null) {
                return;
            }
            Intent intent = null;
            // The four location fields pass their route text through the file "temp_latlons" to
            // AMapActivity, which gets only the file name.
            if (view.getId() == R.id.txt_line_length || view.getId() == R.id.tv_city || view.getId() == R.id.tv_place
                    || view.getId() == R.id.tv_date) {
                intent = new Intent(MainApplication.getAppContext(), AMapActivity.class);
                FileUtils.writeFile("temp_latlons", view.getTag().toString());
                intent.putExtra("locations_file", "temp_latlons");
            } else if (view.getId() == R.id.txt_delete) {
                TwoButtonDialog.show(activity, activity.getString(R.string.friendly_tips),
                        activity.getString(R.string.sure_to_delete),
                        activity.getString(R.string.cancel), activity.getString(R.string.confirm)).setConfirmListener(
                        new TwoButtonDialog.ConfirmListener() {
                            @Override
                            public void onButtonClick(int which) {
                                // Only button index 0 deletes; the tag read here is the tweet set
                                // on the delete view.
                                if (which == 0) {
                                    deleteTweet((Tweet) view.getTag());
                                }
                            }
                        });
                return;
            } else {
                if (view.getTag() instanceof Tweet) {
                    final Tweet tweet = (Tweet) view.getTag();
                    // Members view opens MemberActivity with the tweet's server id, creator id and
                    // start time.
                    if (view.getId() == R.id.view_members) {
                        intent = new Intent(MainApplication.getAppContext(), MemberActivity.class);
                        intent.putExtra("tweetId", tweet.getServerId());
                        intent.putExtra("createUserId", tweet.getCreatorId());
                        intent.putExtra("startTime", tweet.getStartTime());
                    } else if (view.getId() == R.id.view_praise) {
                        if (praising) {
                            return;
                        }
                        praising = true;
                        // On success the row is redrawn and a PraiseEvent with the local id and
                        // the tweet's current praise count is posted. Both paths clear praising.
                        new TweetRepository().togglePraise(tweet, new ResultCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                notifyDataSetChanged();
                                praising = false;
                                EventBus.getDefault().post(new AppEvents.PraiseEvent(tweet.getId(), tweet.getPraiseCount()));
                            }

                            @Override
                            public void onFailure(String error) {
                                Toast.makeText(MainApplication.getAppContext(), error, Toast.LENGTH_LONG).show();
                                praising = false;
                            }
                        });
                        return;
                    }
                }
                else if (view.getTag() instanceof User) {
                    intent = new Intent(MainApplication.getAppContext(), UserInfoActivity.class);
                    intent.putExtra("uid", ((User) view.getTag()).getUpdateTime());
                } else {
                    // A whole comment row was tapped: the bar enters reply mode for that comment,
                    // and the tag holds the row's reply container so the new reply appears there.
                    if (view.getTag() instanceof TweetViewHolder) {
                        TweetViewHolder holder = (TweetViewHolder) view.getTag();
                        TweetComment comment = (TweetComment) getItem(view.getId());
                        chatBar.setReplyMode(comment.getUser().getName());
                        chatBar.setTag(new ReplyTag(holder.replyLayout, comment, null));
                        chatBar.requestInputFocus();
                        chatBar.toggleKeyboard(true);
                        return;
                    }
                    // An empty string tag, e.g. a user without email, does nothing.
                    if (view.getTag().toString().length() == 0) {
                        return;
                    }
                }
            }
            if (intent == null) {
                intent = new Intent(MainApplication.getAppContext(), PreviewImageActivity.class);
                intent.putExtra("urls", view.getTag().toString());
            }
            // The activity is started from the application context, which Android only allows with
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getAppContext().startActivity(intent);
        }

        /**
         * On success posts a DeleteTweetEvent with the local id and closes this screen; on failure
         * only shows the error.
         */
        private void deleteTweet(final Tweet tweet) {
            new TweetRepository().deleteTweet(tweet, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    EventBus.getDefault().post(new TweetEvents.DeleteTweetEvent(tweet.getId(), Constants.EventType.DELETE_TWEET));
                    finish();
                }

                @Override
                public void onFailure(String error) {
                    Toast.makeText(MainApplication.getAppContext(), error, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Clears the container, then adds one item per locally stored reply of the comment. With
         * no replies the container stays empty and its visibility is left unchanged.
         */
        private void loadReplies(LinearLayout replyLayout, long commentId) {
            replyLayout.removeAllViews();
            List<TweetReply> replies = ReplyService.queryReplies(commentId);
            if (replies.size() == 0) {
                return;
            }
            for (TweetReply reply : replies) {
                addReplyView(replyLayout, reply);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches onAddClick; result code 1 carries the chosen file in "filepath",
        // which is added to the chat bar.
        if (requestCode == 2 && resultCode == 1) {
            String filePath = data.getStringExtra("filepath");
            chatBar.addImageUrl(filePath);
        }
    }

    @Override
    public void onAddClick() {
        // Opens image selection without cropping; the file name is the current millisecond time,
        // so each pick gets a new name.
        Intent intent = new Intent(MainApplication.getAppContext(), ChangeImageActivity.class);
        intent.putExtra("REQUEST_CODE", 2);
        intent.putExtra("imagetype", 2);
        intent.putExtra("iscrop", false);
        intent.putExtra("filename", Long.toString(System.currentTimeMillis()));
        startActivityForResult(intent, 2);
    }

    @Override
    public void onImageRemove(String imagePath) {
        chatBar.removeImage(imagePath);
    }

    @Override
    public void onImageClick(String currentPath) {
        Intent intent = new Intent(MainApplication.getAppContext(), PreviewImageActivity.class);
        intent.putExtra("urls", chatBar.getImagePathsStr());
        intent.putExtra("url", currentPath);
        startActivity(intent);
    }

    /**
     * Cached view lookups for one row. As a row tag it also tells onClick that the whole comment
     * row was tapped.
     */
    private static class TweetViewHolder {
        public ImageView headerImage;
        public TextView nickText;
        public ImageView sexImage;
        public TextView contentText;
        public TextView timeText;
        public TweetImageLayout imageLayout;
        public ViewPager imagePager;
        public TextView deleteText;
        public View membersView;
        public View praiseView;
        public View socialView;
        public View commentView;
        public LinearLayout dotsLayout;
        public LinearLayout detailLayout;
        public TextView lineLengthText;
        public TextView cityText;
        public TextView dot1Text;
        public TextView dot2Text;
        public TextView placeText;
        public LinearLayout replyLayout;
        public TextView dateText;
    }

    /**
     * Target of a pending reply, stored as the chat bar's tag. layout is the reply container of
     * the row. Exactly one of comment and reply is set: comment for a reply to a comment row,
     * reply for a reply to an existing reply.
     */
    private static class ReplyTag {
        public LinearLayout layout;
        public TweetComment comment;
        public TweetReply reply;

        public ReplyTag(LinearLayout layout, TweetComment comment, TweetReply reply) {
            this.layout = layout;
            this.comment = comment;
            this.reply = reply;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the chat bar and removes the EventBus subscription.
        chatBar.release();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when scrolling stops with the last row visible.
        if (scrollState != SCROLL_STATE_IDLE) {
            return;
        }
        if (view.getLastVisiblePosition() == view.getCount() - 1) {
            if (adapter == null) {
                return;
            }
            if (loading) {
                return;
            }
            if (noMoreData) {
                listView.removeFooterView(footerView);
                return;
            }
            // Needs at least 10 rows including the tweet row; with 9 comments the count is 10 and
            // page 1 is requested.
            if (adapter.getCount() >= 10) {
                loading = true;
                listView.addFooterView(footerView);
                // pageIndex is incremented before the request, and the failure path reads the
                // cache for that same page.
                commentService.loadComments(tweet, ++pageIndex, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        handler.obtainMessage(Messages.MSG_LOAD_MORE, 0, 0, result).sendToTarget();
                    }

                    @Override
                    public void onFailure(String error) {
                        // Fall back to the locally cached comments
                        handler.obtainMessage(Messages.MSG_LOAD_MORE, 0, 0,
                                CommentService.queryCachedComments(tweet.getId(), pageIndex)).sendToTarget();
                    }
                });
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onShareChannelSelected(int channel) {
        // Closes the share dialog and asks for confirmation. Index 0 copies the invite text with
        // this tweetId to the clipboard and then opens the chosen channel.
        this.shareType = channel;
        shareDialog.dismiss();
        TwoButtonDialog confirmDialog = TwoButtonDialog.show(this,
                getString(R.string.share_huodong_kouling_title),
                getString(R.string.share_huodong_kouling_content),
                getString(R.string.cancel), getString(R.string.go_to_paste)
        );
        confirmDialog.setConfirmListener(new TwoButtonDialog.ConfirmListener() {
            @Override
            public void onButtonClick(int which) {
                if (which == 0) {
                    // The text is two string resources around the tweetId and two fixed
                    // characters; e.g. tweetId 42 gives text1 + "42" + those characters + text2.
                    String str = getString(R.string.huodong_clip_text1)
                            + tweetId + "\u3011\u3002"
                            + getString(R.string.clip_text2);
                    ShareUtils.copyToClipboard(MainApplication.getAppContext(), str);
                    shareToPlatform(shareType, str);
                }
            }
        });
    }

    /**
     * Member counts changed elsewhere; redrawing re-reads the tweet's member count for row 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TweetEvents.MemberCountEvent event) {
        adapter.notifyDataSetChanged();
    }

    /**
     * WeChat and QQ check that the app is installed and stop with a prompt if not; only the
     * plain-text channel receives the text directly. Any other channel does nothing.
     */
    private void shareToPlatform(int type, String str) {
        switch (type) {
            case ShareDialog.CHANNEL_WECHAT:
                if (!UMShareAPI.get(MainApplication.getAppContext()).isInstall(this, SHARE_MEDIA.WEIXIN)) {
                    ToastUtils.show(getString(R.string.tip_install_wx_first));
                    return;
                }
                ShareUtils.shareTo(this, ShareUtils.WEIXIN);
                break;
            case ShareDialog.CHANNEL_QQ:
                if (!UMShareAPI.get(MainApplication.getAppContext()).isInstall(this, SHARE_MEDIA.QQ)) {
                    ToastUtils.show(getString(R.string.tip_install_qq_first));
                    return;
                }
                ShareUtils.shareTo(this, ShareUtils.QQ);
                break;
            case ShareDialog.CHANNEL_TEXT:
                ShareUtils.shareText(this, str);
                break;
        }
    }

    /**
     * Adds one reply item to a comment's reply container, first making the container visible. The
     * item's ReplyTag carries only the reply, so a tap on it starts a reply to that reply through
     * the activity's onClick.
     */
    private void addReplyView(LinearLayout layout, TweetReply reply) {
        if (layout.getVisibility() == View.GONE) {
            layout.setVisibility(View.VISIBLE);
        }
        View itemView = inflater.inflate(R.layout.item_tweet_comment_reply, null);
        TextView nickText = (TextView) itemView.findViewById(R.id.txt_nick);
        TextView contentText = (TextView) itemView.findViewById(R.id.txt_content);
        String nick = reply.getUser().getName() + ":";
        // When the reply answers another user, the label is both names joined by the replay
        // string, parsed as HTML.
        if (reply.getReplyUser() != null) {
            nickText.setText(Html.fromHtml(reply.getUser().getName() + getString(R.string.replay) + reply.getReplyUser().getName() + ":"));
        } else {
            nickText.setText(nick);
        }
        contentText.setText(reply.getContent());
        itemView.setTag(new ReplyTag(layout, null, reply));
        itemView.setOnClickListener(this);
        layout.addView(itemView);
    }

    /**
     * Looks up the member record for this tweet's local id.
     */
    private TweetMember getCurrentMember() {
        return MemberService.findMember(tweet.getId());
    }
}
