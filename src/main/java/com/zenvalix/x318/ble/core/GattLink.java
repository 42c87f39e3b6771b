/*
 * Drives one BLE connection through IDLE, SCANNING, CONNECTING, DISCOVERING and READY.
 * scanAndConnect and connect both start from a full close, and a single timeout runnable bounds
 * the scan and the connect that follows it. After discovery, notifications are enabled on NOTIFY,
 * with a CCCD write when the descriptor exists, and only then does the state become READY and
 * onReady fire. Requests wait in a FIFO queue; pump writes one as current and arms replyTimeout, a
 * notification with current's command byte completes it, and other notifications go to onFrame.
 * Each platform callback is re-posted to the main looper and checked against the live gatt object
 * and state, and close is the common teardown that answers pending requests with null.
 */
package com.zenvalix.x318.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenvalix.x318.activity.MainApplication;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * One GATT link to one device (found by name prefix or addressed by MAC) speaking
 * {@link BleProtocol} frames: connect, discover the service, enable notifications, then one
 * request at a time, each waiting for the device's answer with the same command byte.
 * <p>
 * All state lives on the main looper: GATT and scan callbacks are posted there, and so is every
 * {@link Listener} and {@link Reply} call. The public methods must be called on the main thread
 * (the BLE classes hop there first), except {@link #disconnect()}, which hops itself.
 */
public class GattLink {
    private static final String TAG = "GattLink";

    /** Why a scan or connect ended without a usable link. */
    public static final int REASON_NOT_FOUND = 1;
    /**
     * TIMEOUT means the connect, or the connect after a scan match, did not reach READY in time;
     * NOT_FOUND comes from a scan timeout or a null address; DISCONNECTED is a drop before READY;
     * ERROR covers the rest.
     */
    public static final int REASON_TIMEOUT = 2;
    public static final int REASON_DISCONNECTED = 3;
    public static final int REASON_ERROR = 4;

    /**
     * The states advance in this order; connect skips SCANNING, and isBusy is true for SCANNING,
     * CONNECTING and DISCOVERING.
     */
    private static final int IDLE = 0, SCANNING = 1, CONNECTING = 2, DISCOVERING = 3, READY = 4;

    public interface Listener {
        /** Connected, service found and notifications on. */
        void onReady(GattLink link);

        /** A scan or connect ended without a link (one of the REASON_ values). */
        void onFailed(GattLink link, int reason);

        /** The device dropped a ready link. Not called after {@link #disconnect()}. */
        void onLost(GattLink link);

        /** A frame that answers no pending request. */
        void onFrame(GattLink link, int cmd, byte[] payload);

        /** Result of {@link #readRssi()}. */
        void onRssi(GattLink link, int rssi, int status);
    }

    /** Answer to {@link #send}: the reply's payload, or null when none came (timeout, link gone). */
    public interface Reply {
        void onReply(byte[] payload);
    }

    /**
     * One queued write; each request has its own reply timeout, and its reply may be null when the
     * caller wants no answer.
     */
    private static final class Request {
        final int cmd;
        final byte[] payload;
        final long timeoutMs;
        final Reply reply;

        Request(int cmd, byte[] payload, long timeoutMs, Reply reply) {
            this.cmd = cmd;
            this.payload = payload;
            this.timeoutMs = timeoutMs;
            this.reply = reply;
        }
    }

    private final String name;
    private final Listener listener;
    /**
     * Timeouts are posted through this one handler so that removeCallbacks can cancel them; post
     * and runOnMain create fresh handlers, which removeCallbacks on this one cannot reach.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int state = IDLE;
    private String namePrefix;
    private BluetoothLeScanner scanner;
    /**
     * Compared by identity in every GATT callback, so events from a closed connection are dropped.
     */
    private BluetoothGatt gatt;
    /**
     * close does not clear the address, so it still names the last device after the link ends.
     */
    private String address;
    /**
     * Set in onServices and cleared by close; pump writes through it only while READY.
     */
    private BluetoothGattCharacteristic writeChar;
    private final ArrayDeque<Request> queue = new ArrayDeque<>();
    /**
     * The request whose answer is awaited; at most one is outstanding at a time.
     */
    private Request current;

    public GattLink(String name, Listener listener) {
        this.name = name;
        this.listener = listener;
    }

    /** Runs r now when on the main thread, else posts it there. */
    public static void runOnMain(Runnable r) {
        // On the main thread r runs synchronously, so the caller sees its effects before this
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /** Posts r to the main thread (used to deliver results after the caller's call returned). */
    public static void post(Runnable r) {
        // Always posts, even on the main thread, so the Runnable runs only after the current call
        // has finished.
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static Context context() {
        return MainApplication.getAppContext();
    }

    public static BluetoothAdapter adapter() {
        Context ctx = context();
        if (ctx == null) return null;
        // A missing manager gives a null adapter, which callers treat as Bluetooth unavailable.
        BluetoothManager manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public static boolean isBluetoothOn() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isConnected() {
        return state == READY;
    }

    /** Scanning or connecting. */
    public boolean isBusy() {
        // For example, CONNECTING and DISCOVERING count as busy, while IDLE and READY do not.
        return state != IDLE && state != READY;
    }

    /** Address of the linked (or last linked) device. */
    public String getAddress() {
        return address;
    }

    /** Scans for a device whose name starts with namePrefix and connects to the first one found. */
    public void scanAndConnect(String namePrefix, long timeoutMs) {
        // The previous link is dropped first: pending requests get null and no onLost or onFailed
        // is reported for it.
        close();
        BluetoothAdapter adapter = adapter();
        scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        // A missing or switched-off adapter fails at once with REASON_ERROR, which reaches the
        // listener later by post.
        if (scanner == null) {
            fail(REASON_ERROR);
            return;
        }
        this.namePrefix = namePrefix;
        state = SCANNING;
        // The timeout is armed before startScan; if no matching name appears in time, it fails
        // with REASON_NOT_FOUND.
        handler.postDelayed(timeout, timeoutMs);
        try {
            scanner.startScan(scanCallback);
        } catch (SecurityException e) {
            Log.w(TAG, name + ": scan not permitted", e);
            fail(REASON_ERROR);
        }
    }

    /** Connects to the device with this address. */
    public void connect(String mac, long timeoutMs) {
        close();
        BluetoothAdapter adapter = adapter();
        // A null address reports REASON_NOT_FOUND; an adapter that is off or an address that does
        // not parse reports REASON_ERROR.
        if (adapter == null || !adapter.isEnabled() || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            fail(mac == null ? REASON_NOT_FOUND : REASON_ERROR);
            return;
        }
        // The timeout covers both the connection and service discovery, because setReady is what
        // cancels it.
        handler.postDelayed(timeout, timeoutMs);
        connectGatt(adapter.getRemoteDevice(mac));
    }

    /** Stops a running scan without reporting anything. */
    public void stopScan() {
        // Does nothing once a match has moved the link to CONNECTING, and the listener is never
        // called.
        if (state == SCANNING) {
            handler.removeCallbacks(timeout);
            stopScanner();
            state = IDLE;
        }
    }

    /** Ends the link from the phone's side: no listener call; pending requests get null. */
    public void disconnect() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // close sets IDLE and nulls gatt before the platform reports the disconnect, so
                // that callback is dropped and onLost never fires.
                close();
            }
        });
    }

    /**
     * Writes one frame and waits up to timeoutMs for the frame that answers it. Requests are
     * sent one after another. Without a ready link the reply is null at once (posted).
     */
    public void send(int cmd, byte[] payload, long timeoutMs, Reply reply) {
        final Request request = new Request(cmd, payload, timeoutMs, reply);
        // Without a READY link the reply is null and is posted, never given synchronously.
        if (state != READY) {
            answer(request, null);
            return;
        }
        // The request is queued FIFO, and pump writes it at once when no other request is awaiting
        // its answer.
        queue.add(request);
        pump();
    }

    public void readRssi() {
        if (state != READY) return;
        try {
            // A read the platform refuses is reported at once with GATT_FAILURE; a read it accepts
            // is reported later from onReadRemoteRssi.
            if (!gatt.readRemoteRssi()) {
                listener.onRssi(this, 0, BluetoothGatt.GATT_FAILURE);
            }
        } catch (SecurityException e) {
            listener.onRssi(this, 0, BluetoothGatt.GATT_FAILURE);
        }
    }

    // ---------------------------------------------------------------------------------------

    private void connectGatt(BluetoothDevice device) {
        // The address is recorded before connecting, so getAddress names the device even if this
        // attempt fails.
        state = CONNECTING;
        address = device.getAddress();
        try {
            // From API 23 the LE transport is requested explicitly; autoConnect is false, so this
            // is a direct connection attempt.
            if (Build.VERSION.SDK_INT >= 23) {
                gatt = device.connectGatt(context(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(context(), false, gattCallback);
            }
        } catch (SecurityException e) {
            Log.w(TAG, name + ": connect not permitted", e);
            gatt = null;
        }
        // Either connectGatt returned null or the permission was missing; both fail with
        // REASON_ERROR.
        if (gatt == null) {
            fail(REASON_ERROR);
        }
    }

    private void stopScanner() {
        if (scanner != null) {
            try {
                // Also called from close, where the adapter may already be off.
                scanner.stopScan(scanCallback);
            } catch (RuntimeException e) {
                // adapter switched off meanwhile: nothing left to stop
            }
            // Nulling the scanner makes later calls a no-op.
            scanner = null;
        }
    }

    /** Drops everything quietly; pending requests are answered with null. */
    private void close() {
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(replyTimeout);
        stopScanner();
        if (gatt != null) {
            // gatt is nulled before disconnecting so that the g != gatt checks drop every later
            // callback from this connection.
            BluetoothGatt g = gatt;
            gatt = null;
            try {
                g.disconnect();
                g.close();
            } catch (SecurityException e) {
                Log.w(TAG, name + ": close not permitted", e);
            }
        }
        writeChar = null;
        state = IDLE;
        // Runs after the state becomes IDLE; the null replies are posted, and any send made inside
        // them is answered null again.
        failPending();
    }

    /**
     * Teardown happens at once, but onFailed is posted, so the listener hears it only after the
     * current call, such as scanAndConnect, has returned.
     */
    private void fail(final int reason) {
        close();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(GattLink.this, reason);
            }
        });
    }

    private void failPending() {
        // Copied before clearing, current first and then the queue in order, so the replies arrive
        // in the order the requests were sent.
        List<Request> pending = new ArrayList<>();
        if (current != null) pending.add(current);
        pending.addAll(queue);
        current = null;
        queue.clear();
        for (Request r : pending) {
            answer(r, null);
        }
    }

    private void answer(final Request r, final byte[] payload) {
        // Posted so the caller never receives its reply from inside its own send or close call.
        if (r.reply == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                r.reply.onReply(payload);
            }
        });
    }

    private void pump() {
        // Only one write may be outstanding; the guard also drops calls made while the link is not
        // ready.
        if (current != null || state != READY || queue.isEmpty()) return;
        current = queue.poll();
        byte[] frame = BleProtocol.frame(current.cmd, current.payload);
        boolean written;
        try {
            // Both branches write with response (WRITE_TYPE_DEFAULT); from API 33 success is the
            // returned status code, earlier it is a boolean.
            if (Build.VERSION.SDK_INT >= 33) {
                written = gatt.writeCharacteristic(writeChar, frame,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
            } else {
                writeChar.setValue(frame);
                writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                written = gatt.writeCharacteristic(writeChar);
            }
        } catch (SecurityException e) {
            written = false;
        }
        // A refused write is answered null and the next request is tried; for example, with three
        // queued and the first refused, the second is written at once.
        if (!written) {
            Log.w(TAG, name + ": write failed, cmd " + current.cmd);
            Request r = current;
            current = null;
            answer(r, null);
            pump();
            return;
        }
        // Armed only after the platform accepts the write; one runnable is enough because only one
        // request is outstanding.
        handler.postDelayed(replyTimeout, current.timeoutMs);
    }

    private void onNotification(byte[] frame) {
        int cmd = BleProtocol.commandOf(frame);
        // Frames shorter than two bytes are dropped.
        if (cmd < 0) return;
        byte[] payload = BleProtocol.payloadOf(frame);
        // A reply is matched by command byte alone: any frame carrying current's command byte
        // completes the request, and its reply is called directly because this already runs on the
        // main looper.
        if (current != null && current.cmd == cmd) {
            handler.removeCallbacks(replyTimeout);
            Request r = current;
            current = null;
            if (r.reply != null) r.reply.onReply(payload);
            pump();
        } else {
            listener.onFrame(this, cmd, payload);
        }
    }

    private void setReady() {
        handler.removeCallbacks(timeout);
        // READY is set before onReady, so send calls made inside the listener are queued and
        // written instead of being answered null.
        state = READY;
        listener.onReady(this);
        pump();
    }

    private void onServices(BluetoothGatt g) {
        BluetoothGattService service = g.getService(BleProtocol.SERVICE);
        BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(BleProtocol.NOTIFY);
        writeChar = service == null ? null : service.getCharacteristic(BleProtocol.WRITE);
        // Both characteristics must exist; a device lacking either fails with REASON_ERROR.
        if (writeChar == null || notify == null) {
            Log.w(TAG, name + ": service not found");
            fail(REASON_ERROR);
            return;
        }
        try {
            if (!g.setCharacteristicNotification(notify, true)) {
                fail(REASON_ERROR);
                return;
            }
            BluetoothGattDescriptor cccd = notify.getDescriptor(BleProtocol.CCCD);
            // Without the descriptor the link is ready at once; otherwise the state stays
            // DISCOVERING until onDescriptorWrite succeeds, with the connect timeout still armed.
            if (cccd == null) {
                setReady();
                return;
            }
            boolean written;
            if (Build.VERSION.SDK_INT >= 33) {
                written = g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
            } else {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                written = g.writeDescriptor(cccd);
            }
            if (!written) {
                fail(REASON_ERROR);
            }
            // ready in onDescriptorWrite
        } catch (SecurityException e) {
            fail(REASON_ERROR);
        }
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // Fires only during setup: a scan with no match gives NOT_FOUND, and a stalled connect
            // or discovery gives TIMEOUT; for example, a match after 3 s replaces the 10 s scan
            // limit with 8 s for the connect.
            if (state == IDLE || state == READY) return;
            fail(state == SCANNING ? REASON_NOT_FOUND : REASON_TIMEOUT);
        }
    };

    private final Runnable replyTimeout = new Runnable() {
        @Override
        public void run() {
            // A reply that arrived just before this ran has already cleared current.
            if (current == null) return;
            Request r = current;
            current = null;
            Log.w(TAG, name + ": no reply to cmd " + r.cmd);
            // Called directly because the handler runs this on the main looper; the link stays up
            // and the next request is written.
            if (r.reply != null) r.reply.onReply(null);
            pump();
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Results are posted, so ones still queued after a match or a stop are ignored
                    // here.
                    if (state != SCANNING) return;
                    // The advertised name from the scan record is preferred; the device's own name
                    // is the fallback, and reading it may need the connect permission.
                    String deviceName = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                    if (deviceName == null) {
                        try {
                            deviceName = result.getDevice().getName();
                        } catch (SecurityException e) {
                            deviceName = null;
                        }
                    }
                    // Matched by prefix, so any name that begins with namePrefix is accepted.
                    if (deviceName == null || !deviceName.startsWith(namePrefix)) return;
                    // The scan is stopped before connecting, and the scan timeout is replaced by a
                    // CONNECT_TIMEOUT_MS limit for the connection and discovery.
                    stopScanner();
                    handler.removeCallbacks(timeout);
                    handler.postDelayed(timeout, BleProtocol.CONNECT_TIMEOUT_MS);
                    connectGatt(result.getDevice());
                }
            });
        }

        @Override
        public void onScanFailed(final int errorCode) {
            post(new Runnable() {
                @Override
                public void run() {
                    // A scan failure reported after the scan ended is ignored.
                    if (state != SCANNING) return;
                    Log.w(TAG, name + ": scan failed " + errorCode);
                    fail(REASON_ERROR);
                }
            });
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt) return;
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        // Only a link still in CONNECTING starts discovery; a repeated connected
                        // event is ignored.
                        if (state != CONNECTING) return;
                        state = DISCOVERING;
                        boolean started;
                        try {
                            started = g.discoverServices();
                        } catch (SecurityException e) {
                            started = false;
                        }
                        if (!started) fail(REASON_ERROR);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        // close runs first, so onLost sees an idle link; the null replies to
                        // pending requests are posted and arrive after onLost.
                        if (state == READY) {
                            close();
                            listener.onLost(GattLink.this);
                        } else if (state == CONNECTING || state == DISCOVERING) {
                            fail(REASON_DISCONNECTED);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Ignored unless this gatt is still in discovery, for example after a timeout
                    // has already closed it.
                    if (g != gatt || state != DISCOVERING) return;
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail(REASON_ERROR);
                        return;
                    }
                    onServices(g);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    // A late descriptor write after setup or teardown is ignored.
                    if (g != gatt || state != DISCOVERING) return;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        setReady();
                    } else {
                        fail(REASON_ERROR);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            if (!BleProtocol.NOTIFY.equals(c.getUuid()) || value == null) return;
            // The value is copied before posting, so later changes to the array cannot change the
            // queued frame.
            final byte[] frame = value.clone();
            post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt && state == READY) onNotification(frame);
                }
            });
        }

        /** Before API 33 the platform calls this form, with the value on the characteristic. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(g, c, c.getValue());
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt g, final int rssi, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    // RSSI is delivered only for the live, ready connection.
                    if (g == gatt && state == READY) listener.onRssi(GattLink.this, rssi, status);
                }
            });
        }
    };
}
