/*
 * Drives the phone login screen against the test backend. openLogin reaches the login screen as
 * the activity started after launch. requestCode types the fixed phone, taps for a code and waits
 * until the server has issued one. submit fills the code, ticks the agreement box and taps login.
 * The tests check that a correct code reaches the tweet screen, that wrong input is refused with a
 * toast, and what the WeChat button shows.
 */
package com.zenvalix.x318.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowToast;

public class LoginByPhoneTest extends BackendTest {
    private static final String PHONE = "13800000001";

    private Activity openLogin() {
        // The login screen is the activity started right after the launched one; Screens.next
        // returns that started activity.
        return Screens.next(Screens.launch());
    }

    private void requestCode(Activity login) {
        ((EditText) login.findViewById(R.id.et_phone)).setText(PHONE);
        login.findViewById(R.id.tv_verify_code).performClick();
        // Waiting until the server records a code makes the later lastCode(PHONE) calls return the
        // issued code instead of null.
        assertTrue(Screens.await(() -> server.accounts.lastCode(PHONE) != null));
    }

    private void submit(Activity login, String code) {
        ((EditText) login.findViewById(R.id.et_code)).setText(code);
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
        login.findViewById(R.id.bt_phone_login).performClick();
    }

    private void awaitToast(String text) {
        assertTrue(text, Screens.await(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void smsCodeLogsANewPhoneInToTheMainScreen() {
        Activity login = openLogin();
        requestCode(login);
        // Sends exactly the code the server issued, so this login is expected to succeed.
        submit(login, server.accounts.lastCode(PHONE));
        assertEquals(TweetActivity.class, Screens.awaitNext(login).getClass());
        assertTrue(UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void emptyPhoneWrongCodeAndExpiredCodeAreRefused() {
        Activity login = openLogin();
        // No code has been requested and the phone field is still empty, so the first refusal
        // expected is the empty phone-or-code toast.
        submit(login, "123456");
        awaitToast(login.getString(R.string.phone_code_not_null));

        requestCode(login);
        String code = server.accounts.lastCode(PHONE);
        // Picks a code certain to differ from the issued one: if the server issued "000000", the
        // test sends "000001", otherwise it sends "000000".
        submit(login, code.equals("000000") ? "000001" : "000000");
        awaitToast("验证码错误");

        // Moves the server's clock six minutes ahead, so the issued code, though correct, is now
        // refused as expired; the test relies on the validity window being shorter than six
        // minutes.
        server.accounts.now = System.currentTimeMillis() + 6 * 60 * 1000;
        submit(login, code);
        awaitToast("验证码已过期");
        assertFalse(UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void weChatLoginSaysTheAppIsNotInstalled() {
        Activity login = openLogin();
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
        // The WeChat button is found by its visible label anywhere in the window's view tree.
        Screens.click(login.getWindow().getDecorView(), "微信登录");
        awaitToast(login.getString(R.string.not_install_wechat));
    }
}
