/*
 * Holds one website address with its label and converts it between an item map, a provider cursor
 * row and an insert operation. In maps the label is a label name plus customLabel, resolved by
 * LabelTypes.fromMap. In cursor rows it is the data2 type and data3 text, resolved by
 * WebsiteLabels. An insert lets ContactOperations fill a row list, then DataRows.insert adds
 * MIMETYPE and the target raw contact. equals and hashCode compare url and label only, so the same
 * content with different dataIds is equal.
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

import labels.WebsiteLabel;
import labels.LabelTypes;
import labels.WebsiteLabels;

/** One vnd.android.cursor.item/website row of a contact. dataId is the row's _ID when it was read from the provider. */
public final class Website {
    public static final String MIMETYPE = "vnd.android.cursor.item/website";

    private final String url;
    private final Label<WebsiteLabel> label;
    private final Long dataId;

    public Website(final String url, final Label<WebsiteLabel> label, final Long dataId) {
        // A null url becomes "", so url.equals in equals never meets a null receiver.
        this.url = url != null ? url : "";
        this.label = label;
        this.dataId = dataId;
    }

    public final String getUrl() {
        return url;
    }

    public final Label<WebsiteLabel> getLabel() {
        return label;
    }

    public final Long getDataId() {
        return dataId;
    }

    /** Inserts this item as a Data row of rawContactId, or of the raw contact inserted at rawBackRef. */
    public final ContentProviderOperation toInsertOperation(final Long rawContactId, final int rawBackRef,
                                                            final boolean yieldAllowed) {
        final ArrayList<ContentValues> rows = new ArrayList<>();
        ContactOperations.instance.addWebsiteRow(this, rows);
        return DataRows.insert(rows, MIMETYPE, rawContactId, rawBackRef, yieldAllowed);
    }

    /** Default-argument form: bit 0x1 of mask leaves rawContactId out (null). */
    public static ContentProviderOperation toInsertOperation$default(final Website self, final Long rawContactId,
                                                                     final int rawBackRef, final boolean yieldAllowed,
                                                                     final int mask, final Object unused) {
        // Only bit 0x1 of mask is tested: mask 1 passes null for rawContactId, mask 0 passes the
        // given value, and the trailing Object is unused.
        return self.toInsertOperation((mask & 0x1) != 0 ? null : rawContactId, rawBackRef, yieldAllowed);
    }

    public static Website fromMap(final Map<?, ?> map) {
        // The fallback is other. An empty map gives other with no custom label, while a map with
        // only customLabel "Blog" gives the custom value carrying "Blog".
        return new Website(DataRows.string(map, "url"), LabelTypes.fromMap(WebsiteLabel.class, map, WebsiteLabel.other), null);
    }

    public static Website fromCursor(final Cursor cursor) {
        // data2 falls back to 0 when read, and WebsiteLabels resolves that type together with
        // data3 as the custom text.
        return new Website(DataRows.string(cursor, "data1"),
                WebsiteLabels.instance.fromTypeAndLabel(DataRows.integer(cursor, "data2", 0), DataRows.string(cursor, "data3")),
                DataRows.dataId(cursor));
    }

    public final Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("url", url);
        // The enum name is stored so that LabelTypes.fromMap can find the same value by name when
        // reading the map.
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
        if (!(o instanceof Website)) {
            return false;
        }
        final Website other = (Website) o;
        return url.equals(other.url) && Objects.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, label);
    }
}
