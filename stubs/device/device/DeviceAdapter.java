// Stand-in for the radio side of the phone's older BLE scan API (see Peripheral): a
// BluetoothAdapter shadow, registered with @Config(shadows = {DeviceGatt.class, DeviceAdapter.class}).
// Robolectric's ShadowBluetoothAdapter only records startLeScan callbacks; here the devices in range
// are also reported to them, as their advertisements would be. Everything else is
// ShadowBluetoothAdapter.
package device;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class DeviceAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        return startLeScan(null, callback);
    }

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, final BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        if (started) {
            Peripheral.advertiseTo(callback, this);
        }
        return started;
    }
}
