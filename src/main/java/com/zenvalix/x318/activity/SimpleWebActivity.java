package com.zenvalix.x318.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenvalix.x318.R;

/**
 * A web page with a title bar. Extras: "title" (shown in the bar) and "url" (the page).
 * Links open in the same view; the system back key walks the page history first.
 */
public class SimpleWebActivity extends BaseActivity {

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_simple_web);
        TextView titleText = (TextView) findViewById(R.id.person_web_title);
        titleText.setText(getIntent().getStringExtra("title"));

        webView = (WebView) findViewById(R.id.person_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
