/*
 * Reads contacts from the Android contacts provider in two passes. The first pass turns Contacts
 * table rows into ContactRecord objects, adding settings when favorite, ringtone or voicemail is
 * requested. The second pass folds Data rows of the requested mimetypes into those same records,
 * keyed by contact id string. Photo thumbnails are gathered on the side and joined with the
 * full-size display photo at the end. The three public entry points differ in how they pick
 * contact ids and which raw contacts the Data pass reads: one contact by id or lookup key, a
 * filtered, sorted and limited query, or a batch by id restricted to given raw contacts.
 */
package app.contacts;

import accounts.AccountInfo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import core.BatchApplier;

import fields.Address;
import fields.Email;
import fields.Event;
import fields.Name;
import fields.Note;
import fields.Organization;
import fields.Phone;
import fields.Relation;
import fields.SocialMedia;
import fields.Website;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

import models.ContactRecord;
import models.ContactSettings;

import properties.ContactPhoto;

/** Reads contacts with their requested properties from the contacts provider. */
public final class ContactQueries {
    /**
     * Holds no state, so the single instance can be shared.
     */
    public static final ContactQueries INSTANCE = new ContactQueries();

    /**
     * readContactRows reads these columns by position 0–4, so reordering this array breaks it.
     */
    private static final String[] CONTACT_PROJECTION =
            {"_id", "display_name", "starred", "custom_ringtone", "send_to_voicemail"};
    /**
     * readDataRows looks up contact_id, mimetype and data15 by name. data15 is where the photo
     * row's thumbnail blob is read from.
     */
    private static final String[] DATA_PROJECTION = {"_id", "contact_id", "raw_contact_id", "mimetype",
            "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data15"};

    private ContactQueries() {
    }

    /**
     * The contact with the given _ID (or lookup key when lookup is set), with the requested
     * properties read from the given raw contacts, or from the account's when rawContactIds is null.
     * Null when there is no such contact.
     */
    public final ContactRecord getContactById(final ContentResolver cr, final String id, final Set<String> properties,
                                              final AccountInfo account, final List<Long> rawContactIds,
                                              final boolean lookup) {
        // A lookup key is first resolved to the numeric _ID; an unknown key ends the call with
        // null.
        final String contactId = lookup ? contactIdForLookupKey(cr, id) : id;
        if (contactId == null) {
            return null;
        }
        // The Contacts row is loaded first. If no row matched the id, there is no record and the
        // Data pass is never run.
        final Map<String, ContactRecord> records =
                loadContacts(cr, Collections.singletonList(contactId), properties);
        final ContactRecord record = records.get(contactId);
        if (record == null) {
            return null;
        }
        // When only settings properties are requested, there are no mimetypes and the Data query
        // is skipped.
        final Set<String> mimetypes = ContactPropertySets.INSTANCE.mimetypesFor(properties);
        if (!mimetypes.isEmpty()) {
            final QuerySelection selection = ContactSelection.INSTANCE.buildFilterSelection(
                    contactId, null, rawContactIds, account, mimetypes, cr);
            // A fresh thumbnail map per call, filled by readDataRows and used once by
            // attachPhotos.
            final Map<String, byte[]> thumbnails = new HashMap<>();
            readDataRows(cr, selection, records, thumbnails);
            attachPhotos(cr, records, thumbnails, properties);
        }
        return record;
    }

    /** Default-argument form: bit 0x20 of mask leaves lookup out (false). */
    public static ContactRecord getContactById$default(final ContactQueries self, final ContentResolver cr,
                                                       final String id, final Set<String> properties,
                                                       final AccountInfo account, final List<Long> rawContactIds,
                                                       final boolean lookup, final int mask, final Object unused) {
        // Bit 0x20 (1 << 5) marks the sixth parameter, lookup, as not supplied. For example, mask
        // 0x20 forces lookup to false whatever value was passed.
        return self.getContactById(cr, id, properties, account, rawContactIds, (mask & 0x20) != 0 ? false : lookup);
    }

