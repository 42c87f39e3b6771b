/*
 * Carries one postal address between channel maps, provider cursor rows and Data insert
 * operations. fromMap and fromCursor build an instance, and toMap turns it back into a map for the
 * channel. toInsertOperation hands the item to ContactOperations.addPostalRow and passes the
 * resulting row list to DataRows.insert. Instances are immutable. Equality ignores the provider
 * row id, so an item read from a cursor can equal one built from a map with the same content.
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

import labels.AddressLabel;
import labels.AddressLabels;
import labels.LabelTypes;

/** One postal address of a contact. address is the formatted address (data1). */
public final class Address {
    /**
     * DataRows.insert also writes this value alone as a mimetype-only row when addPostalRow adds
     * no row.
     */
    public static final String MIMETYPE = "vnd.android.cursor.item/postal-address_v2";

    /**
     * Each text part may be null: fromMap gives null for a missing or non-string key, and
     * fromCursor gives null for a missing or NULL column.
     */
    private final String address;
    private final String street;
    private final String poBox;
    private final String neighborhood;
    private final String city;
    private final String region;
    private final String postalCode;
    private final String country;
    /**
     * Must be non-null, with a non-null value, before toMap runs, because toMap calls
     * label.getValue().name().
     */
    private final Label<AddressLabel> label;
    /**
     * Null for items built by fromMap; fromCursor sets it from the _id column when that column is
     * present.
     */
    private final Long dataId;

    public Address(final String address, final String street, final String poBox, final String neighborhood,
                   final String city, final String region, final String postalCode, final String country,
                   final Label<AddressLabel> label, final Long dataId) {
        this.address = address;
        this.street = street;
        this.poBox = poBox;
        this.neighborhood = neighborhood;
        this.city = city;
        this.region = region;
        this.postalCode = postalCode;
        this.country = country;
        this.label = label;
        this.dataId = dataId;
    }

    public final String getAddress() {
        return address;
    }

    public final String getStreet() {
        return street;
    }

    public final String getPoBox() {
        return poBox;
    }

    public final String getNeighborhood() {
        return neighborhood;
    }

    public final String getCity() {
        return city;
    }

    public final String getRegion() {
        return region;
    }

    public final String getPostalCode() {
        return postalCode;
    }

    public final String getCountry() {
        return country;
    }

    public final Label<AddressLabel> getLabel() {
        return label;
    }

    public final Long getDataId() {
        return dataId;
    }

    /** Inserts this item as a Data row of rawContactId, or of the raw contact inserted at rawBackRef. */
    public final ContentProviderOperation toInsertOperation(final Long rawContactId, final int rawBackRef,
                                                            final boolean yieldAllowed) {
        // A fresh list is built on each call. Only its first entry, if any, becomes the inserted
        // row.
        final ArrayList<ContentValues> rows = new ArrayList<>();
        ContactOperations.instance.addPostalRow(this, rows);
        return DataRows.insert(rows, MIMETYPE, rawContactId, rawBackRef, yieldAllowed);
    }

    /** Default-argument form: bit 0x1 of mask leaves rawContactId out (null). */
    public static ContentProviderOperation toInsertOperation$default(final Address self, final Long rawContactId,
                                                                     final int rawBackRef, final boolean yieldAllowed,
                                                                     final int mask, final Object unused) {
        // Example: mask 1 with rawContactId 42 passes null, so raw_contact_id is filled by back
        // reference to the operation at rawBackRef; mask 0 keeps 42.
        return self.toInsertOperation((mask & 0x1) != 0 ? null : rawContactId, rawBackRef, yieldAllowed);
    }

    public static Address fromMap(final Map<?, ?> map) {
        // dataId is null because a map item has no provider row. AddressLabel.home is the default
        // argument handed to LabelTypes.fromMap.
        return new Address(DataRows.string(map, "address"), DataRows.string(map, "street"),
                DataRows.string(map, "poBox"), DataRows.string(map, "neighborhood"), DataRows.string(map, "city"),
                DataRows.string(map, "region"), DataRows.string(map, "postalCode"), DataRows.string(map, "country"),
                LabelTypes.fromMap(AddressLabel.class, map, AddressLabel.home), null);
    }

    public static Address fromCursor(final Cursor cursor) {
        // Columns follow the StructuredPostal layout: data1 formatted address, data4 street, data5
        // PO box, data6 neighbourhood, data7 city, data8 region, data9 postcode, data10 country.
        // data2 is the type (0 when absent) and data3 the custom label.
        return new Address(DataRows.string(cursor, "data1"), DataRows.string(cursor, "data4"),
                DataRows.string(cursor, "data5"), DataRows.string(cursor, "data6"), DataRows.string(cursor, "data7"),
                DataRows.string(cursor, "data8"), DataRows.string(cursor, "data9"), DataRows.string(cursor, "data10"),
                AddressLabels.instance.fromTypeAndLabel(DataRows.integer(cursor, "data2", 0),
                        DataRows.string(cursor, "data3")),
                DataRows.dataId(cursor));
    }

    public final Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("address", address);
        map.put("street", street);
        map.put("poBox", poBox);
        map.put("neighborhood", neighborhood);
        map.put("city", city);
        map.put("region", region);
        map.put("postalCode", postalCode);
        map.put("country", country);
        // Only the enum constant's name is sent, with the custom text under its own key; dataId is
        // never put in the map.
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
        if (!(o instanceof Address)) {
            return false;
        }
        final Address other = (Address) o;
        return Objects.equals(address, other.address) && Objects.equals(street, other.street)
                && Objects.equals(poBox, other.poBox) && Objects.equals(neighborhood, other.neighborhood)
                && Objects.equals(city, other.city) && Objects.equals(region, other.region)
                && Objects.equals(postalCode, other.postalCode) && Objects.equals(country, other.country)
                && Objects.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal addresses hash alike; keep
        // the two lists in step.
        return Objects.hash(address, street, poBox, neighborhood, city, region, postalCode, country, label);
    }
}
