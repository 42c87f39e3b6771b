package com.zenvalix.x318.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.SimpleWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import device.Peripheral;

public class DeviceListTest extends DeviceTest {

    /** Row names top to bottom, each with "+" when shown linked. */
    private static List<String> rows(Activity list) {
        RecyclerView view = list.findViewById(R.id.rv_devicelist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getItemCount(); i++) {
            view.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            View row = view.findViewHolderForAdapterPosition(i).itemView;
            ImageView button = row.findViewById(R.id.grid_device_btn_img);
            rows.add(((TextView) row.findViewById(R.id.grid_device_name)).getText()
                    + (shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.gridview_btn_linked ? "+" : ""));
        }
        return rows;
    }

    private static String started(Activity from) {
        // Takes the next started intent off the shadow's queue, so each call reports only the
        // start made since the last one.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void linkedBoxAndHeadsetComeFirstAndRowsOpenTheirScreens() {
        boundHome();
        BluetoothAdapter adapter = Peripheral.phoneBluetoothOn();
        BluetoothDevice headset = adapter.getRemoteDevice("00:1A:7D:DA:73:30");
        shadowOf(headset).setName("LS_BA30");
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
        // A second A2DP device is connected too, yet the expected rows at 422 still hold four
        // names.
        shadowOf(a2dp).addDevice(adapter.getRemoteDevice("00:1A:7D:DA:73:31"), BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);

        Activity list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), DeviceListActicity.class));
        assertTrue(awaitTicking(() -> rows(list).toString().equals("[SH50+, BC30+, Rhya-318Sports, Rhya]")));
        // After 2.1 s of looper time exactly one GATT to the headset must still be open, so
        // repeated refreshes must not leave duplicate connections.
        tick(2100);
        assertEquals(1, shadowOf(headset).getBluetoothGatts().stream()
                .filter(gatt -> !((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed()).count());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        tick(100);
        // Once Bluetooth is reported off, the headset loses its mark and falls below the box,
        // which stays marked.
        assertEquals("[BC30+, SH50, Rhya-318Sports, Rhya]", rows(list).toString());

        // A click on the whole card, on the button image and on the device image open three
        // different screens.
        card(list, "BC30").performClick();
        assertEquals(DeviceActivity.class.getName(), started(list));
        card(list, "Rhya-318Sports").findViewById(R.id.grid_device_btn_img).performClick();
        assertEquals(BindRhyaActivity.class.getName(), started(list));
        card(list, "SH50").findViewById(R.id.grid_device_img).performClick();
        assertEquals(SimpleWebActivity.class.getName(), started(list));
    }

    @Test
    public void aProxyListingNoDevicesIsClosed() {
        BluetoothAdapter adapter = Peripheral.phoneBluetoothOn();
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        // Set up without boundHome, so only the adapter's state and the A2DP proxy feed this
        // screen.
        ActivityController<DeviceListActicity> list = Robolectric.buildActivity(DeviceListActicity.class).setup();
        tick(2100);
        // An A2DP proxy listing no devices must be handed back within the 2.1 s.
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
        list.destroy();
        // Counts receivers declared inside DeviceListActicity that are still registered, so any
        // receiver the screen forgets to unregister fails this check.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver.getClass().getEnclosingClass() == DeviceListActicity.class));
    }
}
