/*
 * Runs the app's main screen: five bottom tabs whose fragments are created the first time each is
 * chosen and then swapped by hiding all and showing one. On start it also schedules an app upgrade
 * check and runtime permission requests for location, storage and audio recording. It listens for
 * Bluetooth broadcasts so it can reconnect the bound device through BleConnectionManager. If a
 * connected audio device named "LS_BA30" is found, it polls that device's signal strength over
 * GATT and restarts its A2DP link after a weak-then-strong reading. The upgrade flow runs from the
 * check callback through the storage grant, the install-permission results and a main-thread
 * Handler that drives the progress dialog.
 */
package com.zenvalix.x318.activity.tweet;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.DeviceNewFragment;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.chat.ChatListFragment;
import com.zenvalix.x318.activity.chat.LiveChatFragment;
import com.zenvalix.x318.activity.roadbook.RoadBookFragment;
import com.zenvalix.x318.ble.BleConnectionManager;
import com.zenvalix.x318.service.DeviceBindUtil;
import com.zenvalix.x318.data.LineRecordRepository;
import com.zenvalix.x318.service.UpgradeManager;
import com.zenvalix.x318.dao.Account;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.model.UpgradeModel;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.DownloadNotifier;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.NetworkUtils;
import com.zenvalix.x318.utils.ThreadUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.TwoButtonDialog;
import com.zenvalix.x318.widget.LoadingDialog;
import com.zenvalix.x318.widget.UpgradeDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@SuppressWarnings("unused")
@RuntimePermissions
public class TweetActivity extends BaseActivity implements View.OnClickListener {
    private FragmentManager fragmentManager;
    /**
     * Holds the transaction last built by showTab and is only used inside that call.
     */
    FragmentTransaction transaction;
    /**
     * Each tab fragment stays null until its tab is first shown, and hideFragments skips null
     * ones.
     */
    private DeviceNewFragment deviceFragment;
    private WatchFragment watchFragment;
    private ConnectFragment connectFragment;
    private ChatListFragment chatListFragment;
    private LiveChatFragment liveChatFragment;
    private RideCircleFragment rideCircleFragment;

    private RoadBookFragment roadBookFragment;
    private ImageView deviceIcon;
    private TextView deviceText;
    private TextView watchText;
    private ImageView watchIcon;
    private TextView rideCircleText;
    private TextView roadBookText;
    private TextView liveChatText;
    private ImageView rideCircleIcon;
    private ImageView roadBookIcon;

    private ImageView liveChatIcon;
    /**
     * Both colours are read once in onCreate; updateTabIcons paints the selected tab with colorRed
     * and every other tab with colorSubtitle.
     */
    private int colorRed;
    private int colorSubtitle;

    private static final String TAG = "TweetActivity";

    private DownloadNotifier downloadNotifier;
    private LoadingDialog loadingDialog;
    /**
     * Passed to DownloadNotifier.updateProgress with each progress message, and fixed at 1 here.
     */
    private int downloadType = 1;
    /**
     * Static, so the value is shared by every instance and kept while the process lives. It is set
     * by onStoragePermissionGranted, cleared by the storage denial handlers, and read by the
     * upgrade flow to decide between downloading and asking for storage first.
     */
    public static boolean storagePermissionGranted = false;
    /**
     * Cleared at the start of every permission result and set again only if the location grant
     * method runs for that result.
     */
    public static boolean locationPermissionGranted = false;
    /**
     * Kept when the user accepts an upgrade, so the download can resume once install permission
     * arrives through request code 17 or the settings screen.
     */
    private UpgradeModel pendingUpgrade;
    /**
     * 2000 ms between signal-strength polls of the GATT link.
     */
    private static final int RSSI_INTERVAL_MS = 2 * 1000;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * a2dpProfile, ba30Device and gatt are filled in by the proxy callback in
     * initBluetoothAdapter; a non-null gatt is what keeps the RSSI poll loop running.
     */
    BluetoothA2dp a2dpProfile;
    BluetoothDevice ba30Device;
    private BluetoothGatt gatt;

    private Tweet tweet;
    /**
     * Registered on the application context, so it stays registered past this activity unless
     * onDestroy removes it.
     */
    private BroadcastReceiver bluetoothReceiver;

