/*
 * Runs a login screen that offers phone number plus SMS code login and WeChat, QQ and Weibo
 * sign-in through UMShareAPI, each ending by launching TweetActivity in a cleared task. On the
 * phone path, onClick validates input and hands off to sendVerifyCode, which starts a 60-second
 * countdown that locks the send-code view, or to loginWithPhone, which calls
 * AccountApi.phoneLogin. Each social path checks the agreement box and that the client app is
 * installed, shows the shared loadingDialog, fetches the platform profile and posts it to
 * AccountApi.thirdPartyLogin together with boundPhone. When the returned user's city is empty or
 * "0", a BindPhoneDialog collects a phone and code, bindPhone runs, and thirdPartyLogin is
 * repeated with the new number before navigating. onActivityResult forwards results to shareApi
 * once a social login has created it.
 */
package com.zenvalix.x318.activity.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvalix.x318.AppBootstrap;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.SimpleWebActivity;
import com.zenvalix.x318.activity.tweet.TweetActivity;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.api.AccountApi;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserManager;
import com.zenvalix.x318.widget.EditTextDialog;
import com.zenvalix.x318.widget.LoadingDialog;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class LoginByPhoneActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Application context captured when the activity object is constructed; each social login
     * passes it to UMShareAPI.get.
     */
    protected Context appContext = MainApplication.getAppContext();
    /**
     * Null until the first social login click assigns it, which is why onActivityResult checks it
     * before forwarding.
     */
    private UMShareAPI shareApi;
    /**
     * Shared by all three social flows: each click replaces it, and every callback of a flow
     * cancels whichever dialog the field holds when that callback runs.
     */
    private LoadingDialog loadingDialog;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView sendCodeView;
    private TextView clearCodeView;
    private TextView clearPhoneView;
    private TextView toLoginView;
    private TextView agreementView;
    private TextView privacyView;
    private Button loginButton;
    private CheckBox rememberBox;
    private CheckBox agreeBox;
    /**
     * Created once in onCreate and started again by sendVerifyCode after each successful send.
     */
    private CountDownTimer countDownTimer;
    /**
     * Starts as "0" and is passed as the phone argument of every thirdPartyLogin call. The bind
     * dialog overwrites it with the first part of its input before that input is checked, and the
     * value stays for later social logins from this activity instance.
     */
    private String boundPhone = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so it has finished before the framework restores any saved
        // state for this activity.
        AppBootstrap.init();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_byphone);
        phoneInput = (EditText) findViewById(R.id.et_phone);
        codeInput = (EditText) findViewById(R.id.et_code);
        agreementView = (TextView) findViewById(R.id.tv_xieyi);
        privacyView = (TextView) findViewById(R.id.tv_yinsi);
        agreeBox = (CheckBox) findViewById(R.id.checkBox);
        // setFlags replaces the paint's whole flag set with UNDERLINE_TEXT_FLAG rather than adding
        // underline to the flags already set.
        agreementView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        sendCodeView = (TextView) findViewById(R.id.tv_verify_code);
        clearCodeView = (TextView) findViewById(R.id.tv_clear_code);
        clearPhoneView = (TextView) findViewById(R.id.tv_clear_phone);
        loginButton = (Button) findViewById(R.id.bt_phone_login);
        toLoginView = (TextView) findViewById(R.id.tv_to_login);
        // These five views all route to onClick, which tells them apart by view id. The agreement,
        // privacy and social login handlers are not registered here.
        sendCodeView.setOnClickListener(this);
        clearCodeView.setOnClickListener(this);
        clearPhoneView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        toLoginView.setOnClickListener(this);
        // Dims the login button at start. Alpha only changes its look: the button stays clickable,
        // and onClick checks the phone and code again.
        loginButton.setAlpha(0.6f);

        // 60-second countdown with a tick each second. It is only configured here; sendVerifyCode
        // starts it.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left followed by the after_sec string. For example, a tick
                // with 45300 ms left shows 45 via integer division.
                sendCodeView.setText(millisUntilFinished/1000+ getString(R.string.after_sec));
                // Removes the listener on every tick, so taps on the send-code view do nothing
                // until onFinish puts this activity back as its listener.
                sendCodeView.setOnClickListener(null);
            }

            @Override
            public void onFinish() {
                sendCodeView.setOnClickListener(LoginByPhoneActivity.this);
                // After the countdown the view offers a resend, and the restored listener lets
                // onClick call sendVerifyCode again.
                sendCodeView.setText(R.string.resend_code);

            }
        };
        // This watcher only recolors the send-code view and toggles the clear-phone view. It never
        // touches the login button's alpha.
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 11 characters is the only length the send-code and login checks accept. Red
                // marks the number as sendable; 10 or 12 characters stay grey.
                if (s.length()==11){
                    sendCodeView.setTextColor(getResources().getColor(R.color.default_red));
                }else{
                    sendCodeView.setTextColor(getResources().getColor(R.color.black99));
                }
                // The clear-phone control is shown only while the field has text.
                if (s.length()>0){
                    clearPhoneView.setVisibility(View.VISIBLE);
                }else {
                    clearPhoneView.setVisibility(View.GONE);
                }
            }
        });

        // Only this watcher updates the login button's alpha, so that look is refreshed when the
        // code text changes, not when the phone text changes.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both conditions are needed for full opacity. For example, an 11-character phone
                // and code "1" give 1.0, while a 10-character phone with any code gives 0.6.
                if (phoneInput.getText().toString().length()==11 && !s.toString().equals("")){
                    loginButton.setAlpha(1.0f);
                }else{
                    loginButton.setAlpha(0.6f);
                }
                // Mirrors the phone field: the clear-code control is visible only while the code
                // field is non-empty.
                if (s.length()>0){
                    clearCodeView.setVisibility(View.VISIBLE);
                }else {
                    clearCodeView.setVisibility(View.GONE);
                }

            }
        });
    }

    public void onLoginClick(View view) {
    }

    /**
     * Opens SimpleWebActivity with the page title and address passed as the "title" and "url"
     * extras.
     */
    public void onClickUserAgreement(View view) {
        Intent webIntent = new Intent(this, SimpleWebActivity.class);
        webIntent.putExtra("title", getString(R.string.user_agreement));
        webIntent.putExtra("url", "http://www.company.example/user_agreement/index.html");
        startActivity(webIntent);
    }

    /**
     * Same pattern as the agreement link, with the privacy title string and its own page address.
     */
    public void onClickPrivateProtocol(View view) {
        Intent webIntent = new Intent(this, SimpleWebActivity.class);
        webIntent.putExtra("title", getString(R.string.private_protocol));
        webIntent.putExtra("url", "http://www.company.example/private_protocol/cn/private_protocol.html");
        startActivity(webIntent);
    }

    /**
     * 微信登陆
     */
    public void onWxLoginClick(View view) {
        // Social and phone login all share this agreement gate. No loading dialog exists yet, so
        // the early return needs no cleanup.
        if (!agreeBox.isChecked()){
            ToastUtils.show(getString(R.string.read_before_login));
            return;
        }
        // Fetched on each click with the application context and kept in the field so
        // onActivityResult can reach it.
        shareApi = UMShareAPI.get(appContext);
        // Stops before any dialog is shown when the WeChat client is absent, and shows only a
        // toast.
        boolean isInstall = shareApi.isInstall(LoginByPhoneActivity.this, SHARE_MEDIA.WEIXIN);
        if (!isInstall) {
            ToastUtils.show(R.string.not_install_wechat);
            return;
        }

        // Shown before authorization starts. The listeners below cancel it on error, on cancel, on
        // the end of a server call, or when the bind dialog is dismissed.
        loadingDialog = LoadingDialog.show(LoginByPhoneActivity.this, getString(R.string.logining));
        // Two steps: doOauthVerify authorizes, and its onComplete calls getPlatformInfo for the
        // profile. The authorization map stringMap is not read.
        shareApi.doOauthVerify(this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int i, final Map<String, String> stringMap) {
                shareApi.getPlatformInfo(LoginByPhoneActivity.this, platform, new UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {

                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int i, final Map<String, String> info) {
                        // Profile fields are read from the returned map by key. The WeChat path
                        // takes its avatar from "iconurl".
                        final String openId = info.get("openid");
                        final String unionId = info.get("unionid");
                        final String genderString = info.get("gender");
                        final String nicknameString = info.get("name");
                        final String cityString = info.get("city");
                        final String avatarString = info.get("iconurl");
                        final Constants.Gender gender;
                        // Only an exact match with the literal selects Constants.Gender.男. Any
                        // other gender string, including an empty one, maps to 女.
                        gender = (genderString.equals("男")?Constants.Gender.男:Constants.Gender.女);
                        final AccountApi api = new AccountApi();
                        // First server login with platform code 1, the code used on this WeChat
                        // path. boundPhone is "0" unless an earlier bind in this activity replaced
                        // it.
                        api.thirdPartyLogin(1, openId, unionId, nicknameString,
                                avatarString, cityString, gender.getValue(), boundPhone, new ResultCallback() {
                                    @Override
                                    public void onSuccess(Object obj) {
                                        // Records the sign-in under the "WeChat_Login" tag, using
                                        // the user id UserManager holds when this callback runs.
                                        com.umeng.analytics.MobclickAgent.onProfileSignIn("WeChat_Login",""+UserManager.getInstance().getUserId());
                                        // The success result is cast to User, so this path relies
                                        // on thirdPartyLogin delivering a User object.
                                        final User user = (User) obj;
                                        // Only the dialog cancel is posted to the UI thread. The
                                        // city check and what follows run at once on the
                                        // callback's own thread, without waiting for the posted
                                        // cancel.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (loadingDialog != null) {
                                                    loadingDialog.cancel();
                                                }

                                            }
                                        });
                                        // Chooses between binding and entering. For example, a
                                        // city of "" or "0" opens the bind dialog, while any other
                                        // non-empty city goes straight to TweetActivity.
                                        if (StringUtils.isEmpty(user.getCity()) || user.getCity().equals("0")) {
                                            // The dialog reports a button index and its text. An
                                            // index of 1 runs the bind; any other index only
                                            // cancels the loading dialog.
                                            com.zenvalix.x318.widget.BindPhoneDialog.create(LoginByPhoneActivity.this).setListener(new EditTextDialog.EditTextDialogListener() {
                                                @Override
                                                public void onResult(int which, String content) {
                                                    if (which==1){
                                                        // The content is expected as phone, slash, code. For
                                                        // example, "12345678901/1234" gives boundPhone
                                                        // "12345678901" and code "1234".
                                                        String[] phonecode = content.split("/");
                                                        boundPhone = phonecode[0];
                                                        String code = phonecode[1];
                                                        // Requires a phone of exactly 11 characters and a
                                                        // code of at least 4. For example, "12345678901/123"
                                                        // is rejected. Rejection cancels the loading dialog,
                                                        // but boundPhone already holds the entered number.
                                                        if (boundPhone.length()!=11||code.length()<4){
                                                            loadingDialog.cancel();
                                                            return;
                                                        }
                                                        // Binding must succeed before the login is repeated.
                                                        // The second thirdPartyLogin runs only from this
                                                        // onSuccess.
                                                        api.bindPhone(boundPhone, code, new ResultCallback() {
                                                            @Override
                                                            public void onSuccess(Object obj) {
                                                                // The repeated login sends the same profile with the
                                                                // newly bound number. Its success navigates without
                                                                // checking the city again.
                                                                api.thirdPartyLogin(1, openId, unionId, nicknameString,
                                                                        avatarString, cityString, gender.getValue(), boundPhone, new ResultCallback() {
                                                                            @Override
                                                                            public void onSuccess(Object obj) {
                                                                                // The sign-in is recorded a second time, after the
                                                                                // bound login succeeds, with the same tag.
                                                                                com.umeng.analytics.MobclickAgent.onProfileSignIn("WeChat_Login",""+UserManager.getInstance().getUserId());
                                                                                runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if (loadingDialog != null) {
                                                                                            loadingDialog.cancel();
                                                                                        }
                                                                                        // FLAG_ACTIVITY_CLEAR_TASK only takes effect
                                                                                        // together with FLAG_ACTIVITY_NEW_TASK. Together
                                                                                        // they finish every activity in the task, so Back
                                                                                        // from TweetActivity does not return to the login
                                                                                        // screens.
                                                                                        Intent intent = new Intent(MainApplication.getAppContext(), TweetActivity.class);
                                                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                                        startActivity(intent);
                                                                                    }
                                                                                });
                                                                            }

                                                                            @Override
                                                                            public void onFailure(final String msg) {
                                                                                runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if (loadingDialog != null) {
                                                                                            loadingDialog.cancel();
                                                                                        }
                                                                                        // Shows the server's failure text with the
                                                                                        // application context, since this runs inside a
                                                                                        // posted Runnable.
                                                                                        Toast.makeText(MainApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                });
                                                                            }
                                                                        });
                                                            }

                                                            @Override
                                                            public void onFailure(String msg) {
                                                                // A binding failure only shows its message.
                                                                ToastUtils.show(msg);
                                                            }
                                                        });
                                                    }else{
                                                        // Dismissing the bind dialog with any other button
                                                        // ends the flow by clearing the loading indicator.
                                                        if (loadingDialog != null) {
                                                            loadingDialog.cancel();
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            // The user already has a city, so navigation happens
                                            // directly on the callback's thread, with no
                                            // runOnUiThread wrapper.
                                            Intent intent = new Intent(MainApplication.getAppContext(), TweetActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }

                                    }

                                    @Override
                                    public void onFailure(final String msg) {
                                        // A failure of the first server login cancels the dialog
                                        // and shows the server's message on the UI thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (loadingDialog != null) {
                                                    loadingDialog.cancel();
                                                }
                                                Toast.makeText(MainApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                    }
                                });
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                        // Failure of the profile fetch, which is the second UMShare step, uses the
                        // login_fail_retry message.
                        ToastUtils.show(R.string.login_fail_retry);
                        loadingDialog.cancel();
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media, int i) {
                        // Cancelling the profile step only closes the dialog and shows no toast.
                        loadingDialog.cancel();
                    }
                });

            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                // Authorization errors use their own message, so a failure in the first step reads
                // differently from one in the profile step.
                ToastUtils.show(R.string.wechat_authentic_fail);
                loadingDialog.cancel();

            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
                // Cancelling authorization closes the dialog silently.
                loadingDialog.cancel();
            }
        });

    }

    /**
     * Follows the same sequence as the WeChat handler, with platform code 2, the "QQ_Login"
     * analytics tag, QQ-specific messages and a different avatar key.
     */
    public void onQQLoginClick(View view) {
        if (!agreeBox.isChecked()){
            ToastUtils.show(getString(R.string.read_before_login));
            return;
        }
        // Reassigns the shared field, so a later onActivityResult forwards to the instance used by
        // this QQ flow.
        shareApi = UMShareAPI.get(appContext);
        boolean isInstall = shareApi.isInstall(LoginByPhoneActivity.this,
                SHARE_MEDIA.QQ);
        if (!isInstall) {
            ToastUtils.show(R.string.not_install_QQ_install_it);
            return;
        }
        // Overwrites the loadingDialog field, so callbacks still pending from an earlier flow
        // would cancel this new dialog instead.
        loadingDialog = LoadingDialog.show(LoginByPhoneActivity.this,
                getString(R.string.logining));
        // As on the WeChat path, the authorization map is unused; only the later profile map feeds
        // the server call.
        shareApi.doOauthVerify(this, SHARE_MEDIA.QQ, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int i, final Map<String, String> stringMap) {
                shareApi.getPlatformInfo(LoginByPhoneActivity.this, platform, new UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {

                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int i, final Map<String, String> info) {
                        final String openId = info.get("openid");
                        final String unionId = info.get("unionid");
                        final String genderString = info.get("gender");
                        final String nicknameString = info.get("name");
                        final String cityString = info.get("city");
                        // QQ profiles supply the avatar under "avatar_hd", where WeChat uses
                        // "iconurl".
                        final String avatarString = info.get("avatar_hd");
                        final Constants.Gender gender;
                        // Same gender rule as the other paths: only the exact literal maps to 男.
                        gender = (genderString.equals("男")?Constants.Gender.男:Constants.Gender.女);
                        final AccountApi api = new AccountApi();
                        // Platform code 2 identifies the QQ path to thirdPartyLogin. The current
                        // boundPhone is sent along.
                        api.thirdPartyLogin(2, openId, unionId, nicknameString,
                                avatarString, cityString, gender.getValue(), boundPhone,new ResultCallback() {
                                    @Override
                                    public void onSuccess(Object obj) {
                                        // This analytics call reads the user id before the result
                                        // is cast, the same order as the WeChat path.
                                        com.umeng.analytics.MobclickAgent.onProfileSignIn("QQ_Login",""+UserManager.getInstance().getUserId());
                                        final User user = (User) obj;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (loadingDialog != null) {
                                                    loadingDialog.cancel();
                                                }

                                            }
                                        });
                                        // The same city test decides whether the QQ user must bind
                                        // a phone before entering.
                                        if (StringUtils.isEmpty(user.getCity()) || user.getCity().equals("0")) {
                                            com.zenvalix.x318.widget.BindPhoneDialog.create(LoginByPhoneActivity.this).setListener(new EditTextDialog.EditTextDialogListener() {
                                                @Override
                                                public void onResult(int which, String content) {
                                                    if(which==1){
                                                        // Same "phone/code" split and assignment as on the
                                                        // WeChat path. boundPhone changes even if validation
                                                        // below fails.
                                                        String[] phonecode = content.split("/");
                                                        boundPhone = phonecode[0];
                                                        String code = phonecode[1];
                                                        // The same length rules apply: exactly 11 for the
                                                        // phone and at least 4 for the code.
                                                        if (boundPhone.length()!=11||code.length()<4){
                                                            loadingDialog.cancel();
                                                            return;
                                                        }
                                                        api.bindPhone(boundPhone, code, new ResultCallback() {
                                                            @Override
                                                            public void onSuccess(Object obj) {
                                                                // Repeats the QQ login with code 2, now carrying the
                                                                // bound number.
                                                                api.thirdPartyLogin(2, openId, unionId, nicknameString,
                                                                        avatarString, cityString, gender.getValue(), boundPhone,new ResultCallback() {
                                                                            @Override
                                                                            public void onSuccess(Object obj) {
                                                                                com.umeng.analytics.MobclickAgent.onProfileSignIn("QQ_Login",""+UserManager.getInstance().getUserId());
                                                                                runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if (loadingDialog != null) {
                                                                                            loadingDialog.cancel();
                                                                                        }
                                                                                        // Same cleared-task launch as the other success
                                                                                        // paths.
                                                                                        Intent intent = new Intent(MainApplication.getAppContext(), TweetActivity.class);
                                                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                                        startActivity(intent);
                                                                                    }
                                                                                });
                                                                            }

                                                                            @Override
                                                                            public void onFailure(final String msg) {
                                                                                runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if (loadingDialog != null) {
                                                                                            loadingDialog.cancel();
                                                                                        }
                                                                                        Toast.makeText(MainApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                });
                                                                            }
                                                                        });
                                                            }

                                                            @Override
                                                            public void onFailure(String msg) {
                                                                // As on WeChat, a bind failure only shows the
                                                                // message.
                                                                ToastUtils.show(msg);
                                                            }
                                                        });
                                                    }else{
                                                        if (loadingDialog != null) {
                                                            loadingDialog.cancel();
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            // No bind is needed, so TweetActivity starts straight
                                            // from the first login's callback.
                                            Intent intent = new Intent(MainApplication.getAppContext(), TweetActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }

                                    }

                                    @Override
                                    public void onFailure(final String msg) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (loadingDialog != null) {
                                                    loadingDialog.cancel();
                                                }
                                                Toast.makeText(MainApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                    }
                                });
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                        // A profile-step failure on QQ uses the login_error_try_again message.
                        ToastUtils.show(R.string.login_error_try_again);
                        loadingDialog.cancel();
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media, int i) {
                        loadingDialog.cancel();
                    }
                });

            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                // An authorization failure on QQ has its own message.
                ToastUtils.show(R.string.QQ_login_authen_fail);
                loadingDialog.cancel();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
                // Cancelling QQ authorization closes the dialog without a toast.
                loadingDialog.cancel();
            }
        });

    }

    /**
     * Unlike the other two paths, Weibo skips doOauthVerify and calls getPlatformInfo directly. It
     * uses platform code 3 and the "WeiBo_Login" analytics tag.
     */
    public void onWBLoginClick(View view) {
        if (!agreeBox.isChecked()){
            ToastUtils.show(getString(R.string.read_before_login));
            return;
        }
        shareApi = UMShareAPI.get(appContext);
        boolean isInstall = shareApi.isInstall(LoginByPhoneActivity.this,
                SHARE_MEDIA.SINA);
        if (!isInstall) {
            ToastUtils.show(R.string.not_install_weibo);
            return;
        }
        loadingDialog = LoadingDialog.show(LoginByPhoneActivity.this, getString(R.string.logining));
        // This single listener receives the profile, so its onError and onCancel cover both
        // authorization and profile failures.
        shareApi.getPlatformInfo(this, SHARE_MEDIA.SINA, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int i, final Map<String, String> info) {
                // Weibo fills both openId and unionId from the same "uid" value.
                final String openId = info.get("uid");
                final String unionId = info.get("uid");
                final String genderString = info.get("gender");
                final String nicknameString = info.get("name");
                // City comes from "location" and the avatar from "profile_image_url".
                final String cityString = info.get("location");
                final String avatarString = info.get("profile_image_url");
                final AccountApi api = new AccountApi();
                final Constants.Gender gender;
                // The gender mapping runs after the AccountApi is created here, but it uses the
                // same literal test.
                gender = (genderString.equals("男")?Constants.Gender.男:Constants.Gender.女);
                // Platform code 3 identifies the Weibo path.
                api.thirdPartyLogin(3, openId, unionId, nicknameString,
		                avatarString, cityString, gender.getValue(), boundPhone,new ResultCallback() {
			                @Override
			                public void onSuccess(Object obj) {
				                // Here the cast comes before the analytics call. Both finish
				                // before the dialog cancel is posted.
				                final User user = (User) obj;
                                com.umeng.analytics.MobclickAgent.onProfileSignIn("WeiBo_Login",""+UserManager.getInstance().getUserId());
				                runOnUiThread(new Runnable() {
					                @Override
					                public void run() {
						                if (loadingDialog != null) {
							                loadingDialog.cancel();
						                }

					                }
				                });
				                // The same empty-or-"0" city test routes the user to the bind
				                // dialog.
				                if (StringUtils.isEmpty(user.getCity()) || user.getCity().equals("0")) {
						                com.zenvalix.x318.widget.BindPhoneDialog.create(LoginByPhoneActivity.this).setListener(new EditTextDialog.EditTextDialogListener() {
							                @Override
							                public void onResult(int which, String content) {
							                	if(which==1){
								                    String[] phonecode = content.split("/");
								                    boundPhone = phonecode[0];
								                    String code = phonecode[1];
								                    // The same 11-character phone and 4-character
								                    // minimum code rules apply. A failure cancels the
								                    // dialog and returns.
								                    if (boundPhone.length()!=11||code.length()<4){
                                                        loadingDialog.cancel();
								                        return;
								                    }
								                    api.bindPhone(boundPhone, code, new ResultCallback() {
									                    @Override
									                    public void onSuccess(Object obj) {
										                    // Repeats the Weibo login with the bound number
										                    // after a successful bindPhone.
										                    api.thirdPartyLogin(3, openId, unionId, nicknameString,
												                    avatarString, cityString, gender.getValue(),boundPhone,new ResultCallback() {
										                    @Override
													                public void onSuccess(Object obj) {
                                                                        com.umeng.analytics.MobclickAgent.onProfileSignIn("WeiBo_Login",""+UserManager.getInstance().getUserId());
													                    runOnUiThread(new Runnable() {
														                    @Override
														                    public void run() {
															                    if (loadingDialog != null) {
																                    loadingDialog.cancel();
															                    }
															                    Intent intent = new Intent(MainApplication.getAppContext(), TweetActivity.class);
															                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
															                    startActivity(intent);
														                    }
													                    });
												                    }

												                    @Override
												                    public void onFailure(final String msg) {
													                    runOnUiThread(new Runnable() {
														                    @Override
														                    public void run() {
															                    if (loadingDialog != null) {
																                    loadingDialog.cancel();
															                    }
															                    Toast.makeText(MainApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
														                    }
													                    });
												                    }
											                    });
										                    }

										                    @Override
				                                            public void onFailure(String msg) {
											                    // A bind failure shows only the message, as on the
											                    // other paths.
											                    ToastUtils.show(msg);
										                    }
									                    });
								                    }else{
                                                        if (loadingDialog != null) {
                                                            loadingDialog.cancel();
                                                        }
								                    }
							                    }
				                                });
				                } else {

					                // Direct navigation when no bind is needed, again from the
					                // callback's thread.
					                Intent intent = new Intent(MainApplication.getAppContext(), TweetActivity.class);
					                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					                startActivity(intent);
				                }

			                }

			                @Override
			                public void onFailure(final String msg) {
				                runOnUiThread(new Runnable() {
					                @Override
					                public void run() {
						                if (loadingDialog != null) {
							                loadingDialog.cancel();
						                }
						                Toast.makeText(MainApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
					                }
				                });

			                }
		                });
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                // The same weibo_login_fail message is used for errors and for cancellation.
                ToastUtils.show(R.string.weibo_login_fail);
                loadingDialog.cancel();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
                // Unlike the WeChat and QQ handlers, a cancelled Weibo login also shows the
                // failure toast.
                ToastUtils.show(R.string.weibo_login_fail);
                loadingDialog.cancel();
            }
        });

    }

    /**
     * Results from the platform client apps arrive here after a social login, and the UMShare
     * callbacks are driven by forwarding them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // shareApi stays null until a social button is pressed, so activity results before that
        // are not forwarded.
        if (shareApi != null) {
            shareApi.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches the five views registered in onCreate.
        switch (view.getId()){
            case R.id.tv_verify_code:
                // Returns silently unless the phone is exactly 11 characters, so shorter input
                // gives no feedback.
                if (phoneInput.getText().toString().length()!=11 || phoneInput.getText().toString().equals("")){
                    return;
                }
                sendVerifyCode(phoneInput.getText().toString());
                break;
            case R.id.bt_phone_login:
                // Phone login is gated by the agreement box, but sending a code is not.
                if (!agreeBox.isChecked()){
                    ToastUtils.show(getString(R.string.read_before_login));
                    return;
                }
                // Rejects a phone that is not 11 characters or an empty code. The code's length is
                // not checked here.
                if (phoneInput.getText().toString().length()!=11 || phoneInput.getText().toString().equals("")||codeInput.getText().toString().equals("")){
                    ToastUtils.show(R.string.phone_code_not_null);
                    return;
                }
                // The raw field texts are passed through without trimming.
                loginWithPhone(phoneInput.getText().toString(),codeInput.getText().toString());
                break;
            case R.id.tv_clear_code:
                // Setting empty text fires the code watcher, which hides the clear-code view and
                // dims the login button.
                codeInput.setText("");
                break;
            case R.id.tv_clear_phone:
                // Setting empty text fires the phone watcher, which hides the clear-phone view and
                // greys the send-code view. The login alpha is left unchanged.
                phoneInput.setText("");
                break;
            case R.id.tv_to_login:
                // LoginActivity opens on top, and this activity stays in the back stack.
                startActivity(new Intent(LoginByPhoneActivity.this,LoginActivity.class));
                break;
        }
    }

    /**
     * 手机号码登录
     */
    private void loginWithPhone(String phone, String code) {
        // Each login builds a fresh AccountApi with no shared state.
        final AccountApi api = new AccountApi();
        // Uses a local dialog rather than the loadingDialog field, so this flow and the social
        // flows cannot cancel each other's dialog.
        final LoadingDialog dialog = LoadingDialog.show(this, getString(R.string.logining));
        api.phoneLogin(phone, code, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // phoneLogin's callbacks post all UI work through runOnUiThread, unlike
                        // the social success paths.
                        dialog.cancel();
                        Intent intent = new Intent(MainApplication.getAppContext(), TweetActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        // Records the sign-in with the user id only and no provider tag, after the
                        // launch is requested.
                        com.umeng.analytics.MobclickAgent.onProfileSignIn(""+UserManager.getInstance().getUserId());
                    }
                });

            }

            @Override
            public void onFailure(final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                        // Closes the local dialog and shows the server's failure text.
                        Toast.makeText(MainApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * 发送验证码
     */
    private void sendVerifyCode(String phone) {
        // The send-code view can only reach this after the 11-character check in onClick.
        AccountApi api = new AccountApi();
        final LoadingDialog dialog = LoadingDialog.show(LoginByPhoneActivity.this, getString(R.string.loading));
        api.sendVerifyCode(phone, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The countdown starts only after a successful send. Its ticks then lock the view
                // against more taps for 60 seconds.
                dialog.dismiss();
                // Calls the timer directly in the callback, without runOnUiThread.
                LoginByPhoneActivity.this.countDownTimer.start();
            }

            @Override
            public void onFailure(String msg) {
                // On failure no countdown starts, so the send-code view stays clickable for
                // another try.
                ToastUtils.show(msg);
                dialog.dismiss();
            }
        });
    }

}
