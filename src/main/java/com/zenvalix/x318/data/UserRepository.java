package com.zenvalix.x318.data;

import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.dao.TweetDao;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.dao.UserDao;
import com.zenvalix.x318.utils.UserSession;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Users: the local cache (greenDAO table USER, each user kept under its server id) and the
 * server's user calls. Users fetched from the server are stored, so the find* look-ups see them.
 * <p>
 * Server calls:
 * user/get {userId | account | number | email} -> User;
 * user/me {userId} -> User;
 * user/update {userId, user} -> User;
 * user/avatar {userId, isAvatar, image{name,data}} -> User;
 * user/relation {userId, targetId, relation} -> String.
 */
public class UserRepository {

    public UserRepository() {
    }

    // ---- local look-ups (null on a miss) ----

    /** The cached user with this server id. */
    public static User findById(Long serverId) {
        if (serverId == null) {
            return null;
        }
        return first(UserDao.Properties.UpdateTime.eq(serverId));
    }

    /** The cached user whose chat account (User.remark) equals this one, ignoring case. */
    public static User findByUsername(String username) {
        if (username == null) {
            return null;
        }
        List<User> users = Backend.db().getUserDao().queryBuilder()
                .where(UserDao.Properties.Remark.isNotNull()).list();
        for (User user : users) {
            if (username.equalsIgnoreCase(user.getRemark())) {
                return user;
            }
        }
        return null;
    }

    /** The cached user with this user number (User.lastLoginTime, shown as "ID"). */
    public static User findByUniqueId(long number) {
        return first(UserDao.Properties.LastLoginTime.eq(number));
    }

    /** The cached user with this e-mail address (kept in User.avatar). */
    public static User findByEmail(String email) {
        if (email == null) {
            return null;
        }
        return first(UserDao.Properties.Avatar.eq(email));
    }

    /** The newest cached tweet posted by this user, or null when there is none. */
    public static Tweet getLatestTweet(long userId) {
        List<Tweet> tweets = Backend.db().getTweetDao().queryBuilder()
                .where(TweetDao.Properties.CreatorId.eq(userId))
                .orderDesc(TweetDao.Properties.CreateTime)
                .limit(1).list();
        return tweets.isEmpty() ? null : tweets.get(0);
    }

    private static User first(org.greenrobot.greendao.query.WhereCondition condition) {
        List<User> users = Backend.db().getUserDao().queryBuilder().where(condition).limit(1).list();
        return users.isEmpty() ? null : users.get(0);
    }

    // ---- server ----

    /** The user with this server id; the result is a User. */
    public void fetchUser(Long serverId, ResultCallback callback) {
        get(Backend.body("userId", serverId), callback);
    }

    /** The user with this chat account; the result is a User. */
    public void fetchByAccount(String account, ResultCallback callback) {
        get(Backend.body("account", account), callback);
    }

    /** The user with this user number; the result is a User. */
    public void fetchByUniqueId(long number, ResultCallback callback) {
        get(Backend.body("number", number), callback);
    }

    /** The user with this e-mail address; the result is a User. */
    public void fetchByEmail(String email, ResultCallback callback) {
        get(Backend.body("email", email), callback);
    }

    /** The signed-in user's own profile; it also replaces the session's copy. */
    public void fetchUserInfo(final ResultCallback callback) {
        ApiClient.post("user/me", Backend.body("userId", Backend.currentUserId()), User.class,
                new StoringCallback(callback));
    }

    /**
     * Sends the user's profile (name, gender, birthday, city (token), signature (address), SOS
     * contacts (phone), ...) to the server; the result is the stored User.
     */
    public void updateUser(User user, ResultCallback callback) {
        ApiClient.post("user/update", Backend.body("userId", Backend.currentUserId(), "user", user),
                User.class, new StoringCallback(callback));
    }

    /** Uploads the image file as the user's avatar; the result is the User with the new avatar URL (email). */
    public void uploadAvatar(User user, String filePath, boolean isAvatar, ResultCallback callback) {
        Map<String, Object> image;
        try {
            image = Backend.file(filePath);
        } catch (IOException e) {
            Backend.failure(callback, e.getMessage());
            return;
        }
        Long userId = user != null && user.getUpdateTime() != null ? user.getUpdateTime() : Backend.currentUserId();
        ApiClient.post("user/avatar", Backend.body("userId", userId, "isAvatar", isAvatar, "image", image),
                User.class, new StoringCallback(callback));
    }

    /** Sets the signed-in user's relation to another user ("2" = unfollow); the result is a String. */
    public void updateRelation(long serverId, String relation, ResultCallback callback) {
        ApiClient.post("user/relation",
                Backend.body("userId", Backend.currentUserId(), "targetId", serverId, "relation", relation),
                String.class, callback);
    }

    private void get(Map<String, Object> body, ResultCallback callback) {
        ApiClient.post("user/get", body, User.class, new StoringCallback(callback));
    }

    /** Stores the User the server sent (and the session's copy when it is the signed-in user). */
    private static class StoringCallback implements ResultCallback {
        private final ResultCallback callback;

        StoringCallback(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object result) {
            User user = Backend.storeUser((User) result);
            if (user != null && user.getUpdateTime() != null
                    && user.getUpdateTime() == Backend.currentUserId()) {
                UserSession.getInstance().setUser(user);
            }
            Backend.success(callback, user);
        }

        @Override
        public void onFailure(String message) {
            Backend.failure(callback, message);
        }
    }
}
