/*
 * Collects feedback text and a contact, adds package and device details, and posts everything
 * through FeedbackApi. The submit handler, parseFeedbackParams and collectDeviceInfo all write
 * into the single params map, which lives as long as the activity.
 */
package com.zenvalix.x318.activity.others;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.api.FeedbackApi;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.utils.ToastUtils;

import java.util.HashMap;

/**
 * Feedback form. Content and contact must both be non-empty. A submit sends them with the app
 * version and the device model; once sent, both fields are cleared and a thank-you toast shows.
 */
public class FeedbackActivity extends BaseActivity {

    private EditText contentEdit;
    private EditText contactEdit;

    private FeedbackApi feedbackApi = new FeedbackApi();
    /**
     * Reused across submits. Keys are overwritten each time, and a code entry added by
     * parseFeedbackParams stays for later sends.
     */
    private HashMap<String,String> params = new HashMap<String,String>();

   @Override
   protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
       contentEdit = (EditText) findViewById(R.id.et_content);
       contactEdit = (EditText) findViewById(R.id.et_phone);


       findViewById(R.id.bt_publish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only exact equality with "" is tested, so input made only of spaces counts as
                // filled.
                if (contentEdit.getText().toString().equals("")){
                    ToastUtils.show("提交内容不能为空");
                    return;
                }

                if(contactEdit.getText().toString().equals("")){
                    ToastUtils.show("联系方式不能为空");
                    return;
                }

                if (!contentEdit.getText().toString().equals("")&&!contactEdit.getText().toString().equals("")) {
                    params.put("content", contentEdit.getText().toString());
                    params.put("contact", contactEdit.getText().toString());
                    // Device details are added after the form fields and before the send, so every
                    // request carries them.
                    collectDeviceInfo();
                    feedbackApi.send(params, new ResultCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            contentEdit.setText("");
                            contactEdit.setText("");
                            ToastUtils.show("问题已提交，感谢您的反馈");
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            ToastUtils.show(errorMsg);
                        }
                    });
                }
            }
        });
    }

   /**
    * Expects text shaped like x?code=C&content=T&contact=P. The code runs from after ?code= to the
    * first &content=, the content from there to the last &contact=, and the contact to the end.
    * For x?code=7&content=hi&contact=55 this gives 7, hi and 55. A missing tag makes indexOf
    * return -1, and substring then throws or takes a shifted span.
    */
   public void parseFeedbackParams(String content){
        final String CODE_TAG = "?code=";
        final String CONTENT_TAG = "&content=";
        final String CONTACT_TAG = "&contact=";

        int codeStartIndex = content.indexOf(CODE_TAG);
        int contentStartIndex = content.indexOf(CONTENT_TAG);
        int contactStartIndex = content.lastIndexOf(CONTACT_TAG);

        params.put("code", content.substring(codeStartIndex+CODE_TAG.length(), contentStartIndex));
        params.put("content", content.substring(contentStartIndex+CONTENT_TAG.length(), contactStartIndex));
        params.put("contact", content.substring(contactStartIndex+CONTACT_TAG.length()));
   }

   public void collectDeviceInfo(){
        try{
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            // versionCode is an int, so string concatenation turns it into text; the SDK level is
            // converted the same way.
            params.put("versionCode", pi.versionCode+"");
            params.put("versionName", pi.versionName);

            params.put("sdkVersion", "" + Build.VERSION.SDK_INT);
            params.put("phoneModel", Build.MODEL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
