/*
 * The constructor is private, so the dialog is made only through show, which also displays it.
 * Both buttons go through click, which dismisses the dialog before it tells the listener which
 * button was pressed. The listener is read only at tap time, so it can be set after show returns.
 */
package com.zenvalix.x318.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Title, message and two buttons. Numbered as in DimPanelBottomBar: the right button (confirm)
 * reports 0 and the left button (cancel) reports 1. Either button closes the dialog.
 */
public class TwoButtonDialog extends Dialog {

    /**
     * Value reported by the right button.
     */
    public static final int RIGHT = 0;
    /**
     * Value reported by the left button.
     */
    public static final int LEFT = 1;

    public interface ConfirmListener {
        void onButtonClick(int which);
    }

    private ConfirmListener listener;

    /**
     * The left label goes first in buttons and is wired to LEFT, the right one to RIGHT.
     */
    private TwoButtonDialog(Context context, String title, String content, String left, String right) {
        super(context);
        LinearLayout panel = DialogViews.panel(context);
        panel.addView(DialogViews.title(context, title));
        panel.addView(DialogViews.text(context, content, 15, DialogViews.TEXT_COLOR));
        panel.addView(DialogViews.buttons(context, left, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(LEFT);
            }
        }, right, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(RIGHT);
            }
        }));
        DialogViews.setCentered(this, panel);
    }

    /** Shows the dialog with the buttons "取消" (left) and "确定" (right). */
    public static TwoButtonDialog show(Context context, String title, String content) {
        return show(context, title, content, "取消", "确定");
    }

    public static TwoButtonDialog show(Context context, String title, String content, String leftButton, String rightButton) {
        TwoButtonDialog dialog = new TwoButtonDialog(context, title, content, leftButton, rightButton);
        dialog.show();
        return dialog;
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * The dialog is already dismissed when the listener runs, and with no listener a tap just
     * closes it.
     */
    private void click(int which) {
        dismiss();
        if (listener != null) {
            listener.onButtonClick(which);
        }
    }
}
