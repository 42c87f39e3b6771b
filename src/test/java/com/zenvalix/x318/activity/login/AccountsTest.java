/*
 * Runs account flows through the login screens against the test backend. They cover e-mail
 * registration followed by a password login that requires binding a phone with a server-sent code;
 * refusal of a taken e-mail, a wrong password and a taken phone; phone registration; a password
 * change in settings; and a session that survives a relaunch until logout. Verification codes are
 * read back from server.accounts.lastCode once the app has asked for them. openPasswordLogin
 * reaches the password screen from the launcher through the phone login, and register and
 * submitPassword fill in and submit its forms.
 */
package com.zenvalix.x318.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.person.SettingsActivity;
import com.zenvalix.x318.activity.tweet.TweetActivity;
import com.zenvalix.x318.api.AccountApi;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.utils.UserSession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Register, password login with phone binding, password change and logout, through the screens. */
public class AccountsTest extends BackendTest {
    private static final String EMAIL = "rider@example.com";
    private static final String PHONE = "13900000002";

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Polls until the latest toast's text equals the expected message, since the toast appears
     * only after the server replies.
     */
    private void awaitToast(String text) {
        assertTrue(text, Screens.await(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The password login screen, opened from the phone login as the user does. */
    private Activity openPasswordLogin() {
        // The launcher's first screen is the phone login, whose tv_to_login link opens the
        // password login.
        Activity phoneLogin = Screens.next(Screens.launch());
        phoneLogin.findViewById(R.id.tv_to_login).performClick();
        return Screens.next(phoneLogin);
    }

    private void submitPassword(Activity login, String account, String password) {
        type(login, R.id.ed_username, account);
        type(login, R.id.ed_password, password);
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
        Screens.click(root(login), "登录");
    }

    /** Registers by e-mail in RegistActivity; on success hands its result back to the login screen. */
    private boolean register(Activity login) {
        Screens.click(root(login), "注册");
        // The started intent is kept so the result can be delivered back to the login screen for
        // the same request.
        Intent started = shadowOf(login).getNextStartedActivity();
        Activity regist = Screens.start(started);
        type(regist, R.id.ed_username, EMAIL);
        type(regist, R.id.ed_password, "secret1");
        Screens.click(root(regist), "注册");
        // Returns false if neither a finish nor a toast appears; if only a toast appears, the
        // result is still passed back and false is returned.
        if (!Screens.await(() -> regist.isFinishing() || ShadowToast.getTextOfLatestToast() != null)) {
            return false;
        }
        // The registration screen's result code and intent are handed to the login screen by hand.
        shadowOf(login).receiveResult(started, shadowOf(regist).getResultCode(), shadowOf(regist).getResultIntent());
        return regist.isFinishing();
    }

    @Test
    public void registeredEmailLogsInAfterBindingAPhone() {
        Activity login = openPasswordLogin();
        assertTrue(register(login));
        // After registering, the login screen shows the e-mail in its username field, taken from
        // the returned result.
        assertEquals(EMAIL, ((EditText) login.findViewById(R.id.ed_username)).getText().toString());

        submitPassword(login, EMAIL, "secret1");
        // Logging in with an e-mail-only account opens a dialog with two text fields: the phone
        // first, then the code.
        assertTrue(Screens.await(() -> Screens.views(Screens.dialog(), EditText.class).size() == 2));
        View bind = Screens.dialog();
        Screens.views(bind, EditText.class).get(0).setText(PHONE);
        Screens.click(bind, "获取验证码");
        assertTrue(Screens.await(() -> server.accounts.lastCode(PHONE) != null));
        Screens.views(bind, EditText.class).get(1).setText(server.accounts.lastCode(PHONE));
        Screens.click(bind, "确定");

        assertEquals(TweetActivity.class, Screens.awaitNext(login).getClass());
        // The bound phone ends up in the session user's city field.
        assertEquals(PHONE, UserSession.getInstance().getUser().getCity());
    }

    @Test
    public void takenEmailAndWrongPasswordAreRefused() {
        Activity login = openPasswordLogin();
        assertTrue(register(login));
        // A second registration with the same e-mail fails without finishing the screen, and the
        // toast 该邮箱已注册 is shown.
        assertFalse(register(login));
        awaitToast("该邮箱已注册");

        submitPassword(login, EMAIL, "wrong-password");
        awaitToast("账号或密码错误");
        // A refused login leaves no session behind.
        assertFalse(UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void phoneRegistrationMakesAnAccountThatLogsInAndTakenPhonesAreRefused() {
        Activity login = openPasswordLogin();
        // Round 0 registers the phone and finishes the screen; round 1 repeats it with the same
        // phone and must be refused with 该手机号已注册.
        for (int round = 0; round < 2; round++) {
            Screens.click(root(login), "注册");
            Activity regist = Screens.next(login);
            Screens.click(root(regist), "手机号注册");
            Activity register = Screens.next(regist);
            type(register, R.id.ed_phone_number, PHONE);
            register.findViewById(R.id.send_code).performClick();
            assertTrue(Screens.await(() -> server.accounts.lastCode(PHONE) != null));
            type(register, R.id.ed_verify_code, server.accounts.lastCode(PHONE));
            type(register, R.id.ed_password, "secret2");
            Screens.click(root(register), "注册");
            if (round == 0) {
                assertTrue(Screens.await(register::isFinishing));
            } else {
                awaitToast("该手机号已注册");
            }
        }
        // The account made in round 0 logs in with its phone and password.
        submitPassword(login, PHONE, "secret2");
        assertEquals(TweetActivity.class, Screens.awaitNext(login).getClass());
    }

    @Test
    public void passwordChangeChecksTheOldOneAndTheNewOneWorksAtTheNextLogin() {
        // The account is registered and logged in through AccountApi directly, without screens;
        // the code request has no callback, so its arrival is detected on the server.
        AccountApi api = new AccountApi();
        api.sendVerifyCode(PHONE, null);
        assertTrue(Screens.await(() -> server.accounts.lastCode(PHONE) != null));
        // One-element arrays let the anonymous callbacks set a flag that the await lambdas can
        // read.
        final boolean[] registered = new boolean[1];
        api.phoneRegister(PHONE, server.accounts.lastCode(PHONE), "secret3", new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                registered[0] = true;
            }
        });
        assertTrue(Screens.await(() -> registered[0]));
        api.login(PHONE, "secret3", "0", null);
        assertTrue(Screens.await(() -> UserSession.getInstance().isLoggedIn()));

        Activity settings = Screens.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        settings.findViewById(R.id.item_edit_psw).performClick();
        Activity edit = Screens.next(settings);
        type(edit, R.id.ed_old_pwd, "not-it");
        type(edit, R.id.ed_new_pwd, "secret4");
        edit.findViewById(R.id.txt_confirm).performClick();
        // A wrong old password is refused with a toast, and the edit screen stays open.
        awaitToast("原密码错误");
        // Only the old password is retyped; the new one stays in its field from the first attempt.
        type(edit, R.id.ed_old_pwd, "secret3");
        edit.findViewById(R.id.txt_confirm).performClick();
        assertTrue(Screens.await(edit::isFinishing));

        final boolean[] loggedIn = new boolean[1];
        // Logging in with the new password shows the change was stored.
        api.login(PHONE, "secret4", "0", new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                loggedIn[0] = true;
            }
        });
        assertTrue(Screens.await(() -> loggedIn[0]));
    }

    @Test
    public void sessionSurvivesARestartAndLogoutReturnsToTheLogin() {
        // Logging in before the launch sends the launcher straight to TweetActivity.
        loginAs(PHONE);
        Activity launcher = Screens.launch();
        assertEquals(TweetActivity.class, Screens.next(launcher).getClass());

        Activity settings = Screens.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        Screens.click(root(settings), "退出登录");
        // Logout is confirmed with the dialog's quit_left button.
        Screens.click(Screens.dialog(), settings.getString(R.string.quit_left));
        assertEquals(LoginByPhoneActivity.class, Screens.awaitNext(settings).getClass());
        assertFalse(UserSession.getInstance().isLoggedIn());
        // A fresh launch after logout opens the phone login again, so no session is restored.
        assertEquals(LoginByPhoneActivity.class, Screens.next(Screens.launch()).getClass());
    }
}
