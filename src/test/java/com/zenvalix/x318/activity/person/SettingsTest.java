/*
 * Exercises the settings screen reached from the person page. The update check downloads a newer
 * package with a progress dialog and hands it to the installer. Clearing the cache empties the
 * stored tweets and resets the size label. The agreement and privacy rows open the web screen, and
 * the install-permission callbacks react only to certain request codes. Each test opens the screen
 * fresh through the inherited helpers, with Robolectric shadows standing in for granted
 * permissions and the install setting.
 */
package com.zenvalix.x318.activity.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.utils.DataManager;
import com.zenvalix.x318.utils.FileUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.zip.ZipFile;

public class SettingsTest extends PersonTest {

    /**
     * Makes the shadow package manager report that this app may request package installs, so the
     * install path does not stop at the system setting.
     */
    private static void allowInstalls() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @Test
    public void aNewerVersionIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
        Activity settings = open(myPage(), "设置");
        assertTrue(Screens.await(() -> settings.findViewById(R.id.view_red_point).getVisibility() == View.VISIBLE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowInstalls();
        // Clearing the flag makes the first 立即升级 tap go through the storage permission step, which
        // is why the button is tapped twice.
        SettingsActivity.storagePermissionGranted = false;

        tap(root(settings), "检查更新");
        assertTrue(shows(Screens.dialog(), "新版本：4.3.2"));
        tap(Screens.dialog(), "立即升级");
        // The storage permission is granted now, and the dialog asks again.
        tap(Screens.dialog(), "立即升级");
        tap(Screens.dialog(), settings.getString(R.string.confirm_download));

        final Intent[] install = new Intent[1];
        // The intent is caught through a one-element array because the lambda cannot assign a
        // local; it is the next activity start queued by the settings screen.
        assertTrue(Screens.await(() -> (install[0] = shadowOf(settings).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(shows(Screens.dialog(), "100"));
        File apk = FileUtils.getFile("app_86.apk", "zenvalix");
        // Opening the download as a zip and finding release.txt in it shows the file was written
        // out as a complete archive.
        try (ZipFile zip = new ZipFile(apk)) {
            assertNotNull(zip.getEntry("release.txt"));
        }
    }

    @Test
    public void clearingTheCacheShowsItsSizeBeforeAndAfter() {
        Activity my = myPage();
        Tweet tweet = new Tweet();
        tweet.setContent("cached");
        DataManager.getInstance().getDaoSession().getTweetDao().insert(tweet);
        Activity settings = open(my, "设置");
        // The inserted tweet makes the cache size something other than 0条 before clearing.
        assertNotEquals("0条", text(settings, R.id.person_cache_size));

        tap(root(settings), settings.getString(R.string.clear_memory));
        tap(Screens.dialog(), "确定");
        awaitToast(settings.getString(R.string.clear_success));
        assertEquals("0条", text(settings, R.id.person_cache_size));
        // Both the label and the tweet table must be empty afterwards, so confirming with 确定
        // deletes stored rows and does not just reset the text.
        assertEquals(0, DataManager.getInstance().getDaoSession().getTweetDao().count());
    }

    @Test
    public void agreementAndPrivacyPagesOpenInTheWebScreen() {
        Activity settings = open(myPage(), "设置");
        // Both rows are checked the same way: the web screen's title repeats the row's text, and
        // its web view has loaded an http address.
        for (int title : new int[]{R.string.user_agreement, R.string.private_protocol}) {
            Activity page = open(settings, settings.getString(title));
            assertEquals(settings.getString(title), text(page, R.id.person_web_title));
            assertTrue(shadowOf((WebView) page.findViewById(R.id.person_web_view)).getLastLoadedUrl().startsWith("http://"));
        }
    }

    @Test
    public void onlyTheInstallSettingsScreenAnswersTheInstallPermission() {
        SettingsActivity settings = (SettingsActivity) open(myPage(), "设置");
        // A denied answer to request code 17 must send the user to the system's
        // unknown-app-sources settings.
        settings.onRequestPermissionsResult(17, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(settings).getNextStartedActivity().getAction());
        allowInstalls();

        Dialog before = ShadowDialog.getLatestDialog();
        settings.onActivityResult(5, Activity.RESULT_OK, null);
        // A result for request code 5 leaves the same dialog on top; a result for code 18, after
        // installs were allowed, brings up the download tips dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
        settings.onActivityResult(18, Activity.RESULT_OK, null);
        assertTrue(shows(Screens.dialog(), settings.getString(R.string.download_tips)));
    }
}
