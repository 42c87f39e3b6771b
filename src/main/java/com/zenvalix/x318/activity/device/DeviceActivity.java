/*
 * Shows and manages the device bound to the account: a control box and a helmet, with channel,
 * private tone, firmware versions and live Bluetooth link info. On create it loads the stored
 * record, connects over Bluetooth LE and asks the server for firmware updates. A connected link
 * attaches an info listener, and each info callback schedules another connect two seconds later,
 * so the info refreshes for as long as the screen lives. Firmware flashing is started from a
 * confirm dialog or a long press, and FirmwareUpdater callbacks are turned into handler messages
 * that drive the progress dialog. When the last part finishes, the record is saved, the link
 * dropped and a light command sent as a check. Runtime permission requests for storage and phone
 * state go through PermissionsDispatcher.
 */
package com.zenvalix.x318.activity.device;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvalix.x318.R;
import com.zenvalix.x318.ble.BleConnectionManager;
import com.zenvalix.x318.ble.BluetoothEnabler;
import com.zenvalix.x318.ble.ChannelApi;
import com.zenvalix.x318.ble.FirmwareUpdater;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.service.DeviceBindUtil;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.service.UpgradeManager;
import com.zenvalix.x318.dao.Account;
import com.zenvalix.x318.model.DeviceExtModel;
import com.zenvalix.x318.model.UpgradeModel;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.NetworkUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ThreadUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.widget.TwoButtonDialog;
import com.zenvalix.x318.widget.InterphoneDialog;
import com.zenvalix.x318.widget.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import java.io.File;

@RuntimePermissions
public class DeviceActivity extends BaseActivity {
    /**
     * Time in milliseconds to wait for FirmwareUpdater's onStart after an update is started; if
     * onStart never arrives, MSG_TIMEOUT fires and the update screen is closed.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Message codes for the handler; the FirmwareUpdater listeners post them so that every dialog
     * and view change runs on the handler's thread.
     */
    private static final int MSG_TIMEOUT = -1;
    private static final int MSG_START_UPDATE = 1;
    private static final int MSG_PROGRESS = 2;
    private static final int MSG_FINISH = 3;
    private static final int MSG_ERROR = 4;
    private static final int MSG_CHECK_RESULT = 5;

