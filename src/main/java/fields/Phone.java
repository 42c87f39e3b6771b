/*
 * Holds one phone number with its label and converts it between an item map, a provider cursor row
 * and an insert operation. In maps the label travels as a label name plus customLabel, read
 * through LabelTypes.fromMap. On the cursor side it travels as the data2 type and data3 label
 * columns, resolved through PhoneLabels. Insertion lets ContactOperations fill a row list, then
 * DataRows.insert adds MIMETYPE and the target raw contact. equals and hashCode use number and
 * label only, so items with the same content are equal whatever their dataId.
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

import labels.PhoneLabel;
import labels.LabelTypes;
import labels.PhoneLabels;

/** One vnd.android.cursor.item/phone_v2 row of a contact. dataId is the row's _ID when it was read from the provider. */
public final class Phone {
    public static final String MIMETYPE = "vnd.android.cursor.item/phone_v2";

    private final String number;
    private final Label<PhoneLabel> label;
    private final Long dataId;

    public Phone(final String number, final Label<PhoneLabel> label, final Long dataId) {
        // A null number becomes "", which equals relies on when it calls number.equals.
        this.number = number != null ? number : "";
        this.label = label;
        this.dataId = dataId;
    }

    public final String getNumber() {
        return number;
    }

    public final Label<PhoneLabel> getLabel() {
        return label;
    }

    public final Long getDataId() {
        return dataId;
    }

    /** Inserts this item as a Data row of rawContactId, or of the raw contact inserted at rawBackRef. */
    public final ContentProviderOperation toInsertOperation(final Long rawContactId, final int rawBackRef,
                                                            final boolean yieldAllowed) {
        final ArrayList<ContentValues> rows = new ArrayList<>();
        ContactOperations.instance.addPhoneRow(this, rows);
        return DataRows.insert(rows, MIMETYPE, rawContactId, rawBackRef, yieldAllowed);
    }

    /** Default-argument form: bit 0x1 of mask leaves rawContactId out (null). */
    public static ContentProviderOperation toInsertOperation$default(final Phone self, final Long rawContactId,
                                                                     final int rawBackRef, final boolean yieldAllowed,
                                                                     final int mask, final Object unused) {
        // Only bit 0x1 of mask is tested: mask 1 passes null for rawContactId, mask 0 passes the
        // given value, and the trailing Object is ignored.
        return self.toInsertOperation((mask & 0x1) != 0 ? null : rawContactId, rawBackRef, yieldAllowed);
    }

    public static Phone fromMap(final Map<?, ?> map) {
        // The fallback is mobile. An empty map gives mobile with no custom label, and label
        // "faxWork" gives faxWork. A missing label with customLabel "Boat" gives the custom value
        // carrying "Boat".
        return new Phone(DataRows.string(map, "number"), LabelTypes.fromMap(PhoneLabel.class, map, PhoneLabel.mobile), null);
    }

    public static Phone fromCursor(final Cursor cursor) {
        // The default 0 for data2 is PhoneLabel.custom's type, so it yields the custom value
        // carrying data3. An unlisted type such as 42 does the same, and type 17 gives workMobile.
        return new Phone(DataRows.string(cursor, "data1"),
                PhoneLabels.instance.fromTypeAndLabel(DataRows.integer(cursor, "data2", 0), DataRows.string(cursor, "data3")),
                DataRows.dataId(cursor));
    }

    public final Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("number", number);
        // The enum name is written because LabelTypes.fromMap matches the "label" entry by name
        // when the map is read back.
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
        if (!(o instanceof Phone)) {
            return false;
        }
        final Phone other = (Phone) o;
        return number.equals(other.number) && Objects.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, label);
    }
}
