/*
 * Tests the live SOS screen SosPhoneActivity, reached from MyActivity's 紧急联系人 row. Slot 1 is
 * filled with a chat friend chosen from a contact list, and slot 4 with a phone contact picked
 * from the system contacts. Both switches are then toggled, and a fresh sign-in must show the
 * stored state again. Before each test a contacts provider is registered and READ_CONTACTS is
 * granted; addContact inserts a raw contact with a name and an optional number, and befriend makes
 * the two users chat contacts. awaitSaved, text and on are static so that SosOlderScreensTest can
 * use them; awaitSaved must be given the JSON seen before a change, because it waits until the
 * session user's field differs from it.
 */
package com.zenvalix.x318.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.chat.ChatTest;
import com.zenvalix.x318.activity.person.MyActivity;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.db.AccountResolver;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.ChooseContactList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Objects;

import standin.contacts.ContactsProviderStandIn;

/** SOS contacts on the live screen (Me → 紧急联系人): friends, phones from the system contacts, switches. */
public class SosPhoneTest extends ChatTest {
    /**
     * Sign-in phone numbers of the two accounts.
     */
    static final String ME = "13900000001";
    static final String FRIEND = "13900000002";

    @Before
    public void contacts() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsProviderStandIn.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** A contact in the system contacts (number null: none); its contact id. */
    static long addContact(String family, String given, String number) throws Exception {
        // Applied as a single batch; the data rows use a back reference to operation 0, which
        // attaches them to the raw contact inserted first in the same batch.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.FAMILY_NAME, family).withValue(StructuredName.GIVEN_NAME, given).build());
        // Without a number, the contact gets only a name row.
        if (number != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number).build());
        }
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        // The newest contact is the first row when ids are sorted descending, which relies on ids
        // growing with each insert.
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts._ID + " DESC")) {
            c.moveToFirst();
            return c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID));
        }
    }

    /** Makes FRIEND a chat contact of ME (request and acceptance); ME stays signed in with the friend list filled. */
    void befriend() throws Exception {
        // Each user's remark is passed as the chat id. ME sends the request and FRIEND accepts it,
        // then ME signs in last so the session ends as ME with the friend list loaded.
        User friend = signIn(FRIEND);
        User me = signIn(ME);
        EMClient.getInstance().contactManager().addContact(friend.getRemark(), "");
        signIn(FRIEND);
        EMClient.getInstance().contactManager().acceptInvitation(me.getRemark());
        signIn(ME);
        // Waits until the friend list holds exactly the one new contact.
        assertTrue(Screens.await(() -> AccountResolver.getContactList().size() == 1));
    }

    /** The SOS screen as "Me" opens it. */
    static Activity openSos() {
        Activity me = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MyActivity.class));
        // The row is found by its label text, and the label's parent view receives the click.
        for (TextView label : Screens.views(me.getWindow().getDecorView(), TextView.class)) {
            if (label.getText().toString().equals("紧急联系人")) {
                ((View) label.getParent()).performClick();
            }
        }
        Activity sos = Screens.next(me);
        assertEquals(SosPhoneActivity.class, sos.getClass());
        return sos;
    }

    /** Lets the screen's delayed save run and waits until the server's reply replaced the session user. */
    static String awaitSaved(String before) {
        // Advances the main looper by 1.3 s so the screen's delayed save runs, then waits for the
        // server's reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        // Objects.equals allows before to be null, as for a user with no SOS data yet.
        assertTrue(Screens.await(() -> !Objects.equals(before, UserSession.getInstance().getUser().getPhone())));
        return UserSession.getInstance().getUser().getPhone();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean on(Activity a, int id) {
        return ((Switch) a.findViewById(id)).isChecked();
    }

    @Test
    public void friendAndPhoneFromContactsAreSavedSwitchedAndShownAgain() throws Exception {
        befriend();
        long contactId = addContact("张", "三", "138 0000 0009");
        Activity sos = openSos();

        // Slot 1 opens the friend chooser for a result; the first row is chosen and confirmed, and
        // the chooser's result is passed back to the SOS screen.
        sos.findViewById(R.id.view_contactor1).performClick();
        Activity chooser = startForResult(sos);
        tapRow(((ChooseContactList) chooser.findViewById(R.id.contact_list)).getListView(), 0);
        chooser.findViewById(R.id.tv_confirm).performClick();
        returnResult(sos, chooser);
        // Starts from null because this user had no SOS data before.
        String saved = awaitSaved(null);
        String nick = text(sos, R.id.name1);
        // The friend's name is checked only by its 骑友 prefix.
        assertTrue(nick, nick.startsWith("骑友"));

        sos.findViewById(R.id.view_contactor4).performClick();
        Activity phone = startForResult(sos);
        // The contact-book icon starts ACTION_PICK, and the contact's URI is returned as a picker
        // would return it.
        phone.findViewById(R.id.iv_contact_book_icon).performClick();
        Intent pick = shadowOf(phone).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(phone).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
        assertEquals("张三", text(phone, R.id.et_name));
        // The spaces in "138 0000 0009" are dropped when the number is filled in.
        assertEquals("13800000009", text(phone, R.id.et_phone));
        phone.findViewById(R.id.tv_confirm).performClick();
        returnResult(sos, phone);
        saved = awaitSaved(saved);
        // A newly added phone contact starts switched on.
        assertTrue(on(sos, R.id.sw_contactor4));

        // Each switch click gets its own awaitSaved on the previous JSON, so a second change is
        // not mistaken for the reply to the first.
        sos.findViewById(R.id.sw_contactor1).performClick();
        saved = awaitSaved(saved);
        sos.findViewById(R.id.sw_contactor4).performClick();
        awaitSaved(saved);
        sos.findViewById(R.id.view_contactor1).performClick();
        // Reopening the chooser for slot 1 passes one member in key_group_member.
        assertEquals(1, shadowOf(sos).getNextStartedActivityForResult().intent.getStringArrayListExtra("key_group_member").size());

        // The SOS screen opened after this sign-in must still show both slots and the final switch
        // states.
        signIn(ME);
        Activity again = openSos();
        assertEquals(nick, text(again, R.id.name1));
        // Slot 1 started off and was clicked once, so it ends on; slot 4 started on and was
        // clicked once, so it ends off.
        assertTrue(on(again, R.id.sw_contactor1));
        assertEquals("张三", text(again, R.id.name4));
        assertEquals("13800000009", text(again, R.id.phone4));
        assertFalse(on(again, R.id.sw_contactor4));
    }
}
