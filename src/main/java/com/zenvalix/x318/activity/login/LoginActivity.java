/*
 * Runs the login screen, which offers an account and password form plus WeChat, QQ and Sina Weibo
 * sign-in through UMShareAPI, and every route first requires the agreement checkbox to be ticked.
 * Each route ends in an AccountApi call. When the returned User has an empty city or the literal
 * "0", the user is asked for text of the form "phone/verifyCode". AccountApi.bindPhone is then
 * called, and the same login call is repeated with the entered phone before TweetActivity is
 * started as a fresh task. The phone field is shared across all these flows, and onActivityResult
 * both forwards results to the share SDK and fills the username from the register screen.
 */
package com.zenvalix.x318.activity.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvalix.x318.ActivityHooks;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.SimpleWebActivity;
import com.zenvalix.x318.activity.tweet.TweetActivity;
import com.zenvalix.x318.api.AccountApi;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.EditTextDialog;
import com.zenvalix.x318.widget.InputDialogBuilder;
import com.zenvalix.x318.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * The public handlers that take a single View have the signature Android requires for
 * android:onClick layout attributes, and nothing in this class calls them directly.
 */
public class LoginActivity extends FragmentActivity {
    private EditText usernameEdit;
    private EditText passwordEdit;
    /**
     * Toggles whether the password is shown in plain text, and is visible only while the password
     * field holds at least one character.
     */
    private CheckBox showPasswordCheckBox;
    private TextView agreementText;
    private TextView privacyText;
    /**
     * Must be checked before the password login or any of the three third-party logins proceeds;
     * otherwise a toast is shown and nothing is sent.
     */
    private CheckBox agreeCheckBox;
    /**
     * Stays null until a third-party login button is tapped, which is why onActivityResult checks
     * it before forwarding results.
     */
    private UMShareAPI shareApi;
    /**
     * Visible only while the username field is non-empty; tapping it empties the field.
     */
    private ImageView clearIcon;
    /**
     * Captured when the activity object is constructed and passed to UMShareAPI.get on each
     * third-party click.
     */
    protected Context appContext = MainApplication.getAppContext();
    /**
     * Sent as the phone argument with every login call. It starts as "0" and is overwritten by
     * whatever phone part is typed into a binding dialog, and that value is then kept for all
     * later attempts in this activity.
     */
    private String phone = "0";
    /**
     * Shared by the WeChat, QQ and Weibo flows. Each click replaces it with a new dialog, and
     * those flows' callbacks cancel whichever dialog is current at that moment.
     */
    private LoadingDialog loadingDialog;
    InputDialogBuilder verifyCodeDialog;

    /**
     * Binds the views, underlines the two link labels, and prefills the username. It then installs
     * the listeners that keep the clear icon and the password-visibility checkbox in step with the
     * text. ActivityHooks.onBeforeCreate is called before super.onCreate, so it runs before any of
     * the framework's creation work.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityHooks.onBeforeCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameEdit = (EditText) findViewById(R.id.ed_username);
        passwordEdit = (EditText) findViewById(R.id.ed_password);
        showPasswordCheckBox = (CheckBox) findViewById(R.id.cb_pwd_show);
        agreementText = (TextView) findViewById(R.id.tv_xieyi);
        privacyText = (TextView) findViewById(R.id.tv_yinsi);
        agreeCheckBox = (CheckBox) findViewById(R.id.checkBox);
        // Paint.setFlags replaces the paint's whole flag set with just the underline flag rather
        // than adding to it; the same applies to the privacy label below.
        agreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        clearIcon = (ImageView) findViewById(R.id.iv_clear_icon);
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the text fires the username watcher installed below, which then hides
                // this icon.
                usernameEdit.setText("");
            }
        });
        String account = UserSession.getInstance().getAccount();
        if (account.contains("@")) {

            usernameEdit.setText(account);
        }
        // Puts the cursor after any prefilled text so typing appends to it.
        usernameEdit.setSelection(usernameEdit.getText().length());
        // Initial visibility has to be set here, because the watcher is attached only afterwards
        // and does not see the setText call above.
        if (usernameEdit.getText().toString().length() > 0) {
            clearIcon.setVisibility(View.VISIBLE);
        } else {
            clearIcon.setVisibility(View.GONE);
        }
        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the clear icon whenever at least one character remains, and hides it when
                // the field becomes empty.
                if (editable.length() > 0) {
                    clearIcon.setVisibility(View.VISIBLE);
                } else {
                    clearIcon.setVisibility(View.GONE);
                }
            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule as the username field: the show-password checkbox appears only while
                // the password is non-empty.
                if (editable.length() > 0) {
                    showPasswordCheckBox.setVisibility(View.VISIBLE);
                } else {
                    showPasswordCheckBox.setVisibility(View.GONE);
                }
                // Moves the cursor back to the end after every edit to the password.
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked uses HideReturnsTransformationMethod, so the characters are drawn
                // plainly. Unchecked restores PasswordTransformationMethod, which masks each
                // character.
                if (isChecked) {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
    }

    /**
     * Opens SimpleWebActivity, passing the page heading as the "title" extra and the page address
     * as the "url" extra. onClickPrivateProtocol follows the same pattern with its own string and
     * address.
     */
    public void onClickUserAgreement(View view) {
        Intent intent = new Intent(this, SimpleWebActivity.class);
        intent.putExtra("title", getString(R.string.user_agreement));
        intent.putExtra("url", "http://www.vendor.example/user_agreement/index.html");
        startActivity(intent);
    }