    /**
     * When the system recreates the activity from saved state, it starts a fresh copy and kills
     * the current process instead of restoring the old tabs. onSaveInstanceState writes nothing,
     * which fits this path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 检查保存的实例状态
        if (savedInstanceState != null) {
            // 重新启动应用
            Intent intent = new Intent(context, com.zenvalix.x318.activity.tweet.TweetActivity.class);
            // CLEAR_TOP with NEW_TASK clears the activities above the restarted screen in its
            // task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // 杀死原进程
            Process.killProcess(Process.myPid());
            // super.onCreate is still called on this path because the framework requires it in
            // every onCreate; finish and return then skip the normal setup.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        // Created before the layout because the handler's progress messages report to it.
        downloadNotifier = new DownloadNotifier(context);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tweet);
        findViewById(R.id.device).setOnClickListener(this);
        findViewById(R.id.watch).setOnClickListener(this);
        findViewById(R.id.ride_circle).setOnClickListener(this);
        findViewById(R.id.ll_roadbook).setOnClickListener(this);
        findViewById(R.id.liveChat).setOnClickListener(this);
        deviceIcon = (ImageView) findViewById(R.id.img_device);
        rideCircleIcon = (ImageView) findViewById(R.id.img_ride_circle);
        roadBookIcon = (ImageView) findViewById(R.id.img_roadbook);
        liveChatIcon = (ImageView) findViewById(R.id.img_livechat);
        watchIcon = (ImageView) findViewById(R.id.img_watch);
        deviceText = (TextView) findViewById(R.id.txt_device);
        rideCircleText = (TextView) findViewById(R.id.txt_ride_circle);
        roadBookText = (TextView) findViewById(R.id.txt_roadbook);
        liveChatText = (TextView) findViewById(R.id.txt_liveChat);
        watchText = (TextView) findViewById(R.id.txt_watch);
        // This is the same view registered at the top of this method. Keeping a reference lets
        // onLiveChatClick pass its id to updateTabIcons.
        liveChatView = findViewById(R.id.liveChat);
        liveChatView.setOnClickListener(this);
        colorSubtitle = getResources().getColor(R.color.text_color_subtitle);
        colorRed = getResources().getColor(R.color.default_red);

        fragmentManager = getSupportFragmentManager();
        // The flag is static. Clearing it here stops a value left from earlier in the same process
        // from making scheduleUpgradeCheck return early.
        UpgradeManager.updating = false;
        // Always true here, since the saved-state case returned above, so the device tab is shown
        // first.
        if (savedInstanceState == null) {
            LogUtils.log(TAG, "savedInstanceState == null");
            showTab(0);  // 首页显示设备的碎片
        }
        // Registration is needed for onEventJoinRoom to receive events; onDestroy undoes it.
        EventBus.getDefault().register(this);
        new DeviceBindUtil().bind(null);

        // Three delayed steps start here: the upgrade check (5 s), the location check on each
        // resume (2 s), and the storage request (5 s). The upgrade dialog is shown only from
        // onStoragePermissionGranted, called again by the check when the grant came first.
        scheduleUpgradeCheck();
        // The receiver is registered before the adapter is inspected, so connection changes from
        // this point on lead to a reconnect.
        registerBluetoothReceiver();
        initBluetoothAdapter();
        refreshLiveChatState();
        startDataLoader();
        scheduleUpdatePrompt();
    }

    /**
     * Starts a line-record load. The repository is not kept after this call.
     */
    private void startDataLoader() {
        LineRecordRepository repository = new LineRecordRepository();
        repository.load(null);
    }

