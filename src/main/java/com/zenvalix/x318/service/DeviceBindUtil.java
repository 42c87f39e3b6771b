package com.zenvalix.x318.service;

import com.zenvalix.x318.dao.Account;
import com.zenvalix.x318.dao.AccountDao;
import com.zenvalix.x318.data.ApiClient;
import com.zenvalix.x318.data.Backend;
import com.zenvalix.x318.data.ResultCallback;

import java.util.List;

/**
 * The BC30 control box bound to the signed-in user: kept locally (greenDAO table ACCOUNT, one
 * row per user, Account.userId = the user's server id) and on the server.
 * <p>
 * Server calls:
 * device/get {userId} -> Account or null;
 * device/bind {userId, account} -> Account;
 * device/update {userId, account} -> Account;
 * device/unbind {userId, mac} -> null.
 */
public class DeviceBindUtil {

    public DeviceBindUtil() {
    }

    /** Whether the signed-in user has a bound control box. */
    public static boolean isBound() {
        return getAccount() != null;
    }

    /** The signed-in user's bound control box, or null. */
    public static Account getAccount() {
        List<Account> accounts = Backend.db().getAccountDao().queryBuilder()
                .where(AccountDao.Properties.UserId.eq(Backend.currentUserId())).limit(1).list();
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /** Binds the control box to the signed-in user; the result is the Account as stored. */
    public void bind(Account account, final ResultCallback callback) {
        ApiClient.post("device/bind", Backend.body("userId", Backend.currentUserId(), "account", account),
                Account.class, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Backend.success(callback, keep((Account) result));
                    }

                    @Override
                    public void onFailure(String message) {
                        Backend.failure(callback, message);
                    }
                });
    }

    /**
     * Takes the signed-in user's binding from the server into the local store (or removes the
     * local one when the server has none); the result is the Account or null.
     */
    public void bind(final ResultCallback callback) {
        if (Backend.currentUserId() == 0) {
            Backend.failure(callback, "not logged in");
            return;
        }
        ApiClient.post("device/get", Backend.body("userId", Backend.currentUserId()), Account.class,
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Backend.success(callback, keep((Account) result));
                    }

                    @Override
                    public void onFailure(String message) {
                        Backend.failure(callback, message);
                    }
                });
    }

    /**
     * Saves the changed record (firmware versions, helmet ext info, channel, private tone) on the
     * server and locally; the result is the Account.
     */
    public void saveAccount(final Account account, final ResultCallback callback) {
        ApiClient.post("device/update", Backend.body("userId", Backend.currentUserId(), "account", account),
                Account.class, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        if (account.getId() != null) {
                            Backend.db().getAccountDao().insertOrReplace(account);
                            Backend.success(callback, account);
                        } else {
                            Backend.success(callback, keep(account));
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        Backend.failure(callback, message);
                    }
                });
    }

    /** Unbinds the control box on the server and removes the local record. */
    public void unbind(Account account, final ResultCallback callback) {
        ApiClient.post("device/unbind", Backend.body("userId", Backend.currentUserId(), "mac", account.getMac()),
                null, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        keep(null);
                        Backend.success(callback, null);
                    }

                    @Override
                    public void onFailure(String message) {
                        Backend.failure(callback, message);
                    }
                });
    }

    /** Makes this the signed-in user's only local record (none for null). */
    private static Account keep(Account account) {
        AccountDao dao = Backend.db().getAccountDao();
        dao.deleteInTx(dao.queryBuilder().where(AccountDao.Properties.UserId.eq(Backend.currentUserId())).list());
        if (account != null) {
            account.setId(null);
            account.setUserId(Backend.currentUserId());
            dao.insert(account);
        }
        return account;
    }
}
