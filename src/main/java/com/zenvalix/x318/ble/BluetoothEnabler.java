package com.zenvalix.x318.ble;

import android.content.Context;
import android.content.Intent;

import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.device.BtOpenActivity;

/**
 * Asks the user to switch Bluetooth on. BtOpenActivity shows the system request and posts the
 * result as AppEvents.BluetoothStateEvent (-1 = switched on).
 */
public class BluetoothEnabler {
    private static BluetoothEnabler instance;

    public static synchronized BluetoothEnabler getInstance() {
        if (instance == null) {
            instance = new BluetoothEnabler();
        }
        return instance;
    }

    private BluetoothEnabler() {
    }

    public void enableBluetooth() {
        Context context = MainApplication.getAppContext();
        Intent intent = new Intent(context, BtOpenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
