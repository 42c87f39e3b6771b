package com.zenvalix.x318.widget;

import android.content.Context;

/**
 * Builds the phone-binding input (a BindPhoneDialog) and shows it with the given listener, which
 * hears (1, "phone/code") on confirm and (0, "") on cancel.
 */
public class InputDialogBuilder {
    private final Context context;

    private InputDialogBuilder(Context context) {
        this.context = context;
    }

    public static InputDialogBuilder create(Context context) {
        return new InputDialogBuilder(context);
    }

    public void show(EditTextDialog.EditTextDialogListener listener) {
        BindPhoneDialog.create(context).setListener(listener);
    }
}
