/*
 * Carries one email address of a contact between channel maps, Data cursor rows and insert
 * operations. fromMap and fromCursor build it, and toMap serialises it. toInsertOperation passes
 * the row list built by ContactOperations.addEmailRow to DataRows.insert.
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

import labels.EmailLabel;
import labels.LabelTypes;
import labels.EmailLabels;

/** One vnd.android.cursor.item/email_v2 row of a contact. dataId is the row's _ID when it was read from the provider. */
public final class Email {
    public static final String MIMETYPE = "vnd.android.cursor.item/email_v2";

    private final String address;
    private final Label<EmailLabel> label;
    private final Long dataId;

    public Email(final String address, final Label<EmailLabel> label, final Long dataId) {
        // A null address becomes the empty string, so address is never null and equals can call
        // address.equals without a null check. A map with no address key therefore yields "".
        this.address = address != null ? address : "";
        this.label = label;
        this.dataId = dataId;
    }

    public final String getAddress() {
        return address;
    }

    public final Label<EmailLabel> getLabel() {
        return label;
    }

    public final Long getDataId() {
        return dataId;
    }

    /** Inserts this item as a Data row of rawContactId, or of the raw contact inserted at rawBackRef. */
    public final ContentProviderOperation toInsertOperation(final Long rawContactId, final int rawBackRef,
                                                            final boolean yieldAllowed) {
        // A fresh list is built on each call. If addEmailRow adds nothing, DataRows.insert inserts
        // a row holding only the mimetype.
        final ArrayList<ContentValues> rows = new ArrayList<>();
        ContactOperations.instance.addEmailRow(this, rows);
        return DataRows.insert(rows, MIMETYPE, rawContactId, rawBackRef, yieldAllowed);
    }

    /** Default-argument form: bit 0x1 of mask leaves rawContactId out (null). */
    public static ContentProviderOperation toInsertOperation$default(final Email self, final Long rawContactId,
                                                                     final int rawBackRef, final boolean yieldAllowed,
                                                                     final int mask, final Object unused) {
        // Example: mask 1 with rawContactId 7 passes null, so raw_contact_id comes from the back
        // reference at rawBackRef; mask 0 passes 7 through.
        return self.toInsertOperation((mask & 0x1) != 0 ? null : rawContactId, rawBackRef, yieldAllowed);
    }

    public static Email fromMap(final Map<?, ?> map) {
        // Map items get no dataId. EmailLabel.home is the default handed to LabelTypes.fromMap.
        return new Email(DataRows.string(map, "address"), LabelTypes.fromMap(EmailLabel.class, map, EmailLabel.home), null);
    }

    public static Email fromCursor(final Cursor cursor) {
        // data1 is the address, data2 the type (0 when the column is absent or NULL) and data3 the
        // custom label, as in the Email data kind.
        return new Email(DataRows.string(cursor, "data1"),
                EmailLabels.instance.fromTypeAndLabel(DataRows.integer(cursor, "data2", 0), DataRows.string(cursor, "data3")),
                DataRows.dataId(cursor));
    }

    public final Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("address", address);
        // label must be non-null here. The enum name and the custom text go under separate keys.
        map.put("label", label.getValue().name());
        map.put("customLabel", label.getCustomLabel());
        return map;
    }

    /** Items are equal by content; dataId is not compared. */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Email)) {
            return false;
        }
        final Email other = (Email) o;
        return address.equals(other.address) && Objects.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        // Covers the same two fields as equals, so equal emails hash alike.
        return Objects.hash(address, label);
    }
}
