package com.zenvalix.x318.api;

import android.content.Context;
import android.content.Intent;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.data.ApiClient;
import com.zenvalix.x318.data.Backend;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.db.AccountResolver;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.UserSession;

import cn.jpush.android.api.JPushInterface;

/**
 * Accounts: sign-in (account and password, phone and SMS code, third-party platform),
 * registration, phone binding, SMS codes, password change and sign-out.
 * <p>
 * A sign-in answers with the User; the client keeps it in the local user cache. While the user
 * has no phone bound (User.city null, "" or "0") the session is not started: the screen binds a
 * phone with bindPhone on the same AccountApi and signs in again. Otherwise the session starts:
 * UserSession (local id = server id), the chat login with the user's chat account
 * (User.remark) and the chat password the server hands out, and the push alias.
 * <p>
 * Server calls:
 * account/login {account, password, phone} -> {user, chatPassword};
 * account/phoneLogin {phone, code} -> {user, chatPassword};
 * account/thirdLogin {platform, openId, unionId, nickname, iconUrl, city, gender, phone} -> {user, chatPassword};
 * account/register {user, password, type} -> User;
 * account/phoneRegister {phone, code, password} -> User;
 * account/bindPhone {userId, phone, code} -> null;
 * account/sendCode {phone} -> null;
 * account/changePassword {userId, oldPassword, newPassword} -> null;
 * account/logout {userId} -> null.
 */
public class AccountApi {

    /**
     * The login screen opened by logout, named by its class name so that the backend client
     * does not depend on the screens' classes.
     */
    private static final String LOGIN_ACTIVITY = "com.zenvalix.x318.activity.login.LoginByPhoneActivity";

    /** Server id of the user who signed in last through this object while no phone was bound. */
    private long pendingUserId;

    public AccountApi() {
    }

    /** Signs in with account (e-mail) and password; phone is "0" unless one was just bound. The result is the User. */
    public void login(final String account, String password, String phone, ResultCallback callback) {
        ApiClient.post("account/login", Backend.body("account", account, "password", password, "phone", phone),
                LoginReply.class, new LoginCallback(account, callback));
    }

    /** Signs in with a phone number and its SMS code. The result is the User. */
    public void phoneLogin(String phone, String code, ResultCallback callback) {
        ApiClient.post("account/phoneLogin", Backend.body("phone", phone, "code", code),
                LoginReply.class, new LoginCallback(phone, callback));
    }

    /**
     * Signs in with a third-party platform (1 WeChat, 2 QQ, 3 Weibo) and the profile it gave;
     * gender 1 male, 2 female; phone "0" unless one was just bound. The result is the User.
     */
    public void thirdPartyLogin(int platform, String openId, String unionId, String nickname, String iconUrl,
                                String city, int gender, String phone, ResultCallback callback) {
        ApiClient.post("account/thirdLogin", Backend.body("platform", platform, "openId", openId,
                        "unionId", unionId, "nickname", nickname, "iconUrl", iconUrl, "city", city,
                        "gender", gender, "phone", phone),
                LoginReply.class, new LoginCallback(null, callback));
    }

    /** Creates an account (the e-mail address is in User.avatar); the result is the new User. */
    public void register(User user, String password, int type, ResultCallback callback) {
        ApiClient.post("account/register", Backend.body("user", user, "password", password, "type", type),
                User.class, callback);
    }

    /** Creates an account for a phone number (with its SMS code) and a password; the result is the new User. */
    public void phoneRegister(String phone, String code, String password, ResultCallback callback) {
        ApiClient.post("account/phoneRegister", Backend.body("phone", phone, "code", code, "password", password),
                User.class, callback);
    }

    /** Binds a phone number (with its SMS code) to the user who is signing in. */
    public void bindPhone(String phone, String code, ResultCallback callback) {
        long userId = pendingUserId != 0 ? pendingUserId : Backend.currentUserId();
        ApiClient.post("account/bindPhone", Backend.body("userId", userId, "phone", phone, "code", code),
                null, callback);
    }

    /** Has the server send an SMS code to the phone number. */
    public void sendVerifyCode(String phone, ResultCallback callback) {
        ApiClient.post("account/sendCode", Backend.body("phone", phone), null, callback);
    }

    public void changePassword(String oldPassword, String newPassword, ResultCallback callback) {
        ApiClient.post("account/changePassword", Backend.body("userId", Backend.currentUserId(),
                "oldPassword", oldPassword, "newPassword", newPassword), null, callback);
    }

    /**
     * Signs out: tells the server, ends the session, the chat login and the push alias, and opens
     * the login screen as a new task.
     */
    public static void logout() {
        Context context = MainApplication.getAppContext();
        ApiClient.post("account/logout", Backend.body("userId", Backend.currentUserId()), null, null);
        UserSession.getInstance().logout();
        EMClient.getInstance().logout(true);
        JPushInterface.setAlias(context, "", null);
        Intent intent = new Intent();
        intent.setClassName(context, LOGIN_ACTIVITY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private static boolean hasPhone(User user) {
        String marker = user.getCity();
        return marker != null && marker.length() > 0 && !marker.equals("0");
    }

    /** Starts the session of a user who signed in with a bound phone. */
    private static void startSession(User user, String account, String chatPassword) {
        UserSession.getInstance().login(user, user.getId(), user.getUpdateTime(), account, chatPassword);
        EMClient.getInstance().logout(true);
        EMClient.getInstance().login(user.getRemark(), chatPassword, new EMCallBack() {
            @Override
            public void onSuccess() {
                LogUtils.log("AccountApi", "chat login done");
                AccountResolver.getInstance().syncFriends();
            }

            @Override
            public void onError(int code, String error) {
                LogUtils.log("AccountApi", "chat login failed: " + code + " " + error);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        JPushInterface.setAlias(MainApplication.getAppContext(), Long.toString(user.getId()), null);
    }

    /** Answer of the sign-in calls. */
    private static class LoginReply {
        User user;
        String chatPassword;
    }

    private class LoginCallback implements ResultCallback {
        private final String account;
        private final ResultCallback callback;

        LoginCallback(String account, ResultCallback callback) {
            this.account = account;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object result) {
            LoginReply reply = (LoginReply) result;
            if (reply == null || reply.user == null || reply.user.getUpdateTime() == null) {
                Backend.failure(callback, "no user");
                return;
            }
            User user = Backend.storeUser(reply.user);
            if (hasPhone(user)) {
                pendingUserId = 0;
                startSession(user, account != null ? account : user.getRemark(), reply.chatPassword);
            } else {
                pendingUserId = user.getUpdateTime();
            }
            Backend.success(callback, user);
        }

        @Override
        public void onFailure(String message) {
            Backend.failure(callback, message);
        }
    }
}
