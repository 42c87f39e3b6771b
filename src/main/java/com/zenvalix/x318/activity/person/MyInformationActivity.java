/*
 * Lets the user edit their profile fields, shown from labels that map to user fields as the code
 * stands: avatar from email, summary from address, city from token. onCreate shows the locally
 * held user first, then replaces it with the server copy from fetchUserInfo and redraws. Each edit
 * dialog confirms with which == 1 or a choice index, sets one field on user, and sends it through
 * updateUser. The label is updated only in the success callback, and failures show the server
 * message in a toast. The avatar uses the same permission-checked chooser, ChangeImageActivity and
 * request code 2 flow, uploading the chosen file in onActivityResult.
 */
package com.zenvalix.x318.activity.person;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.photo.ChangeImageActivity;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.UserRepository;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.utils.DateUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.ConfirmDialog;
import com.zenvalix.x318.widget.DatePickerDialog;
import com.zenvalix.x318.widget.EditTextDialog;

import java.util.Date;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * Profile editing screen. Each edit changes a field on the shared user object and sends the whole
 * object through updateUser.
 */
@RuntimePermissions
public class MyInformationActivity extends BaseActivity {

    private TextView nickText;
    private TextView sexText;
    private TextView birthdayText;
    private TextView summaryText;
    private TextView cityText;
    /**
     * Starts as the UserSession user and is replaced by the fetched profile and by the avatar
     * upload result. Later edits modify whichever object it holds.
     */
    private User user;
    private UserRepository profileUpdater;
    private ImageView avatarImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        avatarImage = (ImageView) findViewById(R.id.img_avatar);
        nickText = (TextView) findViewById(R.id.txt_nick);
        sexText = (TextView) findViewById(R.id.txt_sex);
        birthdayText = (TextView) findViewById(R.id.txt_birthday);
        summaryText = (TextView) findViewById(R.id.txt_summary);
        cityText = (TextView) findViewById(R.id.txt_city);

