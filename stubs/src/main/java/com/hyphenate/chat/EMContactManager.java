// Stand-in for the Hyphenate (Easemob) chat SDK (com.hyphenate.chat): contacts of the logged-in
// user, kept in memory per user. With no other client to answer, a contact request stays pending.
package com.hyphenate.chat;

import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMContactManager {

    private final EMClient client;
    /** Contacts of each user. */
    private final Map<String, Set<String>> contacts = new HashMap<String, Set<String>>();
    /** Contact requests each user has sent and that are not answered yet. */
    private final Map<String, Set<String>> sentRequests = new HashMap<String, Set<String>>();
    /** Blacklist of each user. */
    private final Map<String, Set<String>> blacklists = new HashMap<String, Set<String>>();

    EMContactManager(EMClient client) {
        this.client = client;
    }

    /** Sends a contact request to the user; the request stays pending until answered. */
    public synchronized void addContact(String toAddUsername, String reason)
            throws HyphenateException {
        String user = client.requireUser();
        String name = requireName(toAddUsername);
        if (name.equals(user)) {
            throw new HyphenateException(EMError.USER_ILLEGAL_ARGUMENT, "can't add yourself");
        }
        if (!of(contacts, user).contains(name)) {
            of(sentRequests, user).add(name);
        }
    }

    /** Removes the user from the contacts, and withdraws a pending request to the user. */
    public synchronized void deleteContact(String username) throws HyphenateException {
        String user = client.requireUser();
        String name = requireName(username);
        of(contacts, user).remove(name);
        of(sentRequests, user).remove(name);
    }

    /** The current user's blacklist; empty when nobody is logged in. */
    public synchronized List<String> getBlackListUsernames() {
        String user = client.currentUser();
        if (user == null) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(of(blacklists, user));
    }

    private static String requireName(String username) throws HyphenateException {
        if (username == null || username.trim().isEmpty()) {
            throw new HyphenateException(EMError.INVALID_USER_NAME, "invalid user name");
        }
        return EMClient.normalize(username);
    }

    private static Set<String> of(Map<String, Set<String>> map, String user) {
        Set<String> set = map.get(user);
        if (set == null) {
            set = new LinkedHashSet<String>();
            map.put(user, set);
        }
        return set;
    }
}
