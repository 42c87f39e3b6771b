package com.zenvalix.x318.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A title and one text field with cancel and confirm buttons. The listener hears which == 1 for
 * confirm (with the entered text) and which == 0 for cancel; either button closes the dialog.
 */
public class EditTextDialog extends Dialog {

    /** which: 1 confirm, 0 cancel. */
    public interface EditTextDialogListener {
        void onResult(int which, String text);
    }

    public static final int CANCEL = 0;
    public static final int CONFIRM = 1;

    private final EditText editText;
    private EditTextDialogListener listener;

    private EditTextDialog(Context context, String title, String text) {
        super(context);
        LinearLayout panel = DialogViews.panel(context);
        panel.addView(DialogViews.title(context, title));
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setText(text);
        if (text != null) {
            editText.setSelection(editText.getText().length());
        }
        panel.addView(editText);
        panel.addView(DialogViews.buttons(context, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(CANCEL);
            }
        }, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(CONFIRM);
            }
        }));
        DialogViews.setCentered(this, panel);
    }

    /** Shows a dialog titled title whose field starts with text (may be null). */
    public static EditTextDialog show(Context context, String title, String text) {
        EditTextDialog dialog = new EditTextDialog(context, title, text);
        dialog.show();
        return dialog;
    }

    /** Limits the field to maxLength characters. */
    public void setMaxLength(int maxLength) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setListener(EditTextDialogListener listener) {
        this.listener = listener;
    }

    private void finish(int which) {
        dismiss();
        if (listener != null) {
            listener.onResult(which, editText.getText().toString());
        }
    }
}
