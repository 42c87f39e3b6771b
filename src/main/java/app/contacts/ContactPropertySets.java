/*
 * Maps between three vocabularies for contact properties: the keys of a record map, the property
 * names that requests use, and the Data-table mimetypes that store them. The two unmodifiable
 * lookup tables are built once in the static initializer. The helper methods collect properties
 * from records and turn a property set into the mimetypes that a Data query must select. Favorite,
 * ringtone and sendToVoicemail have no mimetype, so a request for only those selects no Data rows.
 */
package app.contacts;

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

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import models.ContactRecord;

/**
 * The property names a request can carry, the record map keys that stand for them and the Data
 * mimetypes they are read from.
 */
public final class ContactPropertySets {
    /**
     * Holds no state; the tables are static.
     */
    public static final ContactPropertySets INSTANCE = new ContactPropertySets();

    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String ADDRESS = "address";
    public static final String ORGANIZATION = "organization";
    public static final String WEBSITE = "website";
    public static final String SOCIAL_MEDIA = "socialMedia";
    public static final String EVENT = "event";
    public static final String RELATION = "relation";
    public static final String NOTE = "note";
    public static final String PHOTO = "photo";
    public static final String FAVORITE = "favorite";
    public static final String RINGTONE = "ringtone";
    public static final String SEND_TO_VOICEMAIL = "sendToVoicemail";

    /**
     * Photo has no fields class here, so its Data mimetype is spelled out directly.
     */
    public static final String PHOTO_MIMETYPE = "vnd.android.cursor.item/photo";

    /** Record map key → property. */
    public static final Map<String, String> PROPERTY_BY_KEY;
    /** Property → Data mimetype; the settings properties live in the Contacts table instead. */
    public static final Map<String, String> MIMETYPE_BY_PROPERTY;

    static {
        // LinkedHashMap keeps this insertion order for iteration. List-valued keys are plural and
        // map to singular property names, for example "phones" → "phone".
        final Map<String, String> keys = new LinkedHashMap<>();
        keys.put("name", NAME);
        keys.put("phones", PHONE);
        keys.put("emails", EMAIL);
        keys.put("addresses", ADDRESS);
        keys.put("organizations", ORGANIZATION);
        keys.put("websites", WEBSITE);
        keys.put("socialMedias", SOCIAL_MEDIA);
        keys.put("events", EVENT);
        keys.put("relations", RELATION);
        keys.put("notes", NOTE);
        keys.put("photo", PHOTO);
        keys.put("favorite", FAVORITE);
        keys.put("ringtone", RINGTONE);
        keys.put("sendToVoicemail", SEND_TO_VOICEMAIL);
        // Callers get a read-only view, so the table cannot change after class initialization.
        PROPERTY_BY_KEY = Collections.unmodifiableMap(keys);

        // Keyed by property name, not by record key. The three settings properties are
        // deliberately absent, so lookups for them return null.
        final Map<String, String> mimetypes = new LinkedHashMap<>();
        mimetypes.put(NAME, Name.MIMETYPE);
        mimetypes.put(PHONE, Phone.MIMETYPE);
        mimetypes.put(EMAIL, Email.MIMETYPE);
        mimetypes.put(ADDRESS, Address.MIMETYPE);
        mimetypes.put(ORGANIZATION, Organization.MIMETYPE);
        mimetypes.put(WEBSITE, Website.MIMETYPE);
        mimetypes.put(SOCIAL_MEDIA, SocialMedia.MIMETYPE);
        mimetypes.put(EVENT, Event.MIMETYPE);
        mimetypes.put(RELATION, Relation.MIMETYPE);
        mimetypes.put(NOTE, Note.MIMETYPE);
        mimetypes.put(PHOTO, PHOTO_MIMETYPE);
        MIMETYPE_BY_PROPERTY = Collections.unmodifiableMap(mimetypes);
    }

    private ContactPropertySets() {
    }

    /** The properties the record carries (for a record read from a map: the keys it had). */
    public final Set<String> propertiesOf(final ContactRecord contact) {
        // A new set, so the caller may change it freely. It keeps the record's order and collapses
        // duplicates.
        return new LinkedHashSet<>(contact.getProperties());
    }

    /** The union of the properties of all records. */
    public final Set<String> propertiesOfAll(final List<ContactRecord> contacts) {
        // Keeps first-seen order across records. For example, records with {phone} and {email,
        // phone} give {phone, email}.
        final Set<String> properties = new LinkedHashSet<>();
        for (final ContactRecord contact : contacts) {
            properties.addAll(contact.getProperties());
        }
        return properties;
    }

    /** The Data mimetypes that hold the given properties. */
    public final Set<String> mimetypesFor(final Set<String> properties) {
        final Set<String> mimetypes = new LinkedHashSet<>();
        for (final String property : properties) {
            // Properties with no entry, meaning settings or unknown names, return null and are
            // skipped. For example, {name, favorite} gives only Name.MIMETYPE, and an empty input
            // gives an empty set.
            final String mimetype = MIMETYPE_BY_PROPERTY.get(property);
            if (mimetype != null) {
                mimetypes.add(mimetype);
            }
        }
        return mimetypes;
    }
}
