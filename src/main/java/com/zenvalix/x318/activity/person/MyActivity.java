/*
 * Personal hub screen built from the UserSession user. onCreate shows the last-login value and
 * draws it as a QR code on a worker thread, then posts the bitmap to two image views on the UI
 * thread. onResume reads the user again and refreshes the name, the signature line, the avatar and
 * two notification dots, so changes made on other screens appear on return. Most click handlers
 * just start another activity, some after logging an analytics event. Changing the avatar goes
 * through a permission-checked chooser that starts ChangeImageActivity with request code 2, and
 * onActivityResult uploads the returned file and reloads the avatar.
 */
package com.zenvalix.x318.activity.person;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.SimpleWebActivity;
import com.zenvalix.x318.activity.chat.FriendActivity;
import com.zenvalix.x318.activity.device.BindActivity;
import com.zenvalix.x318.activity.device.DeviceActivity;
import com.zenvalix.x318.activity.device.SosPhoneActivity;
import com.zenvalix.x318.activity.others.ForumActivity;
import com.zenvalix.x318.activity.photo.ChangeImageActivity;
import com.zenvalix.x318.activity.roadbook.LineNewActivity;
import com.zenvalix.x318.service.DeviceBindUtil;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.UserRepository;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.ScreenUtils;
import com.zenvalix.x318.utils.ThreadUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.AvatarPreviewer;
import com.zenvalix.x318.widget.ConfirmDialog;
import com.qrcode.core.util.QrCodeUtils;

import org.greenrobot.eventbus.EventBus;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The PermissionsDispatcher processor generates MyActivityPermissionsDispatcher from the annotated
 * methods below. It provides chooseImageSourceWithCheck and the onRequestPermissionsResult
 * routing.
 */
@RuntimePermissions
public class MyActivity extends BaseActivity {

    private TextView nickText;
    private TextView summaryText;
    private ImageView qrImage;
    /**
     * A second view showing the same QR bitmap. Both views route to onPreviewImageClick.
     */
    private ImageView qrImage1;
    private ImageView avatarView;
    private TextView deviceText;
    private View notifyView;
    private View messageNotifyView;
    private User user;

    private TextView idText;

    private int avatarSize;
    /**
     * Passed to QrCodeUtils.createQrCode together with the QR content.
     */
    private int placeholderColor;

    /**
     * Written on the worker thread and read on the UI thread and by the preview. It stays null
     * until the background task finishes.
     */
    private Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        nickText = (TextView) findViewById(R.id.txt_nick);
        summaryText = (TextView) findViewById(R.id.txt_summary);

        qrImage = (ImageView) findViewById(R.id.img_qr);
        qrImage1 = (ImageView) findViewById(R.id.img_qr1);
        avatarView = (ImageView) findViewById(R.id.img_avatar);
        deviceText = (TextView) findViewById(R.id.txt_device);
        messageNotifyView = findViewById(R.id.view_message_notify);
        idText = (TextView) findViewById(R.id.txt_id);
        notifyView = findViewById(R.id.view_notify);

        avatarSize = ScreenUtils.dp2px(60.0f);
        placeholderColor = getResources().getColor(R.color.list_item_background_gray);

        user = UserSession.getInstance().getUser();
        // Shown right away, and set again when the QR code is ready.
        idText.setText(user.getLastLoginTime().toString());
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The QR code is square, with a side equal to the screen width in pixels.
                int qrSize = ScreenUtils.getScreenSize().x;
                qrBitmap = QrCodeUtils
                        .createQrCode(user.getLastLoginTime(), qrSize, qrSize, placeholderColor);
                // Views may only be touched on the main thread, so the view updates are posted back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        idText.setText(user.getLastLoginTime().toString());
                        qrImage.setImageBitmap(qrBitmap);
                        qrImage1.setImageBitmap(qrBitmap);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again on each resume, because other screens can change the session's user while
        // this one is in the background.
        user = UserSession.getInstance().getUser();
        nickText.setText(user.getName());

