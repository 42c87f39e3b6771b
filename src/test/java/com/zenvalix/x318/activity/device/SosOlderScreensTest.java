/*
 * Checks that the two older SOS screens, the three-slot SosActivity and the list SosNewActivity,
 * read and edit the six-slot JSON that SosPhoneActivity keeps in the session user's phone field.
 * store writes a JSON string through UserRepository and waits until the session user holds it, and
 * stored parses the current field back into SosModel entries. The screens' own saves are detected
 * with SosPhoneTest.awaitSaved, which waits until the field differs from the JSON passed in. The
 * tests edit one slot and check that the other slots survive, read lists shorter than six or
 * missing entirely, and switch a contact on only once the call permission is granted.
 */
package com.zenvalix.x318.activity.device;

import static com.zenvalix.x318.activity.device.SosPhoneTest.awaitSaved;
import static com.zenvalix.x318.activity.device.SosPhoneTest.on;
import static com.zenvalix.x318.activity.device.SosPhoneTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.data.UserRepository;
import com.zenvalix.x318.model.UserModel;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.UserSession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The three-slot SosActivity and the list SosNewActivity on the data the six-slot SosPhoneActivity writes. */
public class SosOlderScreensTest extends BackendTest {
    /** As SosPhoneActivity stores it: a friend in slot 0, a phone contact in slot 3, empty slots null. */
    private static final String SIX_SLOTS = "{\"sosModels\":[{\"name\":\"王五\",\"isOpen\":true,\"userServerId\":10099},"
            + "null,null,{\"name\":\"张三\",\"phone\":\"13800000009\",\"isOpen\":true,\"userServerId\":0},null,null]}";

    /** Saves the SOS JSON through the app's client, as the screens do. */
    private static void store(String json) {
        // The update is sent without a callback, so completion is detected by polling until the
        // session user's field equals the stored JSON.
        User user = UserSession.getInstance().getUser();
        user.setPhone(json);
        new UserRepository().updateUser(user, null);
        assertTrue(Screens.await(() -> json.equals(UserSession.getInstance().getUser().getPhone())));
    }

    private static UserModel.SosModel[] stored() {
        // Parses the session user's field as UserModel.Data and returns its slot array, in which
        // empty slots are null entries.
        return JsonUtils.fromJson(UserSession.getInstance().getUser().getPhone(), UserModel.Data.class).sosModels;
    }

    private static Activity start(Class<? extends Activity> screen) {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    @Test
    public void olderScreensEditTheirSlotsAndKeepTheOthers() {
        loginAs("13900000001");
        store(SIX_SLOTS);

        Activity old = start(SosActivity.class);
        assertEquals("王五", text(old, R.id.txt_contactor1));
        // Clicking the third slot opens an edit dialog whose first two text fields are the name
        // and the phone.
        old.findViewById(R.id.view_contactor3).performClick();
        List<EditText> fields = Screens.views(Screens.dialog(), EditText.class);
        fields.get(0).setText("赵六");
        fields.get(1).setText("13800000007");
        Screens.click(Screens.dialog(), "保存");
        // The returned JSON is kept so the next save can be told apart from this one.
        String saved = awaitSaved(SIX_SLOTS);
        // The three-slot screen writes back all six entries: its edit lands in index 2, and index
        // 3, which it does not show, keeps its phone.
        assertEquals(6, stored().length);
        assertEquals("赵六", stored()[2].name);
        assertEquals("13800000009", stored()[3].phone);

        Activity list = start(SosNewActivity.class);
        assertEquals("赵六", text(list, R.id.txt_contactor3));
        // Three slots (0, 2 and 3) are filled, and the count label shows that number.
        assertEquals(list.getString(R.string.emergent_contact) + "  (3)人", text(list, R.id.tv_emergent_person));
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Six rows, one per slot, including the empty ones.
        assertEquals(6, rows.getAdapter().getItemCount());
        // Long-pressing the first row and confirming delete clears slot 0's name, while slots 2
        // and 3 keep their contacts.
        rows.getChildAt(0).performLongClick();
        Screens.click(Screens.dialog(), list.getString(R.string.delete));
        awaitSaved(saved);
        assertNull(stored()[0].name);
        assertEquals("赵六", stored()[2].name);
        assertEquals("张三", stored()[3].name);

        // The six-slot screen shows slot 3 in its fourth row, so the older screens' writes stay
        // readable there.
        Activity live = start(SosPhoneActivity.class);
        assertEquals("张三", text(live, R.id.name4));
        assertEquals("13800000009", text(live, R.id.phone4));
    }

    @Test
    public void olderScreensReadShortAndMissingLists() {
        loginAs("13900000001");
        // A list holding one entry, for slot 0 only.
        store("{\"sosModels\":[{\"name\":\"王五\",\"phone\":\"13800000008\",\"isOpen\":true}]}");
        assertEquals("13800000008", text(start(SosActivity.class), R.id.txt_phone1));
        Activity list = start(SosNewActivity.class);
        assertEquals("13800000008", text(list, R.id.txt_phone1));
        // Even with a single stored entry, the list shows six rows.
        assertEquals(6, ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // With no sosModels at all, the older screen shows the telephone placeholder string and
        // the list still has six rows.
        store("{}");
        assertEquals(list.getString(R.string.telephone), text(start(SosActivity.class), R.id.txt_phone1));
        assertEquals(6, ((RecyclerView) start(SosNewActivity.class).findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void switchingAContactOnIsSavedOnceCallingIsAllowed() {
        loginAs("13900000001");
        String before = "{\"sosModels\":[{\"name\":\"王五\",\"phone\":\"13800000008\",\"isOpen\":true}]}";
        store(before);
        SosActivity old = (SosActivity) start(SosActivity.class);
        // The first click turns the enabled contact off, and that save happens without any
        // permission prompt.
        old.findViewById(R.id.sw_contactor1).performClick();
        before = awaitSaved(before);
        assertFalse(stored()[0].isOpen);
        // Switching back on asks for CALL_PHONE first, and nothing is saved until the permission
        // result arrives.
        old.findViewById(R.id.sw_contactor1).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(old).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The permission is granted in the shadow and the screen's result callback is invoked by
        // hand with the last request's code.
        old.onRequestPermissionsResult(shadowOf(old).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // before now holds the JSON from the switch-off save, so this waits for the switch-on
        // save.
        awaitSaved(before);
        assertTrue(on(old, R.id.sw_contactor1));
        assertTrue(stored()[0].isOpen);
    }
}
