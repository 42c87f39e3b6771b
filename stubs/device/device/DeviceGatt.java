// Stand-in for the BLE hardware's side of a GATT link (see Peripheral): a BluetoothGatt shadow,
// registered with @Config(shadows = DeviceGatt.class), that hands each frame the app writes to
// the device in range at the link's address and tells it when the app switches notifications on.
// The device answers through the app's callback (onCharacteristicChanged), as a notification does.
package device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class DeviceGatt extends ShadowBluetoothGatt {
    @RealObject
    BluetoothGatt real;

    @Implementation(minSdk = 33)
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        Peripheral device = Peripheral.at(real.getDevice().getAddress());
        if (device == null || !device.service()[1].equals(characteristic.getUuid())) {
            return super.writeCharacteristic(characteristic, value, writeType);
        }
        return write(device, characteristic, value);
    }

    /** The older form (value set on the characteristic before). */
    @Implementation(minSdk = 26)
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Peripheral device = Peripheral.at(real.getDevice().getAddress());
        if (device == null || !device.service()[1].equals(characteristic.getUuid())) {
            return super.writeCharacteristic(characteristic);
        }
        return write(device, characteristic, characteristic.getValue()) == BluetoothStatusCodes.SUCCESS;
    }

    private int write(Peripheral device, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!isConnected() || isClosed()) {
            return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
        }
        characteristic.setValue(value);
        device.received(real, value == null ? new byte[0] : value.clone());
        getGattCallback().onCharacteristicWrite(real, characteristic, BluetoothGatt.GATT_SUCCESS);
        return BluetoothStatusCodes.SUCCESS;
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        Peripheral device = Peripheral.at(real.getDevice().getAddress());
        if (device != null) {
            device.signalReads++;
        }
        return super.readRemoteRssi();
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        boolean allowed = super.setCharacteristicNotification(characteristic, enable);
        Peripheral device = Peripheral.at(real.getDevice().getAddress());
        if (allowed && enable && device != null && isConnected()) {
            device.subscribed(real);
        }
        return allowed;
    }
}
