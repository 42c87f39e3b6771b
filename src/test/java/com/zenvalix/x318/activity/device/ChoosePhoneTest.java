/*
 * Tests the phone picker used by an SOS slot. The confirm path is fed inputs that break one rule
 * each: each must show that rule's message and keep the picker open, and a valid pair must come
 * back as the result extras. The second test checks that the contact book is opened only after
 * READ_CONTACTS is granted. A denial leads to an explanatory dialog, and a picked contact with no
 * number fills in the name and keeps the phone already typed.
 */
package com.zenvalix.x318.activity.device;

import static com.zenvalix.x318.activity.device.SosPhoneTest.addContact;
import static com.zenvalix.x318.activity.device.SosPhoneTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.contacts.ContactsProviderStandIn;

/** The phone picker of an SOS slot: what it accepts, and picking from the system contacts. */
@RunWith(RobolectricTestRunner.class)
public class ChoosePhoneTest {

    /**
     * Prefills the name and phone fields through the key_name and key_phone extras, the same keys
     * the result uses.
     */
    private static ChoosePhoneActivity open(String name, String phone) {
        return (ChoosePhoneActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(), ChoosePhoneActivity.class)
                .putExtra("key_name", name).putExtra("key_phone", phone));
    }

    /**
     * Sets both fields, confirms, and waits for the toast of the given string resource; the picker
     * must still be open afterwards, so a refused entry never returns a result.
     */
    private static void confirmRefused(ChoosePhoneActivity picker, String name, String phone, int message) {
        ((EditText) picker.findViewById(R.id.et_name)).setText(name);
        ((EditText) picker.findViewById(R.id.et_phone)).setText(phone);
        picker.findViewById(R.id.tv_confirm).performClick();
        String expected = picker.getString(message);
        // Toasts can come from posted work, so this waits; the expected text doubles as the
        // failure message.
        assertTrue(expected, Screens.await(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(picker.isFinishing());
    }

    @Test
    public void onlyAShortChineseNameWithAnElevenDigitPhoneIsReturned() {
        ChoosePhoneActivity picker = open(null, null);
        // The five refusals cover an empty name, a name with Latin letters, a six-character
        // Chinese name, a phone with inner spaces, and a ten-digit phone.
        confirmRefused(picker, "", "13800000009", R.string.contact_phone_not_null);
        confirmRefused(picker, "Tom", "13800000009", R.string.only_contain_chinese);
        confirmRefused(picker, "欧阳修远之人", "13800000009", R.string.length_short_to);
        confirmRefused(picker, "欧阳修远", "136 0000 0003", R.string.input_valid_phone);
        confirmRefused(picker, "欧阳修远", "1380000000", R.string.input_valid_phone);

        ((EditText) picker.findViewById(R.id.et_phone)).setText("13800000009 ");
        picker.findViewById(R.id.tv_confirm).performClick();
        // The picker answers with its own RESULT_CONTACT_PICKED code, not RESULT_OK.
        assertEquals(ChoosePhoneActivity.RESULT_CONTACT_PICKED, shadowOf(picker).getResultCode());
        assertEquals("欧阳修远", shadowOf(picker).getResultIntent().getStringExtra("key_name"));
        assertEquals("13800000009", shadowOf(picker).getResultIntent().getStringExtra("key_phone"));
    }

    @Test
    public void contactsAreReadOnlyWithPermissionAndANumberlessContactGivesTheNameAlone() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsProviderStandIn.AUTHORITY);
        ChoosePhoneActivity picker = open("李四", "13800000008");
        picker.findViewById(R.id.iv_contact_book_icon).performClick();
        // Without the permission, the intent started for a result is the permission request, not
        // ACTION_PICK.
        assertNotEquals(Intent.ACTION_PICK, shadowOf(picker).getNextStartedActivityForResult().intent.getAction());
        // The denial is delivered by calling the callback with the request code the picker itself
        // used.
        picker.onRequestPermissionsResult(shadowOf(picker).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        Screens.await(() -> true);
        // The denial must leave a dialog on screen whose text is need_read_contact_permission.
        assertTrue(Screens.views(Screens.dialog(), TextView.class).stream().anyMatch(
                v -> v.getText().toString().equals(picker.getString(R.string.need_read_contact_permission))));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Adds a contact with a null phone and returns its row id, which becomes the picked
        // contact's URI at 217.
        long numberless = addContact("王", "五", null);
        picker.findViewById(R.id.iv_contact_book_icon).performClick();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, numberless)));
        // The two name parts are joined without a space, and the prefilled phone survives because
        // the contact has no number.
        assertEquals("王五", text(picker, R.id.et_name));
        assertEquals("13800000008", text(picker, R.id.et_phone));
    }
}
