/*
 * Shows the members of one tweet, lets the current user join or leave it, and opens a member's
 * profile or chat. onCreate starts the server request first, but its answer goes through the
 * handler queue, so it replaces the list only after onCreate has filled members from local storage
 * and set the adapter. Scrolling idle to the bottom loads further pages of 30 through the same
 * handler, appending them. Each change to the list posts a MemberCountEvent carrying the new
 * count. The members list is read by the adapter and changed by the handler steps and by enlist.
 */
package com.zenvalix.x318.activity.tweet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.chat.ChatActivity;
import com.zenvalix.x318.activity.device.DeviceActivity;
import com.zenvalix.x318.activity.person.UserInfoActivity;
import com.zenvalix.x318.db.AccountResolver;
import com.zenvalix.x318.service.DeviceBindUtil;
import com.zenvalix.x318.service.MemberService;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.TweetRepository;
import com.zenvalix.x318.data.UserRepository;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.dao.TweetMember;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.LoadingDialog;
import com.zenvalix.x318.widget.TweetEvents;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class MemberActivity extends BaseActivity implements OnClickListener, OnScrollListener {
    /**
     * Message codes for handler: MSG_REFRESH replaces the whole list and MSG_APPEND adds one
     * further page.
     */
    private static final int MSG_REFRESH = 1;
    private static final int MSG_APPEND = 2;

    private Button enlistButton;
    private TextView channelText;
    private View deviceView;
    private ListView memberList;
    private View footerView;

    /**
     * Tweet id from the intent, 0 if the extra is missing, in which case no tweet is found and the
     * screen closes.
     */
    long tweetId;
    /**
     * Defaults to the time the intent is read, which is compared with the current time to decide
     * whether the tweet is over.
     */
    long startTime;
    long createUserId;
    private Tweet tweet;
    private LayoutInflater inflater;
    private TweetRepository tweetManager;
    private MemberService memberService;
    private List<TweetMember> members;
    private MemberAdapter adapter;
    /**
     * Index of the last page asked for; 0 after a refresh, raised by one before each further page
     * is requested.
     */
    private int page;
    /**
     * Set while a further page is loading so that repeated idle scrolls do not start overlapping
     * requests.
     */
    private boolean loadingMore;
    /**
     * Set once a page shorter than 30 arrives and never cleared afterwards, so paging stops for
     * the life of this screen.
     */
    private boolean noMoreData;
    private TextView privateToneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        // The inflater comes from the application context and is used for the footer and for every
        // list row.
        inflater = LayoutInflater.from(MainApplication.getAppContext());
        tweetId = getIntent().getLongExtra("tweetId", 0);
        startTime = getIntent().getLongExtra("startTime", System.currentTimeMillis());
        createUserId = getIntent().getLongExtra("createUserId", 0);
        enlistButton = (Button) findViewById(R.id.btn_enlist);
        deviceView = findViewById(R.id.view_device);
        channelText = (TextView) findViewById(R.id.txt_channel);
        privateToneText = (TextView) findViewById(R.id.txt_private_tone);
        memberList = (ListView) findViewById(R.id.lv_member);
        // The footer is inflated once and added or removed around each page load.
        footerView = inflater.inflate(R.layout.item_tweet_last, null);
        enlistButton.setOnClickListener(this);
        memberService = new MemberService();
        tweetManager = new TweetRepository();
        tweet = TweetRepository.getTweet(tweetId);
        if (tweet != null) {
            if (tweet.getChannel() == 0) {
                deviceView.setVisibility(View.GONE);
            } else {
                channelText.setText("" + tweet.getChannel());
                privateToneText.setText("" + tweet.getPrivateTone());
                // The device view reacts to taps only while DeviceBindUtil reports a bound
                // account.
                boolean bound = DeviceBindUtil.getAccount() != null;
                deviceView.setClickable(bound);
            }
        }
        // Without a locally stored tweet there is no member list to load or join, so the screen
        // closes.
        if (tweet == null) {
            finish();
            return;
        }
        memberService.loadMembers(tweet, page, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                handler.obtainMessage(MSG_REFRESH, 0, 0, data).sendToTarget();
            }

            @Override
            public void onFailure(String msg) {

            }
        });

        // show the locally stored members until the server answers
        members = MemberService.loadLocal(tweet.getId(), page);
        adapter = new MemberAdapter();
        memberList.setAdapter(adapter);
        memberList.setOnScrollListener(this);

        // The tweet's creator gets no enlist button.
        if (UserSession.getInstance().getUserId() == createUserId) {
            enlistButton.setVisibility(View.GONE);
        } else {
            enlistButton.setVisibility(View.VISIBLE);
        }
        // Once the start time has passed the button is greyed and shows that the tweet is over;
        // enlist repeats this check, so a tap then does nothing.
        if (startTime < System.currentTimeMillis()) {
            enlistButton.setTextColor(getResources().getColor(R.color.black99));
            enlistButton.setText(R.string.tweet_over);
        } else if (tweetManager.isJoined(tweetId)) {
            enlistButton.setText(getString(R.string.member_quit));
        } else {
            enlistButton.setText(getString(R.string.sign_up));
        }
    }

    /**
     * Created while the activity is built, so its messages run on the main thread, where the list
     * and adapter may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    MemberActivity.this.replaceMembers((List<TweetMember>) msg.obj);
                    EventBus.getDefault().post(new TweetEvents.MemberCountEvent(adapter.getCount(), tweet.getId()));
                    break;
                case MSG_APPEND:
                    MemberActivity.this.appendMembers((List<TweetMember>) msg.obj);
                    EventBus.getDefault().post(new TweetEvents.MemberCountEvent(adapter.getCount(), tweet.getId()));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Points the activity at the new list, which the adapter reads through the members field, and
     * resets page so the next scroll asks for page 1.
     */
    private void replaceMembers(List<TweetMember> members) {
        this.members.clear();
        this.members = members;
        page = 0;
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds one further page to the list. loadingMore is cleared here so the next idle scroll at
     * the bottom may load again, and the footer spinner is removed.
     */
    private void appendMembers(List<TweetMember> members) {
        if (members != null && members.size() > 0) {
            this.members.addAll(members);
        }
        // a page shorter than 30 entries is the last one
        if (members == null || members.size() < 30) {
            noMoreData = true;
        }
        loadingMore = false;
        adapter.notifyDataSetChanged();
        memberList.removeFooterView(footerView);
        EventBus.getDefault().post(new TweetEvents.MemberCountEvent(adapter.getCount(), tweet.getId()));
    }

    /**
     * Joins or leaves the tweet through memberService.toggleEnlist and updates the list and button
     * from the answer; the loading dialog is dismissed on either outcome.
     */
    public void enlist() {
        if (startTime < System.currentTimeMillis()) {
            return;
        }
        final LoadingDialog dialog = LoadingDialog.show(this, R.string.wait_later);
        memberService.toggleEnlist(tweet, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                // a Long result is the id of the member who left, otherwise the new member
                if (data instanceof Long) {
                    enlistButton.setText(R.string.sign_up);
                    // Example: a result of 42 removes the entry whose id is 42. The loop breaks
                    // right after the removal, so iteration never continues over the changed list.
                    for (TweetMember member : members) {
                        long id = member.getId();
                        if (id == (Long) data) {
                            members.remove(member);
                            break;
                        }
                    }
                    // The stored joined flag decides which button text onCreate shows the next
                    // time the screen opens.
                    tweetManager.setJoined(tweet.getServerId(), false);
                } else {
                    members.add((TweetMember) data);
                    enlistButton.setText(R.string.member_quit);
                    tweetManager.setJoined(tweet.getServerId(), true);
                }
                // The count is taken from the list itself and posted so other screens can show the
                // new number of members.
                int count = members.size();
                adapter.notifyDataSetChanged();
                EventBus.getDefault().post(new TweetEvents.MemberCountEvent(count, tweet.getId()));
                dialog.dismiss();
            }

            @Override
            public void onFailure(String msg) {
                Toast.makeText(MainApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
    }

    private TweetMember getCurrentMember() {
        return MemberService.findMember(tweet.getId());
    }

    /**
     * Reads the activity's members field on every call, so replacing that reference followed by
     * notifyDataSetChanged is enough to show a new list.
     */
    private class MemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return members == null ? 0 : members.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row carries its holder as tag; only when none is found is a new row
            // inflated and wired.
            MemberViewHolder holder = null;
            if (convertView != null) {
                holder = (MemberViewHolder) convertView.getTag();
            }
            if (holder == null) {
                holder = new MemberViewHolder();
                convertView = inflater.inflate(R.layout.item_member, null);
                holder.avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
                holder.nick = (TextView) convertView.findViewById(R.id.txt_nick);
                holder.itemView = convertView;
                convertView.setTag(holder);
            }
            // The avatar is loaded from the member user's email value, falling back to the default
            // head image.
            ImageUtils.load(members.get(position).getUser().getEmail(), holder.avatar, R.drawable.default_head);
            holder.nick.setText(members.get(position).getUser().getName());
            // Listeners are set on every bind so a recycled row always acts on its current
            // position.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The member's user is looked up again by userId and its remark is what both
                    // profile and chat receive.
                    User user = UserRepository.findById(members.get(position).getUserId());
                    MemberActivity.this.openProfile(user.getRemark());
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    User user = UserRepository.findById(members.get(position).getUserId());
                    MemberActivity.this.openChat(user.getRemark());
                }
            });
            return convertView;
        }
    }

    private static class MemberViewHolder {
        public ImageView avatar;
        public TextView nick;
        public View itemView;
    }

    public void onDeviceClick(View view) {
        startActivity(new Intent(this, DeviceActivity.class));
    }

    @Override
    public void onBackClick(View view) {
        finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Acts only when scrolling has stopped with the last row, the footer included, in view.
        // Example: after a refresh with 30 members, page becomes 1; if 12 entries arrive they are
        // appended, noMoreData is set, and the next bottom scroll only removes the footer.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && adapter != null) {
            if (loadingMore) return;
            if (noMoreData) {
                memberList.removeFooterView(footerView);
                return;
            }
            // Paging starts only if the list already holds at least one full page of 30. The
            // footer is shown while loading and removed when the page arrives.
            if (adapter.getCount() >= 30) {
                loadingMore = true;
                memberList.addFooterView(footerView);
                memberService.loadMembers(tweet, ++page, new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        handler.obtainMessage(MSG_APPEND, 0, 0, data).sendToTarget();
                    }

                    @Override
                    public void onFailure(String msg) {
                        // fall back to the locally stored page
                        handler.obtainMessage(MSG_APPEND, 0, 0, MemberService.loadLocal(tweet.getId(), page)).sendToTarget();
                    }
                });
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_enlist) {
            enlist();
        }
    }

    private void openProfile(String account) {
        Intent intent = new Intent(MainApplication.getAppContext(), UserInfoActivity.class);
        // The remark is turned into an account by AccountResolver before it is passed to the
        // profile screen.
        intent.putExtra("account", AccountResolver.resolveAccount(account));
        startActivity(intent);
    }

    private void openChat(String userId) {
        // Does nothing when the given value equals the logged-in user's username, so no chat is
        // opened with oneself.
        if (!userId.equals(UserSession.getInstance().getUsername())) {
            startActivity(new Intent(MainApplication.getAppContext(), ChatActivity.class).putExtra("userId", userId));
        }
    }
}