    private TextView channelText;
    private TextView privateToneText;
    private TextView versionText;
    private TextView helmetVersionText;
    private View ctrlRedPoint;
    private View helmetRedPoint;
    private View fwUpgradeView;
    private LoadingDialog progressDialog;
    private UpgradeModel ctrlUpgrade;
    private UpgradeModel helmetUpgrade;
    /**
     * Name of the part being flashed, shared between the start code and the handler: "ctrlbox" or
     * "helmet" from a long press, and "ctrl_<versionCode>" or "helmet_<versionCode>" from
     * onUpgrade; the handler picks the part by the "ctrl" prefix and finds the image as this name
     * plus ".img".
     */
    private String upgradeTarget;
    /**
     * Index 0 is the control box and index 1 the helmet; these are also the base names of the
     * local images a long press looks for.
     */
    private String[] partNames = {"ctrlbox", "helmet"};
    /**
     * Stored device record loaded in onCreate; every later method assumes it is non-null, because
     * onCreate finishes the screen when it is missing.
     */
    private Account deviceRecord;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Created with no Looper, so it binds to the thread that builds the activity, the main thread;
     * firmware callbacks reach the dialog and the views only through this handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // No onStart arrived within TIMEOUT_MS: the channel is dropped and the progress
                // dialog closed.
                case MSG_TIMEOUT:
                    ChannelApi.getInstance().disconnect();
                    ToastUtils.show(R.string.timeout_quit);
                    progressDialog.cancel();
                    break;
                case MSG_START_UPDATE:
                    // Both "ctrlbox" and "ctrl_12" start with "ctrl", so both name the control
                    // box; every other target is shown as the helmet.
                    progressDialog.setMessage(getString(R.string.start_updating) +
                            (upgradeTarget.startsWith("ctrl") ? getString(R.string.control_box) : getString(R.string.helmet)));
                    break;
                case MSG_PROGRESS:
                    // arg1 carries the percent from onProgress, e.g. 42 is shown as the finish
                    // text followed by "42%".
                    progressDialog.setMessage(getString(R.string.finish) + msg.arg1 + "%");
                    break;
                case MSG_FINISH: {
                    progressDialog.setMessage(getString(R.string.finish) + "100%");
                    // Removes the flashed image; from onUpgrade with version code 12 that is
                    // "ctrl_12.img", from a long press "ctrlbox.img".
                    File flashed = FileUtils.getFile(upgradeTarget + ".img", "zenvalix");
                    if (flashed != null) {
                        flashed.delete();
                    }
                    if (upgradeTarget.startsWith("ctrl")) {
                        ctrlRedPoint.setVisibility(View.INVISIBLE);
                        if (ctrlUpgrade != null) {
                            versionText.setText(ctrlUpgrade.versionName);
                            deviceRecord.setVersionName(ctrlUpgrade.versionName);
                            deviceRecord.setVersionCode(ctrlUpgrade.versionCode);
                        }
                    } else {
                        helmetRedPoint.setVisibility(View.INVISIBLE);
                        if (helmetUpgrade != null) {
                            // A version name of "0" is never shown, the same rule
                            // refreshDeviceInfo applies.
                            if (!helmetUpgrade.versionName.equals("0")) {
                                helmetVersionText.setText(helmetUpgrade.versionName);
                            }
                            // The helmet's version is kept in the device's ext info JSON
                            DeviceExtModel[] extModels = JsonUtils.fromJson(deviceRecord.getExtInfo(), DeviceExtModel[].class);
                            // The helmet is the first entry, as refreshDeviceInfo reads it.
                            if (extModels != null && extModels.length > 0) {
                                extModels[0].versionCode = helmetUpgrade.versionCode;
                                extModels[0].versionName = helmetUpgrade.versionName;
                                deviceRecord.setExtInfo(JsonUtils.toJson(extModels));
                            }
                        }
                    }
                    // A finished control box update continues with the helmet image, if one is present
                    if (upgradeTarget.equals(partNames[0])) {
                        // Only the long press sets the target to exactly "ctrlbox"; onUpgrade's
                        // "ctrl_<code>" does not match, so an update from onUpgrade never
                        // continues with the helmet.
                        upgradeTarget = partNames[1];
                        File file = FileUtils.getFile(upgradeTarget + ".img", "zenvalix");
                        if (file == null || !file.exists()) {
                            progressDialog.cancel();
                        } else {
                            // The timeout is armed again for the second part; the listener set for
                            // the first part is still in place, so its onStart clears this timeout
                            // too.
                            sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_MS);
                            FirmwareUpdater.getInstance().startUpdate(deviceRecord.getMac(), file, upgradeTarget);
                            // The helmet part runs now; syncing and the disconnect wait for its
                            // finish.
                            break;
                        }
                    } else {
                        // A helmet part, or a control box part from onUpgrade, is the last one, so
                        // the dialog closes here.
                        progressDialog.cancel();
                    }
                    // Runs after the last part has finished: the record with its new versions is
                    // synced and the connection dropped.
                    DeviceBindUtil command = new DeviceBindUtil();
                    // No callback is given, so a failed save is not reported and the screen keeps
                    // the new version values.
                    command.saveAccount(deviceRecord, null);
                    BleConnectionManager.getInstance().disconnect();
                    // Three seconds after the disconnect the box is reached again with a light
                    // command, to see whether it came back up.
                    sendEmptyMessageDelayed(MSG_CHECK_RESULT, 3000);
                    break;
                }
                case MSG_ERROR:
                    // Updater reported an error: the link is dropped and the dialog closed; the
                    // image file stays in place, so the user can retry.
                    ChannelApi.getInstance().disconnect();
                    ToastUtils.show(R.string.update_error_retry);
                    progressDialog.cancel();
                    break;
                case MSG_CHECK_RESULT:
                    // Only a CTRL_LIGHT state with an OK error shows the success toast; any other
                    // outcome of the check is silent.
                    ChannelApi.getInstance().openLight(deviceRecord.getMac(), new ChannelApi.ChannelCallback() {
                        @Override
                        public void onResult(BleConnectionManager.ConnectionState state, BleConnectionManager.BindError error, Object obj) {
                            if (state == BleConnectionManager.ConnectionState.CTRL_LIGHT && error == BleConnectionManager.BindError.OK) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(R.string.hardware_update_success);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                    break;
            }
        }
    };

    /**
     * Static, so a grant lasts for the whole process and later instances of this screen skip the
     * storage request; set back to false on a denial.
     */
    public static boolean storageGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flag keeps the screen on for as long as this activity is shown, including
        // during a firmware update.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        channelText = (TextView) findViewById(R.id.txt_channel);
        privateToneText = (TextView) findViewById(R.id.txt_private_tone);
        versionText = (TextView) findViewById(R.id.txt_version);
        helmetVersionText = (TextView) findViewById(R.id.txt_helmet_version);
        fwUpgradeView = findViewById(R.id.view_fw_upgrad);
        ctrlRedPoint = findViewById(R.id.view_ctrl_red_point);
        helmetRedPoint = findViewById(R.id.view_helmet_red_point);
        macAddrText = (TextView) findViewById(R.id.txt_macaddr);
        rssiText = (TextView) findViewById(R.id.txt_rssi);
        bleStatusText = (TextView) findViewById(R.id.ble_status);
        // Without a bound record nothing can be shown or connected, so the screen closes before
        // registering for events.
        deviceRecord = DeviceBindUtil.getAccount();
        if (deviceRecord == null) {
            finish();
            return;
        }
        refreshDeviceInfo();
        setupUpgradeLongClick();
        loadUpgradeInfo(1);
        EventBus.getDefault().register(this);
        // The adapter comes from the application context's BluetoothManager.
        BluetoothManager bluetoothManager = (BluetoothManager) MainApplication.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // With Bluetooth off, the connect waits for the BluetoothStateEvent that onEventBtOpen
        // handles.
        if (!bluetoothAdapter.isEnabled()) {
            BluetoothEnabler.getInstance().enableBluetooth();
        } else {
            connectBox();
        }
    }

    @Subscribe
    public void onEventBtOpen(AppEvents.BluetoothStateEvent event) {
        // A state of -1 starts the connect; any other state closes the screen.
        if (event.state == -1) {
            connectBox();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so events stop reaching a destroyed screen.
        EventBus.getDefault().unregister(this);
    }

    private void connectBox() {
        // The reconnect runnable is posted on a view and can run after onDestroy; returning here
        // stops new connects once the screen is gone.
        if (isDestroyed()) {
            return;
        }
        // Connects to the MAC of the stored record, always with the same boxListener instance.
        BleConnectionManager.getInstance().connect(boxListener, deviceRecord.getMac());
    }

    /** One listener for every connectBox, so the manager keeps it once however often this reconnects. */
    private final BleConnectionManager.ConnectionListener boxListener = new BleConnectionManager.ConnectionListener() {
        @Override
        public void onStateChanged(BleConnectionManager.ConnectionState state, BleConnectionManager.BindError error, Object obj) {
            // Once connected, the info listener is attached; its first callback starts the
            // two-second refresh loop.
            if (state == BleConnectionManager.ConnectionState.OK) {
                BleConnectionManager.getInstance().addInfoListener(connectionListener);
            } else if (state == BleConnectionManager.ConnectionState.ERR) {
                ToastUtils.show(R.string.divice_connect_fail_close_box_retry);
            }
        }

        @Override
        public void onComplete() {
        }
    };

    /**
     * A single shared instance, so removeCallbacks in the info listener can find and replace a
     * pending run.
     */
    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            connectBox();
        }
    };

    private void refreshDeviceInfo() {
        // Channel and private tone are boxed values and may be missing; then the previous text
        // stays.
        if (deviceRecord.getChannel() != null) {
            channelText.setText(deviceRecord.getChannel().toString());
        }
        if (deviceRecord.getPrivateTone() != null) {
            privateToneText.setText(deviceRecord.getPrivateTone().toString());
        }
        versionText.setText(deviceRecord.getVersionName());
        // The ext info is a JSON array of DeviceExtModel whose first entry holds the helmet
        // version; an empty string, a parse result of null or an empty array leaves the helmet
        // text unchanged.
        if (!StringUtils.isEmpty(deviceRecord.getExtInfo())) {
            DeviceExtModel[] extModels = JsonUtils.fromJson(deviceRecord.getExtInfo(), DeviceExtModel[].class);
            if (extModels != null && extModels.length > 0) {
                if (extModels[0].versionName != null && !extModels[0].versionName.equals("0")) {
                    helmetVersionText.setText(extModels[0].versionName);
                }
            }
        }
    }

    private void setupUpgradeLongClick() {
        fwUpgradeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press flashes a local image with no server check: "ctrlbox.img" first, else
                // "helmet.img"; when neither exists the press does nothing and returns false, so
                // the view's normal click can still follow. A started update consumes the press.
                upgradeTarget = partNames[0];
                File file = FileUtils.getFile(upgradeTarget + ".img", "zenvalix");
                if (file == null || !file.exists()) {
                    upgradeTarget = partNames[1];
                    file = FileUtils.getFile(upgradeTarget + ".img", "zenvalix");
                    if (file == null || !file.exists()) {
                        return false;
                    }
                }
                // Not cancelable, so it closes only through the handler's finish, error or timeout
                // paths.
                progressDialog = LoadingDialog.show(DeviceActivity.this, getString(R.string.start_hardware_update));
                progressDialog.setCancelable(false);
                // Armed before the update starts; onStart removes it, and onError removes it
                // before posting the error.
                handler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_MS);
                // Replaces any listener from an earlier update, so callbacks always reach this
                // handler.
                FirmwareUpdater.getInstance().setListener(new FirmwareUpdater.UpdateListener() {
                    @Override
                    public void onStart() {
                        handler.removeMessages(MSG_TIMEOUT);
                        handler.sendEmptyMessage(MSG_START_UPDATE);
                    }

                    @Override
                    public void onProgress(int progress) {
                        handler.obtainMessage(MSG_PROGRESS, progress, 0).sendToTarget();
                    }

                    @Override
                    public void onFinish() {
                        handler.sendEmptyMessage(MSG_FINISH);
                    }

                    @Override
                    public void onError() {
                        handler.removeMessages(MSG_TIMEOUT);
                        handler.sendEmptyMessage(MSG_ERROR);
                    }
                });
                // The third argument is the part name, "ctrlbox" or "helmet", the same value as
                // upgradeTarget here.
                FirmwareUpdater.getInstance().startUpdate(deviceRecord.getMac(), file, upgradeTarget);
                return true;
            }
        });
    }

    @Override
    public void onBackClick(View view) {
        finish();
    }

    public void onInterphoneClick(View view) {
        // The dialog starts from the stored channel and private tone, and returns the values the
        // user picked.
        InterphoneDialog.show(DeviceActivity.this, deviceRecord.getChannel(), deviceRecord.getPrivateTone(), new InterphoneDialog.InterphoneListener() {
            @Override
            public void onInterphoneChanged(final int channel, final int privateTone) {
                ChannelApi.getInstance().updateChannel(deviceRecord.getMac(), channel, privateTone, 1, new ChannelApi.ChannelCallback() {
                    @Override
                    public void onResult(BleConnectionManager.ConnectionState state, BleConnectionManager.BindError error, Object obj) {
                        LogUtils.debug("updateChannel onResult = " + state.name());
                        // The state is checked before the error, so a failed connection shows the
                        // connect message even if the error also reports a failure.
                        if (state == BleConnectionManager.ConnectionState.ERR) {
                            ToastUtils.show(R.string.connect_fail_check_box_start);
                        } else if (error == BleConnectionManager.BindError.ERR) {
                            ToastUtils.show(R.string.set_arg_fail_retry);
                        } else {
                            switch (state) {
                                case UPDATE_CHANNEL_SUCCESS:
                                    DeviceBindUtil command = new DeviceBindUtil();
                                    // The record is changed before the save, and the views are
                                    // refreshed only when the save succeeds.
                                    deviceRecord.setChannel(channel);
                                    deviceRecord.setPrivateTone(privateTone);
                                    command.saveAccount(deviceRecord, new ResultCallback() {
                                        @Override
                                        public void onSuccess(Object obj) {
                                            refreshDeviceInfo();
                                        }

                                        @Override
                                        public void onFailure(String msg) {
                                            ToastUtils.show(R.string.update_fail);
                                        }
                                    });
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            }
        });
    }

    public void onUnbindClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.unbind));
        builder.setMessage(getString(R.string.unbind_with_phone_no_more_connect));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeviceBindUtil command = new DeviceBindUtil();
                // On success the channel is dropped and the screen closes; on failure the message
                // from the unbind call is shown as a long toast.
                command.unbind(deviceRecord, new ResultCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        ChannelApi.getInstance().disconnect();
                        finish();
                    }

                    @Override
                    public void onFailure(String msg) {
                        Toast.makeText(MainApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    public void onRecordClick(View view) {
        startActivity(new Intent(this, GpsRecordActivity.class));
    }

    public void onLightClick(View view) {
        // Shown until a result arrives; every path that reports a result or completion closes it.
        progressDialog = LoadingDialog.show(this, getString(R.string.connect_device));
        ChannelApi.getInstance().openLight(deviceRecord.getMac(), new ChannelApi.ChannelCallback() {
            @Override
            public void onResult(BleConnectionManager.ConnectionState state, BleConnectionManager.BindError error, Object obj) {
                if (state == BleConnectionManager.ConnectionState.ERR) {
                    progressDialog.cancel();
                    ToastUtils.show(R.string.connect_fail_check_box_start);
                } else if (state == BleConnectionManager.ConnectionState.CTRL_LIGHT) {
                    progressDialog.cancel();
                    if (error == BleConnectionManager.BindError.ERR) {
                        ToastUtils.show(R.string.connect_success_operate_fail);
                    } else if (error == BleConnectionManager.BindError.CONNECT_TIMEOUT) {
                        ToastUtils.show(R.string.connect_timeout_box_istart);
                    }
                    // Attaches the info listener again; a refresh that is already pending is
                    // replaced, not doubled.
                    BleConnectionManager.getInstance().addInfoListener(connectionListener);
                }
            }

            @Override
            public void onComplete() {
                // Also closes the dialog when the call completes without a result that closes it.
                progressDialog.cancel();
            }
        });
    }

    /**
     * Type 1 is the control box and type 2 the helmet; type 1 is followed by a type 2 check. The
     * model and red point are set only after the download reports success, so onUpgrade sees a
     * non-null model only for a downloaded update.
     */
    private void loadUpgradeInfo(final int type) {
        // Asks the server for an update of the given part; a null result means none is available.
        UpgradeManager command = new UpgradeManager();
        command.checkUpgrade(type, new UpgradeManager.UpgradeCallback() {
            @Override
            public void onResult(final UpgradeModel info) {
                if (info != null) {
                    // The branch follows the type in the server's answer, not the requested type.
                    if (info.type == 1) {
                        UpgradeManager.download(info.type, info.versionCode, new NetworkUtils.DownloadCallback() {
                            @Override
                            public void onSuccess(File file) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Set on the UI thread only after the download succeeds,
                                        // so onUpgrade never offers an update whose image is not
                                        // downloaded.
                                        ctrlUpgrade = info;
                                        ctrlRedPoint.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                            @Override
                            public void onProgress(int progress) {
                            }

                            @Override
                            public void onError(String msg) {
                            }
                        });
                        // The helmet check starts without waiting for the control box
                        // download; with no control box update it starts below.
                        loadUpgradeInfo(2);
                    } else {
                        UpgradeManager.download(info.type, info.versionCode, new NetworkUtils.DownloadCallback() {
                            @Override
                            public void onSuccess(File file) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        helmetUpgrade = info;
                                        helmetRedPoint.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                            @Override
                            public void onProgress(int progress) {

                            }

                            @Override
                            public void onError(String msg) {
                            }
                        });
                    }
                } else if (type == 1) {
                    // With no control box update available, the helmet check starts here instead.
                    loadUpgradeInfo(2);
                }
            }

            // Errors are ignored; a failed control box check also skips the helmet check.
            @Override
            public void onError(String msg) {
            }
        });
    }

    public void onUpgrade(View view) {
        final UpgradeModel info;
        String filePath = null;
        // Only the two upgrade views lead on; with no downloaded model for the tapped part, or for
        // any other view, the click does nothing.
        switch (view.getId()) {
            case R.id.view_fw_upgrad:
                if (ctrlUpgrade != null) {
                    // With version code 12 this gives "ctrl_12", so the image is read from
                    // "ctrl_12.img" and the handler shows the control box.
                    upgradeTarget = "ctrl_" + ctrlUpgrade.versionCode;
                    info = ctrlUpgrade;
                    filePath = partNames[0];
                } else {
                    return;
                }
                break;
            case R.id.view_helmet_fw_upgrad:
                if (helmetUpgrade != null) {
                    upgradeTarget = "helmet_" + helmetUpgrade.versionCode;
                    info = helmetUpgrade;
                    filePath = partNames[1];
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        // Copied to a final local so the dialog listener can use the part name.
        final String path = filePath;
        TwoButtonDialog upgradeDialog = TwoButtonDialog.show(this, info.title, info.content);
        upgradeDialog.setConfirmListener(new TwoButtonDialog.ConfirmListener() {
            @Override
            public void onButtonClick(int which) {
                if (which == 0) {
                    // If storage is not yet granted, confirming only asks for the permission; a
                    // grant sets the flag, and the dialog must be confirmed again to start the
                    // update.
                    if (storageGranted) {
                        // The image name is built from upgradeTarget at confirm time, matching the
                        // name the handler deletes after the finish.
                        File file = FileUtils.getFile(upgradeTarget + ".img", "zenvalix");
                        progressDialog = LoadingDialog.show(DeviceActivity.this, getString(R.string.start_hardware_update));
                        progressDialog.setCancelable(false);
                        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_MS);
                        FirmwareUpdater.getInstance().setListener(new FirmwareUpdater.UpdateListener() {
                            @Override
                            public void onStart() {
                                handler.removeMessages(MSG_TIMEOUT);
                                handler.sendEmptyMessage(MSG_START_UPDATE);
                            }

                            @Override
                            public void onProgress(int progress) {
                                handler.obtainMessage(MSG_PROGRESS, progress, 0).sendToTarget();
                            }

                            @Override
                            public void onFinish() {
                                handler.sendEmptyMessage(MSG_FINISH);
                            }

                            @Override
                            public void onError() {
                                handler.removeMessages(MSG_TIMEOUT);
                                handler.sendEmptyMessage(MSG_ERROR);
                            }
                        });
                        // Passes the part name as the third argument, while the image file uses
                        // the versioned name.
                        FirmwareUpdater.getInstance().startUpdate(deviceRecord.getMac(), file, path);
                    } else {
                        // The generated dispatcher calls onStorageGranted at once when the
                        // permissions are already held, or shows the rationale or system prompt
                        // first.
                        DeviceActivityPermissionsDispatcher.requestStorageWithCheck(DeviceActivity.this);
                    }
                }
            }
        });
    }

    /**
     * Runs when both storage permissions are granted; it only sets the flag and starts nothing.
     */
    @NeedsPermission(value = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})
    void onStorageGranted() {
        storageGranted = true;
    }

    @OnShowRationale(value = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})
    void showStorageRationale(final PermissionRequest request) {
        showRationaleDialog(getString(R.string.need_storage_permission), request);
    }

    @OnPermissionDenied(value = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})
    void onStoragePermissionNeeded() {
        // A denial shows the explanation dialog and clears the flag.
        showPermissionDialog(getString(R.string.need_write_storage_permission), (DialogInterface.OnClickListener) null);
        storageGranted = false;
    }

    @OnNeverAskAgain(value = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})
    void onStoragePermissionRefused() {
        ToastUtils.show(R.string.refuse_write_storage_permission);
        storageGranted = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the generated dispatcher, which calls the annotated methods;
        // without this, grants and denials would not reach them.
        DeviceActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ask for the phone state permissions shortly after the screen is shown
        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                // Posts the request to the main thread whatever thread ThreadUtils runs the delay
                // on; it repeats on every resume.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceActivityPermissionsDispatcher.requestPhoneStateWithCheck(DeviceActivity.this);
                    }
                });
            }
        }, 2000);
    }

    private void checkNotificationListener() {
        // Reads the secure setting that lists the enabled notification listener components, each
        // as the package name, a slash and a class name.
        String notificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        // A missing setting shows nothing; otherwise the dialog appears only when no entry starts
        // with this package name and a slash.
        if (notificationListeners != null && !notificationListeners.contains(context.getPackageName() + "/")) {
            TwoButtonDialog confirmDialog = TwoButtonDialog.show(this, getString(R.string.friendly_tips), getString(R.string.device_need_open_notification), getString(R.string.cancel), getString(R.string.confirm));
            confirmDialog.setConfirmListener(new TwoButtonDialog.ConfirmListener() {
                @Override
                public void onButtonClick(int which) {
                    // Only button 0 opens the notification listener settings screen.
                    if (which == 0) {
                        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        startActivity(intent);
                    }
                }
            });
        }
    }

    @NeedsPermission(value = {"android.permission.READ_PHONE_STATE", "android.permission.PROCESS_OUTGOING_CALLS"})
    void onPhoneStateGranted() {
        // Once phone state is granted, the notification listener check follows, but only for a
        // bound device.
        phoneStatePermitted = true;
        checkNotificationIfNeeded();
    }

    @OnShowRationale(value = {"android.permission.READ_PHONE_STATE", "android.permission.PROCESS_OUTGOING_CALLS"})
    void showPhoneStateRationale(final PermissionRequest request) {
        showRationaleDialog(getString(R.string.need_open_phone_state_permission), request);
        // The flag and the notification check are set at once, before the outcome of the rationale
        // dialog is known.
        phoneStatePermitted = true;
        checkNotificationIfNeeded();
    }

    @OnPermissionDenied(value = {"android.permission.READ_PHONE_STATE", "android.permission.PROCESS_OUTGOING_CALLS"})
    void onPhoneStatePermissionNeeded() {
        showPermissionDialog(getString(R.string.need_open_phone_state_permission), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                phoneStatePermitted = false;
            }
        });
    }

    @OnNeverAskAgain(value = {"android.permission.READ_PHONE_STATE", "android.permission.PROCESS_OUTGOING_CALLS"})
    void onPhoneStatePermissionRefused() {
        ToastUtils.show(R.string.refuse_open_phone_state_permission);
        phoneStatePermitted = false;
    }

    private boolean phoneStatePermitted = false;

    private void checkNotificationIfNeeded() {
        // The notification dialog appears only while a device is bound.
        if (DeviceBindUtil.isBound()) {
            checkNotificationListener();
        }
    }

    private TextView macAddrText;
    private TextView rssiText;
    private TextView bleStatusText;

    /**
     * Shared by the connect listener and the light command, so both add the same instance to the
     * manager.
     */
    private BleConnectionManager.ConnectionInfoListener connectionListener = new BleConnectionManager.ConnectionInfoListener() {
        @Override
        public void onConnectionInfo(final String addr, final int rssi, int res) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    macAddrText.setText(addr);
                    // The RSSI is shown as its plain number.
                    rssiText.setText(rssi + "");
                    // A null address is shown as disconnected in grey; any address as connected in
                    // green.
                    if (addr == null) {
                        bleStatusText.setText(R.string.ble_status_disconnect);
                        bleStatusText.setTextColor(getResources().getColor(R.color.black99));
                    } else {
                        bleStatusText.setText(R.string.ble_status_connect);
                        bleStatusText.setTextColor(getResources().getColor(R.color.default_green));
                    }
                    // Each info callback schedules another connectBox two seconds later, and
                    // connectBox attaches this listener again once connected, so the info refresh
                    // repeats for as long as the screen lives. A pending one is replaced, so
                    // extra info callbacks (a light reply) start no second refresh loop.
                    macAddrText.removeCallbacks(reconnect);
                    macAddrText.postDelayed(reconnect, 2000);

                }
            });
        }
    };
}
