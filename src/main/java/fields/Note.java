/*
 * Holds one contact note as an immutable value and converts it between three forms: a map keyed
 * "note", a provider cursor row whose data1 column holds the text, and an insert operation. For
 * the insert, ContactOperations fills a row list that DataRows.insert then wraps with MIMETYPE.
 * Items built from a map carry no dataId, while items read from a cursor carry the row's dataId.
 * equals ignores dataId, so both kinds compare by text alone.
 */
package fields;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import app.contacts.ContactOperations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** One note of a contact. */
public final class Note {
    public static final String MIMETYPE = "vnd.android.cursor.item/note";

    private final String note;
    private final Long dataId;

    public Note(final String note, final Long dataId) {
        // A null note becomes "", so note is never null and equals and hashCode can use it without
        // null checks.
        this.note = note != null ? note : "";
        this.dataId = dataId;
    }

    public final String getNote() {
        return note;
    }

    public final Long getDataId() {
        return dataId;
    }

    /** Inserts this item as a Data row of rawContactId, or of the raw contact inserted at rawBackRef. */
    public final ContentProviderOperation toInsertOperation(final Long rawContactId, final int rawBackRef,
                                                            final boolean yieldAllowed) {
        final ArrayList<ContentValues> rows = new ArrayList<>();
        ContactOperations.instance.addNoteRow(this, rows);
        return DataRows.insert(rows, MIMETYPE, rawContactId, rawBackRef, yieldAllowed);
    }

    /** Default-argument form: bit 0x1 of mask leaves rawContactId out (null). */
    public static ContentProviderOperation toInsertOperation$default(final Note self, final Long rawContactId,
                                                                     final int rawBackRef, final boolean yieldAllowed,
                                                                     final int mask, final Object unused) {
        // Only bit 0x1 of mask is tested: mask 1 or 3 passes null for rawContactId, mask 0 or 2
        // passes the given value, and the trailing Object is never read.
        return self.toInsertOperation((mask & 0x1) != 0 ? null : rawContactId, rawBackRef, yieldAllowed);
    }

    public static Note fromMap(final Map<?, ?> map) {
        return new Note(DataRows.string(map, "note"), null);
    }

    public static Note fromCursor(final Cursor cursor) {
        return new Note(DataRows.string(cursor, "data1"), DataRows.dataId(cursor));
    }

    public final Map<String, Object> toMap() {
        // dataId is left out, so reading this map back with fromMap gives an item whose dataId is
        // null.
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("note", note);
        return map;
    }

    /** Items are equal by content; dataId is not compared. */
    @Override
    public boolean equals(final Object o) {
        return this == o || (o instanceof Note && note.equals(((Note) o).note));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(note);
    }
}
