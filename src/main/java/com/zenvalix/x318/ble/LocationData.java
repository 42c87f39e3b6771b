/*
 * Turns box frames into Fix objects for the registered listeners. Live BOX_GPS_FIX frames arrive
 * through onFrame at any time. signalLost remembers whether the last fix was invalid, so lost and
 * restored are each reported once per change. sync links to the device's box and sends LOG_START,
 * whose reply gives the point count. LOG_POINT frames then feed onLocationReceived until LOG_END,
 * the idle timer or an ERR from onConnectionChanged ends the sync. syncing, syncCount and the
 * syncIdle timer are shared by these paths on the main thread.
 */
package com.zenvalix.x318.ble;

import android.os.Handler;
import android.os.Looper;

import com.zenvalix.x318.ble.BleConnectionManager.BindError;
import com.zenvalix.x318.ble.BleConnectionManager.ConnectionState;
import com.zenvalix.x318.ble.core.BleProtocol;
import com.zenvalix.x318.ble.core.GattLink;
import com.zenvalix.x318.dao.Account;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Positions from the control box's GPS: live fixes while riding and the stored log
 * ({@link #sync}). Listener calls arrive on the main thread.
 */
public class LocationData {

    /** One position. */
    public static class Fix {
        /** 1 = valid, 0 = no fix. */
        public int status;
        public double latitude;
        public double longitude;
        public int satellites;
        /** Milliseconds since the epoch. */
        public long time;
        /** km/h. */
        public float speed;
        /** Metres. */
        public int altitude;
    }

    /**
     * Live fixes: onFixUpdated (valid fixes only), onSignalLost/onSignalRestored. Log sync:
     * onSyncStart, onLocationReceived (progress 0..100), onSyncFinish. Both: onConnectionChanged.
     */
    public interface LocationListener {
        void onConnectionChanged(ConnectionState state, BindError error);

        default void onSyncStart() {
        }

        default void onLocationReceived(Fix fix, int progress) {
        }

        default void onSyncFinish() {
        }

        default void onFixUpdated(Fix fix, int mode) {
        }

        default void onSignalLost() {
        }

        default void onSignalRestored() {
        }
    }

    private static LocationData instance;

    public static synchronized LocationData getInstance() {
        if (instance == null) {
            instance = new LocationData();
        }
        return instance;
    }

    /**
     * Copy-on-write lets a listener add or remove itself during a callback without breaking the
     * loops below.
     */
    private final List<LocationListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Runs syncIdle on the main looper, the same thread as the frames and sync replies.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean syncing;
    /**
     * Number of points that the LOG_START reply announced; used only to work out progress.
     */
    private int syncCount;
    private boolean signalLost;

    private LocationData() {
    }

    public void addListener(LocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LocationListener listener) {
        listeners.remove(listener);
    }

    /** Reads the GPS log stored on this box (the bound device's record). */
    public void sync(final Account device) {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                // A sync already running makes this call return with no callback at all.
                if (syncing) return;
                if (device == null) {
                    // Goes to every listener through onConnectionChanged, not only to the caller.
                    onConnectionChanged(ConnectionState.ERR, BindError.NO_DEVICE);
                    return;
                }
                final BleConnectionManager manager = BleConnectionManager.getInstance();
                manager.ensureConnected(device.getMac(), new BleConnectionManager.LinkCallback() {
                    @Override
                    public void onLink(BindError error) {
                        if (error != BindError.OK) {
                            onConnectionChanged(ConnectionState.ERR, error);
                            return;
                        }
                        manager.link.send(BleProtocol.Cmd.LOG_START, null, BleProtocol.REPLY_TIMEOUT_MS, new GattLink.Reply() {
                            @Override
                            public void onReply(byte[] reply) {
                                if (reply == null) {
                                    // Tells a timeout on a live link apart from a dropped link.
                                    onConnectionChanged(ConnectionState.ERR,
                                            manager.link.isConnected() ? BindError.CONNECT_TIMEOUT : BindError.DISCONNECT);
                                    return;
                                }
                                // The reply must have at least 3 bytes, with bytes 1 and 2 holding
                                // the point count.
                                if (BleProtocol.statusOf(reply) != BleProtocol.STATUS_OK || reply.length < 3) {
                                    onConnectionChanged(ConnectionState.ERR, BindError.ERR);
                                    return;
                                }
                                // An unsigned 16-bit count; for example, 01 2C gives 300 points.
                                syncCount = ByteBuffer.wrap(reply, 1, 2).getShort() & 0xFFFF;
                                // Set only after the reply, so LOG_POINT frames that arrive
                                // earlier are dropped by onFrame.
                                syncing = true;
                                for (LocationListener listener : listeners) {
                                    listener.onSyncStart();
                                }
                                // The box sends the whole log in one go; the idle timer ends a sync
                                // whose LOG_END never comes.
                                handler.postDelayed(syncIdle, BleProtocol.LOG_IDLE_TIMEOUT_MS);
                            }
                        });
                    }
                });
            }
        });
    }

    // ---- from BleConnectionManager (main thread) ----

    void onConnectionChanged(ConnectionState state, BindError error) {
        // Any ERR, whether from link loss or a failed sync, ends a running sync without
        // onSyncFinish.
        if (state == ConnectionState.ERR && syncing) {
            syncing = false;
            handler.removeCallbacks(syncIdle);
        }
        for (LocationListener listener : listeners) {
            listener.onConnectionChanged(state, error);
        }
    }

    void onFrame(int cmd, byte[] payload) {
        ByteBuffer b = ByteBuffer.wrap(payload);
        switch (cmd) {
            case BleProtocol.Cmd.BOX_GPS_FIX: {
                // 14 bytes: mode 1, latitude 4, longitude 4, speed 2, altitude 2 and satellites 1.
                if (payload.length < 14) return;
                int mode = b.get() & 0xFF;
                Fix fix = new Fix();
                // Any mode above 0 counts as a valid fix; the raw mode is passed on to
                // onFixUpdated.
                fix.status = mode > 0 ? 1 : 0;
                // Signed millionths of a degree; for example, 48123456 becomes 48.123456.
                fix.latitude = b.getInt() / 1e6;
                fix.longitude = b.getInt() / 1e6;
                // Unsigned tenths of a km/h; for example, 253 becomes 25.3.
                fix.speed = (b.getShort() & 0xFFFF) / 10f;
                // Signed 16 bits, so altitudes below sea level are kept.
                fix.altitude = b.getShort();
                fix.satellites = b.get() & 0xFF;
                // Live fixes are stamped with the phone's clock, while log points carry the box's
                // time.
                fix.time = System.currentTimeMillis();
                if (fix.status == 1) {
                    if (signalLost) {
                        signalLost = false;
                        for (LocationListener listener : listeners) {
                            listener.onSignalRestored();
                        }
                    }
                    for (LocationListener listener : listeners) {
                        listener.onFixUpdated(fix, mode);
                    }
                } else if (!signalLost) {
                    signalLost = true;
                    for (LocationListener listener : listeners) {
                        listener.onSignalLost();
                    }
                }
                break;
            }
            case BleProtocol.Cmd.LOG_POINT: {
                // 18 bytes: index 2, latitude 4, longitude 4, time 4, speed 2 and altitude 2.
                if (!syncing || payload.length < 18) return;
                // Each point restarts the idle timer, so the sync ends only after
                // LOG_IDLE_TIMEOUT_MS pass with no point.
                handler.removeCallbacks(syncIdle);
                handler.postDelayed(syncIdle, BleProtocol.LOG_IDLE_TIMEOUT_MS);
                int index = b.getShort() & 0xFFFF;
                Fix fix = new Fix();
                fix.status = 1;
                fix.latitude = b.getInt() / 1e6;
                fix.longitude = b.getInt() / 1e6;
                // Unsigned seconds since the epoch, turned into milliseconds.
                fix.time = (b.getInt() & 0xFFFFFFFFL) * 1000L;
                fix.speed = (b.getShort() & 0xFFFF) / 10f;
                fix.altitude = b.getShort();
                // The index is zero-based; for example, index 149 of 300 gives 50. The result is
                // capped at 100, and a count of 0 gives 100.
                int progress = syncCount > 0 ? Math.min(100, (index + 1) * 100 / syncCount) : 100;
                for (LocationListener listener : listeners) {
                    listener.onLocationReceived(fix, progress);
                }
                break;
            }
            case BleProtocol.Cmd.LOG_END:
                if (syncing) {
                    finishSync();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removing the timer keeps syncIdle from firing a second onSyncFinish.
     */
    private void finishSync() {
        syncing = false;
        handler.removeCallbacks(syncIdle);
        for (LocationListener listener : listeners) {
            listener.onSyncFinish();
        }
    }

    private final Runnable syncIdle = new Runnable() {
        @Override
        public void run() {
            // The check skips a timer run that comes after the sync has already ended.
            if (syncing) {
                finishSync();
            }
        }
    };
}
