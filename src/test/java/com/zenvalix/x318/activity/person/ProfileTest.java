/*
 * Edits the profile rows reached from the me page. The edited values must reach the server's
 * stored user and still show when the profile screen starts afresh. edit taps a row, types into
 * the dialog's first text field and confirms. stored reads the server's record for the user's
 * updateTime.
 */
package com.zenvalix.x318.activity.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends PersonTest {

    /** Taps a profile row and confirms its text dialog with text. */
    private static void edit(Activity info, String row, String text) {
        tap(root(info), row);
        // The dialog's first EditText is taken as the input field.
        Screens.views(Screens.dialog(), EditText.class).get(0).setText(text);
        tap(Screens.dialog(), "确定");
    }

    private JsonObject stored() {
        return server.users.user(me.getUpdateTime());
    }

    @Test
    public void editsAreSavedOnTheServerAndShownAfterARestart() {
        Activity info = open(myPage(), "个人资料");
        edit(info, "昵称", "风之子");
        assertTrue(Screens.await(() -> "风之子".equals(text(info, R.id.txt_nick))));
        tap(root(info), "性别");
        // Gender is chosen in a list dialog by its label; the server is then expected to store 2
        // for it.
        tap(Screens.dialog(), "女");
        // Gender is checked on the server record, polling because the save is asynchronous.
        assertTrue(Screens.await(() -> stored().get("gender").getAsInt() == 2));
        edit(info, "所在城市", "成都");
        assertTrue(Screens.await(() -> "成都".equals(text(info, R.id.txt_city))));
        tap(root(info), "生日");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 4 is May and the row is expected to show
        // 1990-05-01.
        picker.updateDate(1990, 4, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.await(() -> "1990-05-01".equals(text(info, R.id.txt_birthday))));
        assertEquals("风之子", stored().get("name").getAsString());
        assertEquals(2, stored().get("gender").getAsInt());
        // The city is expected under the stored user's "token" property.
        assertEquals("成都", stored().get("token").getAsString());
        // Only the birthday's presence is checked on the server, not its stored form.
        assertTrue(stored().has("birthday"));

        // Starting the screen anew proves the values are read back, not merely kept on the earlier
        // screen.
        Activity again = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MyInformationActivity.class));
        assertEquals("风之子", text(again, R.id.txt_nick));
        assertEquals(again.getString(R.string.female), text(again, R.id.txt_sex));
        assertEquals("成都", text(again, R.id.txt_city));
        assertEquals("1990-05-01", text(again, R.id.txt_birthday));
        tap(root(again), "所在城市");
        // The city dialog opens already holding the saved city.
        assertEquals("成都", Screens.views(Screens.dialog(), EditText.class).get(0).getText().toString());
    }

    @Test
    public void anEmptyNicknameIsRefusedAndTheNextEditStillSaves() {
        Activity info = open(myPage(), "个人资料");
        String name = me.getName();
        edit(info, "昵称", "");
        // The refused edit leaves the nickname shown unchanged.
        awaitToast("昵称不能为空");
        assertEquals(name, text(info, R.id.txt_nick));

        tap(root(info), "性别");
        tap(Screens.dialog(), "女");
        // A later edit still saves, and the stored name stays as it was before the refused edit.
        assertTrue(Screens.await(() -> stored().get("gender").getAsInt() == 2));
        assertEquals(name, stored().get("name").getAsString());
    }
}
