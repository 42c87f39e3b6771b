/*
 * Keeps a GroupListAdapter filled with the private groups the chat SDK knows. refreshGroups
 * fetches the joined groups from the server on a background thread through ThreadUtils. Back on
 * the UI thread, it stops the spinner, and loadGroups rebuilds the adapter from the SDK's group
 * list, keeping only groups that are not public. A refresh starts on resume while the tab is
 * visible, when the tab is shown again while resumed, and on a pull. A failed fetch still reloads
 * the groups already held, after an error toast.
 */
package com.zenvalix.x318.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseFragment;
import com.zenvalix.x318.utils.ThreadUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.widget.GroupListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The intercom tab: the private groups the intercom talks in (fetched again from the server each
 * time the tab shows). A group opens its group chat; "manage" opens the private group list, where
 * groups are created, edited and left.
 */
public class LiveChatFragment extends BaseFragment implements View.OnClickListener {
    private SwipeRefreshLayout swipeLayout;
    private GroupListAdapter adapter;

    public LiveChatFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment_live_chat, container, false);
        view.findViewById(R.id.live_chat_manage).setOnClickListener(this);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.live_chat_swipe);
        swipeLayout.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_red_light);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshGroups();
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.live_chat_list);
        // Starts empty; loadGroups hands the groups over through setGroups.
        adapter = new GroupListAdapter(inflater.getContext(), 1, new ArrayList<EMGroup>());
        adapter.setPrivate(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Row 0 is the adapter's heading, so row i shows group i - 1.
                EMGroup group = adapter.getItem(position - 1);
                if (group != null) {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    // 2 is the value ChatActivity treats as a group chat, and the group id goes in
                    // "userId".
                    intent.putExtra("chatType", 2);
                    intent.putExtra("userId", group.getGroupId());
                    startActivity(intent);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume by itself would also refresh a hidden tab. onHiddenChanged covers the tab being
        // shown again, and its isResumed check skips the case where onResume has yet to run and
        // will refresh anyway.
        if (!isHidden()) {
            refreshGroups();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && isResumed()) {
            refreshGroups();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.live_chat_manage) {
            startActivity(new Intent(getActivity(), PrivateGroupListActivity.class));
        }
    }

    /** Fetches the joined groups from the server, then shows the private ones. */
    private void refreshGroups() {
        // Turned on even for calls from a swipe, where it is already on; only the UI-thread
        // callback turns it off.
        swipeLayout.setRefreshing(true);
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // A failed fetch is only recorded here; loadGroups still runs with the groups the
                // SDK already held.
                boolean fetched = true;
                try {
                    EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    fetched = false;
                }
                final boolean ok = fetched;
                // The fragment may be detached by the time the fetch returns; without an activity
                // there is no way to reach the UI thread, so the result is dropped.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, because the fragment can be removed
                        // between posting and running; this keeps swipeLayout and the adapter from
                        // being touched after removal.
                        if (!isAdded()) {
                            return;
                        }
                        swipeLayout.setRefreshing(false);
                        if (!ok) {
                            ToastUtils.show(R.string.Failed_to_get_group_chat_information);
                        }
                        loadGroups();
                    }
                });
            }
        });
    }

    private void loadGroups() {
        List<EMGroup> privateGroups = new ArrayList<EMGroup>();
        for (EMGroup group : EMClient.getInstance().groupManager().getAllGroups()) {
            // Public groups are dropped, since this tab lists only private groups.
            if (!group.isPublic()) {
                privateGroups.add(group);
            }
        }
        adapter.setGroups(privateGroups);
        adapter.notifyDataSetChanged();
    }
}
