package app.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import kotlin.collections.CollectionsKt;

import core.BatchApplier;

/**
 * Contact photo writer for Android Contacts.
 *
 * Uses AssetFileDescriptor to write bytes to the `display_photo` endpoint.
 */
public final class ContactPhotoWriter {
    @org.jetbrains.annotations.NotNull()
    public static final app.contacts.ContactPhotoWriter INSTANCE = new ContactPhotoWriter();
    @org.jetbrains.annotations.NotNull()
    private static final String CONTACTS_AUTHORITY = "com.android.contacts";
    
    /**
     * Writes [photoData] to the raw contact's `display_photo` file.
     *
     * @param contentResolver Resolver for Contacts tables.
     * @param rawContactId Raw contact id for the target contact.
     * @param photoData      Image bytes to store.
     * @throws IOException If the provider cannot open or write the file.
     */
    public final void writePhoto(@org.jetbrains.annotations.NotNull()
    ContentResolver contentResolver, long rawContactId, @org.jetbrains.annotations.NotNull()
    byte[] photoData) throws IOException {
        AssetFileDescriptor descriptor = contentResolver.openAssetFileDescriptor(Uri.withAppendedPath(
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId), "display_photo"),
                "rw");
        // If the provider returns no descriptor, nothing is written and no exception is thrown.
        if (descriptor != null) {
            // The stream and the descriptor are both closed even when the write fails.
            try (AssetFileDescriptor photoDescriptor = descriptor;
                    FileOutputStream stream = photoDescriptor.createOutputStream()) {
                stream.write(photoData);
            }
        }
    }
    
    /**
     * Clears existing photo data for a contact by deleting its photo rows, then truncating and deleting
     * the display photo file of each raw contact. Failures for a single raw contact are ignored.
     */
    public final void clearPhotos(@org.jetbrains.annotations.NotNull()
    ContentResolver contentResolver, long contactId, @org.jetbrains.annotations.NotNull()
    List<Long> rawContactIds) throws OperationApplicationException, RemoteException {
        // Photo Data rows are deleted for the whole contact before the per-file loop. If this
        // batch throws, no display photo files are touched.
        BatchApplier.INSTANCE.applyBatch(contentResolver, CONTACTS_AUTHORITY,
                CollectionsKt.listOf(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection("contact_id = ? AND mimetype = ?",
                                new String[]{String.valueOf(contactId), "vnd.android.cursor.item/photo"})
                        .build()));
        for (Long rawContactId : rawContactIds) {
            Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
                    rawContactId.longValue()), "display_photo");
            try {
                // Any failure for one raw contact is swallowed by the catch below, and the loop
                // continues with the next id.
                AssetFileDescriptor descriptor = contentResolver.openAssetFileDescriptor(uri, "rw");
                if (descriptor != null) {
                    try (AssetFileDescriptor photoDescriptor = descriptor;
                            FileOutputStream stream = photoDescriptor.createOutputStream()) {
                        // An empty write comes before the delete, following the method contract of
                        // truncating the file and then deleting it.
                        stream.write(new byte[0]);
                    }
                }
                // The delete runs even when no descriptor could be opened.
                contentResolver.delete(uri, null, null);
            } catch (Throwable ignored) {
            }
        }
    }
}
