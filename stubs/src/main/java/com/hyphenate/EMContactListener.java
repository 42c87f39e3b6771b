// Stand-in for the Hyphenate (Easemob) chat SDK (com.hyphenate): contact events of the logged-in
// user, limited to the one the app handles.
package com.hyphenate;

/**
 * Told about contact events of the logged-in user, on a background thread. Requests that arrived
 * while the user was offline are told after the next login.
 */
public interface EMContactListener {

    /** The user asks to become a contact of the logged-in user. */
    void onContactInvited(String username, String reason);
}
