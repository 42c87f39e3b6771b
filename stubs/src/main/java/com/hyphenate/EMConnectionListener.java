// Stand-in for the Hyphenate (Easemob) chat SDK (com.hyphenate): connection state listener.
package com.hyphenate;

/**
 * Told when the client gets connected (after a login) or loses the connection. Called on a
 * background thread.
 */
public interface EMConnectionListener {

    void onConnected();

    /**
     * @param error one of the {@link EMError} codes, e.g. {@link EMError#USER_REMOVED}
     */
    void onDisconnected(int error);
}
