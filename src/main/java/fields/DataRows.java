package fields;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.List;
import java.util.Map;

/** Helpers shared by the field classes: map and cursor reads, and the Data insert builder. */
public final class DataRows {
    private DataRows() {
    }

    /**
     * Inserts the first of rows (built by ContactOperations' add*Row) into Data. The raw contact is
     * rawContactId when given, else the result of the operation at rawBackRef in the same batch.
     * When the add*Row method skipped the item, the row carries only its mimetype.
     */
    public static ContentProviderOperation insert(final List<ContentValues> rows, final String mimetype,
                                                  final Long rawContactId, final int rawBackRef,
                                                  final boolean yieldAllowed) {
        final ContentValues values;
        if (rows.isEmpty()) {
            values = new ContentValues();
            values.put("mimetype", mimetype);
        } else {
            values = rows.get(0);
        }
        final ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values);
        if (rawContactId != null) {
            builder.withValue("raw_contact_id", rawContactId);
        } else {
            builder.withValueBackReference("raw_contact_id", rawBackRef);
        }
        return builder.withYieldAllowed(yieldAllowed).build();
    }

    /** Deletes the Data row with the given _ID. */
    public static ContentProviderOperation deleteById(final long dataId) {
        return ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection("_id = ?", new String[]{String.valueOf(dataId)})
                .build();
    }

    public static String string(final Map<?, ?> map, final String key) {
        final Object value = map.get(key);
        return value instanceof String ? (String) value : null;
    }

    public static String stringOrEmpty(final Map<?, ?> map, final String key) {
        final String value = string(map, key);
        return value != null ? value : "";
    }

    public static Integer integer(final Map<?, ?> map, final String key) {
        final Object value = map.get(key);
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
    }

    public static String string(final Cursor cursor, final String column) {
        final int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : null;
    }

    public static String stringOrEmpty(final Cursor cursor, final String column) {
        final String value = string(cursor, column);
        return value != null ? value : "";
    }

    public static int integer(final Cursor cursor, final String column, final int fallback) {
        final int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? cursor.getInt(index) : fallback;
    }

    /** The Data row's _ID, or null when the cursor has none. */
    public static Long dataId(final Cursor cursor) {
        final int index = cursor.getColumnIndex("_id");
        return index >= 0 && !cursor.isNull(index) ? Long.valueOf(cursor.getLong(index)) : null;
    }
}
