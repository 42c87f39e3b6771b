/*
 * Registers an account by email and password, and links to the phone registration screen. onCreate
 * prefills the email from the EXTRA_EMAIL intent extra and wires three helpers: a clear icon that
 * shows only while the email field has text, a show-password checkbox that shows only while the
 * password field has text, and the switch between masked and plain password display.
 * onConfirmClick checks both fields, builds a User from the email and calls AccountApi.register.
 * It disables the pressed view and shows a loading dialog until the callback arrives. On success
 * it returns the registered email to the caller under EXTRA_EMAIL with result code 1.
 */
package com.zenvalix.x318.activity.login;

import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.api.AccountApi;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.widget.LoadingDialog;

public class RegistActivity extends FragmentActivity {
    /**
     * Key used both to read the prefilled email and to hand the registered one back.
     */
    public final static String EXTRA_EMAIL = "email";

    private EditText emailEdit;
    private EditText passwordEdit;
    private ImageView clearIcon;
    private CheckBox showPasswordCheck;

    /**
     * Taken from the application at construction, not from this activity; used to start the phone
     * registration screen.
     */
    protected Context context = MainApplication.getAppContext();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);

        emailEdit = (EditText) findViewById(R.id.ed_username);
        passwordEdit = (EditText) findViewById(R.id.ed_password);
        showPasswordCheck = (CheckBox) findViewById(R.id.cb_pwd_show);
        clearIcon = (ImageView) findViewById(R.id.iv_clear_icon);

        //根据前一页存入的数据获取传过来的Intent
        Intent intent = getIntent();
        // If the extra is absent the value is null and the field starts empty.
        String email = intent.getStringExtra(EXTRA_EMAIL);
        emailEdit.setText(email);

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailEdit.setText("");
            }
        });

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after later edits, including the clear icon's setText(""). The prefill
                // happens before this watcher is added, so the icon's starting visibility comes
                // from the layout.
                if (s.length() > 0) {
                    clearIcon.setVisibility(View.VISIBLE);
                } else {
                    clearIcon.setVisibility(View.GONE);
                }
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    showPasswordCheck.setVisibility(View.VISIBLE);
                } else {
                    showPasswordCheck.setVisibility(View.GONE);
                }
            }
        });

        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // HideReturnsTransformationMethod shows the characters as plain text;
                    // PasswordTransformationMethod masks them.
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                // Puts the cursor after the last character so that typing continues at the end
                // after the switch.
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });
    }

    public void onBackClick(View view) {
        finish();
    }

    public void onConfirmClick(final View view) {
        String email = emailEdit.getText().toString();
        if (StringUtils.isEmpty(email)) {
            ToastUtils.show(R.string.email_not_null);
            return;
        }

        String password = passwordEdit.getText().toString();
        if(password==null || password.length()<6){
            ToastUtils.show(R.string.pwd_morethan_6);
            return;
        }

        // Disabled before the request so that repeated taps cannot send several registrations;
        // both callbacks enable it again.
        view.setClickable(false);
        final LoadingDialog loadingDialog = LoadingDialog.show(this, getString(R.string.waiting_on_pls));
        AccountApi accountApi = new AccountApi();
        User user = new User();
        // The email is stored in the User's avatar field, which is read back both for the name and
        // for the success result.
        user.setAvatar(emailEdit.getText().toString());
        user.setGender(1);
        // The name is the part before the first @, so abc@xyz gives abc; an email with no @
        // becomes the whole name.
        user.setName(user.getAvatar().split("@")[0]);

        // The password is read from the field again instead of from the checked local; both hold
        // the same text.
        accountApi.register(user, passwordEdit.getText().toString(), 0, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                loadingDialog.cancel();
                Intent intent = new Intent();
                // The response is cast to User, so success must deliver a User, whose avatar
                // carries the email back.
                intent.putExtra(EXTRA_EMAIL, ((User)response).getAvatar());
                setResult(1, intent);
                finish();
                view.setClickable(true);
            }

            @Override
            public void onFailure(String info) {
                loadingDialog.cancel();
                // The toast uses the application context rather than this activity.
                Toast.makeText(MainApplication.getAppContext(), info, Toast.LENGTH_SHORT).show();
                view.setClickable(true);
            }
        });
    }

    public void onPhoneRegisterClick(View view){
        Intent intent = new Intent(context, PhoneRegisterActivity.class);
        startActivity(intent);
    }
}
