package com.zenvalix.x318.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bottom sheet listing the given options. Tapping option i closes the sheet and reports i
 * (0-based) to the ChoiceListener. Backing out or tapping outside only closes it, so a sheet with
 * one option can be dismissed without choosing.
 */
public class ConfirmDialog extends Dialog {

    public interface ChoiceListener {
        void onChoice(int index);
    }

    private ChoiceListener listener;

    private ConfirmDialog(Context context, String... options) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFF0F0F0);
        for (int i = 0; i < options.length; i++) {
            final int index = i;
            TextView row = DialogViews.row(context, options[i], DialogViews.TEXT_COLOR);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onChoice(index);
                    }
                }
            });
            if (i > 0) {
                content.addView(DialogViews.divider(context));
            }
            content.addView(row);
        }
        DialogViews.setBottomSheet(this, content);
        setCanceledOnTouchOutside(true);
    }

    /** Shows a sheet with options, top to bottom. */
    public static ConfirmDialog show(Context context, String... options) {
        ConfirmDialog dialog = new ConfirmDialog(context, options);
        dialog.show();
        return dialog;
    }

    public void setChoiceListener(ChoiceListener listener) {
        this.listener = listener;
    }
}
