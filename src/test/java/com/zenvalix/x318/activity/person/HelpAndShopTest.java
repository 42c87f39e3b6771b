/*
 * Opens each of the three help pages from the help centre. For each, it checks that the page title
 * equals the entry's label and that the web view loaded an http address. It then opens the shop
 * and waits for the store URL.
 */
package com.zenvalix.x318.activity.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;

import org.junit.Test;

public class HelpAndShopTest extends PersonTest {

    @Test
    public void helpPagesOpenInTheWebScreenAndTheShopInTheYouzanBrowser() {
        Activity my = myPage();
        Activity help = open(my, "帮助中心");
        // Each entry is tapped by its label text, and the same text is expected as the page title.
        for (int title : new int[]{R.string.app_use_guide, R.string.hardware_use_guide, R.string.user_help}) {
            Activity page = open(help, help.getString(title));
            assertEquals(help.getString(title), text(page, R.id.person_web_title));
            assertTrue(shadowOf((WebView) page.findViewById(R.id.person_web_view)).getLastLoadedUrl().startsWith("http"));
        }

        WebView shop = open(my, "商城").findViewById(R.id.webview);
        // The shop page may load its URL later, so the check polls until the last loaded URL
        // equals the store address.
        assertTrue(Screens.await(() -> "https://h5.youzan.com/v2/feature/YOUR_FEATURE_ID".equals(shadowOf(shop).getLastLoadedUrl())));
    }
}