    public void onClickPrivateProtocol(View view) {
        Intent intent = new Intent(this, SimpleWebActivity.class);
        intent.putExtra("title", getString(R.string.private_protocol));
        intent.putExtra("url", "http://www.vendor.example/private_protocol/cn/private_protocol.html");
        startActivity(intent);
    }

    /**
     * Closes this screen without logging in.
     */
    public void onBackClick(View view) {
        finish();
    }

    /**
     * Password login. It validates the inputs and disables the tapped button, then calls
     * AccountApi.login. A successful login either goes straight to TweetActivity or first runs the
     * phone-binding dialog, followed by bindPhone and a second login. The progress dialog here is
     * a local variable, unlike the shared field used by the third-party flows.
     */
    public void onLoginClick(final View view) {
        final String username = usernameEdit.getText().toString();
        final String password = passwordEdit.getText().toString();
        // Emptiness is checked before the agreement box. For example, an empty password with the
        // box unticked only shows the account and password prompt, and no request is made.
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            ToastUtils.show(R.string.input_accout_pwd);
        } else {
            // Returns before the button is disabled, so it stays clickable after this toast.
            if (!agreeCheckBox.isChecked()) {
                ToastUtils.show(getString(R.string.read_before_login));
                return;
            }
            // Stops repeated taps from sending overlapping requests. Every branch of the callbacks
            // below ends by making the view clickable again.
            view.setClickable(false);
            final LoadingDialog dialog = LoadingDialog.show(this, getString(R.string.logining));
            // The same AccountApi instance is reused for bindPhone and for the repeat login.
            final AccountApi accountApi = new AccountApi();
            // Sends the current phone field, which is "0" unless an earlier binding attempt in
            // this activity replaced it.
            accountApi.login(username, password, phone, new ResultCallback() {
                @Override
                public void onSuccess(Object object) {
                    // The success object is cast directly, so login is expected to deliver a User
                    // here.
                    final User user = (User) object;
                    if (dialog != null)
                        dialog.cancel();
                    // A city that is null or empty (as judged by StringUtils.isEmpty) or exactly
                    // "0" leads to the binding dialog. Any other value, for example "x", goes
                    // straight to TweetActivity in the else branch.
                    if (StringUtils.isEmpty(user.getCity()) || user.getCity().equals("0")) {
                        InputDialogBuilder.create(LoginActivity.this).show(new EditTextDialog.EditTextDialogListener() {
                            @Override
                            public void onResult(int buttonId, String text) {
                                // Only button id 1 proceeds with binding. Any other id cancels the
                                // progress dialog and re-enables the button.
                                if (buttonId == 1) {
                                    // text has the form "phone/verifyCode"
                                    String result[] = text.split("/");
                                    // The shared field is written before validation, so even a
                                    // rejected entry replaces the phone sent by later login
                                    // attempts. For example, "12345678901/5678" sets phone to
                                    // "12345678901" and verifyCode to "5678".
                                    phone = result[0];
                                    final String verifyCode = result[1];
                                    // The phone must be exactly 11 characters and the code at
                                    // least 4. "12345/5678" and "12345678901/123" are both
                                    // rejected, and a rejection just closes the progress dialog
                                    // and re-enables the button without a message.
                                    if (phone.length() != 11 || verifyCode.length() < 4) {
                                        if (dialog != null)
                                            dialog.cancel();
                                        view.setClickable(true);
                                    } else {
                                        // Binds the entered phone with its code; only after that
                                        // succeeds is the login repeated.
                                        accountApi.bindPhone(phone, verifyCode, new ResultCallback() {
                                            @Override
                                            public void onSuccess(Object object) {
                                                // Repeats the login with the same username and
                                                // password, now sending the bound phone instead of
                                                // "0".
                                                accountApi.login(username, password, phone, new ResultCallback() {
                                                    @Override
                                                    public void onSuccess(Object object) {
                                                        // The navigation and view updates are posted with
                                                        // runOnUiThread, as on the other login success
                                                        // paths.
                                                        LoginActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (dialog != null)
                                                                    dialog.cancel();
                                                                Intent intent = new Intent(MainApplication.getAppContext(), TweetActivity.class);
                                                                // NEW_TASK is required when starting from the
                                                                // application context. CLEAR_TASK empties the target
                                                                // task first, so pressing back from TweetActivity
                                                                // does not return to this login screen.
                                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                startActivity(intent);
                                                                view.setClickable(true);
                                                                // Reports the sign-in to the analytics SDK, using
                                                                // the user id read from UserSession at this moment
                                                                // and turned into a string by concatenating it with
                                                                // "".
                                                                MobclickAgent.onProfileSignIn(UserSession.getInstance().getUserId() + "");
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onFailure(final String message) {
                                                        LoginActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (dialog != null)
                                                                    dialog.cancel();
                                                                Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
                                                                view.setClickable(true);
                                                            }
                                                        });
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailure(String message) {
                                                // A binding failure shows the server message and
                                                // re-enables the button, leaving the form as it was.
                                                if (dialog != null)
                                                    dialog.cancel();
                                                ToastUtils.show(message);
                                                view.setClickable(true);
                                            }
                                        });
                                    }
                                } else {
                                    // Dismissing the binding dialog with any other button ends the
                                    // attempt without binding or navigating.
                                    if (dialog != null)
                                        dialog.cancel();
                                    view.setClickable(true);
                                }
                            }
                        });
                    } else {
                        // The returned user already has a city, so the user goes straight to
                        // TweetActivity.
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null)
                                    dialog.cancel();
                                Intent intent = new Intent(MainApplication.getAppContext(), TweetActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                view.setClickable(true);
                                MobclickAgent.onProfileSignIn(UserSession.getInstance().getUserId() + "");
                            }
                        });
                    }
                }

                @Override
                public void onFailure(final String message) {
                    // A failed first login shows the returned message and re-enables the button so
                    // the user can try again.
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null)
                                dialog.cancel();
                            Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
                            view.setClickable(true);
                        }
                    });
                }
            });

        }
    }

    /**
     * WeChat login. The flow is agreement check, install check, loading dialog, doOauthVerify,
     * getPlatformInfo, then thirdPartyLogin with 1 as the first argument. It ends in optional
     * phone binding before TweetActivity. Unlike onLoginClick, this flow never disables the tapped
     * view.
     */
    public void onWxLoginClick(View view) {
        if (!agreeCheckBox.isChecked()) {
            ToastUtils.show(getString(R.string.read_before_login));
            return;
        }
        // Obtained again on each click and kept in the field so onActivityResult can forward the
        // authorization result to it.
        shareApi = UMShareAPI.get(appContext);
        // If the app is not installed, a toast is shown and the method returns before any loading
        // dialog is created.
        if (!shareApi.isInstall(LoginActivity.this, SHARE_MEDIA.WEIXIN)) {
            ToastUtils.show(R.string.not_install_wechat);
            return;
        }
        loadingDialog = LoadingDialog.show(this, getString(R.string.logining));
        shareApi.doOauthVerify(LoginActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                // Profile data is requested only after authorization completes, inside the first
                // listener's onComplete.
                shareApi.getPlatformInfo(LoginActivity.this, platform, new UMAuthListener() {
                    @Override
                    public void onComplete(SHARE_MEDIA platform, int i, Map<String, String> data) {
                        // WeChat profile values are read from the keys openid, unionid, gender,
                        // name, city and iconurl.
                        final String openId = data.get("openid");
                        final String unionId = data.get("unionid");
                        final String sex = data.get("gender");
                        final String nickName = data.get("name");
                        final String city = data.get("city");
                        final String iconUrl = data.get("iconurl");
                        final AccountApi accountApi = new AccountApi();
                        // Gender is an exact string match: the one fixed literal maps to the
                        // Gender constant of the same name, and any other value, including an
                        // empty string, maps to the other constant.
                        final Constants.Gender gender = sex.equals("男") ? Constants.Gender.男 : Constants.Gender.女;
                        // The first argument 1 marks this route. The same value and profile fields
                        // are sent again in the repeat call after binding, and the phone field is
                        // passed as in the password flow.
                        accountApi.thirdPartyLogin(1, openId, unionId, nickName, iconUrl, city, gender.getValue(), phone, new ResultCallback() {
                            @Override
                            public void onSuccess(Object object) {
                                // Records the WeChat sign-in with the id currently in UserSession,
                                // before checking whether binding is needed.
                                MobclickAgent.onProfileSignIn("WeChat_Login", UserSession.getInstance().getUserId() + "");
                                final User user = (User) object;
                                LoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                // The loading dialog is cancelled before the city check, so no
                                // progress dialog is visible while the binding dialog is open.
                                if (loadingDialog != null)
                                    loadingDialog.cancel();

                            }
                                });
                                // Same binding condition as the password flow: a city that is null
                                // or empty, or exactly "0", opens the dialog.
                                if (StringUtils.isEmpty(user.getCity()) || user.getCity().equals("0")) {
                                    InputDialogBuilder.create(LoginActivity.this).show(new EditTextDialog.EditTextDialogListener() {
                                        @Override
                                        public void onResult(int buttonId, String text) {
                                            if (buttonId == 1) {
                                                // Splits the entry at "/" and writes the phone part
                                                // into the shared field before it is checked, as in
                                                // onLoginClick.
                                                String result[] = text.split("/");
                                                phone = result[0];
                                                final String verifyCode = result[1];
                                                // Invalid input (a phone not exactly 11 characters
                                                // long, or a code shorter than 4) only cancels the
                                                // dialog field, with no message and no navigation.
                                                if (phone.length() != 11 || verifyCode.length() < 4) {
                                                    loadingDialog.cancel();
                                                } else {
                                                    accountApi.bindPhone(phone, verifyCode, new ResultCallback() {
                                                        @Override
                                                        public void onSuccess(Object object) {
                                                            // Repeats the WeChat login with identical profile
                                                            // data, now sending the bound phone.
                                                            accountApi.thirdPartyLogin(1, openId, unionId, nickName, iconUrl, city, gender.getValue(), phone, new ResultCallback() {
                                                                @Override
                                                                public void onSuccess(Object object) {
                                                                    MobclickAgent.onProfileSignIn("WeChat_Login", UserSession.getInstance().getUserId() + "");
                                                                    LoginActivity.this.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (loadingDialog != null)
                                                                                loadingDialog.cancel();
                                                                            Intent intent = new Intent(MainApplication.getAppContext(), TweetActivity.class);
                                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                            startActivity(intent);
                                                                        }
                                                                    });
                                                                }

                                                                @Override
                                                                public void onFailure(final String message) {
                                                                    LoginActivity.this.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (loadingDialog != null)
                                                                                loadingDialog.cancel();
                                                                            Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onFailure(String message) {
                                                            // A binding failure here only shows the message and
                                                            // leaves the loading dialog state as it is.
                                                            ToastUtils.show(message);
                                                        }
                                                    });
                                                }
                                            } else {
                                                if (loadingDialog != null)
                                                    loadingDialog.cancel();
                                            }
                                        }
                                    });
                                } else {
                                    // The city is already set, so TweetActivity is started
                                    // directly from this callback, not through runOnUiThread.
                                    Intent intent = new Intent(MainApplication.getAppContext(), TweetActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }

                            }

                            @Override
                            public void onFailure(final String message) {

                                LoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loadingDialog != null)
                                            loadingDialog.cancel();
                                        Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }

                    // A failed profile fetch shows a retry message and closes the loading dialog.
                    @Override
                    public void onError(SHARE_MEDIA platform, int i, Throwable throwable) {
                        ToastUtils.show(R.string.login_fail_retry);
                        loadingDialog.cancel();
                    }

                    // The user backed out of the profile step, so the dialog is closed with no
                    // message.
                    @Override
                    public void onCancel(SHARE_MEDIA platform, int i) {
                        loadingDialog.cancel();
                    }

                    @Override
                    public void onStart(SHARE_MEDIA platform) {

                    }
                });
            }

            // An authorization error shows a different message from the profile-fetch error above.
            @Override
            public void onError(SHARE_MEDIA platform, int i, Throwable throwable) {
                ToastUtils.show(R.string.wechat_authentic_fail);
                loadingDialog.cancel();
            }

            // A cancelled authorization closes the dialog silently.
            @Override
            public void onCancel(SHARE_MEDIA platform, int i) {
                loadingDialog.cancel();
            }

            @Override
            public void onStart(SHARE_MEDIA platform) {

            }
        });
    }

    /**
     * QQ login, with the same shape as the WeChat flow. It uses SHARE_MEDIA.QQ, sends 2 as the
     * first thirdPartyLogin argument and labels its analytics sign-in "QQ_Login".
     */
    public void onQQLoginClick(View view) {
        if (!agreeCheckBox.isChecked()) {
            ToastUtils.show(getString(R.string.read_before_login));
            return;
        }
        shareApi = UMShareAPI.get(appContext);
        // Shows the QQ install prompt and returns before creating a loading dialog when QQ is
        // missing.
        if (!shareApi.isInstall(LoginActivity.this, SHARE_MEDIA.QQ)) {
            ToastUtils.show(R.string.not_install_QQ_install_it);
            return;
        }
        loadingDialog = LoadingDialog.show(this, getString(R.string.logining));
        shareApi.doOauthVerify(LoginActivity.this, SHARE_MEDIA.QQ, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                shareApi.getPlatformInfo(LoginActivity.this, platform, new UMAuthListener() {
                    @Override
                    public void onComplete(SHARE_MEDIA platform, int i, Map<String, String> data) {
                        // QQ values come from the keys openid, unionid, gender, name and city; the
                        // open id is named userId here.
                        final String userId = data.get("openid");
                        final String unionId = data.get("unionid");
                        final String sex = data.get("gender");
                        final String nickName = data.get("name");
                        final String city = data.get("city");
                        // The avatar is taken from "avatar_hd" rather than the "iconurl" key used
                        // for WeChat.
                        final String iconUrl = data.get("avatar_hd");
                        final AccountApi accountApi = new AccountApi();
                        final Constants.Gender gender = sex.equals("男") ? Constants.Gender.男 : Constants.Gender.女;
                        // The first argument 2 marks the QQ route and is repeated in the call
                        // after binding.
                        accountApi.thirdPartyLogin(2, userId, unionId, nickName, iconUrl, city, gender.getValue(), phone, new ResultCallback() {
                            @Override
                            public void onSuccess(Object object) {
                                MobclickAgent.onProfileSignIn("QQ_Login", UserSession.getInstance().getUserId() + "");
                                final User user = (User) object;
                                // Closes the loading dialog before deciding whether the binding
                                // dialog is needed.
                                LoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loadingDialog != null)
                                            loadingDialog.cancel();

                                    }
                                });
                                // A city that is null or empty, or exactly "0", triggers the same
                                // "phone/verifyCode" dialog as in the other flows.
                                if (StringUtils.isEmpty(user.getCity()) || user.getCity().equals("0")) {
                                    InputDialogBuilder.create(LoginActivity.this).show(new EditTextDialog.EditTextDialogListener() {
                                        @Override
                                        public void onResult(int buttonId, String text) {
                                            if (buttonId == 1) {
                                                // Parses the dialog text at "/" and stores the phone
                                                // part in the shared field before validating it.
                                                String result[] = text.split("/");
                                                phone = result[0];
                                                final String verifyCode = result[1];
                                                // Rejects a phone that is not exactly 11 characters
                                                // long or a code shorter than 4, closing only the
                                                // loading dialog.
                                                if (phone.length() != 11 || verifyCode.length() < 4) {
                                                    loadingDialog.cancel();
                                                } else {
                                                    accountApi.bindPhone(phone, verifyCode, new ResultCallback() {
                                                        @Override
                                                        public void onSuccess(Object object) {
                                                            // Repeats the QQ login with the same profile values
                                                            // and the newly bound phone.
                                                            accountApi.thirdPartyLogin(2, userId, unionId, nickName, iconUrl, city, gender.getValue(), phone, new ResultCallback() {
                                                                @Override
                                                                public void onSuccess(Object object) {
                                                                    MobclickAgent.onProfileSignIn("QQ_Login", UserSession.getInstance().getUserId() + "");
                                                                    LoginActivity.this.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (loadingDialog != null)
                                                                                loadingDialog.cancel();
                                                                            Intent intent = new Intent(MainApplication.getAppContext(), TweetActivity.class);
                                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                            startActivity(intent);
                                                                        }
                                                                    });
                                                                }

                                                                @Override
                                                                public void onFailure(final String message) {
                                                                    LoginActivity.this.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (loadingDialog != null)
                                                                                loadingDialog.cancel();
                                                                            Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onFailure(String message) {
                                                            // On a binding failure the server message is shown
                                                            // and nothing else changes.
                                                            ToastUtils.show(message);
                                                        }
                                                    });
                                                }
                                            } else {
                                                if (loadingDialog != null)
                                                    loadingDialog.cancel();
                                            }
                                        }
                                    });

                                } else {
                                    // The user already has a city, so TweetActivity is opened
                                    // immediately from this callback.
                                    Intent intent = new Intent(MainApplication.getAppContext(), TweetActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onFailure(final String message) {
                                LoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loadingDialog != null)
                                            loadingDialog.cancel();
                                        Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onError(SHARE_MEDIA platform, int i, Throwable throwable) {
                        // A QQ profile-fetch error uses its own retry message string.
                        ToastUtils.show(R.string.login_error_try_again);
                        loadingDialog.cancel();
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform, int i) {
                        loadingDialog.cancel();
                    }

                    @Override
                    public void onStart(SHARE_MEDIA platform) {

                    }

                });
            }

            @Override
            public void onError(SHARE_MEDIA platform, int i, Throwable throwable) {
                // A QQ authorization failure shows a message specific to QQ authentication.
                ToastUtils.show(R.string.QQ_login_authen_fail);
                loadingDialog.cancel();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int i) {
                loadingDialog.cancel();
            }

            @Override
            public void onStart(SHARE_MEDIA platform) {

            }
        });
    }

    /**
     * Weibo login. Unlike WeChat and QQ, it calls getPlatformInfo directly without a separate
     * doOauthVerify step, so a single listener handles the whole exchange. It sends 3 as the first
     * thirdPartyLogin argument.
     */
    public void onWBLoginClick(View view) {
        if (!agreeCheckBox.isChecked()) {
            ToastUtils.show(getString(R.string.read_before_login));
            return;
        }
        shareApi = UMShareAPI.get(appContext);
        if (!shareApi.isInstall(LoginActivity.this, SHARE_MEDIA.SINA)) {
            ToastUtils.show(R.string.not_install_weibo);
            return;
        }
        loadingDialog = LoadingDialog.show(this, getString(R.string.logining));
        shareApi.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.SINA, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA platform, int i, Map<String, String> data) {
                // The Weibo "uid" value fills both the user id and the union id argument.
                final String userId = data.get("uid");
                final String unionId = data.get("uid");
                final String sex = data.get("gender");
                final String nickName = data.get("name");
                // The city is read from the "location" key, and the avatar from
                // "profile_image_url".
                final String city = data.get("location");
                final String iconUrl = data.get("profile_image_url");
                final AccountApi accountApi = new AccountApi();
                final Constants.Gender gender = sex.equals("男") ? Constants.Gender.男 : Constants.Gender.女;
                // The first argument 3 marks the Weibo route and is repeated in the call after
                // binding.
                accountApi.thirdPartyLogin(3, userId, unionId, nickName, iconUrl, city, gender.getValue(), phone, new ResultCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        final User user = (User) object;
                        // Records the Weibo sign-in under "WeiBo_Login" with the id currently held
                        // by UserSession.
                        MobclickAgent.onProfileSignIn("WeiBo_Login", UserSession.getInstance().getUserId() + "");
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null)
                                    loadingDialog.cancel();

                            }
                        });
                        // A city that is null or empty, or exactly "0", opens the binding dialog;
                        // otherwise the else branch navigates right away.
                        if (StringUtils.isEmpty(user.getCity()) || user.getCity().equals("0")) {
                            InputDialogBuilder.create(LoginActivity.this).show(new EditTextDialog.EditTextDialogListener() {
                                @Override
                                public void onResult(int buttonId, String text) {
                                    if (buttonId == 1) {
                                        String result[] = text.split("/");
                                        // Stores the phone part of "phone/verifyCode" in the
                                        // shared field ahead of the length checks.
                                        phone = result[0];
                                        final String verifyCode = result[1];
                                        // A phone not exactly 11 characters long or a code shorter
                                        // than 4 ends the attempt with only the dialog cancelled.
                                        if (phone.length() != 11 || verifyCode.length() < 4) {
                                            loadingDialog.cancel();
                                        } else {
                                            accountApi.bindPhone(phone, verifyCode, new ResultCallback() {
                                                @Override
                                                public void onSuccess(Object object) {
                                                    // Repeats the Weibo login with the bound phone and
                                                    // the same profile values.
                                                    accountApi.thirdPartyLogin(3, userId, unionId, nickName, iconUrl, city, gender.getValue(), phone, new ResultCallback() {
                                                        @Override
                                                        public void onSuccess(Object object) {
                                                            MobclickAgent.onProfileSignIn("WeiBo_Login", UserSession.getInstance().getUserId() + "");
                                                            LoginActivity.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (loadingDialog != null)
                                                                        loadingDialog.cancel();
                                                                    Intent intent = new Intent(MainApplication.getAppContext(), TweetActivity.class);
                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                    startActivity(intent);
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onFailure(final String message) {
                                                            LoginActivity.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (loadingDialog != null)
                                                                        loadingDialog.cancel();
                                                                    Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onFailure(String message) {
                                                    // A binding failure shows the message only.
                                                    ToastUtils.show(message);
                                                }
                                            });
                                        }
                                    } else {
                                        if (loadingDialog != null)
                                            loadingDialog.cancel();
                                    }
                                }
                            });
                        } else {
                            // Goes straight to TweetActivity when the returned user already has a
                            // city.
                            Intent intent = new Intent(MainApplication.getAppContext(), TweetActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onFailure(final String message) {
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null)
                                    loadingDialog.cancel();
                                Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(SHARE_MEDIA platform, int i, Throwable throwable) {
                // Any Weibo profile error shows the Weibo failure message and closes the dialog.
                ToastUtils.show(R.string.weibo_login_fail);
                loadingDialog.cancel();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int i) {
                // Unlike the WeChat and QQ flows, a Weibo cancel also shows the failure message.
                ToastUtils.show(R.string.weibo_login_fail);
                loadingDialog.cancel();
            }

            @Override
            public void onStart(SHARE_MEDIA platform) {

            }
        });
    }

    /**
     * Opens registration, passing the current username text as EXTRA_EMAIL. Request code 1 is what
     * onActivityResult checks for.
     */
    public void onRegistClick(View view) {
        Intent intent = new Intent(this, RegistActivity.class);
        intent.putExtra(RegistActivity.EXTRA_EMAIL, usernameEdit.getText().toString());
        startActivityForResult(intent, 1);
    }

    /**
     * Delivers each result both to the share SDK and to the registration check below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share SDK receives every result once it exists, which lets its pending auth
        // listeners complete; before any third-party click it is null and this step is skipped.
        if (shareApi != null)
            shareApi.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 (from onRegistClick) together with result code 1 fills the username.
        // Setting the text fires the watcher, which then shows the clear icon.
        if (requestCode == 1 && resultCode == 1) {
            String email = data.getStringExtra(RegistActivity.EXTRA_EMAIL);
            usernameEdit.setText(email);
        }
    }


}
