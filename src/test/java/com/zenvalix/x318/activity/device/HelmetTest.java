/*
 * Drives the helmet bind and control flow through the app's screens against a simulated SH30
 * helmet, which is put in range before each test. openBind goes from the home screen's device card
 * to DeviceBindActivity. The first test presses the helmet key to bind. It then checks the control
 * screen's readings, sends mode, brake and brightness settings, reads them back from the helmet's
 * fields, and finally unbinds through the confirmation dialog. The second test uses a helmet with
 * a bound code already set, so each of three key presses ends in the bind failure text, after
 * which the screen starts HelpeActivity for a result.
 */
package com.zenvalix.x318.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.ble.core.BleDeviceRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import device.Helmet;

public class HelmetTest extends DeviceTest {
    private Helmet helmet;

    @Before
    public void helmetInRange() {
        // The name "SH30" must match both the card title openBind looks up and the registry key
        // the tests query.
        helmet = new Helmet("SH30", "00:1A:7D:DA:72:30");
        helmet.putInRange();
    }

    /** From the device tab's link button on the unbound SH30 card. */
    private Activity openBind() {
        Activity home = home();
        card(home, "SH30").findViewById(R.id.grid_device_btn_img).performClick();
        Activity bind = Screens.next(home);
        assertEquals(DeviceBindActivity.class, bind.getClass());
        return bind;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the row that opens a popup, then calls the latest popup's item listener with the item
     * found by id, as a menu tap would. The row must be clicked first, so that the latest popup is
     * this row's menu.
     */
    private static void pick(Activity control, int row, int item) {
        control.findViewById(row).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void pressingTheHelmetKeyBindsItAndItsStatusAndSettingsShow() {
        Activity bind = openBind();
        // The key is pressed only once the helmet reports it is waiting for a press, which keeps
        // the press inside the bind step.
        assertTrue(awaitTicking(helmet::waitsForPress));
        helmet.pressKey();
        assertTrue(awaitTicking(bind::isFinishing));
        assertTrue(BleDeviceRegistry.getInstance("SH30").isBound());
        Activity control = Screens.next(bind);
        assertEquals(DeviceControlActivity.class, control.getClass());
        // The battery text arrives after the control screen opens, so it is awaited; once it
        // shows, the other status fields are read straight away.
        assertTrue(awaitTicking(() -> "86%".equals(text(control, R.id.txt_helmet_battery))));
        assertEquals("64", text(control, R.id.txt_key_battery));
        assertEquals("1.50", text(control, R.id.txt_total_time));
        assertEquals("0.50", text(control, R.id.txt_this_time));
        // Both durations must use the same unit label.
        assertEquals(text(control, R.id.txt_total_time_unit), text(control, R.id.txt_this_time_unit));
        assertEquals("60%", text(control, R.id.brightness_value));
        assertEquals(control.getString(R.string.sh30_break_switch_on), text(control, R.id.break_switch_value));

        pick(control, R.id.turn_mode, R.id.turn_mode_3);
        pick(control, R.id.go_mode, R.id.go_mode_0);
        control.findViewById(R.id.break_switch).performClick();
        SeekBar brightness = control.findViewById(R.id.brightness);
        // setProgress moves the bar in code; calling the stop-tracking callback of the screen's
        // own listener afterwards imitates the user letting go of the slider.
        brightness.setProgress(30);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        pick(control, R.id.test_mode, R.id.test_mode_left);
        // Test mode is the last setting sent, so waiting for it lets the earlier writes be checked
        // directly. The brake was shown as on, so one click of the break switch leaves the
        // helmet's brake at 0.
        assertTrue(awaitTicking(() -> helmet.testMode == 1));
        assertEquals(3, helmet.turnMode);
        assertEquals(0, helmet.goMode);
        assertEquals(0, helmet.brake);
        assertEquals(30, helmet.brightness);
        pick(control, R.id.test_mode, R.id.test_mode_stop);
        assertTrue(awaitTicking(() -> helmet.testMode == 0));

        control.findViewById(R.id.txt_unbind).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unbinding counts as done only when the screen finishes, the bound code is cleared and
        // the link is dropped; all three are awaited together.
        assertTrue(awaitTicking(() -> control.isFinishing() && helmet.boundCode == null && !helmet.isLinked()));
        assertFalse(BleDeviceRegistry.getInstance("SH30").isBound());
    }

    @Test
    public void helmetOfAnotherPhoneEndsInTheHelpScreen() {
        // A bound code set on the helmet before binding makes every attempt from this phone end in
        // the failure text.
        helmet.boundCode = 4242;
        Activity bind = openBind();
        // Three attempts: after the first two, the retry button labelled 重新绑定 is clicked; after
        // the third, the help screen is expected instead of another retry.
        for (int attempt = 1; attempt <= 3; attempt++) {
            assertTrue(awaitTicking(helmet::waitsForPress));
            helmet.pressKey();
            assertTrue(awaitTicking(() -> bind.getString(R.string.bind_fail_text).equals(text(bind, R.id.txt_state))));
            if (attempt < 3) {
                Screens.click(bind.getWindow().getDecorView(), "重新绑定");
            }
        }
        ShadowActivity.IntentForResult help = shadowOf(bind).getNextStartedActivityForResult();
        assertEquals(HelpeActivity.class.getName(), help.intent.getComponent().getClassName());
        assertFalse(BleDeviceRegistry.getInstance("SH30").isBound());
    }
}
