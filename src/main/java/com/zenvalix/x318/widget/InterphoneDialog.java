package com.zenvalix.x318.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Picks the interphone channel (1..99) and private tone (0..38, 0 = none). Confirm closes the
 * dialog and reports both values; cancel only closes it.
 */
public class InterphoneDialog extends Dialog {
    private static final int CHANNEL_MIN = 1;
    private static final int CHANNEL_MAX = 99;
    private static final int TONE_MIN = 0;
    private static final int TONE_MAX = 38;

    public interface InterphoneListener {
        void onInterphoneChanged(int channel, int privateTone);
    }

    private InterphoneDialog(Context context, Integer channel, Integer privateTone, final InterphoneListener listener) {
        super(context);
        LinearLayout panel = DialogViews.panel(context);
        panel.addView(DialogViews.title(context, "对讲设置"));
        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        final NumberPicker channelPicker = picker(context, CHANNEL_MIN, CHANNEL_MAX,
                channel == null ? CHANNEL_MIN : channel);
        final NumberPicker tonePicker = picker(context, TONE_MIN, TONE_MAX,
                privateTone == null ? TONE_MIN : privateTone);
        pickers.addView(column(context, "频道", channelPicker),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        pickers.addView(column(context, "私密码", tonePicker),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(pickers);
        panel.addView(DialogViews.buttons(context, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onInterphoneChanged(channelPicker.getValue(), tonePicker.getValue());
                }
            }
        }));
        DialogViews.setCentered(this, panel);
    }

    /** Shows the picker at channel and privateTone (null values start at the minimum). */
    public static InterphoneDialog show(Context context, Integer channel, Integer privateTone, InterphoneListener listener) {
        InterphoneDialog dialog = new InterphoneDialog(context, channel, privateTone, listener);
        dialog.show();
        return dialog;
    }

    private static NumberPicker picker(Context context, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        // A stored value outside the usual range stays selectable.
        picker.setMaxValue(Math.max(max, value));
        picker.setValue(Math.max(min, value));
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }

    private static LinearLayout column(Context context, String label, NumberPicker picker) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView labelView = DialogViews.text(context, label, 14, DialogViews.HINT_COLOR);
        column.addView(labelView);
        column.addView(picker);
        return column;
    }
}
