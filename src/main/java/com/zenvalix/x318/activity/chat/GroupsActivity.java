/*
 * Lists the joined groups, either public or, when privateMode is on, private ones. On create it
 * shows the locally cached groups, then fetches the joined list from the server on a worker thread
 * and reloads through a main-thread Handler; pull-to-refresh uses the same path. In private mode
 * it adds a create button that opens ChooseFriendsActivity, long-press delete for groups the user
 * owns, and avatar taps that open the group detail page. Each reload builds a new adapter, so
 * listeners tied to the adapter are set again every time.
 */
package com.zenvalix.x318.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.ConfirmDialog;
import com.zenvalix.x318.widget.GroupListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊页面
 */
public class GroupsActivity extends BaseActivity implements
        View.OnClickListener {
    public static final String TAG = "GroupsActivity";
    protected ListView listView;
    /**
     * Set false by resetPrivateMode before any view is configured; its value decides which groups
     * load and whether the private-only controls are wired.
     */
    protected boolean privateMode = false;
    private ImageView rightImage;
    private TextView titleView;
    protected List<EMGroup> allGroups;
    private InputMethodManager inputMethodManager;
    /**
     * Filled by loadGroups and handed to the adapter; deletion removes from this list and resets
     * the adapter with it.
     */
    private List<EMGroup> privateGroups = new ArrayList<EMGroup>();
    private List<EMGroup> publicGroups = new ArrayList<EMGroup>();
    private View emptyView;
    private GroupListAdapter adapter;
    protected SwipeRefreshLayout swipeLayout;
    protected final int REQUEST_CREATE_GROUP = 0x100;
    protected final int REQUEST_GROUP_DETAIL = 0x110;
    /**
     * Static reference set in onCreate and cleared in onDestroy.
     */
    public static GroupsActivity instance;

    /**
     * Created on the main thread, so worker threads use it to get back to the UI; 0 reloads from
     * the local cache and 1 shows a failure toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The spinner stops on every message, success or failure.
            swipeLayout.setRefreshing(false);
            switch (msg.what) {
                case 0:
                    loadGroups();
                    break;
                case 1:
                    Toast.makeText(GroupsActivity.this,
                            R.string.Failed_to_get_group_chat_information, Toast.LENGTH_LONG)
                            .show();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_fragment_groups);
        // Must run before the privateMode checks below, which read the flag.
        resetPrivateMode();
        instance = this;
        inputMethodManager = (InputMethodManager) getSystemService(Context.
                INPUT_METHOD_SERVICE);
        listView = (ListView) findViewById(R.id.list);
        rightImage = (ImageView) findViewById(R.id.img_right);
        titleView = (TextView) findViewById(R.id.tv_title);
        if (privateMode) {
            rightImage.setVisibility(View.VISIBLE);
            rightImage.setOnClickListener(this);
            titleView.setText(R.string.private_group);
        }
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        swipeLayout.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_red_light);
        setupRefresh();
        // Starts the server fetch; the loadGroups call further down fills the list from the cache
        // while it runs.
        refreshGroupsFromServer();
        if (privateMode) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped position is shifted down by one before the lookup, so position 1
                    // reads adapter item 0.
                    EMGroup bean = adapter.getItem(position - 1);
                    // only the owner may delete the group
                    if (bean.getOwner().equalsIgnoreCase(UserSession.getInstance().getUser().getRemark())) {
                        // Deletion is offered only when the owner equals the current user's
                        // remark, ignoring case.
                        confirmDeleteGroup(position);
                    }
                    // Returning true consumes the long press so the click listener does not also
                    // open the chat.
                    return true;
                }
            });
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    final int position, long id) {
                Intent intent = new Intent(GroupsActivity.this, ChatActivity.class);
                // Opens a group chat with chatType 2 and the group id as userId, using the same
                // position shift as the long press.
                intent.putExtra("chatType", 2);
                intent.putExtra("userId", adapter.getItem(position - 1).getGroupId());
                startActivityForResult(intent, 0);
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The keyboard is hidden only when the window's soft input mode is not already
                // HIDDEN and some view has focus; returning false leaves the touch to the list.
                if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    if (getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(GroupsActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                return false;
            }
        });
        loadGroups();
        // Needs the adapter that loadGroups just created; loadGroups also calls this itself
        // because each reload replaces the adapter.
        setupAvatarClick();
    }

    protected void setupAvatarClick() {
        if (privateMode) {
            adapter.setOnAvatarClickListener(new GroupListAdapter.OnAvatarClickListener() {
                @Override
                public void onAvatarClick(EMGroup myGroup) {
                    if (myGroup != null) {
                        Intent intent = new Intent(GroupsActivity.this, PrivateGroupDetailActivity.class);
                        intent.putExtra("key_groupId", myGroup.getGroupId());
                        intent.putExtra("key_group_name", myGroup.getGroupName());
                        intent.putExtra("key_group_owner", myGroup.getOwner());
                        startActivityForResult(intent, REQUEST_GROUP_DETAIL);
                    }
                }
            });
        }
    }

    /**
     * pull to refresh reloads the joined groups from the server
     */
    protected void setupRefresh() {
        swipeLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        // getJoinedGroupsFromServer blocks on the network, so it runs on a new
                        // thread and reports through the handler.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
                                    handler.sendEmptyMessage(0);
                                } catch (HyphenateException e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(1);
                                }
                            }
                        }.start();
                    }
                });
    }

    private void confirmDeleteGroup(final int position) {
        ConfirmDialog.show(this, getString(R.string.delete_group))
                .setChoiceListener(new ConfirmDialog.ChoiceListener() {
                    @Override
                    public void onChoice(int choice) {
                        // The group is read before the worker runs; the list changes only after
                        // the server has destroyed it.
                        final EMGroup group = adapter.getItem(position - 1);
                        // Destroying the group is a server call done off the UI thread; both
                        // outcomes are posted back to show a toast.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // With no item at that position the server call is skipped and
                                    // the success branch still runs.
                                    if (group != null) {
                                        EMClient.getInstance().groupManager()
                                                .destroyGroup(group.getGroupId());
                                    }
                                } catch (HyphenateException e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            ToastUtils.show(R.string.delete_fail);
                                        }
                                    });
                                    return;
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ToastUtils.show(R.string.delete_success);
                                        // Removes the group locally only after the server call
                                        // returns without an exception.
                                        privateGroups.remove(group);
                                        adapter.setGroups(privateGroups);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }).start();
                    }
                });
    }

    /**
     * reset private setting
     */
    protected void resetPrivateMode() {
        // Overridable; the value it leaves decides the mode for the whole activity.
        privateMode = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * load grouplist
     */
    protected void loadGroups() {
        try {
            // Both lists are cleared so repeated reloads do not duplicate groups.
            if (privateGroups != null) {
                privateGroups.clear();
            }
            if (publicGroups != null) {
                publicGroups.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reads the SDK's local group cache, which the server fetch refreshes first.
        allGroups = EMClient.getInstance().groupManager().getAllGroups();
        if (privateMode) {
            try {
                for (EMGroup emGroup : allGroups) {
                    if (!emGroup.isPublic()) {
                        privateGroups.add(emGroup);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Private mode keeps only non-public groups; the other branch keeps only public ones.
            adapter = new GroupListAdapter(this, 1, privateGroups);
            adapter.setPrivate(true);
        } else {
            for (EMGroup emGroup : allGroups) {
                if (emGroup.isPublic()) {
                    publicGroups.add(emGroup);
                }
            }
            adapter = new GroupListAdapter(this, 1, publicGroups);
            adapter.setPrivate(false);
        }
        // Each new adapter needs the avatar listener again.
        setupAvatarClick();
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * 返回
     *
     * @param view
     */
    public void back(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_right) {
            // Creation is allowed while fewer than three private groups are listed; at three or
            // more a toast explains the limit.
            if (privateGroups.size() < 3) {
                Intent intent = new Intent(this, ChooseFriendsActivity.class);
                // ChooseFriendsActivity treats 17 as the create-private-group branch.
                intent.putExtra("key_group_from", 17);
                startActivityForResult(intent, REQUEST_CREATE_GROUP);
            } else {
                ToastUtils.show(R.string.morethan_3_private_group);
            }
        }
    }

    protected void refreshGroupsFromServer() {
        // Posting to the view's queue sets the spinner once the layout is attached, then starts
        // the same fetch as pull-to-refresh.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
                            handler.sendEmptyMessage(0);
                        } catch (HyphenateException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(1);
                        }
                    }
                }.start();
            }
        });
    }
}
