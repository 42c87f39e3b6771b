/*
 * Tests the GPS record screen, opened from its row on the linked box screen. A sync must read the
 * box's logged points and centre the map on the last one. With the box switched off, a sync must
 * end in the connect-failure toast instead.
 */
package com.zenvalix.x318.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.ControlBox;

public class GpsRecordActivityTest extends DeviceTest {

    /**
     * Waits for the box to link before clicking the row, so the record screen starts with a live
     * connection.
     */
    private Activity openRecord() {
        Activity home = boundHome();
        card(home, "BC30").performClick();
        Activity device = Screens.next(home);
        assertTrue(awaitTicking(box::isLinked));
        clickRow(device.getWindow().getDecorView(), "GPS记录");
        Activity record = Screens.next(device);
        assertEquals(GpsRecordActivity.class, record.getClass());
        return record;
    }

    @Test
    public void syncDrawsTheBoxLogOnTheMap() {
        box.log.add(new ControlBox.LogPoint(30.2741, 120.1551, 1700000000L, 18.5f, 12));
        box.log.add(new ControlBox.LogPoint(30.2750, 120.1560, 1700000010L, 20f, 13));
        // The last of the three points is the one the map must centre on at 661 and 662.
        box.log.add(new ControlBox.LogPoint(30.2762, 120.1575, 1700000020L, 21f, 15));
        Activity record = openRecord();
        Screens.click(record.getWindow().getDecorView(), "同步");
        // The sync shows a progress dialog, and its dismissal marks the end of the sync.
        assertTrue(awaitTicking(() -> !ShadowDialog.getLatestDialog().isShowing()));
        LatLng centre = ((MapView) record.findViewById(R.id.map)).getMap().getCameraPosition().target;
        assertEquals(30.2762, centre.latitude, 1e-6);
        assertEquals(120.1575, centre.longitude, 1e-6);
    }

    @Test
    public void syncWithTheBoxSwitchedOffSaysSo() {
        Activity record = openRecord();
        // The box is switched off only after the link was made, and 100 ms of looper time lets the
        // screen see the loss.
        box.switchOff();
        tick(100);
        // Clears earlier toasts, so showedToast can only match one raised by this sync.
        ShadowToast.reset();
        Screens.click(record.getWindow().getDecorView(), "同步");
        assertTrue(awaitTicking(() -> ShadowToast.showedToast(record.getString(R.string.connect_fail_check_box_start))));
    }
}
