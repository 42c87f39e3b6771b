/*
 * Carries a contact's structured name between channel maps, Data cursor rows and batch operations.
 * fromMap and fromCursor build it, and toMap serialises it. Both operation builders get the row
 * from ContactOperations.addNameRow and hand it to DataRows.insert. One ties the row to a raw
 * contact inserted earlier in the same batch; the other replaces an existing raw contact's name.
 * It keeps no Data row id.
 */
package fields;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import app.contacts.ContactOperations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The structured name of a contact. */
public final class Name {
    public static final String MIMETYPE = "vnd.android.cursor.item/name";

    /**
     * Every part may be null, since fromMap and fromCursor leave missing values null.
     */
    private final String prefix;
    private final String givenName;
    private final String middleName;
    private final String familyName;
    private final String suffix;
    private final String phoneticGivenName;
    private final String phoneticMiddleName;
    private final String phoneticFamilyName;

    public Name(final String prefix, final String givenName, final String middleName, final String familyName,
                final String suffix, final String phoneticGivenName, final String phoneticMiddleName,
                final String phoneticFamilyName) {
        this.prefix = prefix;
        this.givenName = givenName;
        this.middleName = middleName;
        this.familyName = familyName;
        this.suffix = suffix;
        this.phoneticGivenName = phoneticGivenName;
        this.phoneticMiddleName = phoneticMiddleName;
        this.phoneticFamilyName = phoneticFamilyName;
    }

    public final String getPrefix() {
        return prefix;
    }

    public final String getGivenName() {
        return givenName;
    }

    public final String getMiddleName() {
        return middleName;
    }

    public final String getFamilyName() {
        return familyName;
    }

    public final String getSuffix() {
        return suffix;
    }

    public final String getPhoneticGivenName() {
        return phoneticGivenName;
    }

    public final String getPhoneticMiddleName() {
        return phoneticMiddleName;
    }

    public final String getPhoneticFamilyName() {
        return phoneticFamilyName;
    }

    /**
     * The insert of the name row for the raw contact inserted at rawBackRef; empty when every part
     * is blank.
     */
    public final List<ContentProviderOperation> toInsertOperations(final int rawBackRef, final boolean yieldAllowed) {
        // The result holds zero or one operation. rawContactId is passed as null, so the row is
        // always tied to the raw contact through the back reference rawBackRef.
        final List<ContentProviderOperation> ops = new ArrayList<>();
        final ArrayList<ContentValues> rows = new ArrayList<>();
        ContactOperations.instance.addNameRow(this, rows);
        if (!rows.isEmpty()) {
            ops.add(DataRows.insert(rows, MIMETYPE, null, rawBackRef, yieldAllowed));
        }
        return ops;
    }

    /** Replaces the raw contact's name: its name rows are deleted, then this name is inserted. */
    public final List<ContentProviderOperation> toUpdateOperations(final long rawContactId) {
        final List<ContentProviderOperation> ops = new ArrayList<>();
        // The delete comes first because a batch runs in order and this selection matches every
        // name row of the raw contact. Placed after the insert, it would remove the new row too.
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection("raw_contact_id = ? AND mimetype = ?",
                        new String[]{String.valueOf(rawContactId), MIMETYPE})
                .build());
        final ArrayList<ContentValues> rows = new ArrayList<>();
        ContactOperations.instance.addNameRow(this, rows);
        // When no row is built, the list holds only the delete, which leaves the raw contact with
        // no name row.
        if (!rows.isEmpty()) {
            // rawContactId is given, so DataRows.insert ignores the back-reference index 0; yield
            // is not allowed on this operation.
            ops.add(DataRows.insert(rows, MIMETYPE, rawContactId, 0, false));
        }
        return ops;
    }

    public static Name fromMap(final Map<?, ?> map) {
        return new Name(DataRows.string(map, "prefix"), DataRows.string(map, "givenName"),
                DataRows.string(map, "middleName"), DataRows.string(map, "familyName"),
                DataRows.string(map, "suffix"), DataRows.string(map, "phoneticGivenName"),
                DataRows.string(map, "phoneticMiddleName"), DataRows.string(map, "phoneticFamilyName"));
    }

    public static Name fromCursor(final Cursor cursor) {
        // Columns follow StructuredName: data4 prefix, data2 given, data5 middle, data3 family,
        // data6 suffix, and data7 to data9 the phonetic given, middle and family names.
        return new Name(DataRows.string(cursor, "data4"), DataRows.string(cursor, "data2"),
                DataRows.string(cursor, "data5"), DataRows.string(cursor, "data3"),
                DataRows.string(cursor, "data6"), DataRows.string(cursor, "data7"),
                DataRows.string(cursor, "data8"), DataRows.string(cursor, "data9"));
    }

    public final Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        // All eight keys are put even when their values are null.
        map.put("prefix", prefix);
        map.put("givenName", givenName);
        map.put("middleName", middleName);
        map.put("familyName", familyName);
        map.put("suffix", suffix);
        map.put("phoneticGivenName", phoneticGivenName);
        map.put("phoneticMiddleName", phoneticMiddleName);
        map.put("phoneticFamilyName", phoneticFamilyName);
        return map;
    }
}
