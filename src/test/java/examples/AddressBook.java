package examples;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.contacts.ContactsProviderStandIn;

/**
 * The phone's address book for examples and tests: installs the contacts provider stand-in and puts
 * contacts in it the way the phone's own Contacts app would, through ContactsContract operations.
 */
public final class AddressBook {
    public final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    public static AddressBook install() {
        return install(ContactsProviderStandIn.class);
    }

    public static AddressBook install(Class<? extends ContactsProviderStandIn> provider) {
        Robolectric.setupContentProvider(provider, ContactsProviderStandIn.AUTHORITY);
        return new AddressBook();
    }

    /** A Data row: its mimetype and column/value pairs. */
    public static ContentValues row(String mimetype, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            if (value instanceof byte[]) {
                values.put((String) columnsAndValues[i], (byte[]) value);
            } else {
                values.put((String) columnsAndValues[i], String.valueOf(value));
            }
        }
        return values;
    }

    public static ContentValues name(String given, String family) {
        return row(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data2", given, "data3", family);
    }

    public static ContentValues phone(String number, int type) {
        return row(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", number, "data2", type);
    }

    /** Adds a raw contact of the account (null type and name: the phone itself) with rows; its id. */
    public long add(String accountType, String accountName, ContentValues... rows) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName).build());
        for (ContentValues row : rows) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValues(row).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).build());
        }
        try {
            ContentProviderResult[] results = cr.applyBatch(ContactsContract.AUTHORITY, ops);
            return ContentUris.parseId(results[0].uri);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a raw contact of the phone itself and returns its contact's id. */
    public String addLocal(ContentValues... rows) {
        return contactOf(add(null, null, rows));
    }

    public String contactOf(long rawContactId) {
        try (Cursor c = cr.query(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                new String[]{ContactsContract.RawContacts.CONTACT_ID}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Sets the raw contact's full-size photo, as the Contacts app's photo editor does. */
    public void writePhoto(long rawContactId, byte[] photo) throws java.io.IOException {
        android.net.Uri uri = android.net.Uri.withAppendedPath(ContentUris.withAppendedId(
                ContactsContract.RawContacts.CONTENT_URI, rawContactId), ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
        try (android.content.res.AssetFileDescriptor fd = cr.openAssetFileDescriptor(uri, "rw");
             java.io.OutputStream out = fd.createOutputStream()) {
            out.write(photo);
        }
    }

    /** Hides the account's contacts that are in no group (Settings.UNGROUPED_VISIBLE = 0). */
    public void hideUngrouped(String accountType, String accountName) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Settings.ACCOUNT_TYPE, accountType);
        values.put(ContactsContract.Settings.ACCOUNT_NAME, accountName);
        values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 0);
        cr.insert(ContactsContract.Settings.CONTENT_URI, values);
    }

    /** Makes one contact of two raw contacts, as the user's "join" does. */
    public void join(long rawContactId1, long rawContactId2) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
        values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawContactId1);
        values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawContactId2);
        cr.update(ContactsContract.AggregationExceptions.CONTENT_URI, values, null, null);
    }
}
