/*
 * Builds the provider operations that turn one contact field's stored items into a new list, and
 * appends them to a list the caller owns. Each typed addXUpdates method passes the shared
 * addUpdates two things: a getter for the item's Data row id and a builder for its insert
 * operation. Matching uses the item type's equals. All deletes for unmatched existing items are
 * appended before any insert for unmatched new items, and an item that equals one in the new list
 * produces no operation.
 */
package app.contacts;

import android.content.ContentProviderOperation;

import fields.Address;
import fields.DataRows;
import fields.Email;
import fields.Event;
import fields.Note;
import fields.Organization;
import fields.Phone;
import fields.Relation;
import fields.SocialMedia;
import fields.Website;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Turns an existing list of items into an updated one. Items are matched by content: an existing
 * item with no equal in the update loses its Data row (by _ID, in whichever raw contact holds it),
 * an updated item with no equal in the existing list is inserted into rawContactId, and equal
 * items are left alone.
 */
public final class ContactDiff {
    /**
     * Holds no state, so the single instance can be shared.
     */
    public static final ContactDiff instance = new ContactDiff();

    private ContactDiff() {
    }

    public final void addPhoneUpdates(final List<ContentProviderOperation> out, final List<Phone> existing,
                                      final List<Phone> updated, final long rawContactId) {
        // Inserts target the given raw contact; the other two arguments are the same fixed values
        // in every method here.
        addUpdates(out, existing, updated, Phone::getDataId, item -> item.toInsertOperation(rawContactId, 0, false));
    }

    public final void addEmailUpdates(final List<ContentProviderOperation> out, final List<Email> existing,
                                      final List<Email> updated, final long rawContactId) {
        addUpdates(out, existing, updated, Email::getDataId, item -> item.toInsertOperation(rawContactId, 0, false));
    }

    public final void addAddressUpdates(final List<ContentProviderOperation> out, final List<Address> existing,
                                        final List<Address> updated, final long rawContactId) {
        addUpdates(out, existing, updated, Address::getDataId,
                item -> item.toInsertOperation(rawContactId, 0, false));
    }

    public final void addOrganizationUpdates(final List<ContentProviderOperation> out,
                                             final List<Organization> existing, final List<Organization> updated,
                                             final long rawContactId) {
        addUpdates(out, existing, updated, Organization::getDataId,
                item -> item.toInsertOperation(rawContactId, 0, false));
    }

    public final void addWebsiteUpdates(final List<ContentProviderOperation> out, final List<Website> existing,
                                        final List<Website> updated, final long rawContactId) {
        addUpdates(out, existing, updated, Website::getDataId,
                item -> item.toInsertOperation(rawContactId, 0, false));
    }

    public final void addSocialMediaUpdates(final List<ContentProviderOperation> out,
                                            final List<SocialMedia> existing, final List<SocialMedia> updated,
                                            final long rawContactId) {
        addUpdates(out, existing, updated, SocialMedia::getDataId,
                item -> item.toInsertOperation(rawContactId, 0, false));
    }

    public final void addEventUpdates(final List<ContentProviderOperation> out, final List<Event> existing,
                                      final List<Event> updated, final long rawContactId) {
        addUpdates(out, existing, updated, Event::getDataId, item -> item.toInsertOperation(rawContactId, 0, false));
    }

    public final void addRelationUpdates(final List<ContentProviderOperation> out, final List<Relation> existing,
                                         final List<Relation> updated, final long rawContactId) {
        addUpdates(out, existing, updated, Relation::getDataId,
                item -> item.toInsertOperation(rawContactId, 0, false));
    }

    /** As the others, but empty notes are never inserted (the insert path skips them too). */
    public final void addNoteUpdates(final List<ContentProviderOperation> out, final List<Note> existing,
                                     final List<Note> updated, final long rawContactId) {
        // Empty notes are dropped before matching. So an existing empty note has nothing to match,
        // and it is deleted when it has a Data id.
        final List<Note> nonEmpty = new ArrayList<>();
        for (final Note note : updated) {
            if (note.getNote().length() > 0) {
                nonEmpty.add(note);
            }
        }
        addUpdates(out, existing, nonEmpty, Note::getDataId, item -> item.toInsertOperation(rawContactId, 0, false));
    }

    private static <T> void addUpdates(final List<ContentProviderOperation> out, final List<T> existing,
                                       final List<T> updated, final Function<T, Long> dataIdOf,
                                       final Function<T, ContentProviderOperation> insertOf) {
        // The working copy keeps the caller's list untouched. Whatever is still in it after
        // matching is exactly what must be inserted.
        final List<T> toInsert = new ArrayList<>(updated);
        // Example: existing [A, A, B] and updated [A, C]. The first A removes the A from the copy.
        // The second A and B find no match and are deleted. C is left in the copy and is inserted.
        for (final T item : existing) {
            // remove() takes out one equal item, so duplicates are matched one to one.
            if (!toInsert.remove(item)) {
                final Long dataId = dataIdOf.apply(item);
                // An item without a Data id has no row to delete, so it is skipped.
                if (dataId != null) {
                    out.add(DataRows.deleteById(dataId));
                }
            }
        }
        // Inserts follow the order of the updated list and come after every delete.
        for (final T item : toInsert) {
            out.add(insertOf.apply(item));
        }
    }
}
