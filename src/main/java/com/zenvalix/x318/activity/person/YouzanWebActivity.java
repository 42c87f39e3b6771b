/*
 * Hosts a Youzan shop page. On creation it wires the browser's share, file-choice and back
 * handling, then registers the session account with the Youzan SDK and loads the page only after
 * that registration succeeds. A failed registration shows the SDK's message and closes the screen,
 * and destroying the screen logs the user out of the SDK again.
 */
package com.zenvalix.x318.activity.person;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.utils.UserSession;
import com.youzan.sdk.YouzanSDK;
import com.youzan.sdk.YouzanUser;
import com.youzan.sdk.http.engine.OnRegister;
import com.youzan.sdk.http.engine.QueryError;
import com.youzan.sdk.model.goods.GoodsShareModel;
import com.youzan.sdk.web.bridge.IBridgeEnv;
import com.youzan.sdk.web.event.ShareDataEvent;
import com.youzan.sdk.web.plugin.YouzanBrowser;

public class YouzanWebActivity extends BaseActivity{

    private YouzanBrowser webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youzan_web);
        initViews();
        registerYouzanUser();
    }

    private void initViews(){
        webView = findViewById(R.id.webview);

        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the page for its share data; the result arrives in the ShareDataEvent
                // subscriber below.
                webView.sharePage();
            }
        });

        webView.subscribe(new ShareDataEvent() {
            @Override
            public void call(IBridgeEnv bridgeEnv, GoodsShareModel goodsShareModel) {
                // The description and link are joined with no separator into one plain-text body,
                // and the title is the subject.
                String shareText = goodsShareModel.getDesc() + goodsShareModel.getLink();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, goodsShareModel.getTitle());
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        // A file input in the page launches its chooser with the browser's own request code, and
        // onActivityResult hands the result back to the browser.
        webView.setOnChooseFileCallback(new YouzanBrowser.OnChooseFile() {
            @Override
            public void onWebViewChooseFile(Intent intent, int i) throws ActivityNotFoundException {
                startActivityForResult(intent, i);
            }
        });
    }

    private void registerYouzanUser(){
        YouzanUser user = new YouzanUser();
        // The session account name serves as the Youzan user id.
        user.setUserId(UserSession.getInstance().getAccount());

        YouzanSDK.asyncRegisterUser(user,new OnRegister() {
            @Override
            public void onFailed(QueryError error) {
                Toast.makeText(YouzanWebActivity.this, error.getMsg(), Toast.LENGTH_SHORT).show();
                YouzanWebActivity.this.finish();
            }
            @Override
            public void onSuccess() {
                webView.loadUrl("https://h5.youzan.com/v2/feature/YOUR_FEATURE_ID");
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webView.isReceiveFileForWebView(requestCode,data);
    }

    @Override
    public void onBackPressed() {
        // pageGoBack returning false means the page had no history to go back to, so the screen
        // closes normally.
        if(!webView.pageGoBack()){
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including the one that follows a failed registration.
        YouzanSDK.userLogout(MainApplication.getAppContext());
    }
}
