// Stand-in for the device's contacts provider (authority "com.android.contacts", the provider behind
// android.provider.ContactsContract): Robolectric has none. A plain provider over an in-memory SQLite
// database with the tables contacts, raw_contacts and data, answering the URIs the app uses:
// contacts (+ /#, /lookup/<key>[/#], /#/display_photo), raw_contacts (+ /#, /#/display_photo),
// data (+ /#, /phones), aggregation_exceptions, settings, and the calls queryDefaultAccount /
// setDefaultAccount. Groups are not kept: a contact is in a visible group (in_visible_group = 1) when one
// of its raw contacts is local or belongs to an account whose settings row doesn't hide ungrouped
// contacts (Settings.UNGROUPED_VISIBLE = 0).
// Each raw contact gets its own contact; AggregationExceptions KEEP_TOGETHER / KEEP_SEPARATE join or
// split them. Display names come from the name row (else organization, phone, email), as on a device.
// Deleting a raw contact of an account marks it deleted (a sync adapter or a local raw contact deletes
// it outright); a contact without raw contacts left is removed. Display photos are files in the cache
// folder; writing one gives the raw contact a photo row. Batches are applied in one transaction.
// Install under Robolectric:
//     Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsProviderStandIn.AUTHORITY);
package standin.contacts;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ContactsProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";

    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String EMAIL = "vnd.android.cursor.item/email_v2";
    private static final String ORGANIZATION = "vnd.android.cursor.item/organization";
    private static final String PHOTO = "vnd.android.cursor.item/photo";

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_LOOKUP = 3;
    private static final int CONTACTS_LOOKUP_ID = 4;
    private static final int CONTACTS_ID_DISPLAY_PHOTO = 5;
    private static final int RAW_CONTACTS = 10;
    private static final int RAW_CONTACTS_ID = 11;
    private static final int RAW_CONTACTS_ID_DISPLAY_PHOTO = 12;
    private static final int DATA = 20;
    private static final int DATA_ID = 21;
    private static final int PHONES = 22;
    private static final int AGGREGATION_EXCEPTIONS = 30;
    private static final int SETTINGS = 40;

    /** in_visible_group of the contact whose _id is the given column. */
    private static final String VISIBLE = "EXISTS (SELECT 1 FROM raw_contacts r LEFT JOIN settings s"
            + " ON s.account_name = r.account_name AND s.account_type = r.account_type"
            + " WHERE r.contact_id = %s AND r.deleted = 0"
            + " AND (r.account_type IS NULL OR s.ungrouped_visible IS NULL OR s.ungrouped_visible != 0))";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "contacts/#/display_photo", CONTACTS_ID_DISPLAY_PHOTO);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#/display_photo", RAW_CONTACTS_ID_DISPLAY_PHOTO);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
        MATCHER.addURI(AUTHORITY, "settings", SETTINGS);
    }

    private SQLiteOpenHelper helper;
    private Account defaultAccount;

    @Override
    public boolean onCreate() {
        // A null database name makes SQLiteOpenHelper keep the database in memory, so every
        // contact, raw contact and setting is lost when this provider instance is gone. The
        // device's contacts provider keeps its database on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                        + " display_name TEXT, starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT,"
                        + " send_to_voicemail INTEGER NOT NULL DEFAULT 0, photo_id INTEGER)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
                        + " starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT,"
                        + " send_to_voicemail INTEGER NOT NULL DEFAULT 0, display_name TEXT,"
                        + " display_name_source INTEGER NOT NULL DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                        + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0");
                for (int i = 1; i <= 15; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL(data.append(")").toString());
                db.execSQL("CREATE TABLE settings (account_name TEXT NOT NULL, account_type TEXT NOT NULL,"
                        + " ungrouped_visible INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (account_name, account_type))");
                db.execSQL("CREATE VIEW view_contacts AS SELECT _id, lookup, display_name, starred, custom_ringtone,"
                        + " send_to_voicemail, photo_id, " + String.format(VISIBLE, "contacts._id") + " AS in_visible_group,"
                        + " EXISTS (SELECT 1 FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                        + " WHERE raw_contacts.contact_id = contacts._id AND raw_contacts.deleted = 0"
                        + " AND data.mimetype = '" + PHONE + "') AS has_phone_number FROM contacts");
                StringBuilder view = new StringBuilder("CREATE VIEW view_data AS SELECT data._id AS _id,"
                        + " data.raw_contact_id AS raw_contact_id, data.mimetype AS mimetype,"
                        + " data.is_primary AS is_primary, data.is_super_primary AS is_super_primary");
                for (int i = 1; i <= 15; i++) {
                    view.append(", data.data").append(i).append(" AS data").append(i);
                }
                db.execSQL(view.append(", raw_contacts.contact_id AS contact_id,"
                        + " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type,"
                        + " contacts.lookup AS lookup, contacts.display_name AS display_name,"
                        + " contacts.starred AS starred, contacts.custom_ringtone AS custom_ringtone,"
                        + " contacts.send_to_voicemail AS send_to_voicemail, contacts.photo_id AS photo_id, "
                        + String.format(VISIBLE, "raw_contacts.contact_id") + " AS in_visible_group"
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                        + " JOIN contacts ON raw_contacts.contact_id = contacts._id"
                        + " WHERE raw_contacts.deleted = 0").toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    // ---- query ----

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACTS_ID:
                return db.query("view_contacts", projection, and("_id = ?", selection),
                        args(uri.getLastPathSegment(), selectionArgs), null, null, sortOrder);
            case CONTACTS_LOOKUP:
                return db.query("view_contacts", projection, and("lookup = ?", selection),
                        args(uri.getPathSegments().get(2), selectionArgs), null, null, sortOrder);
            case CONTACTS_LOOKUP_ID: {
                // The id wins when the lookup key has changed since the link was made.
                String id = String.valueOf(contactIdForLookup(db, uri.getPathSegments().get(2),
                        Long.parseLong(uri.getLastPathSegment())));
                return db.query("view_contacts", projection, and("_id = ?", selection),
                        args(id, selectionArgs), null, null, sortOrder);
            }
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case RAW_CONTACTS_ID:
                return db.query("raw_contacts", projection, and("_id = ?", selection),
                        args(uri.getLastPathSegment(), selectionArgs), null, null, sortOrder);
            case DATA:
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA_ID:
                return db.query("view_data", projection, and("_id = ?", selection),
                        args(uri.getLastPathSegment(), selectionArgs), null, null, sortOrder);
            case PHONES:
                return db.query("view_data", projection, and("mimetype = ?", selection),
                        args(PHONE, selectionArgs), null, null, sortOrder);
            case SETTINGS:
                return db.query("settings", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return "vnd.android.cursor.dir/contact";
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                return "vnd.android.cursor.item/contact";
            case RAW_CONTACTS:
                return "vnd.android.cursor.dir/raw_contact";
            case RAW_CONTACTS_ID:
                return "vnd.android.cursor.item/raw_contact";
            case DATA:
                return "vnd.android.cursor.dir/data";
            case PHONES:
                return "vnd.android.cursor.dir/phone_v2";
            case DATA_ID: {
                try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT mimetype FROM data WHERE _id = ?",
                        new String[]{uri.getLastPathSegment()})) {
                    return c.moveToFirst() ? c.getString(0) : null;
                }
            }
            case CONTACTS_ID_DISPLAY_PHOTO:
            case RAW_CONTACTS_ID_DISPLAY_PHOTO:
                return "image/jpeg";
            default:
                return null;
        }
    }

    // ---- insert ----

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = values != null ? new ContentValues(values) : new ContentValues();
        db.beginTransaction();
        try {
            Uri result;
            switch (MATCHER.match(uri)) {
                case RAW_CONTACTS: {
                    v.remove("_id");
                    v.remove("contact_id");
                    v.remove("display_name");
                    v.remove("display_name_source");
                    ContentValues contact = new ContentValues();
                    contact.putNull("lookup");
                    // Every inserted raw contact gets a brand-new contact. The device provider
                    // instead aggregates new raw contacts automatically with similar contacts, for
                    // example by matching names. Here two raw contacts with the same name stay two
                    // contacts until a KEEP_TOGETHER exception joins them.
                    long contactId = db.insertOrThrow("contacts", null, contact);
                    v.put("contact_id", contactId);
                    long rawId = db.insertOrThrow("raw_contacts", null, v);
                    refreshContact(db, contactId);
                    result = ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/raw_contacts"), rawId);
                    break;
                }
                case DATA:
                case PHONES: {
                    v.remove("_id");
                    if (MATCHER.match(uri) == PHONES) {
                        v.put("mimetype", PHONE);
                    }
                    Long rawId = v.getAsLong("raw_contact_id");
                    if (rawId == null || v.getAsString("mimetype") == null) {
                        throw new IllegalArgumentException("raw_contact_id and mimetype are required");
                    }
                    Long contactId = contactOfRaw(db, rawId);
                    if (contactId == null) {
                        throw new IllegalArgumentException("No raw contact " + rawId);
                    }
                    long dataId = db.insertOrThrow("data", null, v);
                    refreshRawContact(db, rawId);
                    refreshContact(db, contactId);
                    result = ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/data"), dataId);
                    break;
                }
                case SETTINGS:
                    db.insertWithOnConflict("settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                    result = uri;
                    break;
                default:
                    throw new UnsupportedOperationException("Insert not supported on " + uri);
            }
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    // ---- update ----

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        db.beginTransaction();
        try {
            int count;
            switch (MATCHER.match(uri)) {
                case CONTACTS:
                case CONTACTS_ID: {
                    if (MATCHER.match(uri) == CONTACTS_ID) {
                        selection = and("_id = ?", selection);
                        selectionArgs = args(uri.getLastPathSegment(), selectionArgs);
                    }
                    ContentValues settings = new ContentValues();
                    for (String key : new String[]{"starred", "custom_ringtone", "send_to_voicemail"}) {
                        if (v.containsKey(key)) {
                            settings.put(key, v.getAsString(key));
                        }
                    }
                    List<Long> contactIds = ids(db, "view_contacts", "_id", selection, selectionArgs);
                    for (long contactId : contactIds) {
                        if (settings.size() > 0) {
                            // The settings of a contact are those of its raw contacts.
                            db.update("raw_contacts", settings, "contact_id = ? AND deleted = 0",
                                    new String[]{String.valueOf(contactId)});
                        }
                        refreshContact(db, contactId);
                    }
                    count = contactIds.size();
                    break;
                }
                case RAW_CONTACTS:
                case RAW_CONTACTS_ID: {
                    if (MATCHER.match(uri) == RAW_CONTACTS_ID) {
                        selection = and("_id = ?", selection);
                        selectionArgs = args(uri.getLastPathSegment(), selectionArgs);
                    }
                    v.remove("_id");
                    v.remove("contact_id");
                    v.remove("display_name");
                    v.remove("display_name_source");
                    List<Long> rawIds = ids(db, "raw_contacts", "_id", selection, selectionArgs);
                    Set<Long> contactIds = new LinkedHashSet<>();
                    for (long rawId : rawIds) {
                        if (v.size() > 0) {
                            db.update("raw_contacts", v, "_id = ?", new String[]{String.valueOf(rawId)});
                        }
                        Long contactId = contactOfRaw(db, rawId);
                        if (contactId != null) {
                            contactIds.add(contactId);
                        }
                    }
                    for (long contactId : contactIds) {
                        refreshContact(db, contactId);
                    }
                    count = rawIds.size();
                    break;
                }
                case DATA:
                case DATA_ID:
                case PHONES: {
                    int match = MATCHER.match(uri);
                    if (match == DATA_ID) {
                        selection = and("_id = ?", selection);
                        selectionArgs = args(uri.getLastPathSegment(), selectionArgs);
                    } else if (match == PHONES) {
                        selection = and("mimetype = ?", selection);
                        selectionArgs = args(PHONE, selectionArgs);
                    }
                    v.remove("_id");
                    List<Long> dataIds = ids(db, "view_data", "_id", selection, selectionArgs);
                    Set<Long> rawIds = new LinkedHashSet<>(ids(db, "view_data", "raw_contact_id", selection, selectionArgs));
                    for (long dataId : dataIds) {
                        db.update("data", v, "_id = ?", new String[]{String.valueOf(dataId)});
                    }
                    refreshRawContacts(db, rawIds);
                    count = dataIds.size();
                    break;
                }
                case AGGREGATION_EXCEPTIONS:
                    // The exception is applied once, at the moment of the update, and is not
                    // stored. Later edits therefore never re-aggregate, and a query on
                    // aggregation_exceptions falls to the default case and throws. The device
                    // provider keeps these rows in its own table and honours them on every later
                    // aggregation.
                    count = aggregate(db, v);
                    break;
                case SETTINGS:
                    count = db.update("settings", v, selection, selectionArgs);
                    break;
                default:
                    throw new UnsupportedOperationException("Update not supported on " + uri);
            }
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /** AggregationExceptions: type 1 (KEEP_TOGETHER) joins the two raw contacts' contacts, 2 splits them. */
    private int aggregate(SQLiteDatabase db, ContentValues v) {
        Integer type = v.getAsInteger("type");
        Long raw1 = v.getAsLong("raw_contact_id1");
        Long raw2 = v.getAsLong("raw_contact_id2");
        if (type == null || raw1 == null || raw2 == null) {
            throw new IllegalArgumentException("type, raw_contact_id1 and raw_contact_id2 are required");
        }
        Long contact1 = contactOfRaw(db, raw1);
        Long contact2 = contactOfRaw(db, raw2);
        if (contact1 == null || contact2 == null) {
            return 0;
        }
        if (type == 1 && !contact1.equals(contact2)) {
            ContentValues move = new ContentValues();
            move.put("contact_id", contact1);
            db.update("raw_contacts", move, "contact_id = ?", new String[]{String.valueOf(contact2)});
            refreshContact(db, contact1);
            refreshContact(db, contact2);
        } else if (type == 2 && contact1.equals(contact2)) {
            ContentValues contact = new ContentValues();
            contact.putNull("lookup");
            ContentValues move = new ContentValues();
            move.put("contact_id", db.insertOrThrow("contacts", null, contact));
            db.update("raw_contacts", move, "_id = ?", new String[]{String.valueOf(raw2)});
            refreshContact(db, contact1);
            refreshContact(db, move.getAsLong("contact_id"));
        }
        return 1;
    }

    // ---- delete ----

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean syncAdapter = "true".equalsIgnoreCase(uri.getQueryParameter("caller_is_syncadapter"));
        db.beginTransaction();
        try {
            int count;
            switch (MATCHER.match(uri)) {
                case CONTACTS:
                case CONTACTS_ID:
                case CONTACTS_LOOKUP_ID: {
                    int match = MATCHER.match(uri);
                    if (match != CONTACTS) {
                        selection = and("_id = ?", selection);
                        selectionArgs = args(uri.getLastPathSegment(), selectionArgs);
                    }
                    List<Long> contactIds = ids(db, "view_contacts", "_id", selection, selectionArgs);
                    for (long contactId : contactIds) {
                        for (long rawId : ids(db, "raw_contacts", "_id", "contact_id = ? AND deleted = 0",
                                new String[]{String.valueOf(contactId)})) {
                            deleteRawContact(db, rawId, syncAdapter);
                        }
                        refreshContact(db, contactId);
                    }
                    count = contactIds.size();
                    break;
                }
                case RAW_CONTACTS:
                case RAW_CONTACTS_ID: {
                    if (MATCHER.match(uri) == RAW_CONTACTS_ID) {
                        selection = and("_id = ?", selection);
                        selectionArgs = args(uri.getLastPathSegment(), selectionArgs);
                    }
                    List<Long> rawIds = ids(db, "raw_contacts", "_id", selection, selectionArgs);
                    Set<Long> contactIds = new LinkedHashSet<>();
                    for (long rawId : rawIds) {
                        Long contactId = contactOfRaw(db, rawId);
                        if (contactId != null) {
                            contactIds.add(contactId);
                        }
                        deleteRawContact(db, rawId, syncAdapter);
                    }
                    for (long contactId : contactIds) {
                        refreshContact(db, contactId);
                    }
                    count = rawIds.size();
                    break;
                }
                case DATA:
                case DATA_ID:
                case PHONES: {
                    int match = MATCHER.match(uri);
                    if (match == DATA_ID) {
                        selection = and("_id = ?", selection);
                        selectionArgs = args(uri.getLastPathSegment(), selectionArgs);
                    } else if (match == PHONES) {
                        selection = and("mimetype = ?", selection);
                        selectionArgs = args(PHONE, selectionArgs);
                    }
                    List<Long> dataIds = ids(db, "view_data", "_id", selection, selectionArgs);
                    Set<Long> rawIds = new LinkedHashSet<>(ids(db, "view_data", "raw_contact_id", selection, selectionArgs));
                    for (long dataId : dataIds) {
                        db.delete("data", "_id = ?", new String[]{String.valueOf(dataId)});
                    }
                    refreshRawContacts(db, rawIds);
                    count = dataIds.size();
                    break;
                }
                case RAW_CONTACTS_ID_DISPLAY_PHOTO:
                    count = photoFile(Long.parseLong(uri.getPathSegments().get(1))).delete() ? 1 : 0;
                    break;
                default:
                    throw new UnsupportedOperationException("Delete not supported on " + uri);
            }
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /** A local raw contact, or any raw contact for a sync adapter, goes; others are marked deleted. */
    private void deleteRawContact(SQLiteDatabase db, long rawId, boolean syncAdapter) {
        String[] id = {String.valueOf(rawId)};
        boolean local;
        try (Cursor c = db.rawQuery("SELECT account_type FROM raw_contacts WHERE _id = ?", id)) {
            local = c.moveToFirst() && c.isNull(0);
        }
        if (syncAdapter || local) {
            db.delete("data", "raw_contact_id = ?", id);
            db.delete("raw_contacts", "_id = ?", id);
            photoFile(rawId).delete();
        } else {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            db.update("raw_contacts", deleted, "_id = ?", id);
        }
    }

    // ---- batches, calls, photos ----

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("queryDefaultAccount".equals(method)) {
            Bundle result = new Bundle();
            // The default account lives only in this instance's field and is null until
            // setDefaultAccount runs. The device provider keeps its default account across
            // restarts.
            result.putParcelable("key_default_account", defaultAccount);
            return result;
        }
        if ("setDefaultAccount".equals(method)) {
            String name = extras != null ? extras.getString("account_name") : null;
            String type = extras != null ? extras.getString("account_type") : null;
            defaultAccount = name != null && type != null ? new Account(name, type) : null;
            return null;
        }
        return super.call(method, arg, extras);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS_ID_DISPLAY_PHOTO: {
                long rawId = Long.parseLong(uri.getPathSegments().get(1));
                File file = photoFile(rawId);
                if (!mode.contains("w")) {
                    if (!file.exists()) {
                        throw new FileNotFoundException("No photo for raw contact " + rawId);
                    }
                    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                }
                Long contactId = contactOfRaw(db, rawId);
                if (contactId == null) {
                    throw new FileNotFoundException("No raw contact " + rawId);
                }
                // A write replaces the photo, and the raw contact gets a photo row pointing at it.
                file.getParentFile().mkdirs();
                file.delete();
                if (ids(db, "data", "_id", "raw_contact_id = ? AND mimetype = ?",
                        new String[]{String.valueOf(rawId), PHOTO}).isEmpty()) {
                    ContentValues row = new ContentValues();
                    row.put("raw_contact_id", rawId);
                    row.put("mimetype", PHOTO);
                    // data14 holds the raw contact id, because photoFile names files by that id;
                    // for example, raw contact 12 writes 12.jpg. The device provider assigns its
                    // own photo file ids, scales the image and stores a thumbnail in data15. Here
                    // the bytes are kept exactly as written and data15 is never set, so a caller
                    // reading data15 for a thumbnail gets null.
                    row.put("data14", rawId);
                    db.insertOrThrow("data", null, row);
                } else {
                    ContentValues row = new ContentValues();
                    row.put("data14", rawId);
                    db.update("data", row, "raw_contact_id = ? AND mimetype = ?",
                            new String[]{String.valueOf(rawId), PHOTO});
                }
                refreshContact(db, contactId);
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            }
            case CONTACTS_ID_DISPLAY_PHOTO: {
                if (mode.contains("w")) {
                    throw new UnsupportedOperationException("Write the photo of a raw contact instead");
                }
                for (long fileId : ids(db, "view_data", "data14", "contact_id = ? AND mimetype = ? AND data14 IS NOT NULL",
                        new String[]{uri.getPathSegments().get(1), PHOTO})) {
                    File file = photoFile(fileId);
                    if (file.length() > 0) {
                        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    }
                }
                throw new FileNotFoundException("No display photo for " + uri);
            }
            default:
                throw new FileNotFoundException("No files supported for " + uri);
        }
    }

    private File photoFile(long fileId) {
        return new File(new File(getContext().getCacheDir(), "contacts-standin-photos"), fileId + ".jpg");
    }

    // ---- aggregate values ----

    private void refreshRawContacts(SQLiteDatabase db, Set<Long> rawIds) {
        Set<Long> contactIds = new LinkedHashSet<>();
        for (long rawId : rawIds) {
            refreshRawContact(db, rawId);
            Long contactId = contactOfRaw(db, rawId);
            if (contactId != null) {
                contactIds.add(contactId);
            }
        }
        for (long contactId : contactIds) {
            refreshContact(db, contactId);
        }
    }

    /** Fills in the name rows' display name and the raw contact's display name from its rows. */
    private void refreshRawContact(SQLiteDatabase db, long rawId) {
        String[] id = {String.valueOf(rawId)};
        try (Cursor c = db.rawQuery("SELECT _id, data4, data2, data5, data3, data6 FROM data"
                + " WHERE raw_contact_id = ? AND mimetype = '" + NAME + "'", id)) {
            while (c.moveToNext()) {
                String name = displayNameOf(c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5));
                if (name != null) {
                    ContentValues v = new ContentValues();
                    v.put("data1", name);
                    db.update("data", v, "_id = ?", new String[]{c.getString(0)});
                }
            }
        }
        String displayName = null;
        int source = 0;
        // Sources as in ContactsContract.DisplayNameSources, best first.
        String[][] sources = {{NAME, "40"}, {ORGANIZATION, "30"}, {PHONE, "20"}, {EMAIL, "10"}};
        for (String[] s : sources) {
            try (Cursor c = db.rawQuery("SELECT data1 FROM data WHERE raw_contact_id = ? AND mimetype = ?"
                    + " AND data1 IS NOT NULL AND data1 != '' ORDER BY is_super_primary DESC, is_primary DESC, _id",
                    new String[]{id[0], s[0]})) {
                if (c.moveToFirst()) {
                    displayName = c.getString(0);
                    source = Integer.parseInt(s[1]);
                    break;
                }
            }
        }
        ContentValues v = new ContentValues();
        v.put("display_name", displayName);
        v.put("display_name_source", source);
        db.update("raw_contacts", v, "_id = ?", id);
    }

    /** "prefix given middle family, suffix"; family name first without spaces for CJK names. */
    private static String displayNameOf(String prefix, String given, String middle, String family, String suffix) {
        StringBuilder b = new StringBuilder();
        if (isCjk(given) || isCjk(family) || isCjk(middle)) {
            for (String part : new String[]{family, middle, given}) {
                if (!TextUtils.isEmpty(part)) {
                    b.append(part.trim());
                }
            }
        } else {
            for (String part : new String[]{prefix, given, middle, family}) {
                if (!TextUtils.isEmpty(part) && part.trim().length() > 0) {
                    b.append(b.length() > 0 ? " " : "").append(part.trim());
                }
            }
            if (!TextUtils.isEmpty(suffix) && suffix.trim().length() > 0) {
                b.append(b.length() > 0 ? ", " : "").append(suffix.trim());
            }
        }
        return b.length() > 0 ? b.toString() : null;
    }

    private static boolean isCjk(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            Character.UnicodeScript script = Character.UnicodeScript.of(s.charAt(i));
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes a contact from its raw contacts that are not deleted: the best display name, the
     * settings, the photo row and the lookup key; a contact with none left is removed.
     */
    private void refreshContact(SQLiteDatabase db, long contactId) {
        String[] id = {String.valueOf(contactId)};
        try (Cursor c = db.rawQuery("SELECT MIN(_id), MAX(starred), MIN(send_to_voicemail), COUNT(*)"
                + " FROM raw_contacts WHERE contact_id = ? AND deleted = 0", id)) {
            c.moveToFirst();
            if (c.getInt(3) == 0) {
                db.delete("contacts", "_id = ?", id);
                return;
            }
            ContentValues v = new ContentValues();
            // The lookup key here is r followed by the smallest live raw contact id; for example,
            // raw contacts 7 and 9 joined give r7. If raw contact 7 is later deleted, the key
            // becomes r9. The device provider derives lookup keys differently, so keys from this
            // provider will not match keys built by the device. When an old key no longer matches,
            // CONTACTS_LOOKUP_ID falls back to the id in the URI.
            v.put("lookup", "r" + c.getLong(0));
            v.put("starred", c.getInt(1));
            v.put("send_to_voicemail", c.getInt(2));
            try (Cursor n = db.rawQuery("SELECT display_name FROM raw_contacts WHERE contact_id = ? AND deleted = 0"
                    + " ORDER BY display_name_source DESC, _id LIMIT 1", id)) {
                v.put("display_name", n.moveToFirst() ? n.getString(0) : null);
            }
            try (Cursor r = db.rawQuery("SELECT custom_ringtone FROM raw_contacts WHERE contact_id = ? AND deleted = 0"
                    + " AND custom_ringtone IS NOT NULL ORDER BY _id LIMIT 1", id)) {
                v.put("custom_ringtone", r.moveToFirst() ? r.getString(0) : null);
            }
            try (Cursor p = db.rawQuery("SELECT _id FROM view_data WHERE contact_id = ? AND mimetype = '" + PHOTO
                    + "' ORDER BY is_super_primary DESC, _id LIMIT 1", id)) {
                if (p.moveToFirst()) {
                    v.put("photo_id", p.getLong(0));
                } else {
                    v.putNull("photo_id");
                }
            }
            db.update("contacts", v, "_id = ?", id);
        }
    }

    // ---- helpers ----

    private static long contactIdForLookup(SQLiteDatabase db, String lookup, long fallbackId) {
        try (Cursor c = db.rawQuery("SELECT _id FROM contacts WHERE lookup = ?", new String[]{lookup})) {
            return c.moveToFirst() ? c.getLong(0) : fallbackId;
        }
    }

    private static Long contactOfRaw(SQLiteDatabase db, long rawId) {
        try (Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ?",
                new String[]{String.valueOf(rawId)})) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        }
    }

    private static List<Long> ids(SQLiteDatabase db, String table, String column, String selection, String[] args) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query(true, table, new String[]{column}, selection, args, null, null, null, null)) {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    ids.add(c.getLong(0));
                }
            }
        }
        return ids;
    }

    private static String and(String clause, String selection) {
        return TextUtils.isEmpty(selection) ? clause : clause + " AND (" + selection + ")";
    }

    private static String[] args(String first, String[] rest) {
        String[] all = new String[1 + (rest != null ? rest.length : 0)];
        all[0] = first;
        if (rest != null) {
            System.arraycopy(rest, 0, all, 1, rest.length);
        }
        return all;
    }
}
