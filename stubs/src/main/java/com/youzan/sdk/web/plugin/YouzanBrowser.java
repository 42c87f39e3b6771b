// Stand-in for the Youzan shop SDK (com.youzan.sdk.web.plugin): the shop's browser, here a plain
// WebView. Sharing hands the page's title and address to the share subscriber; a file chooser
// asked for by the page goes through the app's callback and comes back through
// isReceiveFileForWebView.
package com.youzan.sdk.web.plugin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youzan.sdk.model.goods.GoodsShareModel;
import com.youzan.sdk.web.bridge.IBridgeEnv;
import com.youzan.sdk.web.event.ShareDataEvent;

public class YouzanBrowser extends WebView implements IBridgeEnv {

    /** Lets the app start the file chooser the page asks for. */
    public interface OnChooseFile {
        void onWebViewChooseFile(Intent intent, int requestCode) throws ActivityNotFoundException;
    }

    /** Request code of the file chooser started for the page. */
    private static final int REQUEST_CHOOSE_FILE = 0x5A01;

    private ShareDataEvent shareDataEvent;
    private OnChooseFile onChooseFile;
    private ValueCallback<Uri[]> pendingFileCallback;

    public YouzanBrowser(Context context) {
        super(context);
        init();
    }

    public YouzanBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams params) {
                return chooseFile(filePathCallback, params.createIntent());
            }
        });
    }

    public void subscribe(ShareDataEvent event) {
        shareDataEvent = event;
    }

    public void setOnChooseFileCallback(OnChooseFile callback) {
        onChooseFile = callback;
    }

    /** Hands the page's title and address to the share subscriber, on the main thread. */
    public void sharePage() {
        post(new Runnable() {
            @Override
            public void run() {
                if (shareDataEvent == null) {
                    return;
                }
                String title = getTitle() != null ? getTitle() : "";
                String link = getUrl() != null ? getUrl() : "";
                shareDataEvent.call(YouzanBrowser.this, new GoodsShareModel(title, title, link));
            }
        });
    }

    /**
     * Passes a file chooser's result back to the page. Returns false when the request code is
     * not the chooser's.
     */
    public boolean isReceiveFileForWebView(int requestCode, Intent data) {
        if (requestCode != REQUEST_CHOOSE_FILE || pendingFileCallback == null) {
            return false;
        }
        Uri uri = data != null ? data.getData() : null;
        pendingFileCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
        pendingFileCallback = null;
        return true;
    }

    /** Goes back in the page history; false when there is no earlier page. */
    public boolean pageGoBack() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    private boolean chooseFile(ValueCallback<Uri[]> callback, Intent intent) {
        if (onChooseFile == null) {
            return false;
        }
        if (pendingFileCallback != null) {
            pendingFileCallback.onReceiveValue(null);
        }
        pendingFileCallback = callback;
        try {
            onChooseFile.onWebViewChooseFile(intent, REQUEST_CHOOSE_FILE);
            return true;
        } catch (ActivityNotFoundException e) {
            pendingFileCallback = null;
            return false;
        }
    }
}
