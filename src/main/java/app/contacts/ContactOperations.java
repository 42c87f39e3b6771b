/*
 * Turns a ContactRecord into Android contacts-provider writes in three forms: a batch of
 * ContentProviderOperation inserts for a new raw contact, a list of update operations for an
 * existing contact, and plain ContentValues data rows. Inserts keep a running batch position in an
 * IntRef that every add helper advances, so a caller's yield filter sees the index each operation
 * will take. Updates run per-field diff helpers only for the property keys the caller names. They
 * then append one Contacts update for the starred, ringtone and voicemail settings when any of
 * them changed. Each public builder creates its own list and Ref holders, so separate calls share
 * no state.
 */
package app.contacts;

import accounts.AccountInfo;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;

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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import labels.AddressLabels;
import labels.EmailLabels;
import labels.EventLabels;
import labels.PhoneLabels;
import labels.RelationLabels;
import labels.SocialMediaLabels;
import labels.WebsiteLabels;

import models.ContactRecord;
import models.ContactSettings;

/**
 * The class holds no state besides the shared instance; counters and change flags live in Ref
 * objects created per call and passed into the static helpers.
 */
public final class ContactOperations {
    /**
     * Single shared instance; buildDataRows routes its row helpers through it rather than through
     * this.
     */
    public static final ContactOperations instance = new ContactOperations();

    /**
     * Builds the operations that insert a contact: the raw contact first, then name, phones,
     * emails, addresses, organizations, websites, social media, events, relations and non-empty
     * notes. yieldFilter is called with each operation's batch position, and its answer is
     * passed to that field's insert builder as yieldAllowed.
     */
    public final List<ContentProviderOperation> buildInsertOperations(
            final ContactRecord contact, final AccountInfo account,
            final int rawBackRef, final int startIndex,
            final Function1 yieldFilter) {
        Intrinsics.checkNotNullParameter(contact, "contact");
        final ArrayList ops = new ArrayList();
        // idx starts at startIndex, so the positions given to yieldFilter match where the
        // operations will sit once appended to a batch that already holds startIndex operations.
        // Example: with startIndex 3 the raw contact insert is position 3 and the first name
        // operation is position 4.
        final Ref.IntRef idx = new Ref.IntRef();
        idx.element = startIndex;
        final ContentProviderOperation.Builder rawb = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        // With a null account both account columns are written as null.
        rawb.withValue("account_type", account != null ? account.getType() : null);
        rawb.withValue("account_name", account != null ? account.getName() : null);
        final ContentProviderOperation build = rawb.build();
        Intrinsics.checkNotNullExpressionValue(build, "build(...)");
        // The raw contact insert uses one position, so the next yield check sees startIndex + 1.
        addOperation(ops, idx, build);
        final Name nm = contact.getName();
        if (nm != null) {
            // The yield check runs once, before any name operation is added, so every name
            // operation gets the answer for the first name position; idx then jumps by however
            // many operations were returned.
            addOperations(ops, idx, nm.toInsertOperations(rawBackRef, isYieldAllowed(yieldFilter, idx)));
        }
        // Each phone gets its own yield check at its own position, and rawBackRef is forwarded
        // unchanged to every data operation; the same holds for each list below.
        addOperationsForEach(yieldFilter, idx, ops, contact.getPhones(), (Function2<? super Phone, ? super Boolean, ? extends ContentProviderOperation>) (final Phone ph, final Boolean yieldAllowed) -> buildPhoneOperation(rawBackRef, ph, yieldAllowed));
        addOperationsForEach(yieldFilter, idx, ops, contact.getEmails(), (Function2<? super Email, ? super Boolean, ? extends ContentProviderOperation>) (final Email em, final Boolean yieldAllowed) -> buildEmailOperation(rawBackRef, em, yieldAllowed));
        addOperationsForEach(yieldFilter, idx, ops, contact.getAddresses(), (Function2<? super Address, ? super Boolean, ? extends ContentProviderOperation>) (final Address adr, final Boolean yieldAllowed) -> buildAddressOperation(rawBackRef, adr, yieldAllowed));
        addOperationsForEach(yieldFilter, idx, ops, contact.getOrganizations(), (Function2<? super Organization, ? super Boolean, ? extends ContentProviderOperation>) (final Organization org, final Boolean yieldAllowed) -> buildOrganizationOperation(rawBackRef, org, yieldAllowed));
        addOperationsForEach(yieldFilter, idx, ops, contact.getWebsites(), (Function2<? super Website, ? super Boolean, ? extends ContentProviderOperation>) (final Website ws, final Boolean yieldAllowed) -> buildWebsiteOperation(rawBackRef, ws, yieldAllowed));
        addOperationsForEach(yieldFilter, idx, ops, contact.getSocialMedias(), (Function2<? super SocialMedia, ? super Boolean, ? extends ContentProviderOperation>) (final SocialMedia sm, final Boolean yieldAllowed) -> buildSocialMediaOperation(rawBackRef, sm, yieldAllowed));
        addOperationsForEach(yieldFilter, idx, ops, contact.getEvents(), (Function2<? super Event, ? super Boolean, ? extends ContentProviderOperation>) (final Event ev, final Boolean yieldAllowed) -> buildEventOperation(rawBackRef, ev, yieldAllowed));
        addOperationsForEach(yieldFilter, idx, ops, contact.getRelations(), (Function2<? super Relation, ? super Boolean, ? extends ContentProviderOperation>) (final Relation rel, final Boolean yieldAllowed) -> buildRelationOperation(rawBackRef, rel, yieldAllowed));
        // Notes are filtered lazily by hasText, so empty notes neither produce an operation nor
        // use a position. Mask 1 leaves the first parameter of toInsertOperation at its default,
        // following Kotlin's $default convention.
        for (final Iterator iterator = SequencesKt.filter(CollectionsKt.asSequence(contact.getNotes()), (final Object note) -> hasText((Note) note)).iterator(); iterator.hasNext(); ) {
            final Note nt = (Note) iterator.next();
            addOperation(ops, idx, Note.toInsertOperation$default(nt, null, rawBackRef, isYieldAllowed(yieldFilter, idx), 1, null));
        }
        // The list holds only the new operations; startIndex shifts the yield positions but adds
        // no entries.
        return ops;
    }

