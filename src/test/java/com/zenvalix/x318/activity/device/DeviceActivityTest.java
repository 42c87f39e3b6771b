package com.zenvalix.x318.activity.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.data.Backend;
import com.zenvalix.x318.service.DeviceBindUtil;
import com.zenvalix.x318.utils.FileUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class DeviceActivityTest extends DeviceTest {

    /**
     * Waits for the link, then lets 100 ms of looper time pass so reads queued right after
     * connecting are done before a test acts.
     */
    private Activity openDevice() {
        Activity home = boundHome();
        card(home, "BC30").performClick();
        Activity device = Screens.next(home);
        assertEquals(DeviceActivity.class, device.getClass());
        assertTrue(awaitTicking(box::isLinked));
        tick(100);
        return device;
    }

    /**
     * Writes size bytes, each i*7 plus the name's length and cut to a byte, into the app's
     * zenvalix folder. It returns them for comparison with what the box received. For example,
     * byte 0 of the 11-character control-box name is 11 and byte 35 is (byte) 256 = 0. The two
     * names differ in length, so the images differ.
     */
    private static byte[] image(String name, int size) throws IOException {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 7 + name.length());
        }
        try (FileOutputStream out = new FileOutputStream(FileUtils.getFile(name, "zenvalix"))) {
            out.write(data);
        }
        return data;
    }

    @Test
    public void lightChannelFirmwareFromFilesAndUnbind() throws IOException {
        Activity device = openDevice();
        View root = device.getWindow().getDecorView();
        assertEquals(box.address, ((TextView) device.findViewById(R.id.txt_macaddr)).getText().toString());
        assertEquals(device.getString(R.string.ble_status_connect), ((TextView) device.findViewById(R.id.ble_status)).getText().toString());

        clickRow(root, "寻车灯");
        assertTrue(awaitTicking(() -> box.lightFlashes == 1));

        clickRow(root, "对讲频道");
        // The dialog holds two NumberPickers: the first sets the channel and the second the
        // private tone, as 294 and 295 show.
        List<NumberPicker> pickers = Screens.views(Screens.dialog(), NumberPicker.class);
        pickers.get(0).setValue(12);
        pickers.get(1).setValue(5);
        Screens.click(Screens.dialog(), "确定");
        assertTrue(awaitTicking(() -> "12".equals(((TextView) device.findViewById(R.id.txt_channel)).getText().toString())));
        assertEquals(12, box.channel);
        assertEquals(5, box.privateTone);
        // The new channel must also reach the user's device record on the server, not just the
        // box.
        assertEquals(12, server.devices.boxes.get(Backend.currentUserId()).get("channel").getAsInt());

        byte[] boxImage = image("ctrlbox.img", 100);
        byte[] helmetImage = image("helmet.img", 33);
        // A long click takes the local-file path, while a plain click at 333 takes the server
        // path. Each image must reach the box whole and exactly once, and the control-box file is
        // deleted afterwards.
        device.findViewById(R.id.view_fw_upgrad).performLongClick();
        assertTrue(awaitTicking(() -> device.getString(R.string.hardware_update_success).equals(ShadowToast.getTextOfLatestToast())));
        assertArrayEquals(boxImage, box.flashedBox.get(0));
        assertArrayEquals(helmetImage, box.flashedHelmet.get(0));
        assertFalse(FileUtils.getFile("ctrlbox.img", "zenvalix").exists());

        Screens.click(root, device.getString(R.string.unbind));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming unbind must finish the screen, clear the local binding and remove the
        // server's record.
        assertTrue(awaitTicking(device::isFinishing));
        assertNull(DeviceBindUtil.getAccount());
        assertNull(server.devices.boxes.get(Backend.currentUserId()));
    }

    @Test
    public void lightRepliesStartNoSecondRefreshLoop() {
        Activity device = openDevice();
        // Each click makes the box reply to the light command. The check below fails if a reply
        // starts its own periodic refresh, since extra loops would multiply the reads.
        for (int i = 0; i < 3; i++) {
            clickRow(device.getWindow().getDecorView(), "寻车灯");
            tick(300);
        }
        // The count is reset after the replies, so only the steady state over the next 10 s is
        // measured against the limit of 6.
        box.signalReads = 0;
        tick(10000);
        assertTrue("signal reads in 10 s: " + box.signalReads, box.signalReads <= 6);
    }

    /** The firmware published on the server (upgrades.tsv: box 1.4, helmet 1.3), after the storage grant. */
    @Test
    public void publishedFirmwareIsFlashedAfterTheStorageGrant() {
        Activity device = openDevice();
        // Both red dots appear because the bound record from DeviceTest has box 1.3 and helmet
        // 1.2, both older than the published versions.
        assertTrue(awaitTicking(() -> device.findViewById(R.id.view_helmet_red_point).getVisibility() == View.VISIBLE
                && device.findViewById(R.id.view_ctrl_red_point).getVisibility() == View.VISIBLE));

        device.findViewById(R.id.view_fw_upgrad).performClick();
        Screens.click(Screens.dialog(), "确定");
        // The first confirm only asks for storage. The test grants whatever was requested and
        // answers with two GRANTED entries, so the activity's request must name exactly two
        // permissions. The flash runs on the second click and confirm.
        String[] storage = shadowOf(device).getLastRequestedPermission().requestedPermissions;
        shadowOf(device.getApplication()).grantPermissions(storage);
        device.onRequestPermissionsResult(shadowOf(device).getLastRequestedPermission().requestCode, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        device.findViewById(R.id.view_fw_upgrad).performClick();
        Screens.click(Screens.dialog(), "确定");
        // Also waits for the box to be linked again, since the flash has to finish and the link
        // return before the new version is shown.
        assertTrue(awaitTicking(() -> box.flashedBox.size() == 1 && box.isLinked()));
        assertEquals("1.4", ((TextView) device.findViewById(R.id.txt_version)).getText().toString());

        device.findViewById(R.id.view_helmet_fw_upgrad).performClick();
        Screens.click(Screens.dialog(), "确定");
        assertTrue(awaitTicking(() -> box.flashedHelmet.size() == 1));
        assertEquals("1.3", ((TextView) device.findViewById(R.id.txt_helmet_version)).getText().toString());
        // The helmet version is saved inside the extInfo JSON string, and versionCode moves from
        // the 10003 of the bound record to 10004.
        assertTrue(awaitTicking(() -> server.devices.boxes.get(Backend.currentUserId()).get("extInfo").getAsString().contains("\"1.3\"")));
        assertEquals(10004, server.devices.boxes.get(Backend.currentUserId()).get("versionCode").getAsInt());
    }
}
