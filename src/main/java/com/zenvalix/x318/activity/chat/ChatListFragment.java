/*
 * Fills a list of EaseUser rows: two placeholder users whose usernames are fixed keys, then the
 * contacts from AccountResolver except those on the chat SDK's blacklist, sorted by index letter.
 * onItemClick uses those keys to tell the placeholder rows from friends and opens the matching
 * screen. A friend's username is passed as the chat's "userId" extra with no chatType, so the chat
 * opens as a chat with one user. Rows are drawn by ArrayAdapter's default view, which shows each
 * EaseUser's toString.
 */
package com.zenvalix.x318.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseFragment;
import com.zenvalix.x318.db.AccountResolver;
import com.zenvalix.x318.utils.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The friend list: a "new friends" row (friend requests), a "groups" row (the private groups),
 * then the friends sorted by the index letter of their names. A friend opens the chat with them.
 * Reloaded on every resume, since friends are added and removed on other screens.
 */
public class ChatListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /** Keys of the two fixed rows, as in the contact map's placeholder entries. */
    private static final String ITEM_NEW_FRIENDS = "item_new_friends";
    private static final String ITEM_GROUPS = "item_groups";

    /**
     * Shared with the adapter; loadContacts clears it and refills it in place.
     */
    private final List<EaseUser> rows = new ArrayList<EaseUser>();
    private ArrayAdapter<EaseUser> adapter;

    public ChatListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment_chat_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.chat_contact_list);
        adapter = new ArrayAdapter<EaseUser>(inflater.getContext(), android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadContacts();
    }

    private void loadContacts() {
        rows.clear();
        EaseUser newFriends = new EaseUser(ITEM_NEW_FRIENDS);
        // The first row's label marks pending friend requests whenever the session reports an
        // unread invite.
        newFriends.setNickname(UserSession.getInstance().hasUnreadInvite() ? "新的朋友 (有新请求)" : "新的朋友");
        rows.add(newFriends);
        EaseUser groups = new EaseUser(ITEM_GROUPS);
        groups.setNickname(getString(R.string.private_group));
        rows.add(groups);
        List<String> blackList = EMClient.getInstance().contactManager().getBlackListUsernames();
        List<EaseUser> contacts = new ArrayList<EaseUser>();
        for (EaseUser user : AccountResolver.getContactList().values()) {
            // Blacklisted usernames are left out of the list even when they are in the contact
            // map.
            if (!blackList.contains(user.getUsername())) {
                contacts.add(user);
            }
        }
        // By index letter with "#" last, then by name within a letter.
        Collections.sort(contacts, new Comparator<EaseUser>() {
            @Override
            public int compare(EaseUser left, EaseUser right) {
                String l = left.getInitialLetter();
                String r = right.getInitialLetter();
                // Equal letters fall back to the nickname, e.g. two "B" entries Bob and Ben sort
                // as Ben, then Bob.
                if (l.equals(r)) {
                    return left.getNick().compareTo(right.getNick());
                }
                // When exactly one side is "#", that side goes last: "#" against "A" returns 1,
                // although "#" sorts before "A" as a plain string.
                if ("#".equals(l)) {
                    return 1;
                }
                if ("#".equals(r)) {
                    return -1;
                }
                return l.compareTo(r);
            }
        });
        rows.addAll(contacts);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 and 1 are always the two fixed rows, because loadContacts adds them before
        // the contacts.
        String username = rows.get(position).getUsername();
        Intent intent;
        if (ITEM_NEW_FRIENDS.equals(username)) {
            intent = new Intent(getActivity(), NewFriendsMsgActivity.class);
        } else if (ITEM_GROUPS.equals(username)) {
            intent = new Intent(getActivity(), PrivateGroupListActivity.class);
        } else {
            intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtra("userId", username);
        }
        startActivity(intent);
    }
}