    // Replaces every argument whose bit is set in mask with its default value.
    public static List buildInsertOperations$default(final ContactOperations instance, final ContactRecord contact,
                                             final AccountInfo account, final int rawBackRef, final int startIndex,
                                             final Function1 yieldFilter, final int mask, final Object unused) {
        // Bit 0x4 resets rawBackRef to 0, bit 0x8 resets startIndex to 0 and bit 0x10 drops the
        // filter. contact and account are always passed through. Example: mask 0x18 keeps
        // rawBackRef but starts at position 0 with no filter.
        return instance.buildInsertOperations(contact, account, (mask & 0x4) != 0 ? 0 : rawBackRef,
                (mask & 0x8) != 0 ? 0 : startIndex, (mask & 0x10) != 0 ? null : yieldFilter);
    }

    /**
     * Reads idx without changing it, so it must be called before the operation it decides on is
     * added.
     */
    public static final boolean isYieldAllowed(final Function1 yieldFilter, final Ref.IntRef idx) {
        // A null filter allows no yield. The filter must return a Boolean, or the cast
        // fails.
        return yieldFilter != null && ((Boolean) yieldFilter.invoke(idx.element)).booleanValue();
    }

    /**
     * Keeps list growth and the counter in step, so idx always equals startIndex plus the number
     * of operations added so far.
     */
    public static final void addOperation(final ArrayList ops, final Ref.IntRef idx, final ContentProviderOperation op) {
        ops.add(op);
        ++idx.element;
    }

    /**
     * An empty list adds nothing and leaves idx unchanged.
     */
    public static final void addOperations(final ArrayList ops, final Ref.IntRef idx, final List newOps) {
        ops.addAll(newOps);
        idx.element += newOps.size();
    }

    /**
     * The yield flag for each element is computed at the current position before the built
     * operation is added, so consecutive elements get consecutive positions; an empty list adds
     * nothing.
     */
    public static final void addOperationsForEach(final Function1 yieldFilter, final Ref.IntRef idx, final ArrayList ops, final List list, final Function2 builder) {
        for (final Object o : list) {
            addOperation(ops, idx, (ContentProviderOperation) builder.invoke(o, isYieldAllowed(yieldFilter, idx)));
        }
    }

