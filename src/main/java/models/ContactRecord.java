/*
 * Holds one contact as exchanged over the channel and converts it both ways. Companion.fromMap
 * reads a channel map into a record, deriving the property set from which keys are present and
 * filling the part lists through items; toMap writes id and displayName and then only the parts
 * named in that set. A part outside the set is left out of the map even when its field holds data,
 * while a part in the set is always written, as an empty list or null when nothing was read. The
 * property set is fixed at construction; the lists and the nullable name, photo and settings stay
 * mutable.
 */
package models;

import app.contacts.ContactPropertySets;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import properties.ContactPhoto;

/**
 * A contact as the channel sends it. properties names the parts the record carries: the keys
 * present in the map it was read from, or the properties a query loaded. Only those parts are
 * written back by toMap and compared by an update.
 */
public final class ContactRecord {
    /**
     * Single holder of fromMap, reached as ContactRecord.Companion.fromMap(...).
     */
    public static final Companion Companion = new Companion();

    private final String id;
    private final String displayName;
    /**
     * Fixed at construction and read-only; decides which parts toMap emits.
     */
    private final Set<String> properties;
    private Name name;
    /**
     * The part lists start empty and are never replaced, and the getters hand out these same
     * lists, so callers and fromMap add items to them in place.
     */
    private final List<Phone> phones = new ArrayList<>();
    private final List<Email> emails = new ArrayList<>();
    private final List<Address> addresses = new ArrayList<>();
    private final List<Organization> organizations = new ArrayList<>();
    private final List<Website> websites = new ArrayList<>();
    private final List<SocialMedia> socialMedias = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();
    private final List<Relation> relations = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    /**
     * photo, name and settings may stay null; toMap then writes null under their keys when the
     * part is carried.
     */
    private ContactPhoto photo;
    private ContactSettings settings;

    public ContactRecord(final String id, final String displayName, final Set<String> properties) {
        this.id = id;
        this.displayName = displayName;
        // Copying into a new LinkedHashSet keeps the caller's iteration order, collapses
        // duplicates and detaches the record from later changes to the caller's set; a null set
        // throws NullPointerException.
        this.properties = Collections.unmodifiableSet(new LinkedHashSet<>(properties));
    }

