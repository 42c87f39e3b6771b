package com.zenvalix.x318.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a message, and a progress line under it that appears once setProgressText is
 * called. Not cancelable unless the caller calls setCancelable(true).
 */
public class LoadingDialog extends Dialog {

    private final TextView messageText;
    private final TextView progressText;

    private LoadingDialog(Context context, String message) {
        super(context);
        LinearLayout panel = DialogViews.panel(context);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.addView(new ProgressBar(context));
        messageText = DialogViews.text(context, message, 15, DialogViews.TEXT_COLOR);
        messageText.setGravity(Gravity.CENTER);
        messageText.setPadding(0, DialogViews.dp(context, 8), 0, 0);
        panel.addView(messageText);
        progressText = DialogViews.text(context, "", 14, DialogViews.HINT_COLOR);
        progressText.setVisibility(View.GONE);
        panel.addView(progressText);
        DialogViews.setCentered(this, panel);
        setCancelable(false);
    }

    /** Shows a loading dialog with message. */
    public static LoadingDialog show(Context context, String message) {
        LoadingDialog dialog = new LoadingDialog(context, message);
        dialog.show();
        return dialog;
    }

    /** Shows a loading dialog with the string resource message. */
    public static LoadingDialog show(Context context, int message) {
        return show(context, context.getString(message));
    }

    /** Replaces the message. */
    public void setMessage(String message) {
        messageText.setText(message);
    }

    /** Shows text (e.g. "42%") on the progress line under the message. */
    public void setProgressText(String text) {
        progressText.setText(text);
        progressText.setVisibility(View.VISIBLE);
    }
}
