/*
 * Shows an app-download image and lets the user share a snapshot of the QR area to four social
 * targets. onClick first asks UMShareAPI whether the needed client is installed. onShareClick then
 * renders the qrContent view to a bitmap and builds a 32×32 thumbnail. The WeChat chat button
 * sends directly through the WeChat SDK's sendReq, while moments, QQ and Weibo go through a Umeng
 * ShareAction. The loadingDialog field is shared by onShareClick, shareAppLink and shareListener;
 * the listener dismisses the dialog when a share starts, reports the outcome with a toast and
 * clears sharePlatform, the target read by shareAppLink.
 */
package com.zenvalix.x318.activity.others;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.widget.LoadingDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class DownLoadActivity extends BaseActivity implements View.OnClickListener {

    private ImageView downloadImageView;
    private View qrContent;

    private UMImage shareMedia = null;
    private UMImage thumbMedia = null;

    private LoadingDialog loadingDialog = null;
    /**
     * Passed as req.scene for every direct WeChat send and never reassigned in this class.
     */
    private int wxScene = 0;
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down_load);

        findViewById(R.id.iv_share_wechat).setOnClickListener(this);
        findViewById(R.id.iv_share_qq).setOnClickListener(this);
        findViewById(R.id.iv_share_moment).setOnClickListener(this);
        findViewById(R.id.iv_share_weibo).setOnClickListener(this);

        downloadImageView = (ImageView) findViewById(R.id.iv_download_app);
        qrContent = findViewById(R.id.ll_qr_content);

        // Created once per activity and reused for every direct WeChat send.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");

        ImageUtils.load("http://www.app-host.example/images/s/share_app.png", downloadImageView, R.drawable.scan_download);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_share_wechat:
                // Each branch returns early with a toast when the required client is missing;
                // moments needs WeChat, the same client as chat.
                if (!UMShareAPI.get(MainApplication.getAppContext()).isInstall(this, SHARE_MEDIA.WEIXIN)) {
                    ToastUtils.show(getString(R.string.tip_install_wx_first));
                    return;
                }
                onShareClick(R.id.iv_share_wechat);
                break;

            case R.id.iv_share_qq:
                if (!UMShareAPI.get(MainApplication.getAppContext()).isInstall(this, SHARE_MEDIA.QQ)) {
                    ToastUtils.show(getString(R.string.tip_install_qq_first));
                    return;
                }
                onShareClick(R.id.iv_share_qq);
                break;

            case R.id.iv_share_moment:
                if (!UMShareAPI.get(MainApplication.getAppContext()).isInstall(this, SHARE_MEDIA.WEIXIN)) {
                    ToastUtils.show(getString(R.string.tip_install_wx_first));
                    return;
                }
                onShareClick(R.id.iv_share_moment);
                break;

            case R.id.iv_share_weibo:
                if (!UMShareAPI.get(MainApplication.getAppContext()).isInstall(this, SHARE_MEDIA.SINA)) {
                    ToastUtils.show(getString(R.string.tip_install_wb_first));
                    return;
                }
                onShareClick(R.id.iv_share_weibo);
                break;

            // No install check is made for this id. onShareClick has no branch for it, so it
            // reaches share() without setPlatform.
            case R.id.img_share_comment:
                onShareClick(R.id.img_share_comment);
                break;
        }
    }

    /**
     * 创建唯一标示
     *
     * @param type 文本/图片
     */
    private String createTransaction(String type) {
        // Appends the current time in milliseconds to the type, so "img" at 1000 ms gives
        // "img1000"; a null type yields the number alone.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public void onShareClick(int shareItemId){
        loadingDialog = LoadingDialog.show(this, getString(R.string.wait_later));

        // The same snapshot bitmap feeds both the Umeng image and the WeChat image object.
        Bitmap shareBitmap = ImageUtils.viewToBitmap(qrContent);

        ShareAction shareAction = new ShareAction(this);
        shareAction.setCallback(shareListener);

        // 带缩略图的图片
        UMImage img = new UMImage(context, shareBitmap);

        // The 32×32 thumbnail serves as the Umeng thumb and, converted to bytes, as WeChat's
        // thumbData.
        Bitmap thumb =ImageUtils.scaleBitmap(shareBitmap, 32, 32);
        img.setThumb(new UMImage(context, thumb));

        // The Umeng image is compressed by quality as PNG.
        img.compressStyle = UMImage.CompressStyle.QUALITY;
        img.compressFormat = Bitmap.CompressFormat.PNG;
        shareAction.withMedia(img);

        switch (shareItemId) {
            case R.id.iv_share_wechat:
                // Direct WeChat path: the ShareAction built above is left unused on this branch,
                // and the dialog is cancelled right after sendReq.
                WXImageObject imgObj = new WXImageObject(shareBitmap);

                //构造一个Req
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;
                msg.thumbData = FileUtils.bitmapToByteArray(thumb, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = createTransaction("img");
                req.message = msg;
                req.scene = wxScene;
                wxApi.sendReq(req);
                loadingDialog.cancel();
                return;

            case R.id.iv_share_moment:
                shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;

            case R.id.iv_share_qq:
                shareAction.setPlatform(SHARE_MEDIA.QQ);
                break;

            case R.id.iv_share_weibo:
                shareAction.setPlatform(SHARE_MEDIA.SINA);
                break;
        }
        // The dialog is cancelled right after share() is called, so it does not wait for the
        // result; shareListener.onStart also dismisses it.
        shareAction.share();
        loadingDialog.cancel();
    }


    UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            // The null check covers a share that starts before any dialog has been shown.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            // Each outcome clears sharePlatform, so shareAppLink needs it set again before another
            // share.
            sharePlatform = null;
            ToastUtils.show(R.string.share_success);
            // Only requests a collection once the share bitmaps are done with.
            System.gc();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            sharePlatform = null;
            ToastUtils.show(R.string.share_fail);
            System.gc();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            sharePlatform = null;
            System.gc();
        }
    };

    private SHARE_MEDIA sharePlatform = null;

    /**
     * Shares the text and thumbMedia to whatever sharePlatform holds; the dialog opened here is
     * dismissed by shareListener.onStart.
     */
    private void shareAppLink() {
        loadingDialog = LoadingDialog.show(this, getString(R.string.wait_later));
        new ShareAction(this)
                .setPlatform(sharePlatform)
                .withText(getString(R.string.app_load_share_content_with_url))
                .withMedia(thumbMedia)
                .setCallback(shareListener).share();
    }

    private UMImage imageMedia;
}
