package com.zenvalix.x318.db;

import com.hyphenate.easeui.domain.EaseUser;
import com.zenvalix.x318.dao.Friend;
import com.zenvalix.x318.dao.FriendDao;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.data.Backend;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * The signed-in user's friends and the naming of chat accounts. The friend list is the local
 * table FRIEND (one row per friend, id = the friend's server user id), whose users are in the
 * local user cache; a friend's chat account is User.remark. The chat service keeps accounts in
 * lower case, the app server in upper case.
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
