/*
 * Scans for the relay box over Bluetooth LE, connects to it and switches its four contactors. A
 * scan of up to ten seconds keeps the last device with an accepted name in selectedDevice and
 * shows the connect button. connect then opens a GATT client whose callback discovers services,
 * subscribes to ffe2 notifications and sends a status query. Notifications starting with 0x0C
 * refresh commandBuffer and the switches, and all relay and value commands are writes to ffe1, so
 * the write methods need a connected gatt with discovered services. Scan and GATT callbacks run
 * off the UI thread and post view changes through runOnUiThread.
 */
package com.zenvalix.x318.activity.device;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.utils.ThreadUtils;
import com.zenvalix.x318.utils.ToastUtils;

import java.util.UUID;

public class BindRhyaActivity extends BaseActivity {
    private ProgressBar progressBar;
    private ImageView statusIcon;
    private TextView bindStatusText;
    private TextView bleStatusText;
    private ListView deviceListView;
    private LinearLayout operaView;

    /**
     * Indexed 0 to 3 for contactors 1 to 4; updateSwitchStates sets them from the box's report.
     */
    private Switch[] contactorSwitches = new Switch[4];
    private TextView logView;
    private EditText valueField1;
    private EditText valueField2;
    private EditText valueField3;
    private EditText valueField4;

    private EditText spareInputField;
    private TextView spareLogView;


    private RelativeLayout bluetoothLayout;
    private Button rhyaButton;
    private Button spareButton;


    /**
     * True from startScan until stopScan or the ten-second timeout; the status icon uses it to
     * choose between stopping and starting a scan, and connect stops a running scan first.
     */
    private boolean scanning = false;
    /**
     * Set while a GATT connection is being opened and cleared on a failed connection state or on
     * service discovery, so repeated taps on the connect button open only one connection.
     */
    private boolean connecting = false;

    private BluetoothAdapter bluetoothAdapter; // bluetooth adapter
    private BluetoothManager bluetoothManager; // bluetooth manager


    private int selectedRssi;
    /**
     * Last matching device from the scan; connect does nothing while it is null.
     */
    private BluetoothDevice selectedDevice;
    private BluetoothGatt gatt; //声明BluetoothGatt，定义了BLE的连接与访问和基本GATT协议
    /**
     * Nine-byte relay command sent by toggleContactor: byte 0 is the 0x0C opcode also checked at
     * the start of notifications, and bytes 1, 3, 4 and 5 hold contactors 1 to 4, where 0x01 means
     * on; bytes 2, 6, 7 and 8 are sent as they stand.
     */
    private byte[] commandBuffer={0x0C,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    private int[] switchStates = new int[4];//四路继电器状态 0->close 1->open
    // The relay box's GATT service: one write and one notify (also readable) characteristic.
    private String writeServiceUuid="0000ffe0-0000-1000-8000-00805f9b34fb";
    private String writeCharUuid="0000ffe1-0000-1000-8000-00805f9b34fb";
    private String readServiceUuid="0000ffe0-0000-1000-8000-00805f9b34fb";
    private String readCharUuid="0000ffe2-0000-1000-8000-00805f9b34fb";
    private String notifyServiceUuid="0000ffe0-0000-1000-8000-00805f9b34fb";
    private String notifyCharUuid="0000ffe2-0000-1000-8000-00805f9b34fb";
    /**
     * The standard Client Characteristic Configuration descriptor, written in onServicesDiscovered
     * to turn on notifications.
     */
    private String notifyDescriptorUuid="00002902-0000-1000-8000-00805f9b34fb";
    private String spareUuid1="";
    private String spareUuid2="";
    private String spareUuid3="";


    /**
     * Lower-case digit table used by bytesToHex, indexed by a four-bit value.
     */
    private static final String HEX_DIGITS = "0123456789abcdef";

    private static final String EMPTY_TEXT = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_rhya);

        bindViews();
        clearSelectedDevice();

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter(); // usually there is only one adapter