        // user must be set before showUserInfo reads it. Cached values appear immediately, and
        // fetchProfile then refreshes them from the server.
        initProfileUpdater();
        showUserInfo();
        fetchProfile();
    }

    private void initProfileUpdater() {
        profileUpdater = new UserRepository();
        user = UserSession.getInstance().getUser();
    }

    private void showUserInfo() {
        ImageUtils.load(user.getEmail(), avatarImage);
        nickText.setText(user.getName());
        // Gender 1 shows male, and any other value, such as the 2 stored for female, shows female.
        sexText.setText(user.getGender() == 1 ? getString(R.string.male)
                : getString(R.string.female));
        // The birthday is a nullable epoch-millisecond value. When it is null the label keeps its
        // layout default.
        if (user.getBirthday() != null) {
            birthdayText.setText(DateUtils.formatDate(new Date(user.getBirthday())));
        }
        summaryText.setText(user.getAddress());
        cityText.setText(user.getToken());
    }

    private void fetchProfile() {
        profileUpdater.fetchUserInfo(new ResultCallback() {

            @Override
            public void onSuccess(Object data) {
                // Later edits apply to this fetched object, so the fields they send start from
                // server data.
                user = (User) data;
                showUserInfo();
            }

            @Override
            public void onFailure(String t) {
            }
        });
    }

    @Override
    public void onBackClick(View view) {
        finish();
    }

    public void onNickClick(View view) {
        EditTextDialog dialog =
                EditTextDialog.show(this, getString(R.string.edit_nick), user.getName());
        // Limits the nickname entry to 8 characters in the dialog.
        dialog.setMaxLength(8);
        dialog.setListener(new EditTextDialog.EditTextDialogListener() {

            @Override
            public void onResult(int which, String text) {
                // which == 1 is the confirm result. Any other value closes the dialog without
                // changes.
                if (which == 1) {
                    // The field is set on user before the request. The label changes only on
                    // success; after an error the name goes back to the label's, so a refused
                    // nickname is not sent again with the next edit.
                    user.setName(text);
                    profileUpdater.updateUser(user, new ResultCallback() {

                        @Override
                        public void onSuccess(Object data) {
                            nickText.setText(user.getName());
                        }

                        @Override
                        public void onFailure(final String errorMsg) {
                            user.setName(nickText.getText().toString());
                            Toast.makeText(MainApplication.getAppContext(), errorMsg,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    public void onSexClick(View view) {
        ConfirmDialog.show(this, getString(R.string.male), getString(R.string.female)).setChoiceListener(
                new ConfirmDialog.ChoiceListener() {

                    @Override
                    public void onChoice(final int index) {
                        // Choice 0, male, is stored as 1, and any other choice as 2.
                        user.setGender(index == 0 ? 1 : 2);
                        profileUpdater.updateUser(user, new ResultCallback() {

                            @Override
                            public void onSuccess(Object t) {
                                sexText.setText(user.getGender() == 1 ? getString(R.string.male)
                                                                      : getString(R.string.female));
                            }

                            @Override
                            public void onFailure(final String errorMsg) {
                                Toast.makeText(MainApplication.getAppContext(), errorMsg,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
    }

    public void onBirthdayClick(View view) {
        // The picker starts from the stored birthday, which may be null if none is set.
        DatePickerDialog.show(this, user.getBirthday(), new DatePickerDialog.DatePickerListener() {

            @Override
            public void onDateSelected(Date date) {
                // Stored as milliseconds since the epoch, the same form that showUserInfo turns
                // back into a Date.
                user.setBirthday(date.getTime());

                profileUpdater.updateUser(user, new ResultCallback() {

                    @Override
                    public void onSuccess(Object data) {
                        birthdayText.setText(DateUtils.formatDate(new Date(user.getBirthday())));
                    }

                    @Override
                    public void onFailure(final String errorMsg) {
                        Toast.makeText(MainApplication.getAppContext(), errorMsg,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    public void onCityClick(View view) {
        // Prefilled from the city field (token), the same field the entered text is written to.
        EditTextDialog.show(this, getString(R.string.in_your_city),
                user.getToken()).setListener(new EditTextDialog.EditTextDialogListener() {

                    @Override
                    public void onResult(int which, String text) {
                        if (which == 1) {
                            // The typed text replaces the token field, which the city label
                            // displays.
                            user.setToken(text);
                            profileUpdater.updateUser(user, new ResultCallback() {

                                @Override
                                public void onSuccess(Object data) {
                                    cityText.setText(user.getToken());
                                }

                                @Override
                                public void onFailure(final String errorMsg) {
                                    Toast.makeText(MainApplication.getAppContext(), errorMsg,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
    }

    public void onSummaryClick(View view) {
        EditTextDialog dialog =
                EditTextDialog.show(this, getString(R.string.edit_introduction), user.getAddress());
        // Limits the introduction to 10 characters in the dialog.
        dialog.setMaxLength(10);
        dialog.setListener(new EditTextDialog.EditTextDialogListener() {

            @Override
            public void onResult(int which, String text) {
                if (which == 1) {
                    // The introduction is kept in the address field, which summaryText shows.
                    user.setAddress(text);
                    profileUpdater.updateUser(user, new ResultCallback() {

                        @Override
                        public void onSuccess(Object data) {
                            summaryText.setText(user.getAddress());
                        }

                        @Override
                        public void onFailure(final String errorMsg) {
                            Toast.makeText(MainApplication.getAppContext(), errorMsg,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    public void onAvatarClick(View view) {
        // Runs chooseImageSource at once if camera and storage permissions are granted. Otherwise
        // it asks first and continues through onRequestPermissionsResult.
        MyInformationActivityPermissionsDispatcher.chooseImageSourceWithCheck(this);
    }

    @NeedsPermission(value = {
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void chooseImageSource() {
        // Choice 0 opens the gallery and 1 the camera. Both start ChangeImageActivity for request
        // code 2.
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

    @OnShowRationale(value = {
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showCameraRationale(PermissionRequest request) {
        // The PermissionRequest lets the rationale dialog continue or cancel the pending
        // permission request.
        showRationaleDialog(getString(R.string.need_camera_storage_permission), request);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the generated dispatcher call chooseImageSource, onCameraPermissionDenied or
        // onCameraNeverAskAgain for the matching request code.
        MyInformationActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnNeverAskAgain(value = {
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onCameraNeverAskAgain() {
        showPermissionDialog(getString(R.string.need_camera_storage_permission), null);
    }

    @OnPermissionDenied(value = {
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onCameraPermissionDenied() {
        ToastUtils.show(R.string.refuse_camera_permission);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2 with RESULT_CAMERA is handled, and the flag passed to uploadAvatar
        // is always true here.
        if (requestCode == 2 && resultCode == ChangeImageActivity.RESULT_CAMERA) {
            String filePath = data.getStringExtra(ChangeImageActivity.FILE_PATH_KEY);
            new UserRepository().uploadAvatar(user, filePath, true, new ResultCallback() {

                @Override
                public void onSuccess(Object data) {
                    // The returned User replaces the field, so later profile edits send the object
                    // with the new avatar value.
                    user = (User) data;
                    ImageUtils.load(user.getEmail(), avatarImage);
                }

                @Override
                public void onFailure(String errorMsg) {
                    // Upload failures are only logged, and no message reaches the user.
                    LogUtils.log(errorMsg);
                }
            });
        }
    }
}
