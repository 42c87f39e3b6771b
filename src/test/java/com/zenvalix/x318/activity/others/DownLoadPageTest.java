/*
 * Opens the share page through the me page's settings. It checks that the download QR image has a
 * drawable, and that each of the four share buttons shows its install-first toast.
 */
package com.zenvalix.x318.activity.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.ImageView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.person.PersonTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class DownLoadPageTest extends PersonTest {

    @Test
    public void showsTheDownloadQrAndSharingSaysThePlatformIsNotInstalled() {
        Activity page = open(open(myPage(), "设置"), "分享App");
        assertNotNull(((ImageView) page.findViewById(R.id.iv_download_app)).getDrawable());
        // Each pair holds a share button id and the string resource of its expected toast; both
        // WeChat buttons expect the same toast.
        int[][] shares = {{R.id.iv_share_wechat, R.string.tip_install_wx_first}, {R.id.iv_share_moment, R.string.tip_install_wx_first},
                {R.id.iv_share_qq, R.string.tip_install_qq_first}, {R.id.iv_share_weibo, R.string.tip_install_wb_first}};
        for (int[] share : shares) {
            // Counting toasts before the click proves a new toast appeared; this matters because
            // the two WeChat entries show the same text, so checking the text alone could pass on
            // the earlier toast.
            int toasts = ShadowToast.shownToastCount();
            page.findViewById(share[0]).performClick();
            // Runs the posted main-thread work so that the toast is shown before the count is
            // read.
            ShadowLooper.idleMainLooper();
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(page.getString(share[1]), ShadowToast.getTextOfLatestToast());
        }
    }
}
