// Stand-in for the Hyphenate (Easemob) chat SDK (com.hyphenate.chat): the client entry point.
// The chat server can't be had, so the stand-in is both client and server: contacts, groups and
// messages live in memory for the life of the process, and login sets the current user (who then
// gets the contact requests that came while offline).
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EMClient {

    private static final EMClient INSTANCE = new EMClient();

    private final EMContactManager contactManager = new EMContactManager(this);
    private final EMGroupManager groupManager = new EMGroupManager(this);
    private final EMChatManager chatManager = new EMChatManager(this);
    private final List<EMConnectionListener> connectionListeners =
            new CopyOnWriteArrayList<EMConnectionListener>();

    /** Runs the asynchronous work; callbacks therefore arrive on a background thread. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "EMClient-worker");
            t.setDaemon(true);
            return t;
        }
    });

    /** Lower-cased user name of the logged-in account, or null. */
    private volatile String currentUser;

    private EMClient() {
    }

    public static EMClient getInstance() {
        return INSTANCE;
    }

    /**
     * Logs in asynchronously. User names are case-insensitive and kept lower-cased, as the chat
     * server does. Fails with USER_ALREADY_LOGIN while another login is active.
     */
    public void login(final String username, final String password, final EMCallBack callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String error;
                if (username == null || username.trim().isEmpty()) {
                    code = EMError.INVALID_USER_NAME;
                    error = "invalid user name";
                } else if (password == null || password.isEmpty()) {
                    code = EMError.INVALID_PASSWORD;
                    error = "invalid password";
                } else {
                    synchronized (EMClient.this) {
                        if (currentUser != null) {
                            code = EMError.USER_ALREADY_LOGIN;
                            error = "user " + currentUser + " is already logged in";
                        } else {
                            currentUser = normalize(username);
                            code = EMError.EM_NO_ERROR;
                            error = null;
                        }
                    }
                }
                if (code != EMError.EM_NO_ERROR) {
                    if (callback != null) {
                        callback.onError(code, error);
                    }
                    return;
                }
                // Contact requests that came while the user was offline.
                contactManager.deliverInvitations();
                if (callback != null) {
                    callback.onSuccess();
                }
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onConnected();
                }
            }
        });
    }

    /**
     * Logs out synchronously: there is no current user afterwards.
     *
     * @return {@link EMError#EM_NO_ERROR}
     */
    public synchronized int logout(boolean unbindToken) {
        currentUser = null;
        return EMError.EM_NO_ERROR;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    // ---- shared by the managers ----

    String currentUser() {
        return currentUser;
    }

    /** The current user, or USER_NOT_LOGIN when nobody is logged in. */
    String requireUser() throws HyphenateException {
        String user = currentUser;
        if (user == null) {
            throw new HyphenateException(EMError.USER_NOT_LOGIN, "user is not logged in");
        }
        return user;
    }

    void runAsync(Runnable task) {
        worker.execute(task);
    }

    static String normalize(String username) {
        return username.trim().toLowerCase(Locale.ROOT);
    }
}
