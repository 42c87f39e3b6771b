/*
 * Registers an account by phone number in two steps. onGetCodeClick checks the number, starts a
 * 60-second resend countdown and asks AccountApi to send a code. onConfirmClick then checks that
 * the number is unchanged, that a code was entered and that the password has at least six
 * characters, and calls phoneRegister. The codeSent flag and the phoneNumber field carry state
 * from the first step to the second, so confirm refuses to run until a code has been requested.
 */
package com.zenvalix.x318.activity.login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.api.AccountApi;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ToastUtils;

public class PhoneRegisterActivity extends BaseActivity {
    public static final String PHONE_KEY = "phone";
    private String phoneNumber;
    private String verifyCode;
    private String password;
    private EditText phoneEdit;
    private EditText verifyCodeEdit;
    private EditText passwordEdit;
    private TextView sendCodeView;
    private CountDownTimer countDownTimer;
    /**
     * Set by the first valid code request and never reset, so later confirms pass the first check
     * even after the countdown ends.
     */
    private boolean codeSent = false;

    private AccountApi userApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_register);
        initViews();
    }

    private void initViews(){
        sendCodeView = (TextView)findViewById(R.id.send_code);
        phoneEdit = (EditText)findViewById(R.id.ed_phone_number);
        verifyCodeEdit = (EditText) findViewById(R.id.ed_verify_code);
        passwordEdit = (EditText) findViewById(R.id.ed_password);
        // 60000 ms with a 1000 ms tick gives about sixty ticks. Each tick shows the whole seconds
        // left: 42500 ms left displays 42 followed by the resend suffix, because integer division
        // drops the fraction.
        countDownTimer = new CountDownTimer(60000, 1000){

            @Override
            public void onTick(long millisUntilFinished) {
                // The button is locked and restyled on every tick rather than once at start, so
                // the disabled look holds for the whole countdown.
                sendCodeView.setClickable(false);
                sendCodeView.setTextColor(ContextCompat.getColor(context,R.color.phone_register_get_code_text_color));
                sendCodeView.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_login_get_code_disable));
                sendCodeView.setText(millisUntilFinished/1000 + getString(R.string.second_resend));
            }

            @Override
            public void onFinish() {
                // Restores the clickable, enabled look and the original label once the countdown
                // runs out.
                sendCodeView.setClickable(true);
                sendCodeView.setTextColor(ContextCompat.getColor(context, R.color.white));
                sendCodeView.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_login_get_code_enable));
                sendCodeView.setText(getString(R.string.get_verify_code));
            }
        };
        userApi = new AccountApi();
    }

    public void onGetCodeClick(View view){
        phoneNumber = phoneEdit.getText().toString();
        if(StringUtils.isEmpty(phoneNumber)){
            ToastUtils.show(R.string.phone_not_null);
            return;
        }

        // Only the length is checked, so any 11-character input passes.
        if( phoneNumber.length()!=11 ){
            ToastUtils.show(R.string.input_11_phone_number);
        } else {
            // Start timer
            countDownTimer.start();
            // The flag is set as soon as the request is issued, before any result arrives.
            codeSent = true;
            userApi.sendVerifyCode(phoneNumber, new ResultCallback(){

                @Override
                public void onSuccess(Object response) {
                }

                @Override
                public void onFailure(String info) {
                    // A failed send only writes a log line; the countdown keeps running and no
                    // message is shown.
                    Log.i("P_R_Err", "WRONG");
                }
            });
        }
    }



    public void onConfirmClick(View view){
        if( !codeSent ){
            ToastUtils.show(R.string.verify_phone_regx);
            return;
        }
        // The code must be registered against the exact number it was sent to, so editing the
        // number after the request stops the confirm step here.
        if( !phoneNumber.equals(phoneEdit.getText().toString())){
            ToastUtils.show(R.string.input_valid_phone);
            return;
        }
        verifyCode = ((EditText)findViewById(R.id.ed_verify_code)).getText().toString();
        if(StringUtils.isEmpty(verifyCode)){
            ToastUtils.show(R.string.verify_code_not_null);
            return;
        }

        password = ((EditText)findViewById(R.id.ed_password)).getText().toString();

        // Five characters are rejected and six are accepted.
        if(password==null || password.length()<6){
            ToastUtils.show(R.string.pwd_morethan_6);
            return;
        }
        userApi.phoneRegister(phoneNumber, verifyCode, password, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                // On success the activity closes and the previous screen is shown again.
                ToastUtils.show(R.string.create_success);
                finish();
            }

            @Override
            public void onFailure(String info) {
                // The failure text from the API is shown to the user unchanged.
                ToastUtils.show(info);
            }
        });
    }

}