    /**
     * ACTION_ACL_CONNECTED is in the filter, but onReceive only acts on the connection-state and
     * adapter-state actions, so ACL events pass through with no effect.
     */
    private void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {//蓝牙链接状态改变
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                    // A connection reconnects the bound device. A disconnection stops the RSSI
                    // loop by removing its pending message, because each poll only schedules the
                    // next one.
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        LogUtils.log(TAG, "收到蓝牙连接状态广播----连接成功");
                        reconnectDevice();
                        refreshLiveChatState();
                    } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                        LogUtils.log(TAG, "收到蓝牙连接状态广播----连接断开");
                        handler.removeMessages(MESSAGE_SIGNAL_CHANGED);
                    }
                } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {//蓝牙适配器状态广播
                    Log.i("registerReceiver", "android.bluetooth.adapter.action.STATE_CHANGED");
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // Only the adapter turning on triggers a reconnect; other adapter states are
                    // logged and ignored.
                    if (blueState == BluetoothAdapter.STATE_ON) {
                        LogUtils.log(TAG, "收到蓝牙适配器状态广播----蓝牙打开");
                        reconnectDevice();
                    }
                }
            }
        };
        MainApplication.getInstance().registerReceiver(bluetoothReceiver, filter);
    }


    /**
     * Unregistering from the application context and from EventBus here keeps both from holding
     * this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothReceiver != null) {
            MainApplication.getInstance().unregisterReceiver(bluetoothReceiver);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Does nothing without a bound account. Otherwise it resets the watch tab, asks
     * BleConnectionManager to connect to the account's MAC address, and reports an ERR state or a
     * disconnect to the watch tab as a connect error. The watch tab may still be null if it was
     * never opened.
     */
    private void reconnectDevice() {
        Account user = DeviceBindUtil.getAccount();
        if (user != null) {
            //监听并重连
            if (watchFragment != null) {
                watchFragment.resetState();
            }
            BleConnectionManager.getInstance().connect(new BleConnectionManager.ConnectionListener() {
                @Override
                public void onStateChanged(BleConnectionManager.ConnectionState state, BleConnectionManager.BindError error, Object obj) {
                    if (state == BleConnectionManager.ConnectionState.ERR && watchFragment != null) {
                        watchFragment.onConnectError();
                    }
                }

                @Override
                public void onDisconnected() {
                    if (watchFragment != null) {
                        watchFragment.onConnectError();
                    }
                }
            }, user.getMac());
        }
    }

    /**
     * Returns at once while a download is running. Otherwise, after 5 s it asks UpgradeManager for
     * a newer version. When one exists it builds the upgrade dialog but does not show it.
     */
    private void scheduleUpgradeCheck() {
        if (UpgradeManager.updating) {
            return;
        }
        // This Handler is created in onCreate on the main thread, so the check and the dialog it
        // creates start from the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new UpgradeManager().checkUpgrade(0, new UpgradeManager.UpgradeCallback() {
                    @Override
                    public void onResult(final UpgradeModel upgrade) {
                        // A null result means there is no upgrade, so no dialog is created and the
                        // storage grant has nothing to show.
                        if (upgrade != null) {
                            upgradeDialog = UpgradeDialog.create(TweetActivity.this, upgrade.title, upgrade.content, upgrade.versionName);
                            upgradeDialog.setListener(new UpgradeDialog.UpgradeDialogListener() {
                                @Override
                                public void onClick(int which) {
                                    // Only button 0 starts the upgrade; any other value closes the
                                    // dialog with no action.
                                    if (which == 0) {
                                        if (storagePermissionGranted) {
                                            pendingUpgrade = upgrade;
                                            // From Android 8.0 an APK can only be installed if the
                                            // app may request package installs. If it may not, the
                                            // request uses code 17, which
                                            // onRequestPermissionsResult matches, and the download
                                            // waits in pendingUpgrade.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                canInstallPackages = getPackageManager().canRequestPackageInstalls();
                                                if (!canInstallPackages) {
                                                    ActivityCompat.requestPermissions(TweetActivity.this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 17);
                                                    ToastUtils.show(R.string.need_install_permission);
                                                    return;
                                                }
                                            }
                                            confirmAndStartUpgrade(upgrade);
                                        } else {
                                            // Without storage access it asks for it instead. A
                                            // grant reshows this dialog through
                                            // onStoragePermissionGranted, and the user must accept
                                            // again because pendingUpgrade was not set on this
                                            // path.
                                            TweetActivityPermissionsDispatcher.requestStoragePermission(TweetActivity.this);
                                        }
                                    }
                                }
                            });
                            // The dialog cannot be dismissed by back or an outside tap, only
                            // through its buttons.
                            upgradeDialog.setCancelable(false);
                            // The storage request may have been granted before this answer came.
                            if (storagePermissionGranted) {
                                onStoragePermissionGranted();
                            }
                        }
                    }

                    // A failed check shows nothing and is not retried until the activity is
                    // created again.
                    @Override
                    public void onError(String message) {

                    }
                });
            }
        }, 5000);
    }

    UpgradeDialog upgradeDialog;
    TwoButtonDialog confirmDialog;

    /**
     * Network type 1 downloads at once. Any other type first shows a two-button dialog, and only
     * its button 0 starts the download.
     */
    private void confirmAndStartUpgrade(final UpgradeModel upgrade) {
        int type = NetworkUtils.getNetworkType(MainApplication.getInstance());
        if (type == 1) {
            downloadUpdate(upgrade);
        } else {
            confirmDialog = TwoButtonDialog.show(TweetActivity.this, getString(R.string.download_tips), getString(R.string.net_tips), getString(R.string.cancel), getString(R.string.confirm_download));

            confirmDialog.setConfirmListener(new TwoButtonDialog.ConfirmListener() {
                @Override
                public void onButtonClick(int which) {
                    if (which == 0) {
                        downloadUpdate(upgrade);
                    }
                }
            });
        }
    }

    /**
     * Setting updating blocks further checks and stops a storage grant from reshowing the upgrade
     * dialog until the download ends. The callbacks post messages to handler instead of touching
     * the dialog, so the dialog and notifier are updated on the main thread.
     */
    private void downloadUpdate(final UpgradeModel upgrade) {
        UpgradeManager.updating = true;
        // 显示下载中进度块
        loadingDialog = LoadingDialog.show(TweetActivity.this, getString(R.string.start_updating));
        // The user may dismiss the progress dialog; the download keeps going and the dismiss
        // listener below says so in a toast.
        loadingDialog.setCancelable(true);
        UpgradeManager.download(0, upgrade.versionCode, new NetworkUtils.DownloadCallback() {
            @Override
            public void onProgress(int progress) {
                handler.obtainMessage(MESSAGE_PROGRESS_DIALOG_UPDATE, progress, 0).sendToTarget();
            }

            @Override
            public void onSuccess(File file) {
                // The flag is cleared before the message is posted, both on success and on error,
                // so a later check can run again.
                UpgradeManager.updating = false;
                handler.obtainMessage(MESSAGE_PROGRESS_DIALOG_DISMISS, 0, 0, file).sendToTarget();
            }

            @Override
            public void onError(String message) {
                UpgradeManager.updating = false;
                handler.obtainMessage(MESSAGE_PROGRESS_DIALOG_ERROR, 0, 0, message).sendToTarget();
            }
        });
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ToastUtils.show(R.string.bg_still_updating);
            }
        });
    }

    /**
     * locationPermissionGranted is cleared for every result and set again only if the dispatcher
     * calls onLocationPermissionGranted. Request code 17 is the install-permission request from
     * the upgrade dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        locationPermissionGranted = false;
        TweetActivityPermissionsDispatcher.onRequestPermissionsResult(TweetActivity.this, requestCode, grantResults);
        if (requestCode == 17) {
            // On a grant the saved upgrade continues. Otherwise the unknown-sources settings
            // screen opens, and its return is handled in onActivityResult under
            // installRequestCode.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingUpgrade != null) {
                    confirmAndStartUpgrade(pendingUpgrade);
                }
            } else {
                //tishi 去设置
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                startActivityForResult(intent, installRequestCode);
            }
        }
    }

    public int installRequestCode = 18;
    private boolean canInstallPackages = false;

    /**
     * Returning from the unknown-sources screen, it reads the install setting again rather than
     * the result code. If allowed, the saved upgrade continues; if not, a toast asks for the
     * permission. Below Android 8.0 nothing happens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == installRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canInstallPackages = getPackageManager().canRequestPackageInstalls();
                if (canInstallPackages) {
                    if (pendingUpgrade != null) {
                        confirmAndStartUpgrade(pendingUpgrade);
                    }
                } else {
                    ToastUtils.show(R.string.need_install_permission);
                }

            }
        }
    }

    /**
     * Called from every onResume, so each return to the screen, including from the location
     * settings opened by checkGpsEnabled, queues another location check 2 s later.
     */
    private void scheduleDelayedPermissionCheck() {
        // 延迟2秒之后执行
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TweetActivityPermissionsDispatcher.checkLocationPermission(TweetActivity.this);
            }
        }, 2 * 1000);
    }

    /**
     * Asks for storage access 5 s after start. If the upgrade check has already built its dialog,
     * the grant shows it; otherwise the check shows it on arrival.
     */
    private void scheduleUpdatePrompt() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TweetActivityPermissionsDispatcher.requestStoragePermission(TweetActivity.this);
            }
        }, 5 * 1000);
    }

    /**
     * Only a positive user id is registered as the push alias, written as its decimal string.
     */
    @Override
    public void onResume() {
        super.onResume();
        scheduleDelayedPermissionCheck();
        long userId = UserSession.getInstance().getUserId();
        if (userId > 0) {
            setJPushAlias(Long.toString(userId));
        }
    }

    /**
     * Sets the JPush alias. Result code 0 is logged as success; any other code schedules the same
     * call again after 5 s, with no limit on retries. For example, two failures in a row give
     * attempts at 0, 5 and 10 s.
     */
    private void setJPushAlias(final String alias) {
        LogUtils.log("JPush", "setJushAlias " + alias);
        JPushInterface.setAlias(MainApplication.getInstance(), alias, new TagAliasCallback() {
            @Override
            public void gotResult(int code, String s, Set<String> set) {
                if (code == 0) {
                    LogUtils.log("JPush", "setJushAlias success " + alias);
                } else {
                    LogUtils.log("JPush", "setJushAlias failcode " + code + " " + s);
                    ThreadUtils.runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setJPushAlias(alias);
                        }
                    }, 5 * 1000);
                }
            }
        });

    }

    /**
     * The click handlers map tabs to showTab indexes: device 0, watch 1, ride circle 2, live chat
     * 3, road book 4.
     */
    public void onDeviceClick(View view) {
        showTab(0);
    }

    public void onWatchClick(View view) {
        showTab(1);
    }

    public void onRideCircleClick(View view) {
        showTab(2);
    }

    public void onLiveChatClick(View view) {
        showTab(3);
        updateTabIcons(liveChatView.getId());
    }

    public void onRoadBookClick(View view) {
        showTab(4);
    }

    /**
     * Fragments are hidden, never removed, so each keeps its views and state between tab switches.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (deviceFragment != null) {
            transaction.hide(deviceFragment);
        }
        if (watchFragment != null) {
            transaction.hide(watchFragment);
        }
        if (rideCircleFragment != null) {
            transaction.hide(rideCircleFragment);
        }
        if (liveChatFragment != null) {
            transaction.hide(liveChatFragment);
        }
        if (roadBookFragment != null) {
            transaction.hide(roadBookFragment);
        }

    }

    /**
     * Hides every created fragment, then adds the chosen one on first use and shows it in the same
     * transaction. An index outside 0 to 4 leaves every fragment hidden.
     */
    private void showTab(int tab) {
        transaction = fragmentManager
                .beginTransaction();
        hideFragments(transaction);
        switch (tab) {
            case 0:
                if (deviceFragment == null) {
                    deviceFragment = new DeviceNewFragment();
                    transaction.add(R.id.container, deviceFragment);
                }
                transaction.show(deviceFragment);
                break;
            case 1:
                if (watchFragment == null) {
                    watchFragment = new WatchFragment();
                    transaction.add(R.id.container, watchFragment);
                }
                transaction.show(watchFragment);
                break;
            case 2:
                if (rideCircleFragment == null) {
                    rideCircleFragment = new RideCircleFragment();
                    transaction.add(R.id.container, rideCircleFragment);
                }
                transaction.show(rideCircleFragment);
                break;
            case 3:
                if (liveChatFragment == null) {
                    liveChatFragment = new LiveChatFragment();
                    transaction.add(R.id.container, liveChatFragment);
                }
                transaction.show(liveChatFragment);
                break;
            case 4:
                if (roadBookFragment == null) {
                    roadBookFragment = new RoadBookFragment();
                    transaction.add(R.id.container, roadBookFragment);
                }
                transaction.show(roadBookFragment);
                break;
        }
        transaction.commit();
    }

    /**
     * Returns null until the watch tab has been opened once.
     */
    public WatchFragment getWatchFragment() {
        return watchFragment;
    }

    /**
     * Created with no Looper argument, so it handles messages on the thread that builds the
     * activity, the main thread. Download callbacks rely on this to reach the dialog safely.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SIGNAL_CHANGED:
                    // a2dpProfile is set before gatt in the proxy callback, so it is available
                    // once gatt is non-null. Each poll reads RSSI only while the A2DP link is
                    // connected, and it keeps one pending poll 2 s ahead whatever that state is.
                    if (gatt != null) {
                        //LS_BA30
                        int a2dp = a2dpProfile.getConnectionState(ba30Device);
                        if (a2dp == BluetoothAdapter.STATE_CONNECTED) {
                            // The reading arrives in onReadRemoteRssi of the GATT callback set up
                            // in initBluetoothAdapter.
                            gatt.readRemoteRssi();
                        }
                        handler.removeMessages(MESSAGE_SIGNAL_CHANGED);
                        handler.sendEmptyMessageDelayed(MESSAGE_SIGNAL_CHANGED, RSSI_INTERVAL_MS);
                    }
                    break;
                case MESSAGE_PROGRESS_DIALOG_UPDATE:
                    // For example, a progress of 42 shows "42%" in the dialog and sends 42 to the
                    // notifier.
                    int progress = msg.arg1;
                    loadingDialog.setProgressText(progress + "%");
                    downloadNotifier.updateProgress(downloadType, progress);
                    break;
                case MESSAGE_PROGRESS_DIALOG_DISMISS:
                    loadingDialog.cancel();
                    // The file given to onSuccess is passed on to UpgradeManager for installation.
                    UpgradeManager.installApk(TweetActivity.this, (File) msg.obj);
                    break;
                case MESSAGE_PROGRESS_DIALOG_ERROR:
                    loadingDialog.cancel();
                    // The message text from the download's onError is shown as a short toast.
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Resets all five tabs to their normal icon and colour, then highlights the one matching id.
     * An unknown id leaves no tab highlighted.
     */
    private void updateTabIcons(int id) {
        deviceIcon.setImageResource(R.drawable.device_icon_norm);
        watchIcon.setImageResource(R.drawable.ic_watch_bottom_gray);
        rideCircleIcon.setImageResource(R.drawable.ic_ride_cicle_bottom_gray);
        roadBookIcon.setImageResource(R.drawable.lushu_icon_unselected);
        liveChatIcon.setImageResource(R.drawable.ic_livechat_norm);
        deviceText.setTextColor(colorSubtitle);
        watchText.setTextColor(colorSubtitle);
        rideCircleText.setTextColor(colorSubtitle);
        roadBookText.setTextColor(colorSubtitle);
        liveChatText.setTextColor(colorSubtitle);
        switch (id) {
            case R.id.device:
                deviceIcon.setImageResource(R.drawable.device_icon_hover);
                deviceText.setTextColor(colorRed);
                break;
            case R.id.watch:
                watchIcon.setImageResource(R.drawable.ic_watch_bottom);
                watchText.setTextColor(colorRed);
                break;
            case R.id.ride_circle:
                rideCircleIcon.setImageResource(R.drawable.ic_ride_cicle_bottom);
                rideCircleText.setTextColor(colorRed);
                break;
            case R.id.ll_roadbook:
                roadBookIcon.setImageResource(R.drawable.lushu_icon_selected);
                roadBookText.setTextColor(colorRed);
                break;
            case R.id.liveChat:
                liveChatIcon.setImageResource(R.drawable.ic_livechat_hover);
                liveChatText.setTextColor(colorRed);
                break;
        }

    }

    /**
     * Every click ends with updateTabIcons, so the bar's highlight follows the tapped view's id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device:
                onDeviceClick(v);
                break;
            case R.id.watch:
                onWatchClick(v);
                break;
            case R.id.ride_circle:
                onRideCircleClick(v);
                break;
            case R.id.ll_roadbook:
                onRoadBookClick(v);
                break;
            case R.id.liveChat:
                // Asks for audio recording when the live chat tab is chosen; the tab opens
                // whatever the result.
                TweetActivityPermissionsDispatcher.requestRecordPermission(this);
                onLiveChatClick(v);
                break;
        }
        updateTabIcons(v.getId());
    }

    private long lastBackPressTime;

    /**
     * While the watch tab reports it is started, a confirm dialog replaces the double press, and
     * its button 0 stops the watch and leaves at once.
     */
    @Override
    public void onBackPressed() {//方法作用是在一段时间内(目前是2000ms)按两次才会关闭，可以防止用户误关闭
        if (watchFragment != null && watchFragment.isStarted()) {
            TwoButtonDialog.show(this, getString(R.string.notifyTitle),
                    getString(R.string.watch_start_confirm_quit)).setConfirmListener(new TwoButtonDialog.ConfirmListener() {
                @Override
                public void onButtonClick(int which) {
                    if (which == 0) {
                        watchFragment.setStarted(false);
                        TweetActivity.super.onBackPressed();
                    }
                }
            });
        } else {
            // Two presses less than 2000 ms apart leave. For example, presses at 0 and 1500 ms
            // leave; presses at 0 and 2500 ms each show the toast, and the second restarts the
            // window. lastBackPressTime starts at 0, so the first press always shows the toast.
            long currentBackPressTime = System.currentTimeMillis();
            int minDelay = 2000;
            if (currentBackPressTime - lastBackPressTime < minDelay) {
                super.onBackPressed();
            } else {
                ToastUtils.show(R.string.confirm_again_quit);
                lastBackPressTime = currentBackPressTime;
            }
        }
    }

    /**
     * The four message codes are distinct so the handler's switch can tell them apart.
     */
    private static final int MESSAGE_SIGNAL_CHANGED = 1003;

    private static final int MESSAGE_PROGRESS_DIALOG_UPDATE = 1000;
    private static final int MESSAGE_PROGRESS_DIALOG_DISMISS = 1001;
    private static final int MESSAGE_PROGRESS_DIALOG_ERROR = 1002;

    /**
     * Runs once location access is held, either at once or after the user grants it, and then
     * checks the location providers.
     */
    @NeedsPermission(value = Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationPermissionGranted() {
        locationPermissionGranted = true;
        checkGpsEnabled();
    }

    /**
     * Only returns quietly when both the GPS and network providers are on. If either is off, a
     * dialog offers location settings, and its button 0 opens them.
     */
    private void checkGpsEnabled() {
        LocationManager alm = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
        if (alm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && alm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { // 判断GPS模块是否开启
            return;
        } else {
            TwoButtonDialog confirm = TwoButtonDialog.show(TweetActivity.this,
                    getString(R.string.notifyTitle), getString(R.string.open_the_fine_gps),
                    getString(R.string.cancel), getString(R.string.go_to_set));
            confirm.setConfirmListener(new TwoButtonDialog.ConfirmListener() {
                @Override
                public void onButtonClick(int what) {
                    if (what == 0) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 0);
                    }
                }
            });
        }
    }

    /**
     * Shows the reason together with the pending request, so the dialog can continue or cancel it.
     */
    @OnShowRationale(value = Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationRationale(PermissionRequest request) {
        showRationaleDialog(getString(R.string.need_gps_permission), request);
        locationPermissionGranted = false;
    }

    @OnPermissionDenied(value = Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationPermissionDenied() {
        showPermissionDialog(getString(R.string.need_gps_permission), null);
        locationPermissionGranted = false;
    }

    /**
     * Only a toast; the flag stays cleared from the start of onRequestPermissionsResult.
     */
    @OnNeverAskAgain(value = Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationPermissionNeverAsk() {
        ToastUtils.show(R.string.refuse_camera_permission);
    }

    /**
     * Shows the upgrade dialog if the check has already built one and no download is running. If
     * the check has not answered yet, only the flag is set and the check shows the dialog itself.
     */
    @NeedsPermission(value = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onStoragePermissionGranted() {
        storagePermissionGranted = true;
        if (upgradeDialog != null) {
            if (!UpgradeManager.updating) {
                upgradeDialog.show();
            }
        }
    }

    @OnShowRationale(value = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onStorageRationale(PermissionRequest request) {
        showRationaleDialog(getString(R.string.need_storage_permission), request);
    }

    /**
     * A denial leaves the upgrade dialog unshown; tapping accept in a dialog that is already
     * showing asks for storage again.
     */
    @OnPermissionDenied(value = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onStoragePermissionDenied() {
        showPermissionDialog(getString(R.string.need_write_storage_permission), null);
        storagePermissionGranted = false;
    }

    @OnNeverAskAgain(value = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onStoragePermissionNeverAsk() {
        ToastUtils.show(R.string.refuse_write_storage_permission);
        storagePermissionGranted = false;
    }

    /**
     * Nothing is written to outState, not even by the superclass, so no view or fragment state is
     * saved for recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Looks for a connected A2DP, headset or health profile and, if the adapter is on, opens a
     * profile proxy to find a device named "LS_BA30" and start signal polling on it.
     */
    private void initBluetoothAdapter() {
        final BluetoothManager bluetoothManager = (BluetoothManager) MainApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        int a2dp = bluetoothAdapter
                .getProfileConnectionState(BluetoothProfile.A2DP);
        int headset = bluetoothAdapter
                .getProfileConnectionState(BluetoothProfile.HEADSET);
        int health = bluetoothAdapter
                .getProfileConnectionState(BluetoothProfile.HEALTH);
        // flag takes the connected profile's state value, STATE_CONNECTED (2). That is also the
        // value of BluetoothProfile.A2DP, so whichever of the three profiles is connected, the
        // proxy requested below is the A2DP one the callback casts to. flag stays -1 when none is
        // connected.
        int flag = -1;
        if (a2dp == BluetoothProfile.STATE_CONNECTED) {
            flag = a2dp;
        }
        if (a2dp != BluetoothProfile.STATE_CONNECTED && headset == BluetoothProfile.STATE_CONNECTED) {
            flag = headset;
        } else if (a2dp != BluetoothProfile.STATE_CONNECTED && health == BluetoothProfile.STATE_CONNECTED) {
            flag = health;
        }
        // With the adapter off, or with no connected profile, it returns and no polling starts.
        if (bluetoothAdapter.isEnabled()) {
            if (flag == -1) {
                return;
            }

            bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(int profile) {

                }

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // Stored before gatt is set, so the handler's poll can read it once gatt
                    // exists.
                    a2dpProfile = (BluetoothA2dp) proxy;
                    List<BluetoothDevice> devices = proxy.getConnectedDevices();
                    if (devices != null && devices.size() > 0) {
                        for (BluetoothDevice d : devices) {
                            Log.i("W", "device name: " + d.getName());
                            String name = d.getName();
                            if ("LS_BA30".equals(name)) {
                                ba30Device = d;
                                // autoConnect is true only when Build.MODEL, read through
                                // reflection, equals this one model string; every other device
                                // connects directly.
                                final String MODEL = "SM-G9200";
                                try {
                                    Field field = Build.class.getField("MODEL");
                                    String m = field.get(null).toString();
                                    // 仅该机型使用自动连接
                                    boolean isAutoConnect = MODEL.equals(m);
                                    gatt = ba30Device.connectGatt(context, isAutoConnect, new BluetoothGattCallback() {
                                        @Override
                                        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                                            super.onReadRemoteRssi(gatt, rssi, status);
                                            LogUtils.log("BA300", "蓝牙信号强度：" + rssi);
                                            // A reading at or below -20 marks a weak signal. A
                                            // later reading at or above -10 restarts A2DP and
                                            // clears the mark. For example, -35 then -8 triggers a
                                            // reset, while -15 alone changes nothing. Only whether
                                            // the mark is above 0 matters, not the time it holds.
                                            if (rssi <= -20) {
                                                weakSignalSince = System.currentTimeMillis();
                                            } else if (rssi >= -10 && weakSignalSince > 0) {//重新启动A2DP
                                                resetA2dpConnection();
                                                weakSignalSince = 0;
                                                LogUtils.log("BA300", "=======对讲重置=======" + rssi);
                                            }
                                        }
                                    });
                                    // Starts the RSSI polling that MESSAGE_SIGNAL_CHANGED keeps going.
                                    handler.sendEmptyMessage(MESSAGE_SIGNAL_CHANGED);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        Log.i("W", "mDevices is null");
                    }
                }
            }, flag);
        }
    }

    /**
     * Zero means no weak reading has been seen since the last reset.
     */
    long weakSignalSince = 0;

    /**
     * Runs on a ThreadUtils worker because it sleeps twice for 3 s. It calls the A2DP proxy's
     * disconnect and then connect for the saved device through reflection. Any failure is printed
     * and the rest of the sequence is skipped.
     */
    public void resetA2dpConnection() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Method disconnectMethod = a2dpProfile.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
                    disconnectMethod.setAccessible(true);
                    disconnectMethod.invoke(a2dpProfile, ba30Device);
                    Thread.sleep(3000);
                    Method connectMethod = a2dpProfile.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
                    connectMethod.setAccessible(true);
                    connectMethod.invoke(a2dpProfile, ba30Device);
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * recordPermissionGranted is set true on a grant and false on never-ask or after the denial
     * dialog's button is clicked.
     */
    View liveChatView;
    private boolean recordPermissionGranted = false;

    /**
     * Delivered on the main thread. Status 1 refreshes the live chat state, -1 stops the RSSI poll
     * loop, and any other status is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventJoinRoom(AppEvents.JoinRoomEvent event) {
        if (event.status == 1) {
            refreshLiveChatState();
        } else if (event.status == -1) {
            handler.removeMessages(MESSAGE_SIGNAL_CHANGED);
        }

    }

    private void refreshLiveChatState() {
    }

    /**
     * Runs once recording access is held, either at once or after the user grants it.
     */
    @NeedsPermission(value = Manifest.permission.RECORD_AUDIO)
    void onRecordPermissionGranted() {
        recordPermissionGranted = true;
    }

    @OnShowRationale(value = Manifest.permission.RECORD_AUDIO)
    void onRecordRationale(PermissionRequest request) {
        showRationaleDialog(getString(R.string.need_open_record_permission), request);
    }

    /**
     * The flag is cleared only when the denial dialog's button is clicked, not when the dialog
     * first appears.
     */
    @OnPermissionDenied(value = Manifest.permission.RECORD_AUDIO)
    void onRecordPermissionDenied() {
        showPermissionDialog(getString(R.string.need_open_record_permission), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                recordPermissionGranted = false;
            }
        });

    }

    /**
     * Shows a toast and clears the flag without opening any dialog.
     */
    @OnNeverAskAgain(value = Manifest.permission.RECORD_AUDIO)
    void onRecordPermissionNeverAsk() {
        ToastUtils.show(R.string.refuse_record_permission);
        recordPermissionGranted = false;
    }
}