        // enable bluetooth
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            // With no adapter or Bluetooth off, the system enable dialog is shown with request
            // code 0 and onActivityResult starts the scan; otherwise the scan starts at once.
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            startActivityForResult(enableBluetoothIntent, 0);
        } else {
            // start scan bluetooth devices
            startScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan starts once the user has switched Bluetooth on.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            startScan();
        }
    }


    private void clearSelectedDevice() {
        selectedDevice = null;
        selectedRssi = 0;
    }

    private void bindViews() {
        progressBar = (ProgressBar)findViewById(R.id.progress_ser_bluetooth);
        statusIcon = (ImageView) findViewById(R.id.iv_ser_ble_status);
        bindStatusText = (TextView) findViewById(R.id.tv_ser_bind_status);
        bleStatusText = (TextView) findViewById(R.id.tv_ser_ble_status);
        deviceListView = (ListView) findViewById(R.id.ble_list_view);
        operaView = (LinearLayout)findViewById(R.id.opera_view);

        contactorSwitches[0] = (Switch) findViewById(R.id.sw_contactor1);
        contactorSwitches[1] = (Switch) findViewById(R.id.sw_contactor2);
        contactorSwitches[2] = (Switch) findViewById(R.id.sw_contactor3);
        contactorSwitches[3] = (Switch) findViewById(R.id.sw_contactor4);
        valueField1 = (EditText) findViewById(R.id.et_value1);
        valueField2 = (EditText) findViewById(R.id.et_value2);
        valueField3 = (EditText) findViewById(R.id.et_value3);
        valueField4 = (EditText) findViewById(R.id.et_value4);
        logView = (TextView) findViewById(R.id.tv_log);

        bluetoothLayout = (RelativeLayout)findViewById(R.id.rl_bluetooth);
        rhyaButton = (Button)findViewById(R.id.rhya_btn);
        // The status icon toggles scanning: a running scan is stopped and the selection dropped,
        // otherwise location permission is requested and, once granted, a new scan starts.
        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanning) {
                    clearSelectedDevice();
                    bindStatusText.setText(EMPTY_TEXT);
                    stopScan();

                } else {
                    requestLocationPermission();
                }
            }
        });


        rhyaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
    }
    //读取特性值
    private void readCharacteristicValue() {
       // Reads the ffe2 characteristic; the answer arrives in gattCallback.onCharacteristicRead,
       // which only logs it.
       BluetoothGattCharacteristic readChar = gatt.getService(UUID.fromString(readServiceUuid))
               .getCharacteristic(UUID.fromString(readCharUuid));
        gatt.readCharacteristic(readChar);
    }

    public void  onSwitchClick(View view){
        // Contactors 2 to 4 map to buffer indexes 3, 4 and 5, the same bytes updateSwitchStates
        // reads, so index 2 is never toggled.
        switch(view.getId()){
            case R.id.sw_contactor1:
                toggleContactor(1);
                break;
            case R.id.sw_contactor2:
                toggleContactor(3);
                break;
            case R.id.sw_contactor3:
                toggleContactor(4);
                break;
            case R.id.sw_contactor4:
                toggleContactor(5);
                break;
            default:
                break;
        }
    }
    //连接扫描到的蓝牙设备
    public void connect(){
        if(scanning){
            stopScan();
        }
        // A stopped or restarted scan clears the selected device while the button may still show.
        if(!connecting && selectedDevice != null){
            connecting = true;
            final BluetoothDevice device = selectedDevice;
            bindStatusText.setText(EMPTY_TEXT);
            // autoConnect is true, so Android keeps trying in the background instead of failing on
            // a timeout; from Android 6 the LE transport is requested explicitly so a dual-mode
            // device is not reached over classic Bluetooth.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = device.connectGatt(this, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(this, true, gattCallback);
            }
        }
    }

    //开始扫描周围蓝牙设备
    private void startScan() {
        // Clears the selection so the connect button can act only on a device found by this scan.
        bindStatusText.setText(EMPTY_TEXT);
        scanning = true;
        selectedDevice = null;
        selectedRssi = 0;
        progressBar.setVisibility(View.VISIBLE);
        bluetoothAdapter.startLeScan(scanCallback);

        // The Handler is created on the UI thread, so the timer fires there ten seconds (10 * 1000
        // ms) later and ends the scan even if the user never stops it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(scanCallback);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanning = false;
                        progressBar.setVisibility(View.GONE);
                        bindStatusText.setText(EMPTY_TEXT);
                    }
                });
            }
        }, 10 * 1000);
    }

    //停止扫描
    private void stopScan() {
        scanning = false;
        progressBar.setVisibility(View.GONE);
        bluetoothAdapter.stopLeScan(scanCallback);
    }

