/*
 * Keeps one registry object per helmet key and turns the events of its GattLink into bind, connect
 * and status callbacks. bind sets the binding flag and scans by name. When the link becomes ready,
 * onReady either sends HELMET_BIND with the user's access code or, outside a bind, reports the
 * link as up through linkUp. A successful bind stores "<key>.bound" and "<key>.mac" in the
 * ble_helmets preferences, and connect later uses that address instead of scanning. Every public
 * action hops to the main thread first, so the flags and callback fields are only touched there,
 * and a status request made before the link is up waits in statusPending until linkUp sends it.
 */
package com.zenvalix.x318.ble.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvalix.x318.ble.BluetoothEnabler;
import com.zenvalix.x318.ble.core.BleEvents.BindState;
import com.zenvalix.x318.ble.core.BleEvents.BleStatus;
import com.zenvalix.x318.utils.UserSession;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The SH30/SH50 smart helmets: one instance per key ("SH30", "SH50"), each with its own GATT
 * link ({@link #connection}) and a bound flag and address kept in SharedPreferences. Callbacks
 * arrive on the main thread.
 */
public class BleDeviceRegistry {
    private static final String TAG = "BleDeviceRegistry";
    private static final String PREFS = "ble_helmets";

    /**
     * Guarded by the synchronized getInstance; no code here removes an entry, so a key keeps the
     * same registry and GattLink for the life of the process.
     */
    private static final Map<String, BleDeviceRegistry> instances = new HashMap<>();

    /** Result of bind/connect: states as they happen, onDisconnected when the helmet drops the link. */
    public interface CommandCallback {
        void onStateChanged(BindState state, BleStatus status, Object obj);

        void onDisconnected();
    }

    public interface DeviceStatusCallback {
        void onStatusReceived(DeviceStatus status);

        /** Link changes: (OK, OK) connected, (ERR, DISCONNECT) dropped. */
        void onStateChanged(BindState state, BleStatus status);
    }

    /** A helmet status report (frame HELMET_STATUS). */
    public static class DeviceStatus {
        /** Percent. */
        public int helmetBattery;
        /** Percent; 255 = no reading. */
        public int keyBattery;
        /** Seconds. */
        public int totalTime;
        /** Seconds. */
        public int thisTime;
        /** 0..100. */
        public int brightness;
        /** 0..3. */
        public int turnMode;
        /** 0..3. */
        public int goMode;
        /** 0 off / 1 on. */
        public int breakSwitch;
    }

    /**
     * Created lazily under the class lock because callers may come from any thread and the map is
     * a plain HashMap; for example, two calls with "SH30" return the same object, while "SH50"
     * gets a separate one with its own link.
     */
    public static synchronized BleDeviceRegistry getInstance(String key) {
        BleDeviceRegistry registry = instances.get(key);
        if (registry == null) {
            registry = new BleDeviceRegistry(key);
            instances.put(key, registry);
        }
        return registry;
    }

    /** The link to this helmet. */
    public final GattLink connection;

    /**
     * Used both as the scan name prefix and as the prefix of the preference keys.
     */
    private final String key;
    /**
     * True from bind until finishBind, onLost, release, or a stopScan that finds the link idle; it
     * decides whether onReady sends HELMET_BIND or just reports the link as up.
     */
    private boolean binding;
    /**
     * Set by requestStatus while no link is ready; cleared when the request is finally sent, or by
     * onFailed, release or unbind.
     */
    private boolean statusPending;
    /**
     * Only the bind path uses this callback, and finishBind or onLost clears it after one result;
     * commandCallback serves connect and stays set until release or unbind.
     */
    private CommandCallback bindCallback;
    private CommandCallback commandCallback;
    private DeviceStatusCallback statusListener;

    private BleDeviceRegistry(String key) {
        this.key = key;
        // Java runs field initializers before the constructor body, so linkListener, declared
        // further down, is already assigned here.
        this.connection = new GattLink(key, linkListener);
    }

    public boolean isBound() {
        SharedPreferences prefs = prefs();
        // Read from preferences on each call; the answer is false when there is no application
        // context yet.
        return prefs != null && prefs.getBoolean(key + ".bound", false);
    }

    /** Scans for this helmet type, connects and binds: (BIND_SUCCESS, OK, mac) or (ERR, ERR). */
    public void bind(final CommandCallback callback) {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                // When Bluetooth is off the callback is not stored, so nothing is reported to it
                // for this call.
                if (!GattLink.isBluetoothOn()) {
                    // BtOpenActivity answers with AppEvents.BluetoothStateEvent; the screen starts again.
                    BluetoothEnabler.getInstance().enableBluetooth();
                    return;
                }
                // Both fields are set before scanning so that the onReady or onFailed that follows
                // takes the bind path.
                bindCallback = callback;
                binding = true;
                connection.scanAndConnect(key, BleProtocol.SCAN_TIMEOUT_MS);
            }
        });
    }

    /** Connects to the bound helmet: (OK, OK) or (ERR, ERR), later onDisconnected. */
    public void connect(final CommandCallback callback) {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Stored first so that, in either the busy or the connecting branch, linkUp,
                // onFailed and onLost reach this caller.
                commandCallback = callback;
                if (connection.isConnected()) {
                    // Posted so that the caller hears the result after connect has returned; the
                    // identity check drops it if release, unbind or another connect replaced the
                    // callback in the meantime.
                    GattLink.post(new Runnable() {
                        @Override
                        public void run() {
                            if (commandCallback == callback) {
                                callback.onStateChanged(BindState.OK, BleStatus.OK, connection.getAddress());
                            }
                        }
                    });
                    return;
                }
                // A scan or connect is already under way; the stored callback simply receives its
                // outcome.
                if (connection.isBusy()) return;
                // No stored address (never bound, or unbound since) falls back to a name scan with
                // the scan timeout; otherwise the link connects to the address with
                // CONNECT_TIMEOUT_MS.
                String mac = prefs() == null ? null : prefs().getString(key + ".mac", null);
                if (mac == null) {
                    connection.scanAndConnect(key, BleProtocol.SCAN_TIMEOUT_MS);
                } else {
                    connection.connect(mac, BleProtocol.CONNECT_TIMEOUT_MS);
                }
            }
        });
    }

    public void stopScan() {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                connection.stopScan();
                // GattLink.stopScan only acts while scanning and leaves the link idle, so the bind
                // state is dropped quietly in that case; if the scan already matched and the link
                // is connecting, binding stays set and the bind completes.
                if (binding && !connection.isBusy() && !connection.isConnected()) {
                    binding = false;
                    bindCallback = null;
                }
            }
        });
    }

    /** Ends a bind or connection attempt and forgets its callbacks. */
    public void release() {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Callbacks are cleared before disconnecting; GattLink.disconnect makes no
                // listener call, and the pending HELMET_BIND reply, answered with null, returns at
                // once because binding is false.
                binding = false;
                bindCallback = null;
                commandCallback = null;
                statusPending = false;
                connection.disconnect();
            }
        });
    }

    /** Forgets the helmet here and, when linked, tells it to forget the phone. */
    public void unbind() {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Local binding is forgotten first, so isBound is false even when the helmet
                // cannot be told.
                SharedPreferences prefs = prefs();
                if (prefs != null) {
                    prefs.edit().remove(key + ".bound").remove(key + ".mac").apply();
                }
                commandCallback = null;
                statusPending = false;
                // The link is dropped on any reply, including the null that comes after
                // REPLY_TIMEOUT_MS; while not connected, only the local record is removed.
                if (connection.isConnected()) {
                    connection.send(BleProtocol.Cmd.HELMET_UNBIND, null, BleProtocol.REPLY_TIMEOUT_MS, new GattLink.Reply() {
                        @Override
                        public void onReply(byte[] payload) {
                            connection.disconnect();
                        }
                    });
                }
            }
        });
    }

    /** Asks for a status report; before the link is up, the request is sent once it is. */
    public void requestStatus() {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Kept pending until linkUp runs, unless onFailed, release or unbind clears it
                // first.
                if (!connection.isConnected()) {
                    statusPending = true;
                    return;
                }
                statusPending = false;
                connection.send(BleProtocol.Cmd.HELMET_STATUS, null, BleProtocol.REPLY_TIMEOUT_MS, new GattLink.Reply() {
                    @Override
                    public void onReply(byte[] payload) {
                        // The reply's first byte is its status; statusOf gives -1 for a null
                        // reply, so timeouts and refusals deliver nothing.
                        if (BleProtocol.statusOf(payload) == BleProtocol.STATUS_OK) {
                            deliverStatus(payload);
                        }
                    }
                });
            }
        });
    }

    /**
     * Passing null stops status and link-state reports.
     */
    public void setStatusListener(final DeviceStatusCallback listener) {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                statusListener = listener;
            }
        });
    }

    /** Turn mode, go mode, brake switch, brightness; 255 leaves a value unchanged. */
    public void sendConfig(int turnMode, int goMode, int breakSwitch, int brightness) {
        // Each value is cast to one byte in the payload order of HELMET_CONFIG; 255 becomes 0xFF,
        // the "leave unchanged" value.
        sendCommand(BleProtocol.Cmd.HELMET_CONFIG,
                new byte[]{(byte) turnMode, (byte) goMode, (byte) breakSwitch, (byte) brightness});
    }

    /** 1 left, 2 right, 3 riding, 4 brake, 5 stop. */
    public void sendTestMode(int mode) {
        sendCommand(BleProtocol.Cmd.HELMET_TEST, new byte[]{(byte) mode});
    }

    // ---------------------------------------------------------------------------------------

    private void sendCommand(final int cmd, final byte[] payload) {
        // Fire and forget: a refusal, a timeout or a missing link (send answers null, which
        // statusOf maps to -1) is only logged.
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                connection.send(cmd, payload, BleProtocol.REPLY_TIMEOUT_MS, new GattLink.Reply() {
                    @Override
                    public void onReply(byte[] reply) {
                        if (BleProtocol.statusOf(reply) != BleProtocol.STATUS_OK) {
                            Log.w(TAG, key + ": command " + cmd + " not done");
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null while GattLink has no application context; callers then skip reading or writing
     * the binding.
     */
    private static SharedPreferences prefs() {
        Context ctx = GattLink.context();
        return ctx == null ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void deliverStatus(byte[] payload) {
        // 15 bytes are one status byte plus 14 data bytes (1+1+4+4+1+1+1+1); ByteBuffer reads
        // big-endian by default, so data bytes 00 00 0E 10 for totalTime give 3600, and the & 0xFF
        // masks turn a key battery byte 0xFF into 255.
        if (payload.length < 15 || statusListener == null) return;
        ByteBuffer b = ByteBuffer.wrap(payload, 1, 14);
        DeviceStatus status = new DeviceStatus();
        status.helmetBattery = b.get() & 0xFF;
        status.keyBattery = b.get() & 0xFF;
        status.totalTime = b.getInt();
        status.thisTime = b.getInt();
        status.brightness = b.get() & 0xFF;
        status.turnMode = b.get() & 0xFF;
        status.goMode = b.get() & 0xFF;
        status.breakSwitch = b.get() & 0xFF;
        statusListener.onStatusReceived(status);
    }

    /**
     * The fields are cleared before the call so that a callback which calls bind again, running at
     * once on the main thread, is not wiped afterwards.
     */
    private void finishBind(BindState state, BleStatus status, Object obj) {
        CommandCallback callback = bindCallback;
        binding = false;
        bindCallback = null;
        if (callback != null) callback.onStateChanged(state, status, obj);
    }

    /**
     * Also runs after a successful bind, when commandCallback may be null and only the status
     * listener and any pending request are served.
     */
    private void linkUp() {
        if (commandCallback != null) {
            commandCallback.onStateChanged(BindState.OK, BleStatus.OK, connection.getAddress());
        }
        if (statusListener != null) {
            statusListener.onStateChanged(BindState.OK, BleStatus.OK);
        }
        if (statusPending) {
            requestStatus();
        }
    }

    private final GattLink.Listener linkListener = new GattLink.Listener() {
        @Override
        public void onReady(final GattLink link) {
            // Not binding: this is a connect by address or by scan started from connect.
            if (!binding) {
                linkUp();
                return;
            }
            // The user id goes out as 4 bytes and the reply may wait PRESS_TIMEOUT_MS, because the
            // helmet answers only after its key is pressed.
            byte[] code = BleProtocol.accessCode(UserSession.getInstance().getUserId());
            link.send(BleProtocol.Cmd.HELMET_BIND, code, BleProtocol.PRESS_TIMEOUT_MS, new GattLink.Reply() {
                @Override
                public void onReply(byte[] payload) {
                    // release, stopScan or onLost may have ended the bind while waiting for the
                    // press.
                    if (!binding) return;
                    // The binding is persisted before finishBind, so the bind callback already
                    // sees isBound true; finishBind clears binding before linkUp reports the link.
                    if (BleProtocol.statusOf(payload) == BleProtocol.STATUS_OK) {
                        SharedPreferences prefs = prefs();
                        if (prefs != null) {
                            prefs.edit().putBoolean(key + ".bound", true).putString(key + ".mac", link.getAddress()).apply();
                        }
                        finishBind(BindState.BIND_SUCCESS, BleStatus.OK, link.getAddress());
                        linkUp();
                    } else if (link.isConnected()) {
                        finishBind(BindState.ERR, BleStatus.ERR, null);
                        link.disconnect();
                    }
                    // no reply because the link dropped: onLost reports it
                }
            });
        }

        @Override
        public void onFailed(GattLink link, int reason) {
            // The link never came up, so a waiting status request is abandoned.
            statusPending = false;
            if (binding) {
                finishBind(BindState.ERR, BleStatus.ERR, null);
            } else if (commandCallback != null) {
                commandCallback.onStateChanged(BindState.ERR, BleStatus.ERR, null);
            }
        }

        @Override
        public void onLost(GattLink link) {
            // A drop during a bind is reported only to the bind callback; the status listener is
            // not told.
            if (binding) {
                CommandCallback callback = bindCallback;
                binding = false;
                bindCallback = null;
                if (callback != null) callback.onDisconnected();
                return;
            }
            if (commandCallback != null) {
                commandCallback.onDisconnected();
            }
            if (statusListener != null) {
                statusListener.onStateChanged(BindState.ERR, BleStatus.DISCONNECT);
            }
        }

        @Override
        public void onFrame(GattLink link, int cmd, byte[] payload) {
            // Only status frames the helmet sends on its own arrive here; a HELMET_STATUS frame
            // answering a request goes to that request's reply instead.
            if (cmd == BleProtocol.Cmd.HELMET_STATUS && BleProtocol.statusOf(payload) == BleProtocol.STATUS_OK) {
                deliverStatus(payload);
            }
        }

        // RSSI readings are not used by the helmets.
        @Override
        public void onRssi(GattLink link, int rssi, int status) {
        }
    };
}
