package app.contacts;

import accounts.AccountInfo;

import android.accounts.Account;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

import core.BatchApplier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import models.ContactRecord;

/** Reads raw contacts: which ones make up a contact, and which one an update writes to. */
public final class RawContactQueries {
    public static final RawContactQueries INSTANCE = new RawContactQueries();

    private RawContactQueries() {
    }

    /**
     * The account new contact data should go to: the provider's default account (Android 13 and
     * later). Null means the device-local account, or that none is set.
     */
    public final AccountInfo accountFor(final ContentResolver cr) {
        if (Build.VERSION.SDK_INT < 33) {
            return null;
        }
        try {
            final Account account = ContactsContract.Settings.getDefaultAccount(cr);
            return account != null ? new AccountInfo(account.name, account.type) : null;
        } catch (RuntimeException e) {
            // A provider that does not answer the default-account call has no default.
            return null;
        }
    }

    /** The _IDs of the contact's raw contacts that are not deleted, optionally only the account's. */
    public final List<Long> rawContactIdsFor(final ContentResolver cr, final String contactId,
                                             final AccountInfo account) {
        String selection = "contact_id = ? AND deleted = 0";
        final List<String> args = new ArrayList<>();
        args.add(contactId);
        if (account != null) {
            selection += " AND account_type = ? AND account_name = ?";
            args.add(account.getType());
            args.add(account.getName());
        }
        final List<Long> rawIds = new ArrayList<>();
        try (Cursor cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id"},
                selection, args.toArray(new String[0]), null)) {
            while (cursor != null && cursor.moveToNext()) {
                rawIds.add(cursor.getLong(0));
            }
        }
        return rawIds;
    }

    /** Default-argument form: bit 0x4 of mask leaves the account out (null). */
    public static List<Long> rawContactIdsFor$default(final RawContactQueries self, final ContentResolver cr,
                                                      final String contactId, final AccountInfo account,
                                                      final int mask, final Object unused) {
        return self.rawContactIdsFor(cr, contactId, (mask & 0x4) != 0 ? null : account);
    }

    /** Contact id → _IDs of its raw contacts that are not deleted; contacts with none are absent. */
    public final Map<String, List<Long>> fetchRawContactMap(final ContentResolver cr, final List<String> contactIds) {
        final Map<String, List<Long>> map = new LinkedHashMap<>();
        BatchApplier.INSTANCE.forEachBatch(contactIds, batch -> {
            final String selection = "deleted = 0 AND contact_id IN ("
                    + CollectionsKt.joinToString(batch, ",", "", "", -1, "...", id -> "?") + ")";
            try (Cursor cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{"_id", "contact_id"}, selection, batch.toArray(new String[0]), null)) {
                while (cursor != null && cursor.moveToNext()) {
                    final String contactId = String.valueOf(cursor.getLong(1));
                    List<Long> rawIds = map.get(contactId);
                    if (rawIds == null) {
                        rawIds = new ArrayList<>();
                        map.put(contactId, rawIds);
                    }
                    rawIds.add(cursor.getLong(0));
                }
            }
            return Unit.INSTANCE;
        });
        return map;
    }

    /**
     * Chooses the raw contact that new rows and the photo of an update are written to: the only
     * one, or else the first that belongs to the supplied account, or else the first one. The
     * account is asked for only when there is a choice to make.
     */
    public final long updateRawContact(final ContentResolver cr, final ContactRecord existing,
                                       final String contactId, final List<Long> rawContactIds,
                                       final Function0<AccountInfo> accountSupplier) {
        if (rawContactIds.size() > 1) {
            final AccountInfo account = accountSupplier.invoke();
            if (account != null) {
                final List<Long> inAccount =
                        RawContactLookup.INSTANCE.getRawContactIdsForContact(cr, account, contactId);
                for (final Long rawId : rawContactIds) {
                    if (inAccount.contains(rawId)) {
                        return rawId;
                    }
                }
            }
        }
        return rawContactIds.get(0);
    }
}