    /**
     * This and the builders below wrap the field's own insert builder with mask 1, keeping its
     * first parameter at the default and passing rawBackRef and the yield flag through.
     */
    public static final ContentProviderOperation buildPhoneOperation(final int rawBackRef, final Phone ph, final boolean yieldAllowed) {
        Intrinsics.checkNotNullParameter(ph, "phone");
        return Phone.toInsertOperation$default(ph, null, rawBackRef, yieldAllowed, 1, null);
    }

    public static final ContentProviderOperation buildEmailOperation(final int rawBackRef, final Email em, final boolean yieldAllowed) {
        Intrinsics.checkNotNullParameter(em, "email");
        return Email.toInsertOperation$default(em, null, rawBackRef, yieldAllowed, 1, null);
    }

    public static final ContentProviderOperation buildAddressOperation(final int rawBackRef, final Address adr, final boolean yieldAllowed) {
        Intrinsics.checkNotNullParameter(adr, "address");
        return Address.toInsertOperation$default(adr, null, rawBackRef, yieldAllowed, 1, null);
    }

    public static final ContentProviderOperation buildOrganizationOperation(final int rawBackRef, final Organization org, final boolean yieldAllowed) {
        Intrinsics.checkNotNullParameter(org, "org");
        return Organization.toInsertOperation$default(org, null, rawBackRef, yieldAllowed, 1, null);
    }

    public static final ContentProviderOperation buildWebsiteOperation(final int rawBackRef, final Website ws, final boolean yieldAllowed) {
        Intrinsics.checkNotNullParameter(ws, "website");
        return Website.toInsertOperation$default(ws, null, rawBackRef, yieldAllowed, 1, null);
    }

    public static final ContentProviderOperation buildSocialMediaOperation(final int rawBackRef, final SocialMedia sm, final boolean yieldAllowed) {
        Intrinsics.checkNotNullParameter(sm, "social");
        return SocialMedia.toInsertOperation$default(sm, null, rawBackRef, yieldAllowed, 1, null);
    }

    public static final ContentProviderOperation buildEventOperation(final int rawBackRef, final Event ev, final boolean yieldAllowed) {
        Intrinsics.checkNotNullParameter(ev, "event");
        return Event.toInsertOperation$default(ev, null, rawBackRef, yieldAllowed, 1, null);
    }

    public static final ContentProviderOperation buildRelationOperation(final int rawBackRef, final Relation rel, final boolean yieldAllowed) {
        Intrinsics.checkNotNullParameter(rel, "relation");
        return Relation.toInsertOperation$default(rel, null, rawBackRef, yieldAllowed, 1, null);
    }

    /**
     * Only an empty string is rejected; a note of spaces counts as text, unlike the blank check
     * used for addresses.
     */
    public static final boolean hasText(final Note note) {
        Intrinsics.checkNotNullParameter(note, "it");
        return note.getNote().length() > 0;
    }

