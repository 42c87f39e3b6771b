package com.zenvalix.x318.ble;

import com.zenvalix.x318.ble.core.BleProtocol;
import com.zenvalix.x318.ble.core.GattLink;
import com.zenvalix.x318.utils.AppEvents;

import org.greenrobot.eventbus.EventBus;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The link to the BC30 control box (one box at a time). ChannelApi, LocationData and
 * FirmwareUpdater talk to the box over this link. The box's own reports go out on EventBus:
 * battery (AppEvents.BatteryEvent; state -1 when the box drops the link), keys
 * (AppEvents.KeyEventMessage) and sensors (AppEvents.SensorEvent). All listener calls arrive on
 * the main thread.
 */
public class BleConnectionManager {

    /** Callers pack ordinals into Message.what, so the order is part of the contract. */
    public enum ConnectionState {
        OK, ERR, BIND, WRITE_ACCESS_CODE, BIND_SUCCESS, CTRL_LIGHT, UPDATE_CHANNEL_SUCCESS
    }

    /** Callers pack ordinals into Message.arg1, so the order is part of the contract. */
    public enum BindError {
        OK, ERR, NO_DEVICE, DISCONNECT, CONNECT_TIMEOUT
    }

    /**
     * Result of connect/reconnect: onStateChanged (OK, OK) then onConnected, or (ERR, error);
     * onComplete after either. onDisconnected when the box later drops the link.
     */
    public interface ConnectionListener {
        void onStateChanged(ConnectionState state, BindError error, Object obj);

        default void onConnected() {
        }

        default void onDisconnected() {
        }

        default void onComplete() {
        }
    }

    /** Link information: the box's address (null = not connected), RSSI and the read's status. */
    public interface ConnectionInfoListener {
        void onConnectionInfo(String addr, int rssi, int res);
    }

    /** Internal: the outcome of getting a link (BindError.OK = linked). */
    interface LinkCallback {
        void onLink(BindError error);
    }

    private static BleConnectionManager instance;

    public static synchronized BleConnectionManager getInstance() {
        if (instance == null) {
            instance = new BleConnectionManager();
        }
        return instance;
    }

    final GattLink link;
    private final List<LinkCallback> waiters = new ArrayList<>();
    private final List<ConnectionListener> listeners = new ArrayList<>();
    /** Weak: a screen's listener goes away with the screen. */
    private final Set<ConnectionInfoListener> infoListeners =
            Collections.newSetFromMap(new WeakHashMap<ConnectionInfoListener, Boolean>());

    private BleConnectionManager() {
        link = new GattLink(BleProtocol.NAME_BOX, linkListener);
    }

