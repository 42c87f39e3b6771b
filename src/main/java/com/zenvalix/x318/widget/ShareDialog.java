/*
 * Builds a bottom sheet whose layout is fixed in the constructor; setTitle and setDescription only
 * change the text of views made there. Each channel button captures its channel number and reads
 * the listener field only when tapped, so the listener can be set after construction or replaced
 * at any time. Channel taps never dismiss the sheet, while "取消", the back key and a tap outside
 * close it.
 */
package com.zenvalix.x318.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bottom sheet with a title, a description and the share channels: 微信 (1), QQ (2) and 更多
 * (3, the system's plain-text share). A channel tap reports the channel; the host closes the sheet.
 * "取消" only closes it.
 */
public class ShareDialog extends Dialog {

    /**
     * These values are what onShareChannelSelected receives.
     */
    public static final int CHANNEL_WECHAT = 1;
    public static final int CHANNEL_QQ = 2;
    public static final int CHANNEL_TEXT = 3;

    public interface ShareListener {
        void onShareChannelSelected(int channel);
    }

    private final TextView titleText;
    private final TextView descriptionText;
    private ShareListener listener;

    public ShareDialog(Activity activity) {
        super(activity);
        LinearLayout panel = DialogViews.panel(activity);
        // Empty until setTitle fills it.
        titleText = DialogViews.title(activity, "");
        panel.addView(titleText);
        descriptionText = DialogViews.text(activity, "", 14, DialogViews.HINT_COLOR);
        descriptionText.setGravity(Gravity.CENTER);
        // Kept hidden until setDescription gets non-empty text.
        descriptionText.setVisibility(View.GONE);
        panel.addView(descriptionText);

        LinearLayout channels = new LinearLayout(activity);
        channels.setOrientation(LinearLayout.HORIZONTAL);
        channels.setPadding(0, DialogViews.dp(activity, 12), 0, DialogViews.dp(activity, 12));
        // Left to right in this order.
        addChannel(channels, "微信", CHANNEL_WECHAT);
        addChannel(channels, "QQ", CHANNEL_QQ);
        addChannel(channels, "更多", CHANNEL_TEXT);
        panel.addView(channels);

        panel.addView(DialogViews.divider(activity));
        TextView cancel = DialogViews.row(activity, "取消", DialogViews.HINT_COLOR);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        panel.addView(cancel);
        DialogViews.setBottomSheet(this, panel);
        // A tap outside the sheet closes it, as "取消" does.
        setCanceledOnTouchOutside(true);
    }

    /**
     * Width 0 with weight 1 gives each channel an equal share of the row's width. A tap with no
     * listener set does nothing.
     */
    private void addChannel(LinearLayout channels, String name, final int channel) {
        TextView button = DialogViews.row(getContext(), name, DialogViews.TEXT_COLOR);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShareChannelSelected(channel);
                }
            }
        });
        channels.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Puts the title into the sheet's own title view rather than handing it to Dialog.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    /** Text under the title; hidden while empty. */
    public void setDescription(String description) {
        descriptionText.setText(description);
        // Null and "" both hide the line, so a blank gap never shows under the title.
        descriptionText.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setShareListener(ShareListener listener) {
        this.listener = listener;
    }
}
