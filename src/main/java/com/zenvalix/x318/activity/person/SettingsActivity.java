/*
 * Settings screen that shows the app version and the size of the local data cache, opens help and
 * policy pages, and drives logout and the in-app upgrade. The upgrade runs as a chain. onCreate's
 * check stores an UpgradeModel and shows a red dot. onUpgradeClick asks for storage permission
 * through the generated SettingsActivityPermissionsDispatcher, then, on Android O and above, for
 * the right to install packages. checkNetworkAndDownload confirms downloads over mobile data, and
 * downloadUpgrade reports progress, success or failure as messages to updateHandler, which updates
 * the dialog and notification and launches the install. The UpgradeManager.updating flag and the
 * permission flags are static, so they are shared across instances of this screen.
 */
package com.zenvalix.x318.activity.person;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.SimpleWebActivity;
import com.zenvalix.x318.activity.others.DownLoadActivity;
import com.zenvalix.x318.activity.others.FeedbackActivity;
import com.zenvalix.x318.api.AccountApi;
import com.zenvalix.x318.dao.DaoSession;
import com.zenvalix.x318.service.UpgradeManager;
import com.zenvalix.x318.model.UpgradeModel;
import com.zenvalix.x318.utils.DataManager;
import com.zenvalix.x318.utils.DownloadNotifier;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.NetworkUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.TwoButtonDialog;
import com.zenvalix.x318.widget.LoadingDialog;
import com.zenvalix.x318.widget.UpgradeDialog;

import java.io.File;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * 系统设置
 */
