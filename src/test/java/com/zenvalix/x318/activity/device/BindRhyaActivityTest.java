/*
 * Robolectric tests of the relay-box screen, which is started directly by intent against a
 * RelayBox placed in range. The connect button is clicked, and the test then waits with
 * DeviceTest.awaitTicking until the switches mirror the box's relay array. The first test drives
 * the switches and the four value fields and checks each change on the box. The second test covers
 * a connect click made after the status icon was pressed, which leaves the controls hidden. It
 * also checks that a one-byte notification changes no switch, and that disconnecting closes the
 * GATT.
 */
package com.zenvalix.x318.activity.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import device.DeviceGatt;
import device.RelayBox;

/**
 * Inherits the signed-in user, fresh BLE singletons and an in-range ControlBox from DeviceTest;
 * the RelayBox made in each test is a second peripheral next to it.
 */
public class BindRhyaActivityTest extends DeviceTest {

    @Test
    public void connectsToTheRelayBoxTogglesRelaysAndWritesValues() {
        RelayBox relay = new RelayBox("00:1A:7D:DA:74:18");
        // Index 2 is shown by the third switch, so setting it before connecting proves the screen
        // reads the box's state on connect: sw_contactor3 must come up checked while sw_contactor1
        // stays off.
        relay.relays[2] = true;
        relay.putInRange();
        Activity rhya = Screens.start(new Intent(RuntimeEnvironment.getApplication(), BindRhyaActivity.class));
        assertEquals(View.VISIBLE, rhya.findViewById(R.id.rhya_btn).getVisibility());
        rhya.findViewById(R.id.rhya_btn).performClick();
        // Connecting and the first read happen in posted main-looper work, so a plain check would
        // run too early; awaitTicking advances the clock 100 ms per step for up to 600 steps.
        assertTrue(awaitTicking(() -> ((Switch) rhya.findViewById(R.id.sw_contactor3)).isChecked()));
        assertEquals(View.VISIBLE, rhya.findViewById(R.id.opera_view).getVisibility());
        assertFalse(((Switch) rhya.findViewById(R.id.sw_contactor1)).isChecked());

        // Switch 1 maps to relays[0] and switch 3 to relays[2], an offset of one between the view
        // ids and the array.
        rhya.findViewById(R.id.sw_contactor1).performClick();
        assertTrue(awaitTicking(() -> relay.relays[0]));
        rhya.findViewById(R.id.sw_contactor3).performClick();
        assertTrue(awaitTicking(() -> !relay.relays[2]));
        // Rechecks relays[0] after the second write, so writing one relay must not clear another.
        assertTrue(relay.relays[0]);

        int[] ids = {R.id.et_value1, R.id.et_value2, R.id.et_value3, R.id.et_value4};
        // Includes 65535 (2^16 − 1) as a top-edge value beside small ones, so a truncated or
        // sign-flipped round trip would break the equality at 57.
        String[] values = {"1000", "2", "65535", "300"};
        for (int i = 0; i < 4; i++) {
            ((EditText) rhya.findViewById(ids[i])).setText(values[i]);
        }
        Screens.click(rhya.getWindow().getDecorView(), "写入数据");
        // Waits on the fourth value only, then compares all four at once, so the earlier fields
        // must already be stored by the time values[3] reads 300.
        assertTrue(awaitTicking(() -> relay.values[3] == 300));
        assertArrayEquals(new int[]{1000, 2, 65535, 300}, relay.values);
        assertEquals("change success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectAfterAStoppedScanAndAOneByteNotificationCrashNothing() throws ReflectiveOperationException {
        RelayBox relay = new RelayBox("00:1A:7D:DA:74:18");
        relay.relays[2] = true;
        relay.putInRange();
        // With the status icon clicked first, the later connect click must not reveal opera_view;
        // the GONE check at 69 is the only outcome asserted.
        Activity stopped = Screens.start(new Intent(RuntimeEnvironment.getApplication(), BindRhyaActivity.class));
        stopped.findViewById(R.id.iv_ser_ble_status).performClick();
        stopped.findViewById(R.id.rhya_btn).performClick();
        assertEquals(View.GONE, stopped.findViewById(R.id.opera_view).getVisibility());

        // A second, separate instance; the first one is never finished and stays alive beside it.
        Activity rhya = Screens.start(new Intent(RuntimeEnvironment.getApplication(), BindRhyaActivity.class));
        rhya.findViewById(R.id.rhya_btn).performClick();
        assertTrue(awaitTicking(() -> ((Switch) rhya.findViewById(R.id.sw_contactor3)).isChecked()));
        // Reads the activity's private field named gatt by reflection, so renaming that field
        // breaks this test at runtime, not at compile time.
        Field field = BindRhyaActivity.class.getDeclaredField("gatt");
        field.setAccessible(true);
        BluetoothGatt gatt = (BluetoothGatt) field.get(rhya);
        BluetoothGattCharacteristic notify = gatt.getService(RelayBox.SERVICE).getCharacteristic(RelayBox.NOTIFY);
        // A single byte is shorter than a full relay report; it is fed straight into the stored
        // GATT callback as if the box had sent it.
        notify.setValue(new byte[]{0x0C});
        ((DeviceGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, notify, notify.getValue());
        // Gives posted UI work 100 ms to run before checking that the third switch is still on, so
        // the short packet must neither throw nor clear the shown state.
        tick(100);
        assertTrue(((Switch) rhya.findViewById(R.id.sw_contactor3)).isChecked());
        Screens.click(rhya.getWindow().getDecorView(), "清空日志");
        Screens.click(rhya.getWindow().getDecorView(), "断开");
        // The DeviceGatt shadow records close(), so the disconnect click must close the GATT, not
        // merely disconnect it.
        assertTrue(((DeviceGatt) Shadow.extract(gatt)).isClosed());
    }
}
