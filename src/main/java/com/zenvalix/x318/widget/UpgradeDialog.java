/*
 * Unlike the other dialogs, it can be built without being shown through create, and show is create
 * plus show. The two buttons route through click, which dismisses before passing UPGRADE or LATER
 * to the listener. The release notes sit in a ScrollView, so long text scrolls while the buttons
 * stay in place.
 */
package com.zenvalix.x318.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Announces a new app version: title, version name and release notes, with "立即升级" (reports 0)
 * and "以后再说" (reports 1). Either button closes the dialog.
 */
public class UpgradeDialog extends Dialog {

    /**
     * Value reported by "立即升级", the right button.
     */
    public static final int UPGRADE = 0;
    /**
     * Value reported by "以后再说", the left button.
     */
    public static final int LATER = 1;

    public interface UpgradeDialogListener {
        void onClick(int which);
    }

    private UpgradeDialogListener listener;

    private UpgradeDialog(Context context, String title, String content, String versionName) {
        super(context);
        LinearLayout panel = DialogViews.panel(context);
        panel.addView(DialogViews.title(context, title));
        panel.addView(DialogViews.text(context, "新版本：" + versionName, 14, DialogViews.HINT_COLOR));
        // The notes scroll inside the panel, so the buttons below stay reachable however long they
        // are.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(DialogViews.text(context, content, 15, DialogViews.TEXT_COLOR));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 8 dp between the version line and the notes.
        lp.topMargin = DialogViews.dp(context, 8);
        panel.addView(scroll, lp);
        // "以后再说" is the left button and reports LATER; "立即升级" is the right one and reports
        // UPGRADE.
        panel.addView(DialogViews.buttons(context, "以后再说", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(LATER);
            }
        }, "立即升级", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(UPGRADE);
            }
        }));
        DialogViews.setCentered(this, panel);
    }

    /** Builds the dialog without showing it. */
    public static UpgradeDialog create(Context context, String title, String content, String versionName) {
        return new UpgradeDialog(context, title, content, versionName);
    }

    /** Builds the dialog and shows it. */
    public static UpgradeDialog show(Context context, String title, String content, String versionName) {
        UpgradeDialog dialog = create(context, title, content, versionName);
        dialog.show();
        return dialog;
    }

    public void setListener(UpgradeDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Closes the dialog before reporting; without a listener a tap only closes it.
     */
    private void click(int which) {
        dismiss();
        if (listener != null) {
            listener.onClick(which);
        }
    }
}
