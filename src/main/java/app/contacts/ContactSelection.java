package app.contacts;

import accounts.AccountInfo;

import android.content.ContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

/**
 * Builders for ContentProvider selection clauses.
 *
 * Every selection is restricted to rows in visible groups; mimetypes can optionally be limited too.
 */
public final class ContactSelection {
    @org.jetbrains.annotations.NotNull()
    public static final app.contacts.ContactSelection INSTANCE = new ContactSelection();

    /**
     * Builds a selection that matches visible rows whose [field] is one of [contactIds].
     */
    @org.jetbrains.annotations.NotNull()
    public final app.contacts.QuerySelection buildIdSelection(@org.jetbrains.annotations.Nullable()
    List<String> contactIds, @org.jetbrains.annotations.NotNull()
    String field) {
        // The visibility clause is always present, so an empty or null contactIds list still
        // returns a selection that matches every visible row, not none.
        List<String> clauses = CollectionsKt.mutableListOf("in_visible_group = 1");
        List<String> args = contactIds;
        if (contactIds != null && !contactIds.isEmpty()) {
            // Emits one placeholder per id. For example, ids ["7","9"] with field "contact_id"
            // give "in_visible_group = 1 AND contact_id IN (?,?)" and args ["7","9"].
            clauses.add(field + " IN (" + CollectionsKt.joinToString(contactIds, ",", "", "", -1, "...",
                    id -> "?") + ")");
        } else {
            args = CollectionsKt.emptyList();
        }
        // Selection args are null rather than an empty array when no ids were given.
        return new QuerySelection(CollectionsKt.joinToString(clauses, " AND ", "", "", -1, "...", null),
                !args.isEmpty() ? args.toArray(new String[0]) : null);
    }

    /**
     * Builds a selection that matches Contacts Data rows for a contact and/or raw contact set,
     * optionally limited to the given mimetypes.
     */
    @org.jetbrains.annotations.NotNull()
    public final app.contacts.QuerySelection buildFilterSelection(@org.jetbrains.annotations.Nullable()
    String contactId, @org.jetbrains.annotations.Nullable()
    List<String> contactIds, @org.jetbrains.annotations.Nullable()
    List<Long> rawContactIds, @org.jetbrains.annotations.Nullable()
    AccountInfo accountInfo, @org.jetbrains.annotations.Nullable()
    Set<String> mimetypes, @org.jetbrains.annotations.NotNull()
    ContentResolver contentResolver) {
        List<String> clauses = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        // A single contactId takes precedence here; contactIds is used only when contactId is
        // null.
        if (contactId != null) {
            clauses.add("contact_id = ?");
            args.add(contactId);
        } else if (contactIds != null && !contactIds.isEmpty()) {
            clauses.add("contact_id IN (" + CollectionsKt.joinToString(contactIds, ",", "", "", -1, "...",
                    id -> "?") + ")");
            args.addAll(contactIds);
        }
        // Args are appended in the same order as the clauses: contact ids, then mimetypes, then
        // raw contact ids. Reordering the clauses without also reordering the args would bind
        // values to the wrong placeholders.
        clauses.add("in_visible_group = 1");
        if (mimetypes != null && !mimetypes.isEmpty()) {
            // The set is iterated once for the placeholders and once for the args, so both have
            // the same count.
            clauses.add("mimetype IN (" + CollectionsKt.joinToString(mimetypes, ",", "", "", -1, "...",
                    mimetype -> "?") + ")");
            args.addAll(mimetypes);
        }
        // Explicit raw contact ids win; otherwise they are looked up for the account when one is given.
        List<Long> resolvedRawContactIds;
        if (rawContactIds != null) {
            resolvedRawContactIds = rawContactIds;
        } else if (accountInfo != null) {
            // In the lookup, contactId wins over contactIds, as in the contact clause above.
            if (contactId != null) {
                resolvedRawContactIds = RawContactLookup.INSTANCE.getRawContactIdsForContact(contentResolver,
                        accountInfo, contactId);
            } else if (contactIds != null && !contactIds.isEmpty()) {
                resolvedRawContactIds = RawContactLookup.INSTANCE.getRawContactIdsForContacts(contentResolver,
                        accountInfo, contactIds);
            } else {
                resolvedRawContactIds = null;
            }
        } else {
            resolvedRawContactIds = null;
        }
        // An empty resolved list gives "raw_contact_id IN ()", which SQLite matches to no row.
        if (resolvedRawContactIds != null) {
            clauses.add("raw_contact_id IN (" + CollectionsKt.joinToString(resolvedRawContactIds, ",", "", "", -1,
                    "...", id -> "?") + ")");
            List<String> rawArgs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(resolvedRawContactIds, 10));
            for (Long id : resolvedRawContactIds) {
                rawArgs.add(String.valueOf(id.longValue()));
            }
            args.addAll(rawArgs);
        }
        return new QuerySelection(CollectionsKt.joinToString(clauses, " AND ", "", "", -1, "...", null),
                !args.isEmpty() ? args.toArray(new String[0]) : null);
    }
}
