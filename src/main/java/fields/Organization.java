/*
 * Holds one contact organization entry of seven optional strings and converts it between an item
 * map, a provider cursor row and an insert operation. fromMap and toMap use the same seven keys
 * and fromCursor reads the provider's data columns. toInsertOperation lets ContactOperations fill
 * a row list before DataRows.insert wraps it with MIMETYPE. Unlike the single-text items, no field
 * is replaced by "" on construction, so any of them may be null. dataId is kept only for items
 * read from a cursor and is ignored by equals, hashCode and toMap.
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

/** One organization (company, title, ...) of a contact. */
public final class Organization {
    public static final String MIMETYPE = "vnd.android.cursor.item/organization";

    private final String company;
    private final String title;
    private final String department;
    private final String phoneticName;
    private final String jobDescription;
    private final String symbol;
    private final String officeLocation;
    private final Long dataId;

    public Organization(final String company, final String title, final String department,
                        final String phoneticName, final String jobDescription, final String symbol,
                        final String officeLocation, final Long dataId) {
        // Values are stored as given, including null, so every getter may return null and toMap
        // may hold null values.
        this.company = company;
        this.title = title;
        this.department = department;
        this.phoneticName = phoneticName;
        this.jobDescription = jobDescription;
        this.symbol = symbol;
        this.officeLocation = officeLocation;
        this.dataId = dataId;
    }

    public final String getCompany() {
        return company;
    }

    public final String getTitle() {
        return title;
    }

    public final String getDepartment() {
        return department;
    }

    public final String getPhoneticName() {
        return phoneticName;
    }

    public final String getJobDescription() {
        return jobDescription;
    }

    public final String getSymbol() {
        return symbol;
    }

    public final String getOfficeLocation() {
        return officeLocation;
    }

    public final Long getDataId() {
        return dataId;
    }

    /** Inserts this item as a Data row of rawContactId, or of the raw contact inserted at rawBackRef. */
    public final ContentProviderOperation toInsertOperation(final Long rawContactId, final int rawBackRef,
                                                            final boolean yieldAllowed) {
        final ArrayList<ContentValues> rows = new ArrayList<>();
        ContactOperations.instance.addOrganizationRow(this, rows);
        return DataRows.insert(rows, MIMETYPE, rawContactId, rawBackRef, yieldAllowed);
    }

    /** Default-argument form: bit 0x1 of mask leaves rawContactId out (null). */
    public static ContentProviderOperation toInsertOperation$default(final Organization self, final Long rawContactId,
                                                                     final int rawBackRef, final boolean yieldAllowed,
                                                                     final int mask, final Object unused) {
        // Only bit 0x1 of mask matters: mask 1 sends a null rawContactId to the insert, mask 0
        // sends the given one, and the trailing Object is not read.
        return self.toInsertOperation((mask & 0x1) != 0 ? null : rawContactId, rawBackRef, yieldAllowed);
    }

    public static Organization fromMap(final Map<?, ?> map) {
        // Each key is read on its own, so a map lacking some keys still yields an item; dataId is
        // null because a map carries none.
        return new Organization(DataRows.string(map, "company"), DataRows.string(map, "title"),
                DataRows.string(map, "department"), DataRows.string(map, "phoneticName"),
                DataRows.string(map, "jobDescription"), DataRows.string(map, "symbol"),
                DataRows.string(map, "officeLocation"), null);
    }

    public static Organization fromCursor(final Cursor cursor) {
        // Columns are given in constructor order, not numeric order: data1 company, data4 title,
        // data5 department, data8 phoneticName, data6 jobDescription, data7 symbol, data9
        // officeLocation. Swapping two arguments would store values in the wrong fields without
        // any error.
        return new Organization(DataRows.string(cursor, "data1"), DataRows.string(cursor, "data4"),
                DataRows.string(cursor, "data5"), DataRows.string(cursor, "data8"),
                DataRows.string(cursor, "data6"), DataRows.string(cursor, "data7"),
                DataRows.string(cursor, "data9"), DataRows.dataId(cursor));
    }

    public final Map<String, Object> toMap() {
        // LinkedHashMap keeps the keys in the order written here, which is also the order fromMap
        // reads them.
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("company", company);
        map.put("title", title);
        map.put("department", department);
        map.put("phoneticName", phoneticName);
        map.put("jobDescription", jobDescription);
        map.put("symbol", symbol);
        map.put("officeLocation", officeLocation);
        return map;
    }

    /** Items are equal by content; dataId is not compared. */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Organization)) {
            return false;
        }
        final Organization other = (Organization) o;
        // Objects.equals treats two nulls as equal, so entries missing the same fields still
        // match.
        return Objects.equals(company, other.company) && Objects.equals(title, other.title)
                && Objects.equals(department, other.department) && Objects.equals(phoneticName, other.phoneticName)
                && Objects.equals(jobDescription, other.jobDescription) && Objects.equals(symbol, other.symbol)
                && Objects.equals(officeLocation, other.officeLocation);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the seven fields equals compares and leaves out dataId, so equal items
        // always hash alike.
        return Objects.hash(company, title, department, phoneticName, jobDescription, symbol, officeLocation);
    }
}
