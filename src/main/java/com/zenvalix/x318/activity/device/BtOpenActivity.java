/*
 * Shows the system request to turn Bluetooth on and, when it returns, posts its result code on the
 * default EventBus and closes; it has no layout of its own.
 */
package com.zenvalix.x318.activity.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.utils.AppEvents;

import org.greenrobot.eventbus.EventBus;

/**
 * Description:开启设备蓝牙的Activity
 */
public class BtOpenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code, RESULT_OK or RESULT_CANCELED, is passed on unchanged for subscribers to
        // check; the activity finishes on any result.
        if (requestCode == 1) {
            EventBus.getDefault().post(new AppEvents.BluetoothStateEvent(resultCode));
        }
        finish();
    }
}