        // The address field is used as the signature line. A null or empty value shows the
        // no-signature placeholder instead.
        if (user.getAddress() != null && !user.getAddress().equals("")) {
            summaryText.setText(user.getAddress());
        } else {
            summaryText.setText(R.string.no_personal_sign);
        }
        if(UserSession.getInstance().hasNotify()){
            // INVISIBLE rather than GONE keeps the dot's space in the layout, so nearby views
            // don't shift when it toggles.
            notifyView.setVisibility(View.VISIBLE);
        }else{
            notifyView.setVisibility(View.INVISIBLE);
        }
        // The avatar image is loaded from the value held in the user's email field.
        ImageUtils.load(user.getEmail(), avatarView);
        messageNotifyView.setVisibility(UserSession.getInstance().hasMessageNotify() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The registration check means unregister is called only for a subscriber that is
        // registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void onDeviceClick(View view) {
        Intent intent = null;
        // Bound users go to the device screen. Unbound users get a "bind_device" analytics event
        // and the binding screen.
        if (DeviceBindUtil.isBound()) {
            intent = new Intent(this, DeviceActivity.class);
        } else {
            // context comes from BaseActivity and is used as the Context for the Umeng event.
            com.umeng.analytics.MobclickAgent.onEvent(context, "bind_device");
            intent = new Intent(this, BindActivity.class);
        }
        startActivity(intent);
    }

    public void onFriendClick(View view) {
        Intent intent = new Intent(this, FriendActivity.class);
        startActivity(intent);
    }

    public void onShoppingClick(View view) {
        Intent intent = new Intent(this, YouzanWebActivity.class);
        startActivity(intent);
    }