    /**
     * Visible contacts that match the filter (all when it is null) and, when account is given, have
     * a raw contact in it; sorted by display name, at most limit of them. The filter keys are
     * "ids" (list of contact ids), "name" (part of the display name), "phone" and "email" (part of
     * a number or address); every key given must match.
     */
    public final List<ContactRecord> queryContacts(final ContentResolver cr, final Set<String> properties,
                                                   final Map<String, Object> filter, final AccountInfo account,
                                                   final Integer limit) {
        // Null means the filter restricts nothing; otherwise this is a mutable list of the
        // matching ids.
        List<String> ids = resolveFilter(cr, filter).getContactIds();
        if (account != null) {
            // With an account, an unrestricted query becomes every contact in the account. A
            // restricted one keeps only ids that are also in the account, and retainAll works
            // because resolveFilter returns an ArrayList.
            final Set<String> inAccount = RawContactLookup.INSTANCE.getContactIdsForAccount(cr, account);
            if (ids == null) {
                ids = new ArrayList<>(inAccount);
            } else {
                ids.retainAll(inAccount);
            }
        }
        // An empty list means nothing matched, so the query returns early. Null means unrestricted
        // and falls through to loadAllContacts.
        if (ids != null && ids.isEmpty()) {
            return new ArrayList<>();
        }
        final Map<String, ContactRecord> loaded = ids == null
                ? loadAllContacts(cr, properties)
                : loadContacts(cr, ids, properties);
        final List<ContactRecord> sorted = new ArrayList<>(loaded.values());
        // Sorts case-insensitively with null names last. For example, "bob", null and "Alice" sort
        // as Alice, bob, null.
        Collections.sort(sorted, (a, b) -> {
            final String x = a.getDisplayName();
            final String y = b.getDisplayName();
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : 1) : -1;
            }
            return x.compareToIgnoreCase(y);
        });
        // The limit applies only when it is non-null, non-negative and below the size; otherwise
        // every record is kept. For example, limit 2 of 5 copies the first two into a list
        // detached from sorted.
        final List<ContactRecord> records = limit != null && limit >= 0 && limit < sorted.size()
                ? new ArrayList<>(sorted.subList(0, limit))
                : sorted;
        // Built from the trimmed list, so the Data pass fills only returned records. They are the
        // same objects, so filling byId fills records.
        final Map<String, ContactRecord> byId = new LinkedHashMap<>();
        for (final ContactRecord record : records) {
            byId.put(record.getId(), record);
        }
        final Set<String> mimetypes = ContactPropertySets.INSTANCE.mimetypesFor(properties);
        if (!mimetypes.isEmpty() && !byId.isEmpty()) {
            final Map<String, byte[]> thumbnails = new HashMap<>();
            // One Data query per batch of ids. thumbnails is shared across batches, so the first
            // photo found per contact is kept.
            BatchApplier.INSTANCE.forEachBatch(new ArrayList<>(byId.keySet()), batch -> {
                readDataRows(cr, ContactSelection.INSTANCE.buildFilterSelection(
                        null, batch, null, account, mimetypes, cr), byId, thumbnails);
                return Unit.INSTANCE;
            });
            attachPhotos(cr, byId, thumbnails, properties);
        }
        return records;
    }

    /**
     * The contacts with the given ids, each read from its own raw contacts only. Ids with no
     * visible contact are absent from the result.
     */
    public final Map<String, ContactRecord> findContactsById(final ContentResolver cr, final List<String> ids,
                                                             final Set<String> properties,
                                                             final Map<String, List<Long>> rawIdsByContact) {
        final Map<String, ContactRecord> records = loadContacts(cr, ids, properties);
        final Set<String> mimetypes = ContactPropertySets.INSTANCE.mimetypesFor(properties);
        if (!mimetypes.isEmpty() && !records.isEmpty()) {
            final Map<String, byte[]> thumbnails = new HashMap<>();
            BatchApplier.INSTANCE.forEachBatch(new ArrayList<>(records.keySet()), batch -> {
                // Collects the raw contact ids of only this batch's contacts; a contact missing
                // from rawIdsByContact adds none.
                final List<Long> rawIds = new ArrayList<>();
                for (final String contactId : batch) {
                    final List<Long> ofContact = rawIdsByContact.get(contactId);
                    if (ofContact != null) {
                        rawIds.addAll(ofContact);
                    }
                }
                readDataRows(cr, ContactSelection.INSTANCE.buildFilterSelection(
                        null, batch, rawIds, null, mimetypes, cr), records, thumbnails);
                return Unit.INSTANCE;
            });
            attachPhotos(cr, records, thumbnails, properties);
        }
        return records;
    }

    private static String contactIdForLookupKey(final ContentResolver cr, final String lookupKey) {
        // Resolves the lookup key through the provider's lookup URI and reads _id from the first
        // row.
        final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        try (Cursor cursor = cr.query(uri, new String[]{"_id"}, null, null, null)) {
            // A null cursor or an empty result means the key matched no contact.
            return cursor != null && cursor.moveToFirst() ? String.valueOf(cursor.getLong(0)) : null;
        }
    }

    /** Contact ids that pass the filter; null contact ids when the filter restricts nothing. */
    private static FilterResult resolveFilter(final ContentResolver cr, final Map<String, Object> filter) {
        // No filter at all gives the unrestricted result.
        if (filter == null) {
            return new FilterResult(null);
        }
        Set<String> ids = null;
        final Object idList = filter.get("ids");
        // Non-null entries are turned into strings and null entries are skipped, so [5, "7", null]
        // gives {"5", "7"}. An empty list gives an empty set, which makes queryContacts return no
        // contacts.
        if (idList instanceof List) {
            final Set<String> matched = new LinkedHashSet<>();
            for (final Object id : (List<?>) idList) {
                if (id != null) {
                    matched.add(String.valueOf(id));
                }
            }
            ids = matched;
        }
        final Object name = filter.get("name");
        if (name instanceof String) {
            // The value is wrapped in % for a substring LIKE match. Any % or _ inside the value
            // keeps its LIKE meaning.
            ids = intersect(ids, collectContactIds(cr, ContactsContract.Contacts.CONTENT_URI, "_id",
                    "display_name LIKE ?", new String[]{"%" + name + "%"}));
        }
        final Object phone = filter.get("phone");
        if (phone instanceof String) {
            // A contact matches if any one of its phone Data rows contains the value in data1.
            ids = intersect(ids, collectContactIds(cr, ContactsContract.Data.CONTENT_URI, "contact_id",
                    "mimetype = ? AND data1 LIKE ?", new String[]{Phone.MIMETYPE, "%" + phone + "%"}));
        }
        final Object email = filter.get("email");
        if (email instanceof String) {
            ids = intersect(ids, collectContactIds(cr, ContactsContract.Data.CONTENT_URI, "contact_id",
                    "mimetype = ? AND data1 LIKE ?", new String[]{Email.MIMETYPE, "%" + email + "%"}));
        }
        // Converted to an ArrayList so queryContacts can narrow it in place with retainAll.
        return new FilterResult(ids != null ? new ArrayList<>(ids) : null);
    }

    private static Set<String> intersect(final Set<String> ids, final Set<String> matched) {
        // Null means no earlier key restricted the ids, so the new matches are taken as they are.
        // Otherwise the set is narrowed in place; for example, {1, 2, 3} with {2, 4} gives {2}.
        if (ids == null) {
            return matched;
        }
        ids.retainAll(matched);
        return ids;
    }

    private static Set<String> collectContactIds(final ContentResolver cr, final Uri uri, final String column,
                                                 final String selection, final String[] args) {
        final Set<String> ids = new LinkedHashSet<>();
        // A null cursor yields an empty set. The set collapses a contact that several rows matched
        // into one id.
        try (Cursor cursor = cr.query(uri, new String[]{column}, selection, args, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    ids.add(String.valueOf(cursor.getLong(0)));
                }
            }
        }
        return ids;
    }

    private static Map<String, ContactRecord> loadAllContacts(final ContentResolver cr, final Set<String> properties) {
        final Map<String, ContactRecord> records = new LinkedHashMap<>();
        // With no id list to batch, the Contacts rows are read in a single query.
        readContactRows(cr, ContactSelection.INSTANCE.buildIdSelection(null, "_id"), properties, records);
        return records;
    }

    /** The visible contacts with the given ids, keyed by id; the settings properties are filled in. */
    private static Map<String, ContactRecord> loadContacts(final ContentResolver cr, final List<String> ids,
                                                           final Set<String> properties) {
        final Map<String, ContactRecord> records = new LinkedHashMap<>();
        // Every batch adds to the same map. An id that matches no Contacts row simply gets no
        // entry.
        BatchApplier.INSTANCE.forEachBatch(ids, batch -> {
            readContactRows(cr, ContactSelection.INSTANCE.buildIdSelection(batch, "_id"), properties, records);
            return Unit.INSTANCE;
        });
        return records;
    }

    private static void readContactRows(final ContentResolver cr, final QuerySelection selection,
                                        final Set<String> properties, final Map<String, ContactRecord> records) {
        // Settings are parsed only when at least one settings property is requested; otherwise
        // they stay unset.
        final boolean settings = properties.contains(ContactPropertySets.FAVORITE)
                || properties.contains(ContactPropertySets.RINGTONE)
                || properties.contains(ContactPropertySets.SEND_TO_VOICEMAIL);
        try (Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION,
                selection.getSelection(), selection.getSelectionArgs(), null)) {
            while (cursor != null && cursor.moveToNext()) {
                final String id = String.valueOf(cursor.getLong(0));
                final ContactRecord record = new ContactRecord(id, cursor.getString(1), properties);
                if (settings) {
                    // starred and send_to_voicemail are integers where any non-zero value means
                    // true; custom_ringtone may be null.
                    record.setSettings(new ContactSettings(cursor.getInt(2) != 0, cursor.getString(3),
                            cursor.getInt(4) != 0));
                }
                records.put(id, record);
            }
        }
    }

    /**
     * Adds the Data rows matching the selection to their records; photo thumbnails are collected
     * into thumbnails by contact id.
     */
    private static void readDataRows(final ContentResolver cr, final QuerySelection selection,
                                     final Map<String, ContactRecord> records, final Map<String, byte[]> thumbnails) {
        try (Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, DATA_PROJECTION,
                selection.getSelection(), selection.getSelectionArgs(), null)) {
            while (cursor != null && cursor.moveToNext()) {
                // The contact id is read as a long and turned into a string to match the keys of
                // records.
                final String contactId = String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("contact_id")));
                final ContactRecord record = records.get(contactId);
                final String mimetype = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
                // Rows whose contact has no record here, or rows with a null mimetype, are
                // skipped.
                if (record == null || mimetype == null) {
                    continue;
                }
                switch (mimetype) {
                    case Name.MIMETYPE:
                        // A contact made of several raw contacts has several names; the first wins.
                        if (record.getName() == null) {
                            record.setName(Name.fromCursor(cursor));
                        }
                        break;
                    case Phone.MIMETYPE:
                        record.getPhones().add(Phone.fromCursor(cursor));
                        break;
                    case Email.MIMETYPE:
                        record.getEmails().add(Email.fromCursor(cursor));
                        break;
                    case Address.MIMETYPE:
                        record.getAddresses().add(Address.fromCursor(cursor));
                        break;
                    case Organization.MIMETYPE:
                        record.getOrganizations().add(Organization.fromCursor(cursor));
                        break;
                    case Website.MIMETYPE:
                        record.getWebsites().add(Website.fromCursor(cursor));
                        break;
                    case SocialMedia.MIMETYPE:
                        record.getSocialMedias().add(SocialMedia.fromCursor(cursor));
                        break;
                    case Event.MIMETYPE:
                        record.getEvents().add(Event.fromCursor(cursor));
                        break;
                    case Relation.MIMETYPE:
                        record.getRelations().add(Relation.fromCursor(cursor));
                        break;
                    case Note.MIMETYPE:
                        record.getNotes().add(Note.fromCursor(cursor));
                        break;
                    case ContactPropertySets.PHOTO_MIMETYPE: {
                        final int index = cursor.getColumnIndexOrThrow("data15");
                        // Only the first non-null thumbnail per contact is kept, so a later photo
                        // row from another raw contact is ignored.
                        if (!cursor.isNull(index) && !thumbnails.containsKey(contactId)) {
                            thumbnails.put(contactId, cursor.getBlob(index));
                        }
                        break;
                    }
                    // Mimetypes not listed above are ignored.
                    default:
                        break;
                }
            }
        }
    }

    /** When the photo is requested: the thumbnail of the photo row plus the full-size display photo. */
    private static void attachPhotos(final ContentResolver cr, final Map<String, ContactRecord> records,
                                     final Map<String, byte[]> thumbnails, final Set<String> properties) {
        // The display photo is opened once per record, and only when the photo property is
        // requested.
        if (properties.contains(ContactPropertySets.PHOTO)) {
            for (final ContactRecord record : records.values()) {
                final byte[] thumbnail = thumbnails.get(record.getId());
                final byte[] primary = readDisplayPhoto(cr, record.getId());
                // When neither image exists, setPhoto is not called and the record's photo is left
                // as it was.
                if (thumbnail != null || primary != null) {
                    record.setPhoto(new ContactPhoto(thumbnail, primary));
                }
            }
        }
    }

    /** The contact's full-size photo, or null when it has none. */
    private static byte[] readDisplayPhoto(final ContentResolver cr, final String contactId) {
        // Builds the contact's display_photo sub-URI. parseLong succeeds because every id here
        // came from cursor.getLong.
        final Uri uri = Uri.withAppendedPath(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)),
                ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        try (AssetFileDescriptor descriptor = cr.openAssetFileDescriptor(uri, "r")) {
            if (descriptor == null) {
                return null;
            }
            try (InputStream in = descriptor.createInputStream()) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int read;
                // Copies the stream in 8192-byte chunks until read returns -1 at end of stream.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } catch (IOException | RuntimeException e) {
            // No display photo (FileNotFoundException) or a provider without photo files.
            return null;
        }
    }
}