//    定义扫描设备的回调方法，扫描到设备时会调用该回调方法
    BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) { //新 线程 中回调 ，运行在子线程中

            Log.e("", "run: scanning...");
            // Only devices reporting one of the accepted names are kept; each later match replaces
            // the earlier one, so the last device heard is the one connect uses.
            if (device.getName() != null && (device.getName().equals("")||device.getName().equals("Rhya-318Sports")
                    ||device.getName().equals(""))) {
                selectedDevice = device;
                selectedRssi = rssi;
                // The callback thread may not touch views, so showing the connect button is posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rhyaButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    //连接选中的蓝牙设备并进行GATT的初始化和回调
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {//连接特定的GATTServer 会回调下面的方法
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {  //连接状态回调
            super.onConnectionStateChange(gatt, status, newState);

            Log.e("", "onConnectionStateChange()");
            // Only a successful connect triggers service discovery; any non-success status closes
            // the activity's GATT client and clears connecting so the button can connect again,
            // while a successful disconnect changes nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) { //连接成功
                    Log.e("", "");
                    gatt.discoverServices();    //发现服务

                }
            } else {
                Log.e("", ""+status);
                BindRhyaActivity.this.gatt.close();
                connecting = false;
            }
        }



        //发现服务，在成功连接BLE设备并且获取到GATT服务端提供的服务时回调
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            connecting = false;
            Log.e("", "onServicesDiscovered()---建立连接");

            //订阅连接的Gatt数据
                BluetoothGattCharacteristic character = BindRhyaActivity.this.gatt.getService(UUID.fromString(notifyServiceUuid))
                        .getCharacteristic(UUID.fromString(notifyCharUuid));

            // setCharacteristicNotification only makes Android pass ffe2 changes on to
            // onCharacteristicChanged; the descriptor write below is the part the box sees.
            BindRhyaActivity.this.gatt.setCharacteristicNotification(character, true);
            // The box sends notifications once its client configuration descriptor is written.
            BluetoothGattDescriptor descriptor = character.getDescriptor(UUID.fromString(notifyDescriptorUuid));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                BindRhyaActivity.this.gatt.writeDescriptor(descriptor);
            }

            // queryStatus writes an empty value to ffe1 now, and queryStatusDelayed sends the same
            // write again 300 ms later through ThreadUtils.
            queryStatus();
            ThreadUtils.runDelayed(new Runnable() {
                @Override
                public void run() {
                    queryStatusDelayed();
                }
            },300);
            // Swaps the scan views for the contactor panel once the services are set up.
            BindRhyaActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceListView.setVisibility(View.GONE);
                    rhyaButton.setVisibility(View.GONE);
                    bluetoothLayout.setVisibility(View.GONE);
                    operaView.setVisibility(View.VISIBLE);
                    bindStatusText.setText(EMPTY_TEXT);
                }
            });

        }

        //读取数据
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            Log.e("", "onCharacteristicRead()");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        //数据更新，在订阅的数据发生变化时回调接收数据
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.e("", "onCharacteristicChanged()"+characteristic.getValue());
            // The value is held in a final local because the runnable reads it later on the UI
            // thread.
            final byte[] value=characteristic.getValue();
            if(value.length>1){
                readUint16BE(value,0);
            }

            BindRhyaActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only 0x0C messages are handled: a second byte of 0xFC acknowledges a command
                    // with a toast, anything else is a relay report passed to updateSwitchStates,
                    // which needs at least six bytes.
                    if(value[0]==0x0C){
                        if(value.length>1){
                        if(value[1]==(byte)0xFC){
                            ToastUtils.show("change success");
                        }else{
                            updateSwitchStates(value);
                        }
                    }
                    }
                }
            });


        }
    };



    /**
     * Sends a status query and closes the screen; onDestroy then disconnects and closes the GATT
     * client.
     */
    public void checkSwitchNewStatus(View view){
        queryStatusDelayed();
        finish();
    }
    //返回
    public void back(View view) {
        // Drops the connection and shows the scan views again; a new connect builds a fresh GATT
        // client.
        BindRhyaActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gatt.disconnect();
                gatt.close();
                deviceListView.setVisibility(View.VISIBLE);

                bluetoothLayout.setVisibility(View.VISIBLE);
                operaView.setVisibility(View.GONE);
                bindStatusText.setText(EMPTY_TEXT);
            }
        });


    }



    /**
     * Parses two hex digits per byte, e.g. "0a1f" gives {0x0A, 0x1F}; null gives null, an empty
     * string an empty array, an odd last digit is dropped and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }

        int charCount = hexString.length();

        if (charCount == 0) {
            return new byte[]{};
        }

        byte[] bytes = new byte[hexString.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }

        return bytes;
    }

    /**
     * Big-endian: {0x01, 0x2C} at offset 0 gives 0x012C = 300; masking with 0xFF keeps negative
     * bytes from sign-extending.
     */
    public static int readUint16BE(byte[] bytes, int offset) {
        return ((bytes[offset] & 0x00FF) << 8) | (bytes[offset + 1] & 0x00FF);
    }

    /**
     * Writes the low byte first: 300 = 0x012C gives {0x2C, 0x01}, the order readUint16LE reads
     * back; bits above 16 are dropped, so 70000 becomes 4464.
     */
    public static byte[] uint16ToBytes(int value){
        byte[] bytes=new byte[2];
        bytes[1]=(byte)((value & 0x0000FF00) >> 8);
        bytes[0]=(byte)(value & 0x000000FF);
        return bytes;
    }

    /**
     * Little-endian counterpart of readUint16BE: {0x2C, 0x01} gives 300.
     */
    public static int readUint16LE(byte[] bytes, int offset) {
        return (bytes[offset] & 0x00FF) | ((bytes[offset + 1] & 0x00FF) << 8);
    }

    /**
     * Shows bytes 1 and 2 read low byte first, as hex and as a number: {0x0C, 0x2C, 0x01} gives
     * hex "0c2c01", reordered to "012c" and shown as "012c  300"; the array needs at least three
     * bytes.
     */
    public void showBytes(byte[] bytes,TextView textView) {
        String hex=bytesToHex(bytes);
        hex=hex.substring(4,6).concat(hex.substring(2,4));
        textView.setText(hex.concat(String.format("  "+Integer.toString(readUint16BE(BindRhyaActivity.hexToBytes(hex),0)))));
    }

    // 请求地理位置权限
    private void requestLocationPermission(){
        // Fine location is the permission Android 6 and later require before BLE scans return
        // results; the scan only starts once it is granted.
        new com.tbruyelle.rxpermissions2.RxPermissions(BindRhyaActivity.this)
                .request(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            startScan();
                        }else {
                            ToastUtils.show("用户开启权限后才能使用");
                        }
                    }
                });
    }


    private void appendLog(TextView tv, final String text) {
        tv.append(text);
        tv.append("\n");
        // Scrolls so the last line stays visible: 30 lines of 20 px in a 400 px view give an
        // offset of 200.
        int offset = tv.getLineCount() * tv.getLineHeight() - tv.getHeight();

        if (offset > 0) {
            tv.scrollTo(0, offset);
        }
    }

    /**
     * Writes an empty value to ffe1 as a status request; it must only run after
     * onServicesDiscovered, because the service is looked up on the live gatt.
     */
    public void queryStatus(){
        BluetoothGattCharacteristic writeChar=gatt.getService(UUID.fromString(writeServiceUuid))
                .getCharacteristic(UUID.fromString(writeCharUuid));
        writeChar.setValue(new byte[]{});
        gatt.writeCharacteristic(writeChar);
    }
    /**
     * Same empty write as queryStatus, used for the 300 ms follow-up and before closing the
     * screen.
     */
    public void queryStatusDelayed(){
        BluetoothGattCharacteristic writeChar=gatt.getService(UUID.fromString(writeServiceUuid))
                .getCharacteristic(UUID.fromString(writeCharUuid));
        writeChar.setValue(new byte[]{});
        gatt.writeCharacteristic(writeChar);
    }
    /**
     * A relay-state report (bytes 1, 3, 4, 5 are relays 1 to 4): the switches and the next relay
     * command take the box's state.
     */
    public void updateSwitchStates(byte[] value){
        // Shorter reports are ignored because bytes up to index 5 are read.
        if (value.length < 6) {
            return;
        }
        // The raw bytes go into commandBuffer so the next toggle starts from the box's reported
        // state: a report {0x0C, 0x01, x, 0x00, 0x01, 0x00} turns contactors 1 and 3 on and 2 and
        // 4 off.
        commandBuffer[1]=value[1];
        commandBuffer[3]=value[3];
        commandBuffer[4]=value[4];
        commandBuffer[5]=value[5];
           switchStates[0]=commandBuffer[1]==0x01?1:0;
            switchStates[1]=commandBuffer[3]==0x01?1:0;
        switchStates[2]=commandBuffer[4]==0x01?1:0;
        switchStates[3]=commandBuffer[5]==0x01?1:0;
        for(int i=0;i<4;++i){
            // The caller posts this method through runOnUiThread, so the switches are changed on
            // the UI thread.
            contactorSwitches[i].setChecked(switchStates[i]==1);
        }
    }
    public void toggleContactor(int number){
        BluetoothGattCharacteristic writeChar=gatt.getService(UUID.fromString(writeServiceUuid))
                .getCharacteristic(UUID.fromString(writeCharUuid));
        // number is the commandBuffer index, not the contactor number; the byte becomes 0 if it
        // was 0x01 and 1 otherwise, and the whole nine-byte buffer is sent, restating the other
        // contactors as last known. An unknown number sends the buffer unchanged.
        switch(number){
            case 1:
                commandBuffer[1]=(byte)(commandBuffer[1]==0x01?0:1);
                break;
            case 3:
                commandBuffer[3]=(byte)(commandBuffer[3]==0x01?0:1);
                break;
            case 4:
                commandBuffer[4]=(byte)(commandBuffer[4]==0x01?0:1);
                break;
            case 5:
                commandBuffer[5]=(byte)(commandBuffer[5]==0x01?0:1);
                break;
            default:
        }
        writeChar.setValue(commandBuffer);
        gatt.writeCharacteristic(writeChar);
    }

    public void cleanLog(View view) {
        logView.setText("");
    }

    public void checkLog(View view){
        BluetoothGattCharacteristic writeChar=gatt.getService(UUID.fromString(writeServiceUuid))
                .getCharacteristic(UUID.fromString(writeCharUuid));
        // Sends the same empty status write as queryStatus.
        writeChar.setValue(new byte[]{});
        gatt.writeCharacteristic(writeChar);
    }

    public void writeData(View view){
        BluetoothGattCharacteristic writeChar=gatt.getService(UUID.fromString(writeServiceUuid))
                .getCharacteristic(UUID.fromString(writeCharUuid));
        String string_value1 =valueField1.getText().toString();
        String string_value2 =valueField2.getText().toString();
        String string_value3 =valueField3.getText().toString();
        String string_value4 =valueField4.getText().toString();
        // All four values are needed (the fields take digits only).
        if (string_value1.isEmpty() || string_value2.isEmpty() || string_value3.isEmpty() || string_value4.isEmpty()) {
            return;
        }
        // Integer.valueOf throws NumberFormatException for text that is not an int; values above
        // 65535 keep only their low 16 bits in uint16ToBytes.
        int value1=Integer.valueOf(string_value1 );
        int value2=Integer.valueOf(string_value2 );
        int value3=Integer.valueOf(string_value3 );
        int value4=Integer.valueOf(string_value4 );
        byte[] bValue1=uint16ToBytes(value1);
        byte[] bValue2=uint16ToBytes(value2);
        byte[] bValue3=uint16ToBytes(value3);
        byte[] bValue4=uint16ToBytes(value4);

        // Opcode 0x09 followed by the four values, each low byte first: values 300, 1, 0, 0 give
        // {0x09, 0x2C, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00}. This local shadows the
        // commandBuffer field, which stays untouched.
        byte[] commandBuffer={0x09,bValue1[0],bValue1[1],bValue2[0],
                bValue2[1],bValue3[0],bValue3[1],bValue4[0],bValue4[1]};
        // 超过20字节时分包写入
        if(commandBuffer.length>20){
            Log.e("", "writeData: length="+commandBuffer.length);
            // Splits into 20-byte chunks with the remainder last, e.g. 45 bytes give three writes
            // of 20, 20 and 5.
            int counts=commandBuffer.length%20!=0?(commandBuffer.length/20+1):(commandBuffer.length/20);
            for(int i=0;i<counts;++i){
                byte[] data;
                if(i==counts-1){
                    data=new byte[commandBuffer.length-i*20];
                    System.arraycopy(commandBuffer,i*20,data,0,commandBuffer.length-i*20);
                }else{
                    data=new byte[20];
                    System.arraycopy(commandBuffer,i*20,data,0,20);
                }
                writeChar.setValue(data);
                gatt.writeCharacteristic(writeChar);
            }
        }else {
            writeChar.setValue(commandBuffer);
            gatt.writeCharacteristic(writeChar);
        }

    }



    /**
     * Two lower-case digits per byte, high nibble first; the & 0x0F masks undo sign extension, so
     * (byte) 0xFF gives "ff".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder(bytes.length * 2);

        for (byte value : bytes) {
            hexString.append(HEX_DIGITS.charAt((value >> 4) & 0x0F));
            hexString.append(HEX_DIGITS.charAt(value & 0x0F));
        }

        return hexString.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the GATT client if a connection was ever opened.
        if(gatt!=null){
            gatt.disconnect();
            gatt.close();
        }
    }

}
