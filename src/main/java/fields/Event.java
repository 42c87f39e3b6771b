/*
 * Carries one dated event of a contact between channel maps, Data cursor rows and insert
 * operations; year is optional, and month and day are plain ints. fromCursor parses the stored
 * start date with START_DATE, while fromMap reads the three numbers directly. toMap sends them
 * back out, and toInsertOperation passes the row list from ContactOperations.addEventRow to
 * DataRows.insert. No range is checked anywhere; 0 is the fallback for a missing month or day.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import labels.EventLabel;
import labels.EventLabels;
import labels.LabelTypes;

/** One event (birthday, anniversary, ...) of a contact. The year may be unknown. */
public final class Event {
    public static final String MIMETYPE = "vnd.android.cursor.item/contact_event";

    /** "yyyy-MM-dd" or "--MM-dd", the forms ContactOperations writes; anything after the day is ignored. */
    private static final Pattern START_DATE = Pattern.compile("^(?:(\\d{4})|-)-(\\d{1,2})-(\\d{1,2})");

    /**
     * Null when the date had no year, as in the --MM-dd form, or when nothing was parsed.
     */
    private final Integer year;
    /**
     * Month and day are not range-checked. Both factories fall back to 0 when no value is found.
     */
    private final int month;
    private final int day;
    private final Label<EventLabel> label;
    private final Long dataId;

    public Event(final Integer year, final int month, final int day, final Label<EventLabel> label,
                 final Long dataId) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.label = label;
        this.dataId = dataId;
    }

    public final Integer getYear() {
        return year;
    }

    public final int getMonth() {
        return month;
    }

    public final int getDay() {
        return day;
    }

    public final Label<EventLabel> getLabel() {
        return label;
    }

    public final Long getDataId() {
        return dataId;
    }

    /** Inserts this item as a Data row of rawContactId, or of the raw contact inserted at rawBackRef. */
    public final ContentProviderOperation toInsertOperation(final Long rawContactId, final int rawBackRef,
                                                            final boolean yieldAllowed) {
        // A fresh list is built on each call; an empty list makes DataRows.insert write a
        // mimetype-only row.
        final ArrayList<ContentValues> rows = new ArrayList<>();
        ContactOperations.instance.addEventRow(this, rows);
        return DataRows.insert(rows, MIMETYPE, rawContactId, rawBackRef, yieldAllowed);
    }

    /** Default-argument form: bit 0x1 of mask leaves rawContactId out (null). */
    public static ContentProviderOperation toInsertOperation$default(final Event self, final Long rawContactId,
                                                                     final int rawBackRef, final boolean yieldAllowed,
                                                                     final int mask, final Object unused) {
        // Example: mask 1 with rawContactId 9 passes null, so the row links to the raw contact
        // inserted at rawBackRef; mask 0 keeps 9.
        return self.toInsertOperation((mask & 0x1) != 0 ? null : rawContactId, rawBackRef, yieldAllowed);
    }

    public static Event fromMap(final Map<?, ?> map) {
        // A missing or non-numeric month or day becomes 0, and a missing year stays null.
        final Integer month = DataRows.integer(map, "month");
        final Integer day = DataRows.integer(map, "day");
        return new Event(DataRows.integer(map, "year"), month != null ? month : 0, day != null ? day : 0,
                LabelTypes.fromMap(EventLabel.class, map, EventLabel.birthday), null);
    }

    /** Reads data1 (start date); a date in another form gives month and day 0. */
    public static Event fromCursor(final Cursor cursor) {
        final String startDate = DataRows.stringOrEmpty(cursor, "data1");
        // find with the ^ anchor only matches at the start. "1990-05-17" gives 1990, 5, 17.
        // "--05-17" takes the "-" branch, so group 1 is null and year stays null.
        // "1990-05-17T08:00" also gives 1990, 5, 17.
        final Matcher matcher = START_DATE.matcher(startDate);
        Integer year = null;
        int month = 0;
        int day = 0;
        if (matcher.find()) {
            year = matcher.group(1) != null ? Integer.valueOf(matcher.group(1)) : null;
            // Group 1 holds exactly four digits and groups 2 and 3 at most two, so these parses
            // cannot fail or overflow.
            month = Integer.parseInt(matcher.group(2));
            day = Integer.parseInt(matcher.group(3));
        }
        return new Event(year, month, day,
                EventLabels.instance.fromTypeAndLabel(DataRows.integer(cursor, "data2", 0),
                        DataRows.string(cursor, "data3")),
                DataRows.dataId(cursor));
    }

    public final Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        // year may be put as null, while month and day are always numbers.
        map.put("year", year);
        map.put("month", month);
        map.put("day", day);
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
        if (!(o instanceof Event)) {
            return false;
        }
        final Event other = (Event) o;
        // Two events with no year are equal only when both years are null; a null year never
        // equals a set one.
        return Objects.equals(year, other.year) && month == other.month && day == other.day
                && Objects.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares.
        return Objects.hash(year, month, day, label);
    }
}
