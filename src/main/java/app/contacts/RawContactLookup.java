/*
 * Queries the RawContacts table for rows in one account that are not marked deleted. These queries
 * either find the raw contact ids behind given contacts, or find which contacts have any raw
 * contact in the account. ACCOUNT_SELECTION binds account type first and then account name, so
 * every argument list must start with those two values in that order.
 */
package app.contacts;

import accounts.AccountInfo;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import core.BatchApplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

/** Raw contacts of an account. */
public final class RawContactLookup {
    public static final RawContactLookup INSTANCE = new RawContactLookup();

    /**
     * deleted = 0 leaves out raw contacts that are flagged for deletion but still present in the
     * table.
     */
    private static final String ACCOUNT_SELECTION = "account_type = ? AND account_name = ? AND deleted = 0";

    private RawContactLookup() {
    }

    /** The _IDs of the account's raw contacts that belong to any of the contacts. */
    public final List<Long> getRawContactIdsForContacts(final ContentResolver cr, final AccountInfo account,
                                                         final List<String> contactIds) {
        final List<Long> rawIds = new ArrayList<>();
        // Runs one query per batch and appends the results to rawIds in batch order.
        BatchApplier.INSTANCE.forEachBatch(contactIds, batch -> {
            final List<String> args = new ArrayList<>();
            args.add(account.getType());
            args.add(account.getName());
            args.addAll(batch);
            // Adds one placeholder per id. For example, the batch ["4", "9"] gives "contact_id IN
            // (?,?)" with the arguments [type, name, "4", "9"].
            final String selection = ACCOUNT_SELECTION + " AND contact_id IN ("
                    + CollectionsKt.joinToString(batch, ",", "", "", -1, "...", id -> "?") + ")";
            try (Cursor cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id"},
                    selection, args.toArray(new String[0]), null)) {
                while (cursor != null && cursor.moveToNext()) {
                    rawIds.add(cursor.getLong(0));
                }
            }
            return Unit.INSTANCE;
        });
        return rawIds;
    }

    /** The _IDs of the account's raw contacts that belong to the contact. */
    public final List<Long> getRawContactIdsForContact(final ContentResolver cr, final AccountInfo account,
                                                        final String contactId) {
        // Runs the list form with a single-element list.
        return getRawContactIdsForContacts(cr, account, Collections.singletonList(contactId));
    }

    /** The ids of the contacts that have a raw contact in the account. */
    public final Set<String> getContactIdsForAccount(final ContentResolver cr, final AccountInfo account) {
        final Set<String> contactIds = new LinkedHashSet<>();
        try (Cursor cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"contact_id"},
                ACCOUNT_SELECTION, new String[]{account.getType(), account.getName()}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Rows with a null contact_id are skipped. The set turns several raw contacts of
                // the same contact into one id.
                if (!cursor.isNull(0)) {
                    contactIds.add(String.valueOf(cursor.getLong(0)));
                }
            }
        }
        return contactIds;
    }
}
