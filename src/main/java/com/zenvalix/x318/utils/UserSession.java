package com.zenvalix.x318.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.dao.User;

/**
 * The signed-in user and the app's per-user state, kept in SharedPreferences so it survives a
 * restart. Nothing is cached in memory: every call reads the preferences of
 * MainApplication.getAppContext().
 * <ul>
 * <li>user: the dao.User as JSON; userId: the id the app files local records under;
 * serverId: the user's id on the server; account: the name typed at login; password: the chat
 * password; username is the chat account, i.e. User.getRemark().</li>
 * <li>last position, city and city code of the phone (written by the location code);</li>
 * <li>the current tweet (ride) and the notification flags.</li>
 * </ul>
 */
public final class UserSession {

    private static final String PREFS = "user_session";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_USER = "user";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_SERVER_ID = "server_id";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_CITY = "city";
    private static final String KEY_CITY_CODE = "city_code";
    private static final String KEY_CURRENT_TWEET_ID = "current_tweet_id";
    private static final String KEY_HAS_NOTIFY = "has_notify";
    private static final String KEY_HAS_MESSAGE_NOTIFY = "has_message_notify";
    private static final String KEY_NOTIFY_PAGE_OPEN = "notify_page_open";
    private static final String KEY_HAS_UNREAD_INVITE = "has_unread_invite";

    private static final UserSession INSTANCE = new UserSession();

    private UserSession() {
    }

    public static UserSession getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a session for the user who just signed in. The account is kept after logout (the
     * login screen offers it again).
     */
    public void login(User user, long userId, long serverId, String account, String password) {
        prefs().edit()
                .putBoolean(KEY_LOGGED_IN, true)
                .putString(KEY_USER, user == null ? null : JsonUtils.toJson(user))
                .putLong(KEY_USER_ID, userId)
                .putLong(KEY_SERVER_ID, serverId)
                .putString(KEY_ACCOUNT, account == null ? "" : account)
                .putString(KEY_PASSWORD, password == null ? "" : password)
                .apply();
    }

    /**
     * Replaces the stored user, e.g. after the profile was edited.
     */
    public void setUser(User user) {
        prefs().edit().putString(KEY_USER, user == null ? null : JsonUtils.toJson(user)).apply();
    }

    /**
     * Ends the session: user, ids, password, current tweet and flags are removed; the account
     * and the last position stay.
     */
    public void logout() {
        prefs().edit()
                .putBoolean(KEY_LOGGED_IN, false)
                .remove(KEY_USER)
                .remove(KEY_USER_ID)
                .remove(KEY_SERVER_ID)
                .remove(KEY_PASSWORD)
                .remove(KEY_CURRENT_TWEET_ID)
                .remove(KEY_HAS_NOTIFY)
                .remove(KEY_HAS_MESSAGE_NOTIFY)
                .remove(KEY_NOTIFY_PAGE_OPEN)
                .remove(KEY_HAS_UNREAD_INVITE)
                .apply();
    }

    public boolean isLoggedIn() {
        return prefs().getBoolean(KEY_LOGGED_IN, false);
    }

    /**
     * The signed-in user, or null when nobody is signed in.
     */
    public User getUser() {
        return JsonUtils.fromJson(prefs().getString(KEY_USER, null), User.class);
    }

    public long getUserId() {
        return prefs().getLong(KEY_USER_ID, 0L);
    }

    public long getServerId() {
        return prefs().getLong(KEY_SERVER_ID, 0L);
    }

    /**
     * The account typed at the last login; "" when none.
     */
    public String getAccount() {
        return prefs().getString(KEY_ACCOUNT, "");
    }

    /**
     * The chat account of the signed-in user (User.getRemark()); "" when none.
     */
    public String getUsername() {
        User user = getUser();
        String remark = user == null ? null : user.getRemark();
        return remark == null ? "" : remark;
    }

    /**
     * The chat password of the signed-in user; "" when none.
     */
    public String getPassword() {
        return prefs().getString(KEY_PASSWORD, "");
    }

    public double getLatitude() {
        return Double.longBitsToDouble(prefs().getLong(KEY_LATITUDE, Double.doubleToLongBits(0)));
    }

    public void setLatitude(double latitude) {
        prefs().edit().putLong(KEY_LATITUDE, Double.doubleToLongBits(latitude)).apply();
    }

    public double getLongitude() {
        return Double.longBitsToDouble(prefs().getLong(KEY_LONGITUDE, Double.doubleToLongBits(0)));
    }

    public void setLongitude(double longitude) {
        prefs().edit().putLong(KEY_LONGITUDE, Double.doubleToLongBits(longitude)).apply();
    }

    /**
     * The city the phone was last located in; "" when unknown.
     */
    public String getCity() {
        return prefs().getString(KEY_CITY, "");
    }

    public void setCity(String city) {
        prefs().edit().putString(KEY_CITY, city == null ? "" : city).apply();
    }

    /**
     * The map city code of the last located city; "" when unknown.
     */
    public String getCityCode() {
        return prefs().getString(KEY_CITY_CODE, "");
    }

    public void setCityCode(String cityCode) {
        prefs().edit().putString(KEY_CITY_CODE, cityCode == null ? "" : cityCode).apply();
    }

    /**
     * Local id of the tweet (ride) the user currently takes part in; 0 when none.
     */
    public long getCurrentTweetId() {
        return prefs().getLong(KEY_CURRENT_TWEET_ID, 0L);
    }

    public void setCurrentTweetId(long tweetId) {
        prefs().edit().putLong(KEY_CURRENT_TWEET_ID, tweetId).apply();
    }

    /** Unread notifications exist. */
    public boolean hasNotify() {
        return prefs().getBoolean(KEY_HAS_NOTIFY, false);
    }

    public void setHasNotify(boolean hasNotify) {
        prefs().edit().putBoolean(KEY_HAS_NOTIFY, hasNotify).apply();
    }

    /** Unread chat messages exist. */
    public boolean hasMessageNotify() {
        return prefs().getBoolean(KEY_HAS_MESSAGE_NOTIFY, false);
    }

    public void setHasMessageNotify(boolean hasMessageNotify) {
        prefs().edit().putBoolean(KEY_HAS_MESSAGE_NOTIFY, hasMessageNotify).apply();
    }

    /** The notification screen is showing. */
    public boolean isNotifyPageOpen() {
        return prefs().getBoolean(KEY_NOTIFY_PAGE_OPEN, false);
    }

    public void setNotifyPageOpen(boolean open) {
        prefs().edit().putBoolean(KEY_NOTIFY_PAGE_OPEN, open).apply();
    }

    /** Unread friend invitations exist. */
    public boolean hasUnreadInvite() {
        return prefs().getBoolean(KEY_HAS_UNREAD_INVITE, false);
    }

    public void setHasUnreadInvite(boolean hasUnreadInvite) {
        prefs().edit().putBoolean(KEY_HAS_UNREAD_INVITE, hasUnreadInvite).apply();
    }

    private static SharedPreferences prefs() {
        return MainApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
