/*
 * show builds the dialog filled with the given values and shows it, and setListener is called
 * afterwards. Save dismisses and reports SAVE; the cancel button and the back key cancel the
 * dialog, which reports CANCEL through the cancel listener. The reported flag lets only the first
 * result through, and report reads both fields, trimmed, at the moment it runs.
 */
package com.zenvalix.x318.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Edits an emergency contact's name and phone. Save reports which == 0 with the entered values;
 * cancel, or backing out, reports which == 1 with the values as they stand. The dialog closes
 * either way.
 */
public class ContactEditDialog extends Dialog {

    public static final int SAVE = 0;
    public static final int CANCEL = 1;

    public interface ContactEditListener {
        void onResult(int which, String name, String phone);
    }

    private final EditText nameEdit;
    private final EditText phoneEdit;
    private ContactEditListener listener;
    /**
     * Set by the first report, so only one result is ever sent.
     */
    private boolean reported;

    private ContactEditDialog(Context context, String name, String phone) {
        super(context);
        LinearLayout panel = DialogViews.panel(context);
        panel.addView(DialogViews.title(context, "紧急联系人"));
        nameEdit = new EditText(context);
        nameEdit.setHint("姓名");
        nameEdit.setSingleLine(true);
        // A null name or phone leaves the field empty.
        nameEdit.setText(name);
        panel.addView(nameEdit);
        phoneEdit = new EditText(context);
        phoneEdit.setHint("电话");
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEdit.setSingleLine(true);
        phoneEdit.setText(phone);
        panel.addView(phoneEdit);
        panel.addView(DialogViews.buttons(context, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        }, "保存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not fire the cancel listener, so save reports only SAVE.
                dismiss();
                report(SAVE);
            }
        }));
        DialogViews.setCentered(this, panel);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The cancel button and the back key both arrive here.
                report(CANCEL);
            }
        });
    }

    /** Shows the editor filled with name and phone (either may be null). */
    public static ContactEditDialog show(Context context, String name, String phone) {
        ContactEditDialog dialog = new ContactEditDialog(context, name, phone);
        dialog.show();
        return dialog;
    }

    public void setListener(ContactEditListener listener) {
        this.listener = listener;
    }

    private void report(int which) {
        if (reported) {
            return;
        }
        reported = true;
        if (listener != null) {
            // On CANCEL the listener still receives whatever the user has typed, not the values
            // the dialog opened with.
            listener.onResult(which, nameEdit.getText().toString().trim(), phoneEdit.getText().toString().trim());
        }
    }
}