    /**
     * Builds one update on the raw contact row addressed by rawContactId, writing only the
     * settings values that are non-null. Returns null when settings are absent or all three values
     * are null, so callers must handle a null result.
     */
    public final ContentProviderOperation buildUpdateOperation(final long rawContactId, final ContactRecord contact) {
        Intrinsics.checkNotNullParameter(contact, "contact");
        final ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId)
        );
        Intrinsics.checkNotNullExpressionValue(b, "newUpdate(...)");
        // Set by the put helpers when any column is written; it decides between building the
        // update and returning null.
        final Ref.BooleanRef changed = new Ref.BooleanRef();
        final ContactSettings settings = contact.getSettings();
        putOptionalBoolean(b, changed, (settings != null) ? settings.getFavorite() : null, "starred");
        putOptionalString(b, changed, (settings != null) ? settings.getRingtone() : null, "custom_ringtone");
        putOptionalBoolean(b, changed, (settings != null) ? settings.getSendToVoicemail() : null, "send_to_voicemail");
        return changed.element ? b.build() : null;
    }

    /**
     * A null value means leave the column alone, not clear it.
     */
    public static final void putOptionalString(final ContentProviderOperation.Builder b, final Ref.BooleanRef changed, final String v, final String key) {
        if (v != null) {
            b.withValue(key, v);
            changed.element = true;
        }
    }

    /**
     * Booleans are stored as 1 or 0; for example, favorite true writes starred = 1.
     */
    public static final void putOptionalBoolean(final ContentProviderOperation.Builder b, final Ref.BooleanRef changed, final Boolean v, final String key) {
        if (v != null) {
            b.withValue(key, v.booleanValue() ? 1 : 0);
            changed.element = true;
        }
    }

    /**
     * Uses only the new contact's name; the existing name is not consulted, and a null name adds
     * nothing. Returning Unit lets it serve as a Function0 body.
     */
    public static final Unit diffName(final ContactRecord contact, final List list, final long rawId) {
        final Name nm = contact.getName();
        if (nm != null) {
            list.addAll(nm.toUpdateOperations(rawId));
        }
        return Unit.INSTANCE;
    }

    /**
     * Compares the old and new lists through ContactDiff, which appends its operations to the
     * shared list; the diff helpers below follow the same pattern for their fields.
     */
    public static final Unit diffPhones(final List list, final ContactRecord existing, final ContactRecord newC, final long rawId) {
        ContactDiff.instance.addPhoneUpdates(list, existing.getPhones(), newC.getPhones(), rawId);
        return Unit.INSTANCE;
    }

    public static final Unit diffEmails(final List list, final ContactRecord existing, final ContactRecord newC, final long rawId) {
        ContactDiff.instance.addEmailUpdates(list, existing.getEmails(), newC.getEmails(), rawId);
        return Unit.INSTANCE;
    }

    public static final Unit diffAddresses(final List list, final ContactRecord existing, final ContactRecord newC, final long rawId) {
        ContactDiff.instance.addAddressUpdates(list, existing.getAddresses(), newC.getAddresses(), rawId);
        return Unit.INSTANCE;
    }

    public static final Unit diffOrganizations(final List list, final ContactRecord existing, final ContactRecord newC, final long rawId) {
        ContactDiff.instance.addOrganizationUpdates(list, existing.getOrganizations(), newC.getOrganizations(), rawId);
        return Unit.INSTANCE;
    }

    public static final Unit diffWebsites(final List list, final ContactRecord existing, final ContactRecord newC, final long rawId) {
        ContactDiff.instance.addWebsiteUpdates(list, existing.getWebsites(), newC.getWebsites(), rawId);
        return Unit.INSTANCE;
    }

    public static final Unit diffSocialMedia(final List list, final ContactRecord existing, final ContactRecord newC, final long rawId) {
        ContactDiff.instance.addSocialMediaUpdates(list, existing.getSocialMedias(), newC.getSocialMedias(), rawId);
        return Unit.INSTANCE;
    }

    public static final Unit diffEvents(final List list, final ContactRecord existing, final ContactRecord newC, final long rawId) {
        ContactDiff.instance.addEventUpdates(list, existing.getEvents(), newC.getEvents(), rawId);
        return Unit.INSTANCE;
    }

    public static final Unit diffRelations(final List list, final ContactRecord existing, final ContactRecord newC, final long rawId) {
        ContactDiff.instance.addRelationUpdates(list, existing.getRelations(), newC.getRelations(), rawId);
        return Unit.INSTANCE;
    }

    public static final Unit diffNotes(final List list, final ContactRecord existing, final ContactRecord newC, final long rawId) {
        ContactDiff.instance.addNoteUpdates(list, existing.getNotes(), newC.getNotes(), rawId);
        return Unit.INSTANCE;
    }

    /**
     * Writes only when all three hold: the property was requested, the new value differs from the
     * existing one (null compared as a value), and the new value is non-null. Example: with
     * "favorite" requested, existing true and new false, starred = 0 is written; a new null writes
     * nothing.
     */
    public static final void putBooleanIfChanged(final Set properties, final ContentProviderOperation.Builder b, final Ref.BooleanRef changed,
                                                 final String propKey, final Boolean v, final Boolean existing, final String dbKey) {
        if (properties.contains(propKey) && !Intrinsics.areEqual(v, existing) && v != null) {
            b.withValue(dbKey, v.booleanValue() ? 1 : 0);
            changed.element = true;
        }
    }

    /**
     * Same rule for strings, so a ringtone that is unchanged or reset to null leaves
     * custom_ringtone untouched.
     */
    public static final void putStringIfChanged(final Set properties, final ContentProviderOperation.Builder b, final Ref.BooleanRef changed,
                                                final String propKey, final String v, final String existing, final String dbKey) {
        if (properties.contains(propKey) && !Intrinsics.areEqual(v, existing) && v != null) {
            b.withValue(dbKey, v);
            changed.element = true;
        }
    }

    /**
     * Keys absent from the property set skip their diff entirely.
     */
    public static final void runIfRequested(final Set properties, final String propKey, final Function0 op) {
        if (properties.contains(propKey)) {
            op.invoke();
        }
    }

    /**
     * Returns operations in a fixed order: data diffs for the requested properties from name
     * through note, then at most one settings update on the aggregate contact. rawId addresses the
     * data rows, while the settings update uses the existing contact's id.
     */
    public final List<ContentProviderOperation> buildUpdateOperations(final ContentResolver contentResolver, final ContactRecord existingContact,
                                                                      final ContactRecord newContact, final Set properties, final long rawId) {
        Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");
        Intrinsics.checkNotNullParameter(existingContact, "existingContact");
        Intrinsics.checkNotNullParameter(newContact, "newContact");
        Intrinsics.checkNotNullParameter(properties, "properties");
        final List ops = new ArrayList();
        runIfRequested(properties, "name", () -> diffName(newContact, ops, rawId));
        runIfRequested(properties, "phone", () -> diffPhones(ops, existingContact, newContact, rawId));
        runIfRequested(properties, "email", () -> diffEmails(ops, existingContact, newContact, rawId));
        runIfRequested(properties, "address", () -> diffAddresses(ops, existingContact, newContact, rawId));
        runIfRequested(properties, "organization", () -> diffOrganizations(ops, existingContact, newContact, rawId));
        runIfRequested(properties, "website", () -> diffWebsites(ops, existingContact, newContact, rawId));
        runIfRequested(properties, "socialMedia", () -> diffSocialMedia(ops, existingContact, newContact, rawId));
        runIfRequested(properties, "event", () -> diffEvents(ops, existingContact, newContact, rawId));
        runIfRequested(properties, "relation", () -> diffRelations(ops, existingContact, newContact, rawId));
        runIfRequested(properties, "note", () -> diffNotes(ops, existingContact, newContact, rawId));
        // The existing id must be non-null and decimal. A null id fails the not-null check and a
        // non-numeric one makes parseLong throw. Either way this happens after the diffs are
        // built, so nothing is returned.
        final String idString = existingContact.getId();
        Intrinsics.checkNotNull(idString);
        final long contactId = Long.parseLong(idString);
        final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
        );
        Intrinsics.checkNotNullExpressionValue(builder, "newUpdate(...)");
        final Ref.BooleanRef changed = new Ref.BooleanRef();
        final ContactSettings newSettings = newContact.getSettings();
        final Boolean newFavorite = (newSettings != null) ? newSettings.getFavorite() : null;
        final ContactSettings existingSettings = existingContact.getSettings();
        putBooleanIfChanged(properties, builder, changed, "favorite", newFavorite, (existingSettings != null) ? existingSettings.getFavorite() : null, "starred");
        final String newRingtone = (newSettings != null) ? newSettings.getRingtone() : null;
        putStringIfChanged(properties, builder, changed, "ringtone", newRingtone, (existingSettings != null) ? existingSettings.getRingtone() : null, "custom_ringtone");
        final Boolean newSendToVoicemail = (newSettings != null) ? newSettings.getSendToVoicemail() : null;
        putBooleanIfChanged(properties, builder, changed, "sendToVoicemail", newSendToVoicemail, (existingSettings != null) ? existingSettings.getSendToVoicemail() : null, "send_to_voicemail");
        // The settings update is appended only when at least one column was written, so an empty
        // Contacts update is never produced.
        if (changed.element) {
            final ContentProviderOperation build = builder.build();
            Intrinsics.checkNotNullExpressionValue(build, "build(...)");
            ops.add(build);
        }
        return ops;
    }

    /**
     * Builds data rows in the same field order as buildInsertOperations, but with no raw contact
     * row, account or back reference; each row carries only its mimetype and data columns, and the
     * row helpers skip entries with nothing to store.
     */
    public final ArrayList<ContentValues> buildDataRows(final ContactRecord contact) {
        Intrinsics.checkNotNullParameter(contact, "contact");
        final ArrayList rows = new ArrayList();
        final Name nm = contact.getName();
        if (nm != null) {
            instance.addNameRow(nm, rows);
        }
        for (final Phone ph : contact.getPhones()) {
            instance.addPhoneRow(ph, rows);
        }
        for (final Email em : contact.getEmails()) {
            instance.addEmailRow(em, rows);
        }
        for (final Address adr : contact.getAddresses()) {
            instance.addPostalRow(adr, rows);
        }
        for (final Organization org : contact.getOrganizations()) {
            instance.addOrganizationRow(org, rows);
        }
        for (final Website ws : contact.getWebsites()) {
            instance.addWebsiteRow(ws, rows);
        }
        for (final SocialMedia sm : contact.getSocialMedias()) {
            instance.addImRow(sm, rows);
        }
        for (final Event ev : contact.getEvents()) {
            instance.addEventRow(ev, rows);
        }
        for (final Relation rel : contact.getRelations()) {
            instance.addRelationRow(rel, rows);
        }
        // Same non-empty test as hasText, so notes of only whitespace are kept.
        final Iterable notes = contact.getNotes();
        final ArrayList nonEmptyNotes = new ArrayList();
        for (final Object note : notes) {
            if (((Note) note).getNote().length() > 0) {
                nonEmptyNotes.add(note);
            }
        }
        for (final Note nt : (ArrayList<Note>) nonEmptyNotes) {
            instance.addNoteRow(nt, rows);
        }
        return rows;
    }

    /**
     * The note text is stored as given, without trimming.
     */
    public final void addNoteRow(final Note note, final ArrayList rows) {
        final ContentValues cv = new ContentValues();
        cv.put("mimetype", "vnd.android.cursor.item/note");
        cv.put("data1", note.getNote());
        rows.add(cv);
    }

    /**
     * requiredType 0 means the relation label reaches data3 only for type 0; the name is stored
     * untrimmed, even when empty.
     */
    public final void addRelationRow(final Relation rel, final ArrayList rows) {
        final Pair td = RelationLabels.instance.toTypeAndLabel(rel.getLabel().getValue(), rel.getLabel().getCustomLabel());
        final int kind = ((Number) td.component1()).intValue();
        final String label = (String) td.component2();
        final ContentValues cv = new ContentValues();
        cv.put("mimetype", "vnd.android.cursor.item/relation");
        cv.put("data1", rel.getName());
        instance.putTypedString(cv, "data2", "data3", kind, label, 0);
        rows.add(cv);
    }

    public final void addEventRow(final Event ev, final ArrayList rows) {
        final String startDate;
        // With a year the date is full, for example 1990, 3, 7 gives "1990-03-07"; without one it
        // is "--03-07".
        if (ev.getYear() != null) {
            startDate = String.format("%04d-%02d-%02d", ev.getYear(), ev.getMonth(), ev.getDay());
            Intrinsics.checkNotNullExpressionValue(startDate, "format(...)");
        } else {
            startDate = String.format("--%02d-%02d", ev.getMonth(), ev.getDay());
            Intrinsics.checkNotNullExpressionValue(startDate, "format(...)");
        }
        final Pair td = EventLabels.instance.toTypeAndLabel(ev.getLabel().getValue(), ev.getLabel().getCustomLabel());
        final int et = ((Number) td.component1()).intValue();
        final String lb = (String) td.component2();
        final ContentValues cv = new ContentValues();
        cv.put("mimetype", "vnd.android.cursor.item/contact_event");
        cv.put("data1", startDate);
        cv.put("data2", et);
        // A label is written only for type 0 and only when non-empty; other types keep just data2.
        if (et == 0 && lb.length() > 0) {
            cv.put("data3", lb);
        }
        rows.add(cv);
    }

    public final void addWebsiteRow(final Website ws, final ArrayList rows) {
        // An empty URL gives no row. Mask 16 clears requiredType, so a non-empty label is stored
        // whatever the type.
        if (ws.getUrl().length() > 0) {
            final Pair ty = WebsiteLabels.instance.toTypeAndLabel(ws.getLabel().getValue(), ws.getLabel().getCustomLabel());
            final int wt = ((Number) ty.component1()).intValue();
            final String lb = (String) ty.component2();
            final ContentValues cv = new ContentValues();
            cv.put("mimetype", "vnd.android.cursor.item/website");
            cv.put("data1", ws.getUrl());
            putTypedString$default(instance, cv, "data2", "data3", wt, lb, null, 16, null);
            rows.add(cv);
        }
    }

    public final void addImRow(final SocialMedia sm, final ArrayList rows) {
        // Only non-empty user names give a row; the type goes to data5 and the label to data6
        // unconditionally, even when the label is empty.
        if (sm.getUserName().length() > 0) {
            final Pair ty = SocialMediaLabels.instance.toTypeAndLabel(sm.getLabel().getValue(), sm.getLabel().getCustomLabel());
            final int pt = ((Number) ty.component1()).intValue();
            final String lb = (String) ty.component2();
            final ContentValues cv = new ContentValues();
            cv.put("mimetype", "vnd.android.cursor.item/im");
            cv.put("data1", sm.getUserName());
            cv.put("data5", pt);
            cv.put("data6", lb);
            rows.add(cv);
        }
    }

    /**
     * The number is neither trimmed nor checked for emptiness; the label is kept only for type 0.
     */
    public final void addPhoneRow(final Phone ph, final ArrayList rows) {
        final Pair ty = PhoneLabels.instance.toTypeAndLabel(ph.getLabel().getValue(), ph.getLabel().getCustomLabel());
        final int phoneType = ((Number) ty.component1()).intValue();
        final String label = (String) ty.component2();
        final ContentValues cv = new ContentValues();
        cv.put("mimetype", "vnd.android.cursor.item/phone_v2");
        cv.put("data1", ph.getNumber());
        instance.putTypedString(cv, "data2", "data3", phoneType, label, 0);
        rows.add(cv);
    }

    public final void addPostalRow(final Address adr, final ArrayList rows) {
        // A row is made only if at least one of the eight parts is non-blank; each part is trimmed
        // and empty parts are left out, and a non-empty label is stored for any type.
        if (hasAnyNonBlank(adr.getAddress(), adr.getStreet(), adr.getPoBox(), adr.getNeighborhood(), adr.getCity(), adr.getRegion(), adr.getPostalCode(), adr.getCountry())) {
            final Pair ty = AddressLabels.instance.toTypeAndLabel(adr.getLabel().getValue(), adr.getLabel().getCustomLabel());
            final int postalType = ((Number) ty.component1()).intValue();
            final String label = (String) ty.component2();
            final ContentValues cv = new ContentValues();
            cv.put("mimetype", "vnd.android.cursor.item/postal-address_v2");
            instance.putTrimmed(cv, "data1", adr.getAddress());
            instance.putTrimmed(cv, "data4", adr.getStreet());
            instance.putTrimmed(cv, "data5", adr.getPoBox());
            instance.putTrimmed(cv, "data6", adr.getNeighborhood());
            instance.putTrimmed(cv, "data7", adr.getCity());
            instance.putTrimmed(cv, "data8", adr.getRegion());
            instance.putTrimmed(cv, "data9", adr.getPostalCode());
            instance.putTrimmed(cv, "data10", adr.getCountry());
            putTypedString$default(instance, cv, "data2", "data3", postalType, label, null, 16, null);
            rows.add(cv);
        }
    }

    public final void addOrganizationRow(final Organization org, final ArrayList rows) {
        final ContentValues cv = new ContentValues();
        cv.put("mimetype", "vnd.android.cursor.item/organization");
        instance.putTrimmed(cv, "data1", org.getCompany());
        instance.putTrimmed(cv, "data4", org.getTitle());
        instance.putTrimmed(cv, "data5", org.getDepartment());
        instance.putTrimmed(cv, "data8", org.getPhoneticName());
        instance.putTrimmed(cv, "data6", org.getJobDescription());
        instance.putTrimmed(cv, "data7", org.getSymbol());
        instance.putTrimmed(cv, "data9", org.getOfficeLocation());
        // A size above 1 means at least one field besides mimetype survived trimming; otherwise
        // the organization adds no row.
        if (cv.size() > 1) {
            rows.add(cv);
        }
    }

    public final void addNameRow(final Name nm, final ArrayList rows) {
        final ContentValues cv = new ContentValues();
        cv.put("mimetype", "vnd.android.cursor.item/name");
        instance.putTrimmed(cv, "data4", nm.getPrefix());
        instance.putTrimmed(cv, "data2", nm.getGivenName());
        instance.putTrimmed(cv, "data5", nm.getMiddleName());
        instance.putTrimmed(cv, "data3", nm.getFamilyName());
        instance.putTrimmed(cv, "data6", nm.getSuffix());
        instance.putTrimmed(cv, "data7", nm.getPhoneticGivenName());
        instance.putTrimmed(cv, "data8", nm.getPhoneticMiddleName());
        instance.putTrimmed(cv, "data9", nm.getPhoneticFamilyName());
        // As with organizations, a name whose parts are all blank or null adds no row.
        if (cv.size() > 1) {
            rows.add(cv);
        }
    }

    /**
     * Like phones, the address is stored untrimmed and the label is kept only for type 0.
     */
    public final void addEmailRow(final Email em, final ArrayList rows) {
        final Pair ty = EmailLabels.instance.toTypeAndLabel(em.getLabel().getValue(), em.getLabel().getCustomLabel());
        final int emailType = ((Number) ty.component1()).intValue();
        final String label = (String) ty.component2();
        final ContentValues cv = new ContentValues();
        cv.put("mimetype", "vnd.android.cursor.item/email_v2");
        cv.put("data1", em.getAddress());
        instance.putTypedString(cv, "data2", "data3", emailType, label, 0);
        rows.add(cv);
    }

    // The label is stored only when it is non-empty and, if a type is given, the type matches it.
    public final void putTypedString(final ContentValues cv, final String typeKey, final String labelKey, final int type,
                                     final String label, final Integer requiredType) {
        // The type is always written, even when the label is dropped. Example: type 2 with label
        // "x" and requiredType 0 stores only data2 = 2.
        cv.put(typeKey, type);
        if (label.length() > 0) {
            if (requiredType != null && type != requiredType.intValue()) {
                return;
            }
            cv.put(labelKey, label);
        }
    }

    public static void putTypedString$default(final ContactOperations instance, final ContentValues cv, final String typeKey,
                                              final String labelKey, final int type, final String label, final Integer eqOrNull, final int mask, final Object unused
    ) {
        Integer requiredType = eqOrNull;
        // Bit 0x10 resets requiredType to null; callers pass mask 16, so the label is kept for any
        // type.
        if ((mask & 0x10) != 0x0) {
            requiredType = null;
        }
        instance.putTypedString(cv, typeKey, labelKey, type, label, requiredType);
    }

    /**
     * A null value, or one that is only whitespace, leaves the key unset rather than storing an
     * empty string; other values are stored trimmed.
     */
    public final void putTrimmed(final ContentValues cv, final String dbKey, final String v) {
        if (v != null) {
            final String string = StringsKt.trim(v).toString();
            if (string != null) {
                final String s = (string.length() > 0) ? string : null;
                if (s != null) {
                    cv.put(dbKey, s);
                }
            }
        }
    }

    /**
     * Returns true at the first non-null, non-blank argument; with no arguments, or only null or
     * blank ones, it returns false.
     */
    public final boolean hasAnyNonBlank(final String... vs) {
        for (final String it : vs) {
            if (it != null && !StringsKt.isBlank(it)) {
                return true;
            }
        }
        return false;
    }
}
