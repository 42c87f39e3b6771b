/*
 * create builds the dialog and shows it at once, so setListener is called afterwards; a result
 * raised while no listener is set is lost. Asking for a code checks the phone length, disables the
 * button and calls AccountApi; success starts a CountDownTimer that relabels the button each
 * second and enables it again at the end. Confirm and cancel both pass through report, whose
 * reported flag lets only the first result reach the listener. dismiss is overridden so the timer
 * stops whenever the dialog closes.
 */
package com.zenvalix.x318.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvalix.x318.api.AccountApi;
import com.zenvalix.x318.data.ResultCallback;

/**
 * Asks for a phone number and the SMS code sent to it, to bind the phone to the account. "获取验证码"
 * has the code sent (AccountApi.sendVerifyCode) and then counts down 60 s before it can be asked
 * again. Confirm needs both fields filled and reports which == 1 with "phone/code"; cancel, or
 * backing out, reports which == 0 with "". Either closes the dialog.
 */
public class BindPhoneDialog extends Dialog {
    /**
     * The countdown runs 60 × 1000 = 60,000 ms, ticking every 1,000 ms.
     */
    private static final int RESEND_SECONDS = 60;

    private final EditText phoneEdit;
    private final EditText codeEdit;
    private final TextView getCodeButton;
    /**
     * Uses EditTextDialog's listener type and its CONFIRM and CANCEL codes.
     */
    private EditTextDialog.EditTextDialogListener listener;
    /**
     * Null until the first code is sent successfully; each later successful send replaces it with
     * a new timer.
     */
    private CountDownTimer countDown;
    /**
     * Set by the first report, so later cancel or confirm paths cannot report a second time.
     */
    private boolean reported;

    private BindPhoneDialog(Context context) {
        super(context);
        LinearLayout panel = DialogViews.panel(context);
        panel.addView(DialogViews.title(context, "绑定手机号"));

        phoneEdit = new EditText(context);
        phoneEdit.setHint("请输入手机号");
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEdit.setSingleLine(true);
        panel.addView(phoneEdit);

        LinearLayout codeRow = new LinearLayout(context);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        codeEdit = new EditText(context);
        codeEdit.setHint("请输入验证码");
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeEdit.setSingleLine(true);
        // Zero width with weight 1 lets the code field take whatever width the button leaves.
        codeRow.addView(codeEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        getCodeButton = DialogViews.row(context, "获取验证码", DialogViews.ACCENT_COLOR);
        int pad = DialogViews.dp(context, 8);
        getCodeButton.setPadding(pad, 0, pad, 0);
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
        codeRow.addView(getCodeButton);
        panel.addView(codeRow);

        panel.addView(DialogViews.buttons(context, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        }, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        }));
        DialogViews.setCentered(this, panel);
        // A tap outside does not close the dialog; only cancel, confirm or the back key do.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Both the cancel button and the back key arrive here, since each one cancels the
                // dialog.
                report(EditTextDialog.CANCEL, "");
            }
        });
    }

    /** Shows the dialog. */
    public static BindPhoneDialog create(Context context) {
        BindPhoneDialog dialog = new BindPhoneDialog(context);
        dialog.show();
        return dialog;
    }

    public void setListener(EditTextDialog.EditTextDialogListener listener) {
        this.listener = listener;
    }

    private void requestCode() {
        String phone = phoneEdit.getText().toString().trim();
        // Only the length is checked, after trimming the ends. "138 0013 8000" has 13 characters
        // because the inner spaces remain, so it is rejected.
        if (phone.length() != 11) {
            Toast.makeText(getContext(), "请输入11位手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled while the request is pending. On success it stays disabled
        // until the countdown ends; on failure it is enabled again at once.
        getCodeButton.setEnabled(false);
        new AccountApi().sendVerifyCode(phone, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                startCountDown();
            }

            @Override
            public void onFailure(String message) {
                getCodeButton.setEnabled(true);
                // A null or empty failure message is replaced by a fixed text.
                Toast.makeText(getContext(), message == null || message.isEmpty() ? "验证码发送失败" : message,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startCountDown() {
        countDown = new CountDownTimer(RESEND_SECONDS * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 999 before dividing rounds up, so 59,400 ms left shows 60 and 58,001 ms
                // shows 59.
                getCodeButton.setText((millisUntilFinished + 999) / 1000 + "秒后重发");
            }

            @Override
            public void onFinish() {
                getCodeButton.setText("获取验证码");
                getCodeButton.setEnabled(true);
            }
        };
        countDown.start();
    }

    private void confirm() {
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        // Confirm checks only that both fields are non-empty; the 11-digit rule applies only when
        // asking for a code.
        if (phone.isEmpty() || code.isEmpty()) {
            Toast.makeText(getContext(), "请输入手机号和验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        // dismiss does not fire the cancel listener, so confirm reports only CONFIRM.
        dismiss();
        // For example, phone 13800138000 with code 123456 gives "13800138000/123456".
        report(EditTextDialog.CONFIRM, phone + "/" + code);
    }

    private void report(int which, String content) {
        if (reported) {
            return;
        }
        reported = true;
        // When no listener is set, the result is dropped, but reported still stays true.
        if (listener != null) {
            listener.onResult(which, content);
        }
    }

    @Override
    public void dismiss() {
        // Cancelling the dialog also ends in dismiss, so the timer stops on every way the dialog
        // can close.
        if (countDown != null) {
            countDown.cancel();
        }
        super.dismiss();
    }
}
