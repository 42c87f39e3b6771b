/*
 * Holds one instant-messaging handle with its service label and converts it between an item map, a
 * provider cursor row and an insert operation. In maps the label is a label name plus customLabel,
 * resolved by LabelTypes.fromMap. In cursor rows the service comes from data5 and the custom text
 * from data6, resolved by SocialMediaLabels. ContactOperations fills the row list for an insert
 * and DataRows.insert wraps it with MIMETYPE. equals and hashCode use userName and label and
 * ignore dataId.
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

import labels.SocialMediaLabel;
import labels.LabelTypes;
import labels.SocialMediaLabels;

/** One vnd.android.cursor.item/im row of a contact. dataId is the row's _ID when it was read from the provider. */
public final class SocialMedia {
    public static final String MIMETYPE = "vnd.android.cursor.item/im";

    private final String userName;
    private final Label<SocialMediaLabel> label;
    private final Long dataId;

    public SocialMedia(final String userName, final Label<SocialMediaLabel> label, final Long dataId) {
        // A null userName becomes "", which equals needs when it calls userName.equals.
        this.userName = userName != null ? userName : "";
        this.label = label;
        this.dataId = dataId;
    }

    public final String getUserName() {
        return userName;
    }

    public final Label<SocialMediaLabel> getLabel() {
        return label;
    }

    public final Long getDataId() {
        return dataId;
    }

    /** Inserts this item as a Data row of rawContactId, or of the raw contact inserted at rawBackRef. */
    public final ContentProviderOperation toInsertOperation(final Long rawContactId, final int rawBackRef,
                                                            final boolean yieldAllowed) {
        final ArrayList<ContentValues> rows = new ArrayList<>();
        ContactOperations.instance.addImRow(this, rows);
        return DataRows.insert(rows, MIMETYPE, rawContactId, rawBackRef, yieldAllowed);
    }

    /** Default-argument form: bit 0x1 of mask leaves rawContactId out (null). */
    public static ContentProviderOperation toInsertOperation$default(final SocialMedia self, final Long rawContactId,
                                                                     final int rawBackRef, final boolean yieldAllowed,
                                                                     final int mask, final Object unused) {
        // Only bit 0x1 of mask is tested: mask 1 makes rawContactId null, mask 0 keeps it, and the
        // trailing Object is never read.
        return self.toInsertOperation((mask & 0x1) != 0 ? null : rawContactId, rawBackRef, yieldAllowed);
    }

    public static SocialMedia fromMap(final Map<?, ?> map) {
        // The fallback is custom. An empty map gives the custom value with an empty custom label,
        // and label "skype" gives skype.
        return new SocialMedia(DataRows.string(map, "userName"), LabelTypes.fromMap(SocialMediaLabel.class, map, SocialMediaLabel.custom), null);
    }

    public static SocialMedia fromCursor(final Cursor cursor) {
        // Unlike the other items, the type is read from data5 and the text from data6, and the
        // default is -1, not 0. Type 0 belongs to aim, so a default of 0 would turn a row without
        // a type into aim. With -1 it falls through to custom carrying data6, and type 3 gives
        // skype.
        return new SocialMedia(DataRows.string(cursor, "data1"),
                SocialMediaLabels.instance.fromTypeAndLabel(DataRows.integer(cursor, "data5", -1), DataRows.string(cursor, "data6")),
                DataRows.dataId(cursor));
    }

    public final Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("userName", userName);
        // Writes the enum name, which LabelTypes.fromMap matches by name when the map is read
        // back.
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
        if (!(o instanceof SocialMedia)) {
            return false;
        }
        final SocialMedia other = (SocialMedia) o;
        return userName.equals(other.userName) && Objects.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userName, label);
    }
}
