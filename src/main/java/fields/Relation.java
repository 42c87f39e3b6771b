/*
 * Holds one relation, a person's name with a relation label, and converts it between an item map,
 * a provider cursor row and an insert operation. In maps the label is a label name plus
 * customLabel, resolved by LabelTypes.fromMap. In cursor rows it is the data2 type and data3 text,
 * resolved by RelationLabels. For the insert, ContactOperations fills a row list and
 * DataRows.insert wraps it with MIMETYPE and the target raw contact. equals and hashCode compare
 * name and label but not dataId.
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

import labels.RelationLabel;
import labels.LabelTypes;
import labels.RelationLabels;

/** One vnd.android.cursor.item/relation row of a contact. dataId is the row's _ID when it was read from the provider. */
public final class Relation {
    public static final String MIMETYPE = "vnd.android.cursor.item/relation";

    private final String name;
    private final Label<RelationLabel> label;
    private final Long dataId;

    public Relation(final String name, final Label<RelationLabel> label, final Long dataId) {
        // A null name becomes "", keeping name.equals in equals free of null checks.
        this.name = name != null ? name : "";
        this.label = label;
        this.dataId = dataId;
    }

    public final String getName() {
        return name;
    }

    public final Label<RelationLabel> getLabel() {
        return label;
    }

    public final Long getDataId() {
        return dataId;
    }

    /** Inserts this item as a Data row of rawContactId, or of the raw contact inserted at rawBackRef. */
    public final ContentProviderOperation toInsertOperation(final Long rawContactId, final int rawBackRef,
                                                            final boolean yieldAllowed) {
        final ArrayList<ContentValues> rows = new ArrayList<>();
        ContactOperations.instance.addRelationRow(this, rows);
        return DataRows.insert(rows, MIMETYPE, rawContactId, rawBackRef, yieldAllowed);
    }

    /** Default-argument form: bit 0x1 of mask leaves rawContactId out (null). */
    public static ContentProviderOperation toInsertOperation$default(final Relation self, final Long rawContactId,
                                                                     final int rawBackRef, final boolean yieldAllowed,
                                                                     final int mask, final Object unused) {
        // Only bit 0x1 of mask is tested: mask 1 or 3 passes null for rawContactId, any mask
        // without that bit passes it unchanged, and the trailing Object is unused.
        return self.toInsertOperation((mask & 0x1) != 0 ? null : rawContactId, rawBackRef, yieldAllowed);
    }

    public static Relation fromMap(final Map<?, ?> map) {
        // The fallback is custom rather than a fixed relation. An empty map gives the custom value
        // with an empty custom label, while label "spouse" gives spouse with an empty custom
        // label.
        return new Relation(DataRows.string(map, "name"), LabelTypes.fromMap(RelationLabel.class, map, RelationLabel.custom), null);
    }

    public static Relation fromCursor(final Cursor cursor) {
        // The data2 default 0 is RelationLabel.custom's type, so a row without a listed type
        // becomes custom carrying its data3 text. Type 13 gives sister.
        return new Relation(DataRows.string(cursor, "data1"),
                RelationLabels.instance.fromTypeAndLabel(DataRows.integer(cursor, "data2", 0), DataRows.string(cursor, "data3")),
                DataRows.dataId(cursor));
    }

    public final Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);
        // The name written here is what LabelTypes.fromMap matches against enum names when the map
        // is read back.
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
        if (!(o instanceof Relation)) {
            return false;
        }
        final Relation other = (Relation) o;
        return name.equals(other.name) && Objects.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, label);
    }
}