@RuntimePermissions
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Shows the installed versionName; if the lookup fails, the label keeps its layout text.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName; //得到版本信息
            TextView txtVersion = (TextView) findViewById(R.id.txt_version);
            txtVersion.setText(versionName);
        } catch (Exception ex) {

        }

        if (!UserSession.getInstance().isLoggedIn()) {
            // 没有登录隐藏'修改密码'
            findViewById(R.id.item_edit_psw).setVisibility(View.GONE);
        }

        // Long-pressing the title copies the app database file to a location built by
        // FileUtils.getDatabaseName. Returning false leaves the event unconsumed.
        findViewById(R.id.tv_title).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                FileUtils.copyDatabase(context.getDatabasePath("db_jisheng"), FileUtils.getDatabaseName("zenvalix"), "");
                return false;
            }
        });

        // The count is shown on entry, and onClearCacheClick refreshes it after clearing.
        showCacheSize();
        // Created before any download starts, because updateHandler posts progress to it.
        downloadNotifier = new DownloadNotifier(context);
        final UpgradeManager upgradeManager = new UpgradeManager();
        // A null model means there is no upgrade: the red dot stays hidden and onUpgradeClick does
        // nothing. A non-null model is kept for the dialog and the download.
        upgradeManager.checkUpgrade(0, new UpgradeManager.UpgradeCallback() {
            @Override
            public void onResult(UpgradeModel model) {
                upgradeModel = model;
                if (model != null) {
                    findViewById(R.id.view_red_point).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackClick(View view) {
        finish();
    }

    /**
     * Each web page opens in SimpleWebActivity, which receives the title and url extras.
     */
    public void onClickUserAgreement(View v) {
        Intent intent = new Intent(this, SimpleWebActivity.class);
        intent.putExtra("title", getString(R.string.user_agreement));
        intent.putExtra("url", "http://www.vendor.example/user_agreement/index.html");
        startActivity(intent);
    }

    public void onClickPrivateProtocol(View v) {
        Intent intent = new Intent(this, SimpleWebActivity.class);
        intent.putExtra("title", getString(R.string.private_protocol));
        intent.putExtra("url", "http://www.vendor.example/private_protocol/cn/private_protocol.html");
        startActivity(intent);
    }

    public void onPswClick(View v) {
        startActivity(new Intent(this, EditPasswordActivity.class));
    }

    public void onFaqClick(View v) {
        Intent intent = new Intent(this, SimpleWebActivity.class);
        intent.putExtra("title", getString(R.string.user_help));
        intent.putExtra("url", "http://www.vendor.example/appHtml/help.html");
        startActivity(intent);
    }

    public void onFeedbackClick(View v) {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    /**
     * Button 0 confirms: all seven DAO tables are emptied, the same set that showCacheSize counts,
     * and then the count is redrawn. Other buttons leave the data as it is.
     */
    public void onClearCacheClick(View v) {
        TwoButtonDialog.show(this, getString(R.string.clear_memory), getString(R.string.clear_roadbooks))
                .setConfirmListener(new TwoButtonDialog.ConfirmListener() {
                    @Override
                    public void onButtonClick(int which) {
                        if (which == 0) {
                            DataManager.getInstance().getDaoSession().getTweetDao().deleteAll();
                            DataManager.getInstance().getDaoSession().getTweetCommentDao().deleteAll();
                            DataManager.getInstance().getDaoSession().getTweetReplyDao().deleteAll();
                            DataManager.getInstance().getDaoSession().getUserDao().deleteAll();
                            DataManager.getInstance().getDaoSession().getFriendDao().deleteAll();
                            DataManager.getInstance().getDaoSession().getMessageDao().deleteAll();
                            DataManager.getInstance().getDaoSession().getChatDao().deleteAll();

                            ToastUtils.show(R.string.clear_success);
                            showCacheSize();
                        }
                    }
                });
    }

    /** Shows how many entries the cache that onClearCacheClick empties holds. */
    private void showCacheSize() {
        DaoSession session = DataManager.getInstance().getDaoSession();
        // Total rows across the seven tables; for example, 10 tweets, 3 comments and 2 users with
        // the rest empty shows 15条.
        long entries = session.getTweetDao().count() + session.getTweetCommentDao().count()
                + session.getTweetReplyDao().count() + session.getUserDao().count()
                + session.getFriendDao().count() + session.getMessageDao().count()
                + session.getChatDao().count();
        ((TextView) findViewById(R.id.person_cache_size)).setText(entries + "条");
    }

    public void onShareAppClick(View v) {
        startActivity(new Intent(this, DownLoadActivity.class));
    }

    /**
     * Null until the upgrade check finds an upgrade.
     */
    private UpgradeModel upgradeModel;
    /**
     * Created on the first download and shown again on later ones.
     */
    private LoadingDialog progressDialog;
    private DownloadNotifier downloadNotifier;
    LoadingDialog loadingDialog = null;

    /**
     * Download callbacks post here so that the dialog, notification and install run on the thread
     * that created this handler, which is the thread building the activity. Code 1000 carries
     * progress in arg1, 1001 carries the APK file in obj, and 1002 carries the error text in obj.
     */
    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // 下载中
                    progressDialog.setMessage(msg.arg1 + "");
                    downloadNotifier.updateProgress(downloadNotificationId, msg.arg1);
                    break;
                case 1001:
                    // 下载成功
                    progressDialog.cancel();
                    File apkFile = (File) msg.obj;
                    UpgradeManager.installApk(SettingsActivity.this, apkFile);
                    break;
                case 1002:
                    // 下载失败
                    progressDialog.cancel();
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * The same id is used for every progress update, so they all refresh one notification.
     */
    private int downloadNotificationId = 1;

    public void onUpgradeClick(View v) {
        // The static flag blocks a second download while one is running, even one started from
        // another instance of this screen.
        if (UpgradeManager.updating) {
            ToastUtils.show(R.string.upgrading_background);
            return;
        }
        // Without a model from the check, the click does nothing.
        if (upgradeModel != null) {
            UpgradeDialog.show(this, upgradeModel.title, upgradeModel.content, upgradeModel.versionName)
                    .setListener(new UpgradeDialog.UpgradeDialogListener() {
                        @Override
                        public void onClick(int which) {
                            // Button 0 accepts the upgrade.
                            if (which == 0) {
                                if (SettingsActivity.storagePermissionGranted) {
                                    // On Android O and above the app also needs the right to
                                    // install packages. Request 17 is answered in
                                    // onRequestPermissionsResult, which either continues the
                                    // download or sends the user to settings.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        canInstallPackages = getPackageManager().canRequestPackageInstalls();
                                        if (!canInstallPackages) {
                                            // 要求开启权限
                                            ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 17);
                                            ToastUtils.show(R.string.need_install_permission);
                                            return;
                                        }

                                    }
                                    checkNetworkAndDownload();
                                } else {
                                    // The generated dispatcher asks for both storage permissions
                                    // and, on grant, calls onStoragePermissionGranted, which
                                    // re-enters this method.
                                    SettingsActivityPermissionsDispatcher.requestStoragePermission(SettingsActivity.this);
                                }

                            }
                        }
                    });
        }
    }

    TwoButtonDialog confirmDialog;

    /**
     * 检查网络，然后下载，如果不是WIFI网络，提示
     */
    private void checkNetworkAndDownload() {
        int networkType = NetworkUtils.getNetworkType(MainApplication.getAppContext());
        // Type 1 skips the confirmation; every other value, including no network, asks first.
        if (networkType == 1) {
            // WIFI网络直接下载
            downloadUpgrade();
        } else {
            // 移动网络提示用户
            confirmDialog = TwoButtonDialog.show(this, getString(R.string.download_tips), getString(R.string.net_tips),
                    getString(R.string.cancel), getString(R.string.confirm_download));
            confirmDialog.setConfirmListener(new TwoButtonDialog.ConfirmListener() {
                @Override
                public void onButtonClick(int which) {
                    // Button 0 starts the download; any other choice downloads nothing.
                    if (which == 0) {
                        downloadUpgrade();
                    }
                }
            });

        }
    }

    private void downloadUpgrade() {
        // Set before the request and cleared by either onSuccess or onError, so upgrade clicks are
        // blocked while a download is running.
        UpgradeManager.updating = true;

        if (progressDialog == null) {
            progressDialog = LoadingDialog.show(this, getString(R.string.start_updating));
            progressDialog.setCancelable(true);
        } else {
            progressDialog.show();
        }
        // Fetches the build named by the model's versionCode. The callbacks run wherever
        // UpgradeManager invokes them, so they only post messages to updateHandler.
        UpgradeManager.download(0, upgradeModel.versionCode, new NetworkUtils.DownloadCallback() {
            @Override
            public void onProgress(int progress) {
                updateHandler.obtainMessage(1000, progress, 0).sendToTarget();
            }

            @Override
            public void onSuccess(File file) {
                UpgradeManager.updating = false;
                updateHandler.obtainMessage(1001, 0, 0, file).sendToTarget();
            }

            @Override
            public void onError(String msg) {
                UpgradeManager.updating = false;
                updateHandler.obtainMessage(1002, 0, 0, msg).sendToTarget();
            }
        });
    }

    public void onLogoutClick(View v) {
        TwoButtonDialog.show(this, getString(R.string.quit_title), getString(R.string.quit_content),
                getString(R.string.quit_left), getString(R.string.quit_right))
                .setConfirmListener(new TwoButtonDialog.ConfirmListener() {
                    @Override
                    public void onButtonClick(int which) {
                        // Button 1 confirms: the file that FileUtils.getFile returns for these
                        // arguments is deleted if present, and then AccountApi.logout runs.
                        if (which == 1) {
                            // 确认退出
                            File file = FileUtils.getFile("", "zenvalix");
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                            AccountApi.logout();
                        }
                    }
                });
    }

    /**
     * Static, so a grant recorded here outlives this activity instance for the rest of the
     * process. permissionPending is cleared on every permission result.
     */
    public static boolean storagePermissionGranted;
    public static boolean permissionPending;

    /**
     * Runs once both storage permissions are granted: it records the grant and replays
     * onUpgradeClick, which now takes the download branch. Passing a null view works because that
     * method never reads its argument.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onStoragePermissionGranted() {
        storagePermissionGranted = true;
        onUpgradeClick(null);
    }

    /**
     * Called when the system asks for an explanation; the request is passed on so the dialog can
     * continue or cancel the permission prompt.
     */
    @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onStoragePermissionRationale(PermissionRequest request) {
        showRationaleDialog(getString(R.string.need_storage_permission), request);
    }

    /**
     * A plain denial explains the need and clears the flag, so the next upgrade click asks again.
     */
    @OnPermissionDenied(value = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onStoragePermissionDenied() {
        showPermissionDialog(getString(R.string.need_write_storage_permission), null);
        storagePermissionGranted = false;
    }

    /**
     * With never-ask-again set the system will not prompt any more, so only a toast is shown.
     */
    @OnNeverAskAgain(value = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onStoragePermissionNeverAskAgain() {
        ToastUtils.show(R.string.refuse_write_storage_permission);
        storagePermissionGranted = false;
    }

    /**
     * Request code for the unknown-sources settings screen, kept separate from 17, which is used
     * for the install-permission request.
     */
    public int installRequestCode = 18;

    private boolean canInstallPackages;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to the generated dispatcher first so that the storage callbacks fire; code 17
        // is then handled here.
        SettingsActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        permissionPending = false;
        if (requestCode == 17) {
            // A grant continues to the network check. Otherwise the user is sent to the system
            // screen that lets this app install packages, and its return arrives in
            // onActivityResult with code 18.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkNetworkAndDownload();
            } else {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), installRequestCode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == installRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The permission is read again on return, because the user may or may not have turned
            // it on in that screen.
            canInstallPackages = getPackageManager().canRequestPackageInstalls();

            if (canInstallPackages) {
                checkNetworkAndDownload();
            } else {
                ToastUtils.show(R.string.need_install_permission);
            }
        }
    }

}
