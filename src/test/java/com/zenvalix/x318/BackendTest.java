package com.zenvalix.x318;

import static org.junit.Assert.assertTrue;

import com.zenvalix.x318.api.AccountApi;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.data.ApiClient;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.utils.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Base of the tests that run the app against the backend replacement on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(0);
        ApiClient.setBaseUrl(server.url());
    }

    /** Signs in with a phone and the SMS code the server sent, through the app's client; the session's user. */
    protected User loginAs(String phone) {
        AccountApi api = new AccountApi();
        api.sendVerifyCode(phone, null);
        assertTrue(Screens.await(() -> server.accounts.lastCode(phone) != null));
        api.phoneLogin(phone, server.accounts.lastCode(phone), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
            }
        });
        assertTrue(Screens.await(() -> UserSession.getInstance().isLoggedIn()
                && phone.equals(UserSession.getInstance().getUser().getCity())));
        return UserSession.getInstance().getUser();
    }

    /** Signs out whoever is signed in, then signs in with this phone. */
    protected User signIn(String phone) {
        UserSession.getInstance().logout();
        return loginAs(phone);
    }

    @After
    public void stopBackend() {
        server.stop();
    }
}