    /** The contact's _ID as a string, or null for a record that names no contact. */
    public final String getId() {
        return id;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final Set<String> getProperties() {
        return properties;
    }

    public final Name getName() {
        return name;
    }

    public final void setName(final Name name) {
        this.name = name;
    }

    public final List<Phone> getPhones() {
        return phones;
    }

    public final List<Email> getEmails() {
        return emails;
    }

    public final List<Address> getAddresses() {
        return addresses;
    }

    public final List<Organization> getOrganizations() {
        return organizations;
    }

    public final List<Website> getWebsites() {
        return websites;
    }

    public final List<SocialMedia> getSocialMedias() {
        return socialMedias;
    }

    public final List<Event> getEvents() {
        return events;
    }

    public final List<Relation> getRelations() {
        return relations;
    }

    public final List<Note> getNotes() {
        return notes;
    }

    public final ContactPhoto getPhoto() {
        return photo;
    }

    public final void setPhoto(final ContactPhoto photo) {
        this.photo = photo;
    }

    public final ContactSettings getSettings() {
        return settings;
    }

    public final void setSettings(final ContactSettings settings) {
        this.settings = settings;
    }

    /** The record as channel values: id, displayName and one entry per carried property. */
    public final Map<String, Object> toMap() {
        // LinkedHashMap keeps key order: id, displayName, then the parts in the order of the
        // checks below.
        final Map<String, Object> map = new LinkedHashMap<>();
        // id and displayName are written even when null, whatever properties holds.
        map.put("id", id);
        map.put("displayName", displayName);
        // Example: properties {NAME, PHONE} with two emails in the list gives keys id,
        // displayName, name and phones; the emails are not written.
        if (properties.contains(ContactPropertySets.NAME)) {
            map.put("name", name != null ? name.toMap() : null);
        }
        if (properties.contains(ContactPropertySets.PHONE)) {
            // A carried list part is written as a fresh list of item maps, empty when the record
            // holds none, so a receiver can tell an empty part from one not carried.
            final List<Object> list = new ArrayList<>();
            for (final Phone item : phones) {
                list.add(item.toMap());
            }
            map.put("phones", list);
        }
        if (properties.contains(ContactPropertySets.EMAIL)) {
            final List<Object> list = new ArrayList<>();
            for (final Email item : emails) {
                list.add(item.toMap());
            }
            map.put("emails", list);
        }
        if (properties.contains(ContactPropertySets.ADDRESS)) {
            final List<Object> list = new ArrayList<>();
            for (final Address item : addresses) {
                list.add(item.toMap());
            }
            map.put("addresses", list);
        }
        if (properties.contains(ContactPropertySets.ORGANIZATION)) {
            final List<Object> list = new ArrayList<>();
            for (final Organization item : organizations) {
                list.add(item.toMap());
            }
            map.put("organizations", list);
        }
        if (properties.contains(ContactPropertySets.WEBSITE)) {
            final List<Object> list = new ArrayList<>();
            for (final Website item : websites) {
                list.add(item.toMap());
            }
            map.put("websites", list);
        }
        if (properties.contains(ContactPropertySets.SOCIAL_MEDIA)) {
            final List<Object> list = new ArrayList<>();
            for (final SocialMedia item : socialMedias) {
                list.add(item.toMap());
            }
            map.put("socialMedias", list);
        }
        if (properties.contains(ContactPropertySets.EVENT)) {
            final List<Object> list = new ArrayList<>();
            for (final Event item : events) {
                list.add(item.toMap());
            }
            map.put("events", list);
        }
        if (properties.contains(ContactPropertySets.RELATION)) {
            final List<Object> list = new ArrayList<>();
            for (final Relation item : relations) {
                list.add(item.toMap());
            }
            map.put("relations", list);
        }
        if (properties.contains(ContactPropertySets.NOTE)) {
            final List<Object> list = new ArrayList<>();
            for (final Note item : notes) {
                list.add(item.toMap());
            }
            map.put("notes", list);
        }
        if (properties.contains(ContactPropertySets.PHOTO)) {
            map.put("photo", photo != null ? photo.toMap() : null);
        }
        // The three settings keys are gated one by one, so a record carrying only FAVORITE writes
        // favorite alone; a null settings object gives null for each carried key.
        if (properties.contains(ContactPropertySets.FAVORITE)) {
            map.put("favorite", settings != null ? settings.getFavorite() : null);
        }
        if (properties.contains(ContactPropertySets.RINGTONE)) {
            map.put("ringtone", settings != null ? settings.getRingtone() : null);
        }
        if (properties.contains(ContactPropertySets.SEND_TO_VOICEMAIL)) {
            map.put("sendToVoicemail", settings != null ? settings.getSendToVoicemail() : null);
        }
        return map;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Reads a record in the toMap form. Every key present, even with a null value, adds its
         * property, so an update can clear a part by sending it empty.
         */
        public final ContactRecord fromMap(final Map<?, ?> map) {
            // Only keys listed in PROPERTY_BY_KEY count; containsKey is true for a key mapped to
            // null, so {"notes": null} still adds the note property and toMap later writes notes
            // as an empty list.
            final Set<String> properties = new LinkedHashSet<>();
            for (final Map.Entry<String, String> entry : ContactPropertySets.PROPERTY_BY_KEY.entrySet()) {
                if (map.containsKey(entry.getKey())) {
                    properties.add(entry.getValue());
                }
            }
            final Object id = map.get("id");
            final Object displayName = map.get("displayName");
            // String.valueOf turns a numeric id such as 42 into "42"; a missing or null id gives
            // null, and a displayName that is not a String becomes null.
            final ContactRecord record = new ContactRecord(id != null ? String.valueOf(id) : null,
                    displayName instanceof String ? (String) displayName : null, properties);
            final Object name = map.get("name");
            // A name that is absent or not a map leaves name null even when the name property was
            // added.
            if (name instanceof Map) {
                record.setName(Name.fromMap((Map<?, ?>) name));
            }
            // items skips anything that is not a map, so a list [{...}, "x", null] adds one phone.
            for (final Map<?, ?> item : items(map, "phones")) {
                record.phones.add(Phone.fromMap(item));
            }
            for (final Map<?, ?> item : items(map, "emails")) {
                record.emails.add(Email.fromMap(item));
            }
            for (final Map<?, ?> item : items(map, "addresses")) {
                record.addresses.add(Address.fromMap(item));
            }
            for (final Map<?, ?> item : items(map, "organizations")) {
                record.organizations.add(Organization.fromMap(item));
            }
            for (final Map<?, ?> item : items(map, "websites")) {
                record.websites.add(Website.fromMap(item));
            }
            for (final Map<?, ?> item : items(map, "socialMedias")) {
                record.socialMedias.add(SocialMedia.fromMap(item));
            }
            for (final Map<?, ?> item : items(map, "events")) {
                record.events.add(Event.fromMap(item));
            }
            for (final Map<?, ?> item : items(map, "relations")) {
                record.relations.add(Relation.fromMap(item));
            }
            for (final Map<?, ?> item : items(map, "notes")) {
                record.notes.add(Note.fromMap(item));
            }
            final Object photo = map.get("photo");
            // ContactPhoto.fromMap returns null for a null map, so a missing or non-map photo
            // leaves photo null.
            record.setPhoto(ContactPhoto.fromMap(photo instanceof Map ? (Map<?, ?>) photo : null));
            final Object favorite = map.get("favorite");
            final Object ringtone = map.get("ringtone");
            final Object sendToVoicemail = map.get("sendToVoicemail");
            // Settings are built when at least one of the three values has the expected type, and
            // the others become null. Example: {"favorite": true, "ringtone": 5} gives settings
            // (true, null, null), while {"ringtone": 5} alone leaves settings null.
            if (favorite instanceof Boolean || ringtone instanceof String || sendToVoicemail instanceof Boolean) {
                record.setSettings(new ContactSettings(favorite instanceof Boolean ? (Boolean) favorite : null,
                        ringtone instanceof String ? (String) ringtone : null,
                        sendToVoicemail instanceof Boolean ? (Boolean) sendToVoicemail : null));
            }
            return record;
        }

        /** The map entries of the list under key; other entries and a missing list give nothing. */
        private static List<Map<?, ?>> items(final Map<?, ?> map, final String key) {
            // A new list per call, so callers may add to it; a missing key, a null value or a
            // non-List value gives an empty list.
            final List<Map<?, ?>> items = new ArrayList<>();
            final Object list = map.get(key);
            if (list instanceof List) {
                for (final Object item : (List<?>) list) {
                    if (item instanceof Map) {
                        items.add((Map<?, ?>) item);
                    }
                }
            }
            return items;
        }
    }
}
