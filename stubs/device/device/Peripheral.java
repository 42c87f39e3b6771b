// Stand-in for the app's BLE hardware (BC30 control box, SH30/SH50 helmets, relay box), which can't
// be had: one device within the phone's range, on Robolectric's Bluetooth shadows. putInRange()
// makes it found by a scan (ShadowBluetoothLeScanner; its name is in the advertised record) and
// connectable by MAC; on connectGatt it offers its GATT service (a write and a notify
// characteristic; by default the app's ble.core.BleProtocol service) and reports the connection.
// What the app writes reaches onWrite() (through DeviceGatt, the BluetoothGatt shadow), by default
// as BleProtocol frames to onFrame(), and the device answers with notifications, as the radio
// would, on the main looper.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenvalix.x318.ble.core.BleProtocol;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class Peripheral {
    private static final Map<String, Peripheral> IN_RANGE = new HashMap<>();
    /** Time the radio takes to set up a link. */
    private static final long CONNECT_MS = 200;

    public final String address;
    public final String name;
    /** Signal strength the phone reads (dBm). */
    public int rssi = -58;
    /** How often the phone read the signal strength. */
    public int signalReads;
    protected final Handler radio = new Handler(Looper.getMainLooper());
    /** The phone's current link (connected, not closed), or null. */
    private BluetoothGatt link;

    protected Peripheral(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /**
     * The phone's side: Bluetooth switched on, and the Bluetooth permissions held (the app targets
     * API 28, so the system grants BLUETOOTH_CONNECT/SCAN without asking).
     */
    public static BluetoothAdapter phoneBluetoothOn() {
        BluetoothAdapter adapter = adapter();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    static BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter();
    }

    /** The device switched on next to the phone: it advertises its name and accepts connections. */
    public void putInRange() {
        BluetoothAdapter adapter = phoneBluetoothOn();
        IN_RANGE.put(address, this);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos()));
    }

    /** What the device advertises: its complete local name. */
    private byte[] advertisement() {
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[2 + label.length];
        record[0] = (byte) (1 + label.length);
        record[1] = 0x09;
        System.arraycopy(label, 0, record, 2, label.length);
        return record;
    }

    /** A scan of the older API (DeviceAdapter) hears every device in range, each in turn. */
    static void advertiseTo(final BluetoothAdapter.LeScanCallback callback, final DeviceAdapter scanning) {
        for (final Peripheral device : IN_RANGE.values()) {
            device.radio.post(() -> {
                if (scanning.getLeScanCallbacks().contains(callback) && IN_RANGE.get(device.address) == device) {
                    callback.onLeScan(adapter().getRemoteDevice(device.address), device.rssi, device.advertisement());
                }
            });
        }
    }

    /** No device in range any more (a new test's phone starts without nearby devices). */
    public static void noneInRange() {
        IN_RANGE.clear();
    }

    /** The device in range at this address, or null. */
    static Peripheral at(String address) {
        return IN_RANGE.get(address);
    }

    /** Whether the phone holds a link to this device. */
    public boolean isLinked() {
        return live() != null;
    }

    /** The device ends the link (switched off, out of range): the phone sees a disconnect. */
    public void dropLink() {
        BluetoothGatt gatt = live();
        link = null;
        if (gatt != null) {
            ((DeviceGatt) Shadow.extract(gatt)).notifyDisconnection(address);
        }
    }

    /** The device switched off: the link drops, it no longer advertises and connects get no answer. */
    public void switchOff() {
        dropLink();
        if (IN_RANGE.get(address) == this) {
            IN_RANGE.remove(address);
        }
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(null);
        // The scanner shadow offers no removal; its result set is taken as it is.
        try {
            Field results = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
            results.setAccessible(true);
            Set<?> advertised = (Set<?>) results.get(shadowOf(adapter.getBluetoothLeScanner()));
            advertised.removeIf(r -> address.equals(((ScanResult) r).getDevice().getAddress()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The GATT service the device offers: UUIDs of the service, its write and notify characteristics. */
    protected UUID[] service() {
        return new UUID[]{BleProtocol.SERVICE, BleProtocol.WRITE, BleProtocol.NOTIFY};
    }

    /** Bytes the phone wrote to the write characteristic; by default one BleProtocol frame. */
    protected void onWrite(byte[] value) {
        int cmd = BleProtocol.commandOf(value);
        if (cmd >= 0) {
            onFrame(cmd, BleProtocol.payloadOf(value));
        }
    }

    /** A frame the phone wrote; cmd and payload as in the app's BleProtocol. */
    protected void onFrame(int cmd, byte[] payload) {
    }

    /** The phone switched notifications on: the device may start reporting. */
    protected void onSubscribed() {
    }

    /** Sends one frame to the phone as a notification (dropped without a link). */
    protected void notifyPhone(int cmd, byte[] payload) {
        notifyRaw(BleProtocol.frame(cmd, payload));
    }

    /** Sends bytes to the phone as a notification (dropped without a link). */
    protected void notifyRaw(byte[] value) {
        BluetoothGatt gatt = live();
        if (gatt == null) {
            return;
        }
        BluetoothGattCharacteristic notify = gatt.getService(service()[0]).getCharacteristic(service()[2]);
        notify.setValue(value);
        ((DeviceGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, notify, value);
    }

    /** The reply to a request: the same command byte, status first. */
    protected void reply(int cmd, int status, byte[] more) {
        byte[] payload = new byte[1 + (more == null ? 0 : more.length)];
        payload[0] = (byte) status;
        if (more != null) {
            System.arraycopy(more, 0, payload, 1, more.length);
        }
        notifyPhone(cmd, payload);
    }

    // ---- from DeviceGatt ----

    void received(BluetoothGatt gatt, final byte[] value) {
        link = gatt;
        radio.post(() -> onWrite(value));
    }

    void subscribed(BluetoothGatt gatt) {
        link = gatt;
        radio.post(this::onSubscribed);
    }

    private BluetoothGatt live() {
        if (link == null) {
            return null;
        }
        DeviceGatt shadow = Shadow.extract(link);
        return shadow.isConnected() && !shadow.isClosed() ? link : null;
    }

    /** connectGatt reached the device: it offers its service and reports the connection. */
    private void accept(final BluetoothGatt gatt) {
        if (IN_RANGE.get(address) != this) {
            return;
        }
        DeviceGatt shadow = Shadow.extract(gatt);
        UUID[] uuids = service();
        BluetoothGattService service = new BluetoothGattService(uuids[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuids[1],
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuids[2],
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setRssi(rssi);
        radio.postDelayed(() -> {
            if (IN_RANGE.get(address) == this && !shadow.isClosed()) {
                link = gatt;
                shadow.notifyConnection(address);
            }
        }, CONNECT_MS);
    }
}
