package com.zenvalix.x318.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.tweet.TweetActivity;
import com.zenvalix.x318.utils.UserSession;

import org.junit.Test;

public class LoginByPhoneTest extends BackendTest {
    private static final String PHONE = "13800000001";

    private Activity openLogin() {
        return Screens.next(Screens.launch());
    }

    private void requestCode(Activity login) {
        ((EditText) login.findViewById(R.id.et_phone)).setText(PHONE);
        login.findViewById(R.id.tv_verify_code).performClick();
        assertTrue(Screens.await(() -> server.accounts.lastCode(PHONE) != null));
    }

    private void submit(Activity login, String code) {
        ((EditText) login.findViewById(R.id.et_code)).setText(code);
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
        login.findViewById(R.id.bt_phone_login).performClick();
    }

    @Test
    public void smsCodeLogsANewPhoneInToTheMainScreen() {
        Activity login = openLogin();
        requestCode(login);
        submit(login, server.accounts.lastCode(PHONE));
        Activity main = Screens.awaitNext(login);
        assertNotNull(main);
        assertEquals(TweetActivity.class, main.getClass());
        assertTrue(UserSession.getInstance().isLoggedIn());
    }
}