    /** Connects to the box with this address (at once when already linked to it). */
    public void connect(final ConnectionListener listener, final String mac) {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
                ensureConnected(mac, new LinkCallback() {
                    @Override
                    public void onLink(BindError error) {
                        if (error == BindError.OK) {
                            listener.onStateChanged(ConnectionState.OK, BindError.OK, link.getAddress());
                            listener.onConnected();
                        } else {
                            listeners.remove(listener);
                            listener.onStateChanged(ConnectionState.ERR, error, null);
                        }
                        listener.onComplete();
                    }
                });
            }
        });
    }

    /** Drops the current link and connects again. */
    public void reconnect(final ConnectionListener listener, final String mac) {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                closeLink();
                connect(listener, mac);
            }
        });
    }

    /** Ends the link from the phone's side (no onDisconnected). */
    public void disconnect() {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                closeLink();
            }
        });
    }

    /** Adds an info listener (once) and reports the link's RSSI to the info listeners. */
    public void addInfoListener(final ConnectionInfoListener listener) {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                infoListeners.add(listener);
                if (link.isConnected()) {
                    link.readRssi();
                } else {
                    GattLink.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConnectionInfo(null, 0, -1);
                        }
                    });
                }
            }
        });
    }

    // ---- package: used by ChannelApi, LocationData, FirmwareUpdater (main thread) ----

    /** Calls back with OK once linked to mac (null mac: any box already linked). */
    void ensureConnected(String mac, final LinkCallback callback) {
        if (link.isConnected() && (mac == null || mac.equalsIgnoreCase(link.getAddress()))) {
            GattLink.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLink(link.isConnected() ? BindError.OK : BindError.DISCONNECT);
                }
            });
            return;
        }
        if (mac == null || mac.length() == 0) {
            GattLink.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLink(BindError.NO_DEVICE);
                }
            });
            return;
        }
        waiters.add(callback);
        if (!link.isBusy()) {
            link.connect(mac, BleProtocol.CONNECT_TIMEOUT_MS);
        }
    }

    /** Scans for a box (any BC30) and links to the first one found. */
    void scanForBox(LinkCallback callback) {
        waiters.add(callback);
        link.scanAndConnect(BleProtocol.NAME_BOX, BleProtocol.SCAN_TIMEOUT_MS);
    }

    private void closeLink() {
        link.disconnect();
        listeners.clear();
        drainWaiters(BindError.DISCONNECT);
    }

    private void drainWaiters(BindError error) {
        List<LinkCallback> pending = new ArrayList<>(waiters);
        waiters.clear();
        for (LinkCallback callback : pending) {
            callback.onLink(error);
        }
    }

    private static BindError errorOf(int reason) {
        switch (reason) {
            case GattLink.REASON_NOT_FOUND:
                return BindError.NO_DEVICE;
            case GattLink.REASON_TIMEOUT:
                return BindError.CONNECT_TIMEOUT;
            case GattLink.REASON_DISCONNECTED:
                return BindError.DISCONNECT;
            default:
                return BindError.ERR;
        }
    }

    private void postBoxEvent(int cmd, byte[] payload) {
        ByteBuffer b = ByteBuffer.wrap(payload);
        switch (cmd) {
            case BleProtocol.Cmd.BOX_BATTERY:
                if (payload.length >= 4) {
                    int level = b.get() & 0xFF;
                    int value = b.getShort() & 0xFFFF;
                    int state = b.get();
                    EventBus.getDefault().post(new AppEvents.BatteryEvent(level, value, state));
                }
                break;
            case BleProtocol.Cmd.BOX_KEY:
                if (payload.length >= 2) {
                    EventBus.getDefault().post(new AppEvents.KeyEventMessage(payload[0] & 0xFF, payload[1] & 0xFF));
                }
                break;
            case BleProtocol.Cmd.BOX_SENSOR:
                if (payload.length >= 5) {
                    int type = b.get() & 0xFF;
                    EventBus.getDefault().post(new AppEvents.SensorEvent(type, b.getInt() / 100f));
                }
                break;
            default:
                break;
        }
    }

    private final GattLink.Listener linkListener = new GattLink.Listener() {
        @Override
        public void onReady(GattLink link) {
            drainWaiters(BindError.OK);
            LocationData.getInstance().onConnectionChanged(ConnectionState.OK, BindError.OK);
        }

        @Override
        public void onFailed(GattLink link, int reason) {
            drainWaiters(errorOf(reason));
        }

        @Override
        public void onLost(GattLink link) {
            // state -1: the box dropped the link (level/value -1 so it is not taken for "no reading")
            EventBus.getDefault().post(new AppEvents.BatteryEvent(-1, -1, -1));
            List<ConnectionListener> dropped = new ArrayList<>(listeners);
            listeners.clear();
            for (ConnectionListener listener : dropped) {
                listener.onDisconnected();
            }
            ChannelApi.getInstance().onLinkLost();
            LocationData.getInstance().onConnectionChanged(ConnectionState.ERR, BindError.DISCONNECT);
            for (ConnectionInfoListener info : new ArrayList<>(infoListeners)) {
                info.onConnectionInfo(null, 0, -1);
            }
        }

        @Override
        public void onFrame(GattLink link, int cmd, byte[] payload) {
            switch (cmd) {
                case BleProtocol.Cmd.BOX_BATTERY:
                case BleProtocol.Cmd.BOX_KEY:
                case BleProtocol.Cmd.BOX_SENSOR:
                    postBoxEvent(cmd, payload);
                    break;
                case BleProtocol.Cmd.BOX_GPS_FIX:
                case BleProtocol.Cmd.LOG_POINT:
                case BleProtocol.Cmd.LOG_END:
                    LocationData.getInstance().onFrame(cmd, payload);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRssi(GattLink link, int rssi, int status) {
            for (ConnectionInfoListener info : new ArrayList<>(infoListeners)) {
                info.onConnectionInfo(link.getAddress(), rssi, status);
            }
        }
    };
}
