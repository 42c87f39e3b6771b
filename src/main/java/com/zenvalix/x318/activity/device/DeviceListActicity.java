/*
 * Shows a list of four device rows, keeps each row's connection status in step with Bluetooth
 * events, and opens the matching screen when a row is tapped. At start it builds the rows,
 * registers a receiver for adapter and connection-state broadcasts, looks up connected A2DP
 * devices through a profile proxy, and on a worker thread connects the bound account's MAC through
 * BleConnectionManager, reporting the result on the BC30 row. Status values 1, 0 and -1 mean
 * connected, connecting and disconnected, and refreshDeviceList re-sorts rows by them on the UI
 * thread. For a connected LS_BA30 or FiTech device it opens a GATT link whose RSSI is polled every
 * two seconds; a weak reading followed by a strong one drops and restores the A2DP link. Once the
 * BLE link succeeds, phone-state permissions and then notification-listener access are requested
 * in turn.
 */
package com.zenvalix.x318.activity.device;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zenvalix.x318.R;
import com.zenvalix.x318.ble.BleConnectionManager;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.SimpleWebActivity;
import com.zenvalix.x318.service.DeviceBindUtil;
import com.zenvalix.x318.service.UpgradeManager;
import com.zenvalix.x318.dao.Account;
import com.zenvalix.x318.model.DeviceListModel;
import com.zenvalix.x318.model.UpgradeModel;
import com.zenvalix.x318.utils.DeviceHelper;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.ThreadUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.widget.TwoButtonDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceListActicity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceListActivity";
    /**
     * Backing list handed to the adapter; refreshDeviceList sorts it in place and the status
     * updaters change its models.
     */
    private List<DeviceListModel> deviceModels = new ArrayList<>();
    private RecyclerView deviceRecyclerView;
    private DeviceListAdapter adapter;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * GATT link used only for RSSI reads; it is set in the A2DP proxy callback, closed before
     * being replaced, and closed and nulled in onDestroy.
     */
    private BluetoothGatt gatt;
    private BroadcastReceiver stateReceiver;
    /**
     * Target of the RSSI poll and of forceA2dpReconnect; both this and a2dpProfile are set in
     * onServiceConnected.
     */
    BluetoothDevice connectedDevice;
    BluetoothA2dp a2dpProfile;

    /**
     * Status codes stored on each DeviceListModel; refreshDeviceList sorts on their numeric order,
     * so changing the numbers changes the row order.
     */
    public int CONNECTED_STATUS = 1;
    public int CONNECTING_STATUS = 0;
    public int DISCONNECTED_STATUS = -1;

    /**
     * Compared with BluetoothDevice.getName() in the A2DP lookup and with row types in
     * updateDeviceStatus; only the LS_BA30 and FiTech names match a row type built in
     * initDeviceModels, so a BA10 or BA20 match only clears the other rows and sets its own flag.
     */
    public final String deviceTypeBa10 = "LS_BA10";    // 智能头盔
    public final String deviceTypeBa20 = "LS_BA20";    // 智能头盔
    public final String deviceTypeBa30 = "LS_BA30";    // 智能头盔
    public final String deviceTypeFitech = "Rhya-318-FiTechSports";    // 智能眼镜

    /**
     * Built during field setup, so it runs on the looper of the thread that creates the activity.
     * Message 1003 re-posts itself every 2 s while gatt is non-null; gatt is only assigned after
     * a2dpProfile in onServiceConnected, so a non-null gatt means a proxy exists. Posting stops
     * once gatt is null or the message is removed.
     */
    private Handler rssiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1003){
                if(gatt!=null){
                    // Comparing with 2 tests for STATE_CONNECTED; the poll keeps re-posting while
                    // the device is away, so reads resume when it reconnects.
                    if(a2dpProfile.getConnectionState(connectedDevice)==2){
                        gatt.readRemoteRssi();
                    }
                    // Removing before re-posting keeps a single pending 1003 message even when
                    // startConnectionCheck has posted one as well.
                    rssiHandler.removeMessages(1003);
                    rssiHandler.sendEmptyMessageDelayed(1003,2 * 1000);
                }
            }
        }
    };
    private boolean isConnecting = false;

    public static final int PHONE_STATE_REQUEST_CODE = 17;
    public static final int NOTIFICATION_REQUEST_CODE = 18;
    /**
     * Record which A2DP device updateDeviceStatus last marked connected; the lookup skips the
     * update when the flag is already set, so finding the same device again does not re-sort and
     * redraw the list. updateDeviceStatus clears all four first, so at most one is true.
     */
    public boolean ba10Connected = false;
    public boolean ba20Connected = false;
    public boolean ba30Connected = false;
    public boolean fitechConnected = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list_acticity);
        deviceRecyclerView = (RecyclerView) findViewById(R.id.rv_devicelist);
        // Models and adapter are set up first: refreshDeviceList uses adapter, and the A2DP proxy
        // can report its devices from within getProfileProxy.
        initDeviceModels();
        setupAdapter();
        // The receiver and the first A2DP lookup are in place before the BLE connect;
        // startConnectionCheck schedules the RSSI poll and a second lookup 2 s later.
        registerStateReceiver();
        connectA2dpProfile();
        startConnectionCheck();

        // The account lookup and BLE connect run off the UI thread; status changes reach the list
        // through updateBc30Status, which posts its refresh to the UI thread.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                Account account = DeviceBindUtil.getAccount();
                if (account != null) {
                    LogUtils.log("dev", "connecting");
                    // The BC30 row shows connecting before the connect starts; in the listener any
                    // state other than ERR counts as success.
                    markConnecting();
                    BleConnectionManager.getInstance().connect(new BleConnectionManager.ConnectionListener() {
                        @Override
                        public void onStateChanged(BleConnectionManager.ConnectionState state, BleConnectionManager.BindError bindError, Object object) {
                            if (state == BleConnectionManager.ConnectionState.ERR) {
                                markDisconnected();
                                LogUtils.log("dev", "connecting error");
                            } else {
                                markConnected();
                                // The upgrade check starts with type 1; checkFirmwareUpgrade moves
                                // on to type 2 only when type 1 finds nothing.
                                if (!UpgradeManager.upgradeChecked) {
                                    checkFirmwareUpgrade(1);
                                }
                                LogUtils.log("dev", "connect success");
                            }
                        }

                        @Override
                        public void onDisconnected() {
                            markDisconnected();
                            LogUtils.log("dev", "connect disconnect");

                        }
                    }, account.getMac());
                }
                // Runs whether or not an account exists, so the initial rows are sorted and shown
                // even with no bound device.
                refreshDeviceList();
            }
        });
    }

    /**
     * The receiver is registered on the application context, so onDestroy must unregister it on
     * that same context.
     */
    private void registerStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // 设备连接
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // BluetoothA2dp inherits its state constants from BluetoothProfile, so
                // STATE_CONNECTED is 2 and STATE_DISCONNECTED is 0 here; the -1 default matches
                // neither branch and is ignored.
                if (intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                    if (state == BluetoothA2dp.STATE_CONNECTED) {
                        LogUtils.debug(TAG, "收到蓝牙连接状态广播----连接成功");
                        // On connect the BLE link is re-established and both the RSSI poll and a
                        // fresh A2DP lookup are scheduled.
                        reconnectDevice();

                        startConnectionCheck();
                    } else if (state == BluetoothA2dp.STATE_DISCONNECTED) {
                        LogUtils.debug(TAG, "收到蓝牙连接状态广播----连接断开");
                        // Stops the RSSI poll and clears every row except BC30; gatt stays open,
                        // so a later connected broadcast restarts polling on it until the next
                        // lookup replaces it.
                        rssiHandler.removeMessages(1003);
                        setAllDisconnected();
                    }
                } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                    Log.i("registerReceiver","android.bluetooth.adapter.action.STATE_CHANGED");
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // A normal power-on broadcasts TURNING_ON and then ON, so reconnectDevice can
                    // run twice for one switch-on.
                    if (state == BluetoothAdapter.STATE_ON||state == BluetoothAdapter.STATE_TURNING_ON) {
                        LogUtils.debug(TAG, "收到蓝牙适配器状态广播----蓝牙打开");
                        reconnectDevice();
                    } else if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                        // Only the A2DP rows are cleared; BC30 keeps its status until the BLE
                        // listener reports.
                        setAllDisconnected();
                    }
                }
            }
        };
        MainApplication.getAppContext().registerReceiver(stateReceiver, intentFilter);
    }

    /**
     * Restarts the BLE link with the stored MAC and does nothing without an account. Unlike the
     * connect in onCreate, only ERR and onDisconnected update the row from this listener.
     */
    private void reconnectDevice() {
        Account account = DeviceBindUtil.getAccount();
        if (account != null) {
            markConnecting();
            BleConnectionManager.getInstance().reconnect(new BleConnectionManager.ConnectionListener() {
                @Override
                public void onStateChanged(BleConnectionManager.ConnectionState state, BleConnectionManager.BindError bindError, Object object) {
                    if (state == BleConnectionManager.ConnectionState.ERR) {
                        markDisconnected();
                    }
                }

                @Override
                public void onDisconnected() {
                    markDisconnected();
                }
            }, account.getMac());
        }
    }

    public void markConnecting() {
        updateBc30Status(CONNECTING_STATUS);
        isConnecting = false;
    }

    public void markDisconnected() {
        updateBc30Status(DISCONNECTED_STATUS);
        isConnecting = false;
    }

    /**
     * Marks the BC30 row connected and, 2 s later, runs the phone-permission check, which needs
     * API 23 as its annotation states.
     */
    public void markConnected() {
        updateBc30Status(CONNECTED_STATUS);
        isConnecting = true;
        ThreadUtils.runDelayed(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void run() {
                checkPhonePermission();
            }
        }, 2000);
    }

    /**
     * Rows are matched by display name, not type. The refresh is posted to the UI thread here and
     * refreshDeviceList posts again, so this can be called from the BLE listener's thread.
     */
    public void updateBc30Status(int status) {
        for (int i = 0; i < deviceModels.size(); i++) {
            DeviceListModel deviceListModel = deviceModels.get(i);
            if (deviceListModel.getDeviceName().equals("BC30")) {
                deviceListModel.setConnectedStatus(status);
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDeviceList();
            }
        });
    }

    /**
     * Reads the adapter from the system BluetoothManager and asks for an A2DP proxy only when
     * Bluetooth is on and at least one of the A2DP, headset or health profiles reports connected.
     * Results arrive in onServiceConnected, which maps each connected device name to a row.
     */
    private void connectA2dpProfile() {

        final BluetoothManager manager = (BluetoothManager) MainApplication.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();

        int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        int health = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
        // profile only marks that one of the three profiles is connected; the proxy asked for is A2DP.
        int profile = -1;
        if (a2dp == BluetoothProfile.STATE_CONNECTED) {
            profile = a2dp;
        } else if (headset == BluetoothProfile.STATE_CONNECTED) {
            profile = headset;
        } else if (health == BluetoothProfile.STATE_CONNECTED) {
            profile = health;
        }

        // When Bluetooth is off or no profile is connected nothing happens; the next attempt comes
        // from startConnectionCheck.
        if (bluetoothAdapter.isEnabled() && profile != -1) {
            // Each call asks for a new proxy bound to this activity, and a2dpProfile keeps the
            // latest one delivered.
            bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(int profile) {
                    // Losing the service clears the A2DP rows but leaves a2dpProfile and gatt as
                    // they were.
                    setAllDisconnected();
                }

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // The cast holds because the proxy was requested for BluetoothProfile.A2DP;
                    // forceA2dpReconnect and the RSSI poll both use this field.
                    a2dpProfile = (BluetoothA2dp) proxy;
                    List<BluetoothDevice> devices = proxy.getConnectedDevices();
                    if (devices != null && devices.size() > 0) {
                        for (BluetoothDevice device : devices) {
                            Log.i("W", "device name: " + device.getName());
                            String name = device.getName();

                            // Example: with LS_BA30 and the FiTech glasses both connected, the
                            // first pass marks SH50 connected; the second call resets all flags,
                            // marks only the Rhya row and clears SH50, so at most one A2DP row
                            // shows connected, the last match in the list.
                            if (deviceTypeBa10.equals(name)) {
                                if(!ba10Connected) {
                                    updateDeviceStatus(deviceTypeBa10, CONNECTED_STATUS);
                                }
                            } else if (deviceTypeBa20.equals(name)) {
                                if(!ba20Connected) {
                                    updateDeviceStatus(deviceTypeBa20, CONNECTED_STATUS);
                                }
                            } else if (deviceTypeBa30.equals(name)) {
                                if(!ba30Connected) {
                                    updateDeviceStatus(deviceTypeBa30, CONNECTED_STATUS);
                                }
                            } else if (deviceTypeFitech.equals(name)) {
                                if(!fitechConnected) {
                                    updateDeviceStatus(deviceTypeFitech, CONNECTED_STATUS);
                                }
                            }


                            // Only the LS_BA30 and FiTech names get a GATT link for RSSI polling;
                            // the BA10 and BA20 names only update rows.
                            if ("LS_BA30".equals(name)) {
                                connectedDevice = device;
                                try {
                                    // autoConnect is true only when Build.MODEL, read through
                                    // reflection, equals that model string; elsewhere connectGatt
                                    // makes a direct connection attempt. Any failure here,
                                    // including a reflection error, is printed and skips the GATT
                                    // link for this device.
                                    boolean autoConnect = "SM-G9200".equals(Build.class.getField("MODEL").get(null)
                                            .toString());
                                    // gatt and connectedDevice are overwritten for each matching
                                    // device, so when several match, the last one in the list is
                                    // the one polled and reset. The link of an earlier lookup is
                                    // closed first.
                                    if (gatt != null) {
                                        gatt.close();
                                    }
                                    gatt = connectedDevice.connectGatt(context, autoConnect, new BluetoothGattCallback() {
                                        @Override
                                        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                                            super.onReadRemoteRssi(gatt, rssi, status);
                                            LogUtils.debug("BA300", "蓝牙信号强度：" + rssi);
                                            // Thresholds are in dBm: a reading at or below -20
                                            // stamps lowSignalTime, and a reading at or above -10
                                            // after such a stamp forces an A2DP disconnect and
                                            // reconnect and clears the stamp. Readings from -19 to
                                            // -11 change nothing. Example: -25 followed by -8
                                            // causes one reset; -8 on its own causes none.
                                            if(rssi<=-20){
                                                lowSignalTime = System.currentTimeMillis();
                                            }else if(rssi>=-10&&lowSignalTime>0){
                                                forceA2dpReconnect();
                                                lowSignalTime = 0;
                                                LogUtils.debug("BA300","=======对讲重置======="+rssi);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Same GATT setup as the LS_BA30 block, with the FiTech name as log
                            // tag.
                            if ("Rhya-318-FiTechSports".equals(name)) {
                                connectedDevice = device;
                                try {
                                    boolean autoConnect = "SM-G9200".equals(Build.class.getField("MODEL").get(null)
                                            .toString());
                                    if (gatt != null) {
                                        gatt.close();
                                    }
                                    gatt = connectedDevice.connectGatt(context, autoConnect, new BluetoothGattCallback() {
                                        @Override
                                        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                                            super.onReadRemoteRssi(gatt, rssi, status);
                                            LogUtils.debug("Rhya-318-FiTechSports", "蓝牙信号强度：" + rssi);
                                            // Same RSSI rule as for LS_BA30, sharing lowSignalTime
                                            // with it.
                                            if(rssi<=-20){
                                                lowSignalTime = System.currentTimeMillis();
                                            }else if(rssi>=-10&&lowSignalTime>0){
                                                forceA2dpReconnect();
                                                lowSignalTime = 0;
                                                LogUtils.debug("Rhya-318-FiTechSports","=======对讲重置======="+rssi);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        Log.i("W", "mDevices is null");
                        // An empty or null list releases the proxy; the next connected broadcast
                        // or delayed check asks for it again.
                        bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
                    }
                }
            }, BluetoothProfile.A2DP);
        }
    }

    /**
     * Set by the RSSI callbacks to the time of the last weak reading; 0 means no weak reading is
     * pending. It is only compared against zero, never used as a duration.
     */
    long lowSignalTime = 0L;

    /**
     * The RSSI poll is scheduled only when DeviceHelper reports enabled after init; the message is
     * sent from a worker thread but handled on rssiHandler's own looper. The A2DP lookup is re-run
     * after 2 s in either case, which also finds a device that connected after the first lookup.
     */
    private void startConnectionCheck() {
       DeviceHelper.init();
       if(DeviceHelper.isEnabled()){
           ThreadUtils.execute(new Runnable() {
               @Override
               public void run() {
                   rssiHandler.removeMessages(1003);
                   rssiHandler.sendEmptyMessageDelayed(1003,2 * 1000);
               }
           });
       }

        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                connectA2dpProfile();
            }
        }, 2 * 1000);
    }

    private void resetConnectedFlags() {
        ba10Connected = false;
        ba20Connected= false;
        ba30Connected= false;
        fitechConnected= false;
    }

    /**
     * Gives the row whose type equals deviceType the given status and marks every other non-BC30
     * row disconnected, so the A2DP rows act as one-of-many. Flags are cleared first and the
     * matching flag is set only for CONNECTED_STATUS, so a call with another status leaves all
     * flags false. BC30 is skipped by name because its status comes from the BLE listener.
     */
    public void updateDeviceStatus(String deviceType, int status) {
        resetConnectedFlags();
        for (int i = 0; i < deviceModels.size(); i++) {
            DeviceListModel deviceListModel = deviceModels.get(i);
            if (deviceListModel.getDeviceName().equals("BC30")) {
                continue;
            }
            if (deviceListModel.getDeviceType().equals(deviceType)) {
                deviceListModel.setConnectedStatus(status);
                if(status==CONNECTED_STATUS){
                    if (deviceType.equals(deviceTypeBa10)) {
                        ba10Connected = true;
                    } else if (deviceType.equals(deviceTypeBa20)) {
                        ba20Connected = true;
                    } else if (deviceType.equals(deviceTypeBa30)) {
                        ba30Connected = true;
                    } else if (deviceType.equals(deviceTypeFitech)) {
                        fitechConnected = true;
                    }
                }

            } else {
                deviceListModel.setConnectedStatus(DISCONNECTED_STATUS);
            }
        }

        refreshDeviceList();
    }

    /**
     * Clearing the flags lets the next lookup mark any still-connected device again; BC30 is
     * skipped by name as in updateDeviceStatus.
     */
    public void setAllDisconnected() {
        resetConnectedFlags();
        for (int i = 0; i < deviceModels.size(); i++) {
            DeviceListModel deviceListModel = deviceModels.get(i);
            if (deviceListModel.getDeviceName().equals("BC30")) {
                continue;
            }
            deviceListModel.setConnectedStatus(DISCONNECTED_STATUS);
        }
        refreshDeviceList();
    }

    /**
     * Type 1 is checked first; a null model on type 1 chains a type 2 check, and a null on type 2
     * ends the chain. A non-null model shows a non-cancelable dialog whose button 0 opens
     * DeviceActivity; errors are ignored.
     */
    private void checkFirmwareUpgrade(final int type) {
        new UpgradeManager().checkUpgrade(type, new UpgradeManager.UpgradeCallback() {
            @Override
            public void onResult(UpgradeModel model) {
                //获取到了是否有升级的消息
                if (model != null) {
                    TwoButtonDialog confirmDialog = TwoButtonDialog.show(DeviceListActicity.this,
                            getString(R.string.discover_new_firmware),
                            getString(R.string.goto_update_new_firmware));
                    confirmDialog.setConfirmListener(new TwoButtonDialog.ConfirmListener() {
                        @Override
                        public void onButtonClick(int i) {
                            if (i == 0) {
                                startActivity(new Intent(context, DeviceActivity.class));
                            }
                        }
                    });
                    confirmDialog.setCancelable(false);
                } else {

                    if (type == 1) {
                        // 类型1没有更新时，再检查类型2
                        checkFirmwareUpgrade(2);
                    }
                }
            }

            @Override
            public void onError(String msg) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        // Unregistered from the application context it was registered on; removing message 1003
        // and closing gatt end the RSSI poll and the GATT link.
        MainApplication.getAppContext().unregisterReceiver(stateReceiver);
        rssiHandler.removeMessages(1003);
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Item clicks dispatch by display name: BC30 opens its device or bind flow, SH50 the helmet
     * guide, Rhya-318Sports a toast; any other name does nothing.
     */
    private void setupAdapter() {
        adapter = new DeviceListAdapter(R.layout.device_list_item);
        deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                DeviceListModel model = (DeviceListModel) adapter.getItem(position);
                String deviceName = model.getDeviceName();
                if (deviceName.equals("BC30")) {
                    // 触发连接该设备的流程
                    openDeviceOrBind();
                } else if (deviceName.equals("SH10") || deviceName.equals("SH20")) {
                    // SH10、SH20 不处理
                } else if (deviceName.equals("SH50")) {
                    openHelmetGuide();
                } else if (deviceName.equals("Rhya-318Sports")) {
                    ToastUtils.show("click");
                }
            }
        });
    }

    /**
     * Drops and restores the A2DP link to connectedDevice by calling the disconnect and connect
     * methods declared by the proxy's class through reflection, waiting 3 s after each. It runs on
     * a worker thread so the sleeps do not block the UI; any failure, such as a null a2dpProfile
     * or a missing method, is printed and ends the sequence.
     */
    public void forceA2dpReconnect() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Method method = a2dpProfile.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
                    method.setAccessible(true);//允许访问
                    method.invoke(a2dpProfile, connectedDevice);
                    Thread.sleep(3000);
                    method = a2dpProfile.getClass().getDeclaredMethod("connect",BluetoothDevice.class);
                    method.setAccessible(true);//允许访问
                    method.invoke(a2dpProfile, connectedDevice);
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sorts deviceModels in place on the UI thread, highest status first; statuses lie in -1..1,
     * so the subtraction cannot overflow. Example: statuses [-1, 1, 0, -1] become [1, 0, -1, -1].
     * Collections.sort is stable, so rows with equal status keep their previous relative order.
     * The sorted list is then handed to the adapter and redrawn.
     */
    private void refreshDeviceList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 根据连接状态对deviceModels进行重新排序
                Collections.sort(deviceModels, new Comparator<DeviceListModel>() {
                    @Override
                    public int compare(DeviceListModel o1, DeviceListModel o2) {
                        return o2.getConnectedStatus() - o1.getConnectedStatus();
                    }
                });
                adapter.setNewData(deviceModels);
                adapter.notifyDataSetChanged();
                adapter.openLoadAnimation(3);
            }
        });
    }


    /**
     * Builds the four rows in the order BC30, Rhya-318Sports, SH50, Rhya, which refreshDeviceList
     * re-sorts by status. Status updates find A2DP rows by type and BC30 by name, while click
     * handlers go by name, so names and types must stay as set here. BC30 starts connected when a
     * device is already bound; the others start disconnected.
     */
    private void initDeviceModels() {
        // LS_BA30
        DeviceListModel sh50Model = new DeviceListModel();
        sh50Model.setConnectedIcon(R.drawable.sh50_connected);
        sh50Model.setUnConnectedIcon(R.drawable.sh50_unconnected);
        sh50Model.setConnectedStatus(DISCONNECTED_STATUS);
        sh50Model.setDeviceDetail("骨传导智能头盔");
        sh50Model.setDeviceName("SH50");
        sh50Model.setDeviceType(deviceTypeBa30);

        // Rhya-318Sports
        DeviceListModel rhyaSportsModel = new DeviceListModel();
        rhyaSportsModel.setConnectedIcon(R.drawable.rhya318connected);
        rhyaSportsModel.setUnConnectedIcon(R.drawable.rhya318connected);
        rhyaSportsModel.setConnectedStatus(DISCONNECTED_STATUS);
        rhyaSportsModel.setDeviceDetail("自定义眼镜功能");
        rhyaSportsModel.setDeviceName("Rhya-318Sports");
        rhyaSportsModel.setDeviceType("Rhya-318Sports");

        // BC30
        DeviceListModel bc30Model = new DeviceListModel();
        bc30Model.setConnectedIcon(R.drawable.bc30_connected);
        bc30Model.setUnConnectedIcon(R.drawable.bc30_unconnected);
        if(DeviceBindUtil.isBound()){
            bc30Model.setConnectedStatus(CONNECTED_STATUS);
        }else{
            bc30Model.setConnectedStatus(DISCONNECTED_STATUS);
        }
        bc30Model.setDeviceDetail("无线遥控器");
        bc30Model.setDeviceName("BC30");
        bc30Model.setDeviceType("bc30");

        // Rhya-318-FiTechSports
        DeviceListModel fitechModel = new DeviceListModel();
        fitechModel.setConnectedIcon(R.drawable.rhya318connected);
        fitechModel.setUnConnectedIcon(R.drawable.rhya318connected);
        fitechModel.setConnectedStatus(DISCONNECTED_STATUS);
        fitechModel.setDeviceDetail("蓝牙音乐运动眼镜");
        fitechModel.setDeviceName("Rhya");
        fitechModel.setDeviceType("Rhya-318-FiTechSports");

        deviceModels.add(bc30Model);
        deviceModels.add(rhyaSportsModel);
        deviceModels.add(sh50Model);
        deviceModels.add(fitechModel);
    }

    /**
     * Raw BaseQuickAdapter; convert casts each item to DeviceListModel, so only those may be
     * placed in its data.
     */
    public class DeviceListAdapter extends BaseQuickAdapter {
        public DeviceListAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            DeviceListModel deviceListModel = (DeviceListModel) item;
            bindDeviceItem(helper, deviceListModel);
        }

        /**
         * Loads the connected icon first, then picks the button image by status; only a connected
         * row also gets the background color and the connected icon again. An empty detail string
         * hides the detail view.
         */
        protected void bindDeviceItem(BaseViewHolder helper, final DeviceListModel model) {
            ImageUtils.load(null, (ImageView) helper.getView(R.id.grid_device_img), model.getConnectedIcon());
            helper.setText(R.id.grid_device_name, model.getDeviceName());
            if (model.getDeviceDetail().equals("")) {
                helper.getView(R.id.grid_device_detail).setVisibility(View.GONE);
            } else {
                helper.getView(R.id.grid_device_detail).setVisibility(View.VISIBLE);
                helper.setText(R.id.grid_device_detail, model.getDeviceDetail());
            }
            if (model.getConnectedStatus() == CONNECTED_STATUS) {
                helper.setImageResource(R.id.grid_device_btn_img, R.drawable.gridview_btn_linked);
                helper.setBackgroundColor(R.id.ll_item, getResources().getColor(R.color.black_fa));
                helper.setImageResource(R.id.grid_device_img, model.getConnectedIcon());
            } else if(model.getConnectedStatus() == CONNECTING_STATUS){
                helper.setImageResource(R.id.grid_device_btn_img, R.drawable.gridview_btn_tolink);
            } else {
                helper.setImageResource(R.id.grid_device_btn_img, R.drawable.gridview_btn_notlink);
            }
            // Dispatches by display name and by the model's status at click time: BC30 opens its
            // flow in both states, Rhya-318Sports starts binding only while not connected, and
            // SH50 shows one of two toasts.
            helper.setOnClickListener(R.id.grid_device_btn_img, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (model.getDeviceName().equals("BC30")) {
                        if (model.getConnectedStatus() != CONNECTED_STATUS) {
                            // 触发连接该设备的流程
                            openDeviceOrBind();
                        } else {
                            // 已连接过的设备，需要展示设备
                            openDeviceOrBind();
                        }
                    } else if (model.getDeviceName().equals("Rhya-318Sports")) {
                        if (model.getConnectedStatus() != CONNECTED_STATUS) {
                            // 触发连接该设备的流程
                            openRhyaDeviceOrBind(false);
                        }
                    } else if (model.getDeviceName().equals("SH50")) {
                        if (model.getConnectedStatus() != CONNECTED_STATUS) {
                            ToastUtils.show("weilianjie");
                        } else {
                            ToastUtils.show("linajie");
                        }
                    } else if (model.getDeviceName().equals("Rhya-318-FiTechSports")) {
                        if (model.getConnectedStatus() != CONNECTED_STATUS) {
                            ToastUtils.show("weilianjie");
                        } else {
                            ToastUtils.show("linajie");
                        }
                    }


                }
            });

            // SH50 opens the helmet guide and BC30 the device or bind flow; other rows do nothing.
            helper.setOnClickListener(R.id.grid_device_img, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String deviceName = model.getDeviceName();
                    if (deviceName.equals("SH10") || deviceName.equals("SH20")) {
                        // SH10、SH20 不处理
                    } else if (deviceName.equals("SH50")) {
                        // 跳转到连接攻略
                        openHelmetGuide();
                    } else if (deviceName.equals("BC30")) {
                        // 触发连接该设备的流程
                        openDeviceOrBind();
                    }
                }
            });

        }
    }

    /**
     * Opens SimpleWebActivity with a title and a fixed guide URL passed as extras.
     */
    public void openHelmetGuide() {
        Intent intent = new Intent(this, SimpleWebActivity.class);
        intent.putExtra("title", "how to connect helmet");
        intent.putExtra("url", "http://www.vendor.example/guide/en/helmet_version/sh50/index.html");
        startActivity(intent);
    }

    /**
     * The bound state picks the target; the unbound path also records a bind_device analytics
     * event before opening BindActivity.
     */
    public void openDeviceOrBind() {
        Intent intent;
        if (DeviceBindUtil.isBound()) {
            intent = new Intent(this, DeviceActivity.class);
        } else {
            com.umeng.analytics.MobclickAgent.onEvent(context, "bind_device");
            intent = new Intent(this, BindActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Same choice as openDeviceOrBind, but the caller supplies the bound state.
     */
    public void onDeviceClick(Boolean isBinded) {
        Intent intent;
        if (isBinded) {
            // 已绑定该设备，则跳转到设备页面
            intent = new Intent(this, DeviceActivity.class);
        } else {
            // 未绑定该设备，则开始绑定流程
            com.umeng.analytics.MobclickAgent.onEvent(context, "bind_device");
            intent = new Intent(this, BindActivity.class);
        }
        startActivity(intent);
    }

    /**
     * true opens DeviceActivity and false BindRhyaActivity; the adapter calls it only with false.
     */
    public void openRhyaDeviceOrBind(Boolean isBinded) {
        Intent intent;
        if (isBinded) {
            // 已连接过的设备，需要展示设备
            intent = new Intent(this, DeviceActivity.class);
        } else {
            intent = new Intent(this, BindRhyaActivity.class);
        }
        startActivity(intent);
    }

    /**
     * The body is empty; list clicks go through the adapter's listeners.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Both READ_PHONE_STATE and PROCESS_OUTGOING_CALLS must already be granted to skip the
     * request; otherwise both are requested under code 17 and the answer arrives in
     * onRequestPermissionsResult.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPhonePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED) {
            onPhonePermissionGranted();
            return;
        }

        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS}, PHONE_STATE_REQUEST_CODE);
    }

    /**
     * Notification access is only asked for when a device is bound.
     */
    private void onPhonePermissionGranted() {
        // 检查Notification Listener是否已经启用
        if (DeviceBindUtil.isBound()) {
            promptNotificationAccess();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0], READ_PHONE_STATE in the requested order, decides; an empty array,
        // as when the request is interrupted, counts as denial and shows the retry dialog. Button
        // 0 asks again and can repeat this loop; the other button shows a toast and the permission
        // dialog with a no-op listener.
        if (requestCode == PHONE_STATE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPhonePermissionGranted();
            } else {
                // 提示重新授权
                TwoButtonDialog confirmDialog2 = TwoButtonDialog.show(this, getString(R.string.bc30_ask_permission),
                        getString(R.string.need_open_phone_state_permission), getString(R.string.cancel),
                        getString(R.string.confirm));
                confirmDialog2.setConfirmListener(new TwoButtonDialog.ConfirmListener() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    public void onButtonClick(int i) {
                        if (i == 0) {
                            checkPhonePermission();
                        } else {
                            ToastUtils.show(R.string.cancel_cannot_use_function);
                            showPermissionDialog(getString(R.string.need_open_phone_state_permission), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from the listener settings opened by promptNotificationAccess, the setting is
        // read again and a cancel_cannot_use_function toast is shown if it does not contain this
        // package name; a null setting shows nothing.
        if (requestCode == NOTIFICATION_REQUEST_CODE) {
            String notificationListenerStr = Settings.Secure.getString(
                    getContentResolver(),
                    "enabled_notification_listeners");
            if (notificationListenerStr != null) {
                if (!notificationListenerStr.contains(getApplicationContext().getPackageName())) {
                    ToastUtils.show(R.string.cancel_cannot_use_function);
                }
            }

        }
    }

    /**
     * A substring check for the package name in enabled_notification_listeners decides whether
     * access is granted. When absent, button 0 opens the system listener settings under code 18 so
     * onActivityResult can recheck, and the other button only shows a toast. A null setting shows
     * no dialog.
     */
    private void promptNotificationAccess() {
        String notificationListenerStr = Settings.Secure.getString(
                getContentResolver(),
                "enabled_notification_listeners");
        if (notificationListenerStr != null) {
            if (!notificationListenerStr.contains(getApplicationContext().getPackageName())) {
                TwoButtonDialog confirmDialog2 = TwoButtonDialog.show(this, getString(R.string.friendly_tips),
                        getString(R.string.device_need_open_notification), getString(R.string.cancel),
                        getString(R.string.confirm));
                confirmDialog2.setConfirmListener(new TwoButtonDialog.ConfirmListener() {
                    @Override
                    public void onButtonClick(int i) {
                        if (i == 0) {
                            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                            startActivityForResult(intent, NOTIFICATION_REQUEST_CODE);
                        } else {
                            ToastUtils.show(R.string.cancel_cannot_use_function);
                        }
                    }
                });
            }
        }
    }
}
