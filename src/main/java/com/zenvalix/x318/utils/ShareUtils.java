package com.zenvalix.x318.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Sharing text through the clipboard, the system share sheet or by opening a messenger app.
 */
public final class ShareUtils {

    /** WeChat's package. */
    public static final String WEIXIN = "com.tencent.mm";
    /** QQ's package. */
    public static final String QQ = "com.tencent.mobileqq";

    private ShareUtils() {
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    /**
     * Opens the app with the given package (WEIXIN, QQ), where the user pastes the copied text;
     * does nothing when it is not installed.
     */
    public static void shareTo(Activity activity, String appPackage) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(appPackage);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Offers the text to any app through the system share sheet.
     */
    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static boolean isAppInstalled(Context context, String appPackage) {
        try {
            context.getPackageManager().getPackageInfo(appPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
