// Stand-in for the Hyphenate (Easemob) chat SDK (com.hyphenate.chat): contacts and contact
// requests, kept in memory for every user (the chat server's side). Contacts are mutual: a request
// stays pending until its receiver accepts or declines it; it reaches the receiver's contact
// listener once, when the receiver is logged in.
package com.hyphenate.chat;

import com.hyphenate.EMContactListener;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMContactManager {

    /** A contact request not answered yet. */
    private static class Request {
        final String from;
        final String to;
        String reason;
        /** Handed to the receiver's contact listener. */
        boolean delivered;

        Request(String from, String to, String reason) {
            this.from = from;
            this.to = to;
            this.reason = reason;
        }
    }

    private final EMClient client;
    /** Contacts of each user. */
    private final Map<String, Set<String>> contacts = new HashMap<String, Set<String>>();
    /** Pending requests, oldest first. */
    private final List<Request> requests = new ArrayList<Request>();
    /** Blacklist of each user. */
    private final Map<String, Set<String>> blacklists = new HashMap<String, Set<String>>();
    private volatile EMContactListener listener;

    EMContactManager(EMClient client) {
        this.client = client;
    }

    /**
     * Sends a contact request to the user; it stays pending until answered. Sending it again
     * while it is pending only replaces the reason.
     */
    public synchronized void addContact(String toAddUsername, String reason)
            throws HyphenateException {
        String user = client.requireUser();
        String name = requireName(toAddUsername);
        if (name.equals(user)) {
            throw new HyphenateException(EMError.USER_ILLEGAL_ARGUMENT, "can't add yourself");
        }
        if (of(contacts, user).contains(name)) {
            return;
        }
        Request request = find(user, name);
        if (request != null) {
            request.reason = reason;
        } else {
            requests.add(new Request(user, name, reason));
        }
    }

    /** Ends the contact on both sides, and withdraws a pending request to the user. */
    public synchronized void deleteContact(String username) throws HyphenateException {
        String user = client.requireUser();
        String name = requireName(username);
        of(contacts, user).remove(name);
        of(contacts, name).remove(user);
        Request request = find(user, name);
        if (request != null) {
            requests.remove(request);
        }
    }

    /** Accepts the user's pending request: both become contacts of each other. */
    public synchronized void acceptInvitation(String username) throws HyphenateException {
        String user = client.requireUser();
        String name = requireName(username);
        requests.remove(requireRequest(name, user));
        of(contacts, user).add(name);
        of(contacts, name).add(user);
    }

    /** Declines the user's pending request. */
    public synchronized void declineInvitation(String username) throws HyphenateException {
        String user = client.requireUser();
        requests.remove(requireRequest(requireName(username), user));
    }

    /** The logged-in user's contacts, in the order they were made. */
    public synchronized List<String> getAllContactsFromServer() throws HyphenateException {
        return new ArrayList<String>(of(contacts, client.requireUser()));
    }

    /** The current user's blacklist; empty when nobody is logged in. */
    public synchronized List<String> getBlackListUsernames() {
        String user = client.currentUser();
        if (user == null) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(of(blacklists, user));
    }

    /** Replaces the listener; requests waiting for the logged-in user are told to it. */
    public void setContactListener(EMContactListener listener) {
        this.listener = listener;
        client.runAsync(new Runnable() {
            @Override
            public void run() {
                deliverInvitations();
            }
        });
    }

    /** Tells the listener the requests to the logged-in user it wasn't told yet (on the worker). */
    void deliverInvitations() {
        EMContactListener target = listener;
        if (target == null) {
            return;
        }
        List<Request> undelivered = new ArrayList<Request>();
        synchronized (this) {
            String user = client.currentUser();
            for (Request request : requests) {
                if (request.to.equals(user) && !request.delivered) {
                    request.delivered = true;
                    undelivered.add(request);
                }
            }
        }
        for (Request request : undelivered) {
            target.onContactInvited(request.from, request.reason);
        }
    }

    private Request find(String from, String to) {
        for (Request request : requests) {
            if (request.from.equals(from) && request.to.equals(to)) {
                return request;
            }
        }
        return null;
    }

    private Request requireRequest(String from, String to) throws HyphenateException {
        Request request = find(from, to);
        if (request == null) {
            throw new HyphenateException(EMError.USER_ILLEGAL_ARGUMENT,
                    "no contact request from " + from);
        }
        return request;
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
