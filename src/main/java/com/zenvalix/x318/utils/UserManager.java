package com.zenvalix.x318.utils;

import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.UserRepository;

import java.util.List;

/**
 * Users known to the app: the signed-in user's id and the local cache of other users, looked up
 * by their chat account (User.getRemark()).
 */
public class UserManager {

    private static final UserManager INSTANCE = new UserManager();

    public UserManager() {
    }

    public static UserManager getInstance() {
        return INSTANCE;
    }

    /**
     * The signed-in user's id, the same value as UserSession.getUserId().
     */
    public long getUserId() {
        return UserSession.getInstance().getUserId();
    }

    /**
     * The locally stored user whose chat account equals chatId (ignoring case), or null.
     */
    public static User getLocalUser(String chatId) {
        if (chatId == null) {
            return null;
        }
        List<User> users = DataManager.getInstance().getDaoSession().getUserDao().loadAll();
        for (User user : users) {
            if (chatId.equalsIgnoreCase(user.getRemark())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Fetches the user with the chat account chatId from the server and stores it locally, so
     * that getLocalUser finds it; callback (may be null) gets the user.
     */
    public void fetchUser(String chatId, ResultCallback callback) {
        new UserRepository().fetchByAccount(chatId, callback);
    }
}
