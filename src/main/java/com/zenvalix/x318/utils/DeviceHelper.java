package com.zenvalix.x318.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

/**
 * The interphone (push-to-talk) of the device tab: its account, the voice recorder, and whether
 * Bluetooth is on for the device checks.
 */
public final class DeviceHelper {

    /** Told when the recorder runs. */
    public interface Callback {
        void onReady();
    }

    private static final DeviceHelper INSTANCE = new DeviceHelper();

    private static BluetoothAdapter adapter;

    private String username = "";
    private String password = "";
    private Callback callback;

    private DeviceHelper() {
    }

    public static DeviceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Looks up the phone's Bluetooth adapter for isEnabled.
     */
    public static void init() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * True when the phone has Bluetooth and it is switched on (after init).
     */
    public static boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void setUsername(String username) {
        this.username = username == null ? "" : username;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    /**
     * True when an interphone account is set.
     */
    public boolean isAvailable() {
        return username.length() > 0 && password.length() > 0;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Starts recording the talk; callback.onReady() follows when the recorder runs.
     */
    public void startRecord(Activity activity, Callback callback) {
        this.callback = callback;
        // TODO(controlbox): start the interphone voice recorder for the account and call
        // onReady on the kept callback once it records.
    }
}