    public void onSettingsClick(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void onInformationClick(View view) {
        Intent intent = new Intent(this, MyInformationActivity.class);
        startActivity(intent);
    }

    public void onNotifyClick(View view) {
        Intent intent = new Intent(this, NotifyActivity.class);
        startActivity(intent);
    }

    public void onForumClick(View view) {
        Intent intent = new Intent(this, ForumActivity.class);
        // This title is a literal string, unlike the other web screens, which take their titles
        // from resources.
        intent.putExtra("title", "318社区");
        intent.putExtra("url", "http://www.rider-forum.example/forum.php");
        startActivity(intent);
    }

    public void onLineClick(View view) {
        // The tap is logged to Umeng before the roadbook screen starts.
        com.umeng.analytics.MobclickAgent.onEvent(context, "my_activity_my_roadbook");
        Intent intent = new Intent(this, LineNewActivity.class);
        startActivity(intent);
    }

    public void onMyRideRecordClick(View view) {
        com.umeng.analytics.MobclickAgent.onEvent(context, "my_activity_rideline_record");
        Intent intent = new Intent(this, RideLineRecordActivity.class);
        startActivity(intent);
    }

    public void onSosClick(View view) {
        com.umeng.analytics.MobclickAgent.onEvent(context, "my_activity_sos");
        Intent intent = new Intent(this, SosPhoneActivity.class);
        startActivity(intent);
    }

    public void onHelpClick(View view) {
        com.umeng.analytics.MobclickAgent.onEvent(context, "my_help_center_click");
        startActivity(new Intent(this, HelpCenterActivity.class));
    }
    public void onAboutUsClick(View view) {
        Intent intent = new Intent(this, SimpleWebActivity.class);
        intent.putExtra("title", getString(R.string.about_us));
        intent.putExtra("url", "https://www.maker-home.example/");
        startActivity(intent);
    }

    /**
     * Both QR views open an enlarged preview of the same bitmap, which is still null if tapped
     * before generation finishes. The avatar goes through the permission check before the chooser.
     */
    public void onPreviewImageClick(View view) {
        switch (view.getId()) {
            case R.id.img_qr:
            case R.id.img_qr1:
                AvatarPreviewer.show(this, qrBitmap);
                break;
            case R.id.img_avatar:
                // The generated method calls chooseImageSource directly when camera and both
                // storage permissions are granted. Otherwise it requests them and continues in
                // onRequestPermissionsResult.
                MyActivityPermissionsDispatcher.chooseImageSourceWithCheck(this);
                break;
        }
    }

    @NeedsPermission(value = {
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void chooseImageSource() {
        // Runs only once all three permissions are held. Choice 0 is the gallery and 1 is the
        // camera, and any other index starts ChangeImageActivity without a request code extra.
        ConfirmDialog.show(this, getString(R.string.choose_from_xiangce),
                getString(R.string.take_a_picture))
                     .setChoiceListener(new ConfirmDialog.ChoiceListener() {

                         @Override
                         public void onChoice(int index) {
                             Intent startIntent =
                                     new Intent(MainApplication.getAppContext(),
                                             ChangeImageActivity.class);
                             switch (index) {
                                 case 0:
                                     startIntent.putExtra(ChangeImageActivity.REQUEST_CODE_KEY, ChangeImageActivity.REQUEST_GALLERY);
                                     break;
                                 case 1:
                                     startIntent.putExtra(ChangeImageActivity.REQUEST_CODE_KEY, ChangeImageActivity.REQUEST_CAMERA);
                                     break;
                             }
                             // Request code 2 is one of the codes onActivityResult accepts.
                             startActivityForResult(startIntent, 2);
                         }
                     });
    }

    @OnShowRationale(value = {
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showCameraRationale(PermissionRequest request) {
        // Passing the PermissionRequest lets the dialog proceed with or cancel the pending
        // request.
        showRationaleDialog(getString(R.string.need_camera_storage_permission), request);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The generated dispatcher matches the request code and calls chooseImageSource,
        // onCameraPermissionDenied or onCameraNeverAskAgain depending on the grant results.
        MyActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnNeverAskAgain(value = {
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onCameraNeverAskAgain() {
        // Called when a permission was denied with "don't ask again", so the system prompt can no
        // longer appear and only the dialog explains the need.
        showPermissionDialog(getString(R.string.need_camera_storage_permission), null);
    }

    @OnPermissionDenied(value = {
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onCameraPermissionDenied() {
        ToastUtils.show(R.string.refuse_camera_permission);
    }

    /**
     * Shows the same chooser as chooseImageSource, but directly, without going through the
     * permission dispatcher.
     */
    public void onAvatarClick(View view) {
        ConfirmDialog.show(this, getString(R.string.choose_from_xiangce),
                getString(R.string.take_a_picture))
                     .setChoiceListener(new ConfirmDialog.ChoiceListener() {

                         @Override
                         public void onChoice(int index) {
                             Intent startIntent =
                                     new Intent(MainApplication.getAppContext(),
                                             ChangeImageActivity.class);
                             switch (index) {
                                 case 0:
                                     startIntent.putExtra(ChangeImageActivity.REQUEST_CODE_KEY, ChangeImageActivity.REQUEST_GALLERY);
                                     break;
                                 case 1:
                                     startIntent.putExtra(ChangeImageActivity.REQUEST_CODE_KEY, ChangeImageActivity.REQUEST_CAMERA);
                                     break;
                             }
                             startActivityForResult(startIntent, 2);
                         }
                     });
    }

    @Override
    public void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts request code 1 or 2 with the RESULT_CAMERA result code, and reads the file path
        // extra from the returned Intent.
        if ((requestCode == 1 || requestCode == 2) && resultCode == ChangeImageActivity.RESULT_CAMERA) {
            String filePath = data.getStringExtra(ChangeImageActivity.FILE_PATH_KEY);
            // The flag is true for request code 2, which both choosers here use, and false for 1.
            // On success the returned User replaces the field and the avatar reloads. Failures are
            // ignored.
            new UserRepository().uploadAvatar(user, filePath, requestCode == 2,
                    new ResultCallback() {

                @Override
                public void onSuccess(Object data) {
                    user = (User) data;
                    ImageUtils.load(user.getEmail(), avatarView);
                }

                @Override
                public void onFailure(String errorMsg) {

                }
            });
        }
    }
}
