/*
 * Lets the user change their password and keeps the confirm button above the soft keyboard.
 * onConfirmClick checks that both fields are filled, sends the old and new password through
 * AccountApi.changePassword, and closes the screen on success or shows the server's error in a
 * toast. On each layout pass, a global layout listener on the content view compares the bottom of
 * the visible window area with the last one it saw. When that bottom moves, it posts a message to
 * keyboardHandler, which sets the button's bottom margin to the keyboard height, or to 0 when the
 * keyboard is hidden.
 */
package com.zenvalix.x318.activity.person;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.api.AccountApi;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ToastUtils;

public class EditPasswordActivity extends BaseActivity {

    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private TextView confirmText;
    private FrameLayout parentLayout;
    private FrameLayout contentFrame;

    /**
     * A Handler built without a Looper uses the Looper of the thread that creates the activity, so
     * handleMessage runs on the UI thread. Message.arg1 carries the bottom margin in pixels.
     */
    private Handler keyboardHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) confirmText
                    .getLayoutParams();
            // arg1 is 0 when the keyboard is judged hidden, which puts the button back at the
            // bottom edge.
            layoutParams.bottomMargin = msg.arg1;
            // Removing and re-adding the view makes the parent lay it out again with the new
            // margin. Because addView appends it as the last child, it is also drawn above its
            // FrameLayout siblings.
            parentLayout.removeView(confirmText);
            parentLayout.addView(confirmText);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);
        oldPasswordEdit = (EditText) findViewById(R.id.ed_old_pwd);
        newPasswordEdit = (EditText) findViewById(R.id.ed_new_pwd);
        confirmText = (TextView) findViewById(R.id.txt_confirm);
        parentLayout = (FrameLayout) findViewById(R.id.view_parent);

        // The first child of android.R.id.content is the root of the layout set just above. The
        // listener field is already set here, because field initializers run before onCreate.
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
        contentFrame.getChildAt(0).getViewTreeObserver()
                    .addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    /**
     * -1 means no layout pass has been seen yet, so the first pass only records the bottom and
     * moves nothing.
     */
    private int lastVisibleBottom = -1;
    // Moves the confirm button above the soft keyboard while the keyboard is shown
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            View contentView = contentFrame.getChildAt(0);
            Rect rect = new Rect();
            // The visible display frame excludes the area covered by the soft keyboard, so its
            // bottom moves up while the keyboard is shown.
            contentView.getWindowVisibleDisplayFrame(rect);
            int visibleBottom = rect.bottom;

            // Acts only on a change after the first pass, so repeated layouts with the same frame
            // post no messages.
            if ((visibleBottom != lastVisibleBottom)
                    && (lastVisibleBottom != -1)) {
                int rootViewHeight = contentView.getRootView().getHeight();
                // This is the height of the window hidden below the visible frame. For example, a
                // root height of 1920 with a visible bottom of 1200 gives 720.
                int keySpace = rootViewHeight - visibleBottom;

                // Gaps under a quarter of the root height count as no keyboard. With a root of
                // 1920 the threshold is 480, so a 70 px navigation bar gives margin 0, while 720
                // lifts the button by 720.
                if (keySpace < (rootViewHeight / 4)) {
                    // The what value 1 is not read by handleMessage, and only arg1 matters.
                    keyboardHandler.obtainMessage(1,  0, 0).sendToTarget();
                } else {
                    keyboardHandler.obtainMessage(1,  keySpace, 0).sendToTarget();
                }
            }

            // Recorded on every pass, including the first, so the next pass compares against the
            // latest frame.
            lastVisibleBottom = visibleBottom;
        }
    };

    @Override
    public void onBackClick(View view) {
        finish();
    }

    public void onConfirmClick(View view) {
        final String oldPwd = oldPasswordEdit.getText().toString();
        String newPwd = newPasswordEdit.getText().toString();
        // If either field is empty according to StringUtils.isEmpty, a toast is shown and no
        // request is made.
        if (StringUtils.isEmpty(oldPwd) || StringUtils.isEmpty(newPwd)) {
            ToastUtils.show(R.string.pwd_not_null);
            return;
        }

        AccountApi accountApi = new AccountApi();
        // Success closes the screen. Failure leaves both fields as typed and shows the returned
        // message in a long toast using the application context.
        accountApi.changePassword(oldPwd, newPwd, new ResultCallback() {

            @Override
            public void onSuccess(Object data) {
                finish();
            }

            @Override
            public void onFailure(final String errorMsg) {
                Toast.makeText(MainApplication.getAppContext(), errorMsg, Toast.LENGTH_LONG)
                     .show();
            }
        });
    }
}
