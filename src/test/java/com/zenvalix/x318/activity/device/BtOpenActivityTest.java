/*
 * Checks the box screen when phone Bluetooth is off. Opening it from the device tab starts
 * BtOpenActivity, which asks the system to enable Bluetooth. The helper answers that request,
 * flipping the adapter's state to match the answer first. The test expects a refusal to finish the
 * box screen with no link, and an acceptance to keep it open and link.
 */
package com.zenvalix.x318.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.zenvalix.x318.Screens;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import device.Peripheral;

public class BtOpenActivityTest extends DeviceTest {

    /** Opens the box screen with Bluetooth off; the request to switch it on, answered with result. */
    private Activity answerRequest(Activity home, boolean accept) {
        // The card click starts DeviceActivity, which then starts BtOpenActivity itself; each
        // Screens.next follows one of those starts.
        card(home, "BC30").performClick();
        Activity device = Screens.next(home);
        Activity btOpen = Screens.next(device);
        assertEquals(BtOpenActivity.class, btOpen.getClass());
        ShadowActivity.IntentForResult request = shadowOf(btOpen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The adapter's enabled state is changed before the result arrives, so the activity sees
        // what a phone would after the user's answer.
        shadowOf(Peripheral.phoneBluetoothOn()).setEnabled(accept);
        shadowOf(btOpen).receiveResult(request.intent, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // BtOpenActivity finishes on either answer; only the box screen's fate differs.
        assertTrue(btOpen.isFinishing());
        return device;
    }

    @Test
    public void boxScreenAsksToSwitchBluetoothOnAndConnectsOnlyWhenItIs() {
        Activity home = boundHome();
        // Bluetooth must be off before the first card click for the enable request at 114 to
        // appear.
        shadowOf(Peripheral.phoneBluetoothOn()).setEnabled(false);
        Activity refused = answerRequest(home, false);
        assertTrue(refused.isFinishing());
        assertFalse(box.isLinked());

        // Bluetooth is still off after the refusal, because 115 set it to false, so the second
        // card click asks again.
        Activity device = answerRequest(home, true);
        assertFalse(device.isFinishing());
        assertTrue(awaitTicking(box::isLinked));
    }
}
