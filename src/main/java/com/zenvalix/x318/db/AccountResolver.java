package com.zenvalix.x318.db;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.exceptions.HyphenateException;
import com.zenvalix.x318.dao.Friend;
import com.zenvalix.x318.dao.FriendDao;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.data.Backend;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.ThreadUtils;
import com.zenvalix.x318.utils.UserManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The signed-in user's friends and the naming of chat accounts. The friend list is the local
 * table FRIEND (one row per friend, id = the friend's server user id), whose users are in the
 * local user cache; a friend's chat account is User.remark. The chat service keeps accounts in
 * lower case, the app server in upper case. The friends are the chat contacts: syncFriends
 * fills the table after each chat login and after a friend request was accepted.
 */
public class AccountResolver {

    private static final AccountResolver INSTANCE = new AccountResolver();

    private AccountResolver() {
    }

    public static AccountResolver getInstance() {
        return INSTANCE;
    }

    /** The account as the app server knows it (upper case), or null for null. */
    public static String resolveAccount(String account) {
        return account == null ? null : account.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * The friends as chat contacts, keyed by their chat account in lower case; a synchronized
     * map (callers iterate it while holding its lock).
     */
    public static Map<String, EaseUser> getContactList() {
        Map<String, EaseUser> contacts = new Hashtable<String, EaseUser>();
        for (Friend friend : Backend.db().getFriendDao().loadAll()) {
            User user = Backend.db().getUserDao().load(friend.getId());
            if (user == null || user.getRemark() == null) {
                continue;
            }
            String username = user.getRemark().toLowerCase(Locale.ROOT);
            EaseUser contact = new EaseUser(username);
            contact.setNickname(user.getName());
            contact.setAvatar(user.getEmail());
            contacts.put(username, contact);
        }
        return contacts;
    }

    /**
     * Makes the friends the signed-in user's chat contacts, on a worker thread: contacts whose
     * user is cached become friends at once, the others once their user has been fetched.
     */
    public void syncFriends() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                List<String> contacts;
                try {
                    contacts = EMClient.getInstance().contactManager().getAllContactsFromServer();
                } catch (HyphenateException e) {
                    LogUtils.logError("AccountResolver", e);
                    return;
                }
                final List<Friend> friends = new ArrayList<Friend>();
                List<String> unknown = new ArrayList<String>();
                for (String account : contacts) {
                    User user = UserManager.getLocalUser(account);
                    if (user != null) {
                        friends.add(new Friend(user.getId()));
                    } else {
                        unknown.add(account);
                    }
                }
                Backend.db().runInTx(new Runnable() {
                    @Override
                    public void run() {
                        Backend.db().getFriendDao().deleteAll();
                        Backend.db().getFriendDao().insertOrReplaceInTx(friends);
                    }
                });
                for (String account : unknown) {
                    new UserManager().fetchUser(account, new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            if (result != null) {
                                Backend.db().getFriendDao().insertOrReplace(new Friend(((User) result).getId()));
                            }
                        }
                    });
                }
            }
        });
    }

    /** Whether the user with this chat account (any case) is a friend. */
    public boolean isFriend(String account) {
        return findFriend(account) != null;
    }

    /** Removes the user with this chat account (any case) from the friends. */
    public void removeFriend(String account) {
        Friend friend = findFriend(account);
        if (friend != null) {
            Backend.db().getFriendDao().delete(friend);
        }
    }

    private static Friend findFriend(String account) {
        if (account == null) {
            return null;
        }
        FriendDao friends = Backend.db().getFriendDao();
        for (Friend friend : friends.loadAll()) {
            User user = Backend.db().getUserDao().load(friend.getId());
            if (user != null && account.equalsIgnoreCase(user.getRemark())) {
                return friend;
            }
        }
        return null;
    }
}
