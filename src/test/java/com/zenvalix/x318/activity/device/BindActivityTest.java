/*
 * Walks the bind screen, reached from the unbound box card's link button through the tip dialog,
 * against the test box and server from DeviceTest. Each attempt expects the press prompt while the
 * box waits for its key, then a given state text after the press. The tests cover a bind saved
 * both in DeviceBindUtil's account and on the server, and a box already bound to another code.
 * They also cover an access code the box refuses to store, which leads to the help screen, a box
 * out of range, and a box the server lists for another user.
 */
package com.zenvalix.x318.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.Account;
import com.zenvalix.x318.data.Backend;
import com.zenvalix.x318.service.DeviceBindUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class BindActivityTest extends DeviceTest {

    /** From the device tab's link button on the unbound box card, through the tip dialog. */
    private Activity openBind() {
        Activity home = home();
        card(home, "BC30").findViewById(R.id.grid_device_btn_img).performClick();
        // The tip dialog must be confirmed with its continue button before the bind screen starts.
        Screens.click(Screens.dialog(), home.getString(R.string.permission_continue));
        Activity bind = Screens.next(home);
        assertEquals(BindActivity.class, bind.getClass());
        return bind;
    }

    private static String state(Activity bind) {
        return ((TextView) bind.findViewById(R.id.txt_state)).getText().toString();
    }

    /** One attempt: the box waits for its key, the user presses it, the result shows. */
    private void attempt(Activity bind, String expected) {
        // The prompt is checked only once the box waits for the press. After pressing, the
        // expected text is awaited, and the current text is used as the failure message.
        assertTrue(awaitTicking(box::waitsForPress));
        assertEquals(bind.getString(R.string.lighting_press), state(bind));
        box.pressButton();
        assertTrue(state(bind), awaitTicking(() -> expected.equals(state(bind))));
    }

    @Test
    public void pressingTheBoxKeyBindsItHereAndOnTheServer() {
        Activity bind = openBind();
        attempt(bind, bind.getString(R.string.bind_success));
        assertTrue(awaitTicking(bind::isFinishing));
        Account account = DeviceBindUtil.getAccount();
        assertEquals(box.address, account.getMac());
        assertEquals(box.sn, account.getSn());
        assertEquals("1.3", account.getVersionName());
        assertEquals(10003, account.getVersionCode());
        // The extended info is expected to hold the box's earlier version as a JSON array, while
        // the current version sits in the fields above.
        assertEquals("[{\"id\":1,\"versionName\":\"1.2\",\"versionCode\":10002}]", account.getExtInfo());
        assertEquals(box.address, server.devices.boxes.get(Backend.currentUserId()).get("mac").getAsString());
        // The box must hold the signed-in user's id, narrowed to int, as its bound code.
        assertEquals(Integer.valueOf((int) Backend.currentUserId()), box.boundCode);
    }

    @Test
    public void boxOfAnotherPhoneAndRefusedCodeEndInTheHelpScreen() {
        // A box already bound to another code must end the attempt with the other-device text and
        // drop the link.
        box.boundTo(4242);
        Activity bind = openBind();
        attempt(bind, bind.getString(R.string.bind_by_other_device));
        assertFalse(box.isLinked());

        // With no bound code and the box refusing to store the access code, each retry ends with
        // the invalid-code text. After the second such attempt, the help screen is started for a
        // result.
        box.boundCode = null;
        box.storesAccessCode = false;
        Screens.click(bind.getWindow().getDecorView(), "重新绑定");
        attempt(bind, bind.getString(R.string.write_code_invalide));
        Screens.click(bind.getWindow().getDecorView(), "重新绑定");
        attempt(bind, bind.getString(R.string.write_code_invalide));

        ShadowActivity.IntentForResult help = shadowOf(bind).getNextStartedActivityForResult();
        assertEquals(HelpeActivity.class.getName(), help.intent.getComponent().getClassName());
        Activity helpScreen = Screens.start(help.intent);
        Screens.click(helpScreen.getWindow().getDecorView(), "重新绑定");
        box.storesAccessCode = true;
        // The box is set to store codes again before the help screen's result code is fed back, so
        // the next attempt binds.
        shadowOf(bind).receiveResult(help.intent, shadowOf(helpScreen).getResultCode(), null);
        attempt(bind, bind.getString(R.string.bind_success));
        assertFalse(DeviceBindUtil.getAccount() == null);
    }

    @Test
    public void noBoxFoundAndServerRefusalLeaveTheRebindButton() {
        box.switchOff();
        Activity bind = openBind();
        // With the box switched off, the screen is expected to end on the not-found text without
        // any press prompt.
        assertTrue(awaitTicking(() -> bind.getString(R.string.not_find_device).equals(state(bind))));

        box.putInRange();
        JsonObject other = new JsonObject();
        other.addProperty("mac", box.address);
        // Listing the box's MAC under another user id on the server makes the bind be refused even
        // though the box accepts the press.
        server.devices.boxes.put(99999L, other);
        Screens.click(bind.getWindow().getDecorView(), "重新绑定");
        attempt(bind, "该控制盒已被其他用户绑定");
        // After a server refusal, the rebind button must stay enabled and no account may be saved.
        assertTrue(bind.findViewById(R.id.btn_rebind).isEnabled());
        assertNull(DeviceBindUtil.getAccount());
    }
}
