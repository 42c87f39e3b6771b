/*
 * Updates many contacts in one call. Every map is parsed into a ContactRecord, and a record
 * without an id ends the call with an error before anything is read. Raw contact ids and existing
 * records are fetched for all ids at once, and ids lacking either are listed in a single error.
 * Each contact's operations are gathered into a shared batch, which is flushed whenever adding the
 * next contact's operations would exceed BATCH_LIMIT. Photo writes and clears are queued and run
 * only after the final flush succeeds. Once a flush fails, hasError stops all further work.
 */
package contacts.channel;

import kotlin.jvm.internal.Ref;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import accounts.AccountInfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kotlin.Pair;

import core.BatchApplier;
import core.ContactsChannelHandler;

import kotlin.collections.CollectionsKt;

import models.ContactRecord;

import properties.ContactPhoto;

import app.contacts.ContactOperations;
import app.contacts.ContactQueries;
import app.contacts.ContactPropertySets;
import app.contacts.ContactPhotoWriter;
import app.contacts.RawContactQueries;

public final class UpdateContacts extends ContactsChannelHandler {

  /**
   * With 150 operations pending, a contact adding 60 triggers a flush first, since 210 > 200. A
   * single contact with more than 200 operations still goes into one batch, because an empty batch
   * is never flushed early.
   */
  private static final int BATCH_LIMIT = 200;

  public UpdateContacts(final Context context, final ExecutorService executor) {
    super(context, executor);
  }

  /** Applies the pending operations unless an earlier batch failed, then starts a new batch. */
  public static final void flushBatch(
      final Ref.ObjectRef<ArrayList<ContentProviderOperation>> batch,
      final Ref.BooleanRef hasError,
      final ContentResolver cr,
      final UpdateContacts handler,
      final MethodChannel.Result result) {
    // With an empty batch or an earlier error, nothing is applied and the list is left as it is.
    if (!batch.element.isEmpty() && !hasError.element) {
      try {
        BatchApplier.INSTANCE.applyBatch(
            Objects.requireNonNull(cr),
            ContactsContract.AUTHORITY,
            batch.element);
      } catch (final Exception e) {
        // Reports on the shared result and sets hasError, so the caller stops and sends no further
        // result.
        handler.error(result, "Failed to apply batch: " + e.getMessage());
        hasError.element = true;
      }
      // The list is replaced even after a failure, so the failed operations are dropped. The Ref
      // holder is what lets this static helper swap the caller's list.
      batch.element = new ArrayList<>();
    }
  }

  @Override
  public void onMethodCall(final MethodCall call, final MethodChannel.Result result)
      throws OperationApplicationException, RemoteException, IOException {
    // A missing "contacts" list makes requireNonNull throw, and each element is cast to Map before
    // parsing.
    final List<Map<Object, Object>> contactMaps =
        Objects.requireNonNull(call.argument("contacts"));
    final ContentResolver contentResolver = this.getContext().getContentResolver();
    final Collection parsedContacts =
        new ArrayList<>(CollectionsKt.collectionSizeOrDefault(contactMaps, 10));
    final Iterator iterator = contactMaps.iterator();
    while (iterator.hasNext()) {
      Object item = iterator.next();
      final Map source = (Map) item;
      final ContactRecord parsed = ContactRecord.Companion.fromMap(source);
      parsedContacts.add(parsed);
    }
    final List<ContactRecord> contacts = (List<ContactRecord>) parsedContacts;
    // A record without an id is refused here, before any lookup or write.
    final List<String> ids = new ArrayList<>();
    for (final ContactRecord contactRecord : contacts) {
      if (contactRecord.getId() != null) {
        ids.add(contactRecord.getId());
      } else {
        error(result, "Contact ID is required for update");
        return;
      }
    }
    // If the list is empty, success is sent and nothing is written.
    if (ids.isEmpty()) {
      success(result, null);
      return;
    }
    final Set<String> properties =
        ContactPropertySets.INSTANCE.propertiesOfAll(contacts);
    final RawContactQueries rawContactQueries = RawContactQueries.INSTANCE;
    // A single lookup for every id, mapping each contact id to its raw contact ids.
    final Map<String, List<Long>> mappedRaws =
        rawContactQueries.fetchRawContactMap(Objects.requireNonNull(contentResolver), ids);
    final Collection withoutRawContacts = new ArrayList<>();
    final Iterator idIterator = ids.iterator();
    while (idIterator.hasNext()) {
      Object element = idIterator.next();
      final String contactId = (String) element;
      // An id counts as missing if it is absent from the map or mapped to an empty list. For ids
      // ["1","2"] and map {"1":[10]}, the error lists "2".
      if (mappedRaws.containsKey(contactId)) {
        List rawIdsForContact = mappedRaws.get(contactId);
        Objects.requireNonNull(rawIdsForContact);
        if (!rawIdsForContact.isEmpty()) {
          continue;
        }
      }
      withoutRawContacts.add(element);
    }
    final List missing = (List) withoutRawContacts;
    if (!missing.isEmpty()) {
      error(
          result,
          "No raw contacts found for contact(s): "
              + CollectionsKt.joinToString(missing, ", ", "", "", -1, "...", null));
      return;
    }
    // Existing records are keyed by contact id and read with the raw contact ids already fetched.
    // The property set is the union over all incoming records.
    final Map existingById =
        ContactQueries.INSTANCE.findContactsById(
            Objects.requireNonNull(contentResolver), ids, properties, mappedRaws);
    final Collection notFound = new ArrayList();
    final Iterator findIterator = ids.iterator();
    while (findIterator.hasNext()) {
      Object element = findIterator.next();
      final String contactId = (String) element;
      // Every id without an existing record is collected, so one error names them all.
      if (!existingById.containsKey(contactId)) {
        notFound.add(element);
      }
    }
    final List missingContacts = (List) notFound;
    if (!missingContacts.isEmpty()) {
      error(
          result,
          "Contact(s) not found: "
              + CollectionsKt.joinToString(missingContacts, ", ", "", "", -1, "...", null));
      return;
    }
    // Ref holders let flushBatch replace the list and set the flag that this loop checks.
    final Ref.ObjectRef<ArrayList<ContentProviderOperation>> batch = new Ref.ObjectRef<>();
    batch.element = new ArrayList<>();
    final List pendingPhotoWrites = new ArrayList();
    final List pendingPhotoClears = new ArrayList();
    final Ref.BooleanRef hasError = new Ref.BooleanRef();
    // The account is read once, before the loop, and the same value is handed to every
    // updateRawContact call.
    final AccountInfo currentAccount =
        rawContactQueries.accountFor(Objects.requireNonNull(contentResolver));
    for (final ContactRecord contact : contacts) {
      // Stops as soon as a flush has reported an error, so no second result is sent.
      if (hasError.element) {
        return;
      }
      final String id = contact.getId();
      if (id == null) {
        error(result, "Contact ID is required for update");
        hasError.element = true;
        return;
      }
      final List<Long> rawIds = mappedRaws.get(id);
      // Both lookups are non-null here because the earlier checks rejected any id without raw
      // contacts or an existing record.
      Objects.requireNonNull(rawIds);
      final Object existingValue = existingById.get(id);
      Objects.requireNonNull(existingValue);
      final ContactRecord existingContact = (ContactRecord) existingValue;
      // The returned raw contact id is the target for this contact's data operations and any new
      // photo.
      final long rawContactId =
          rawContactQueries.updateRawContact(
              Objects.requireNonNull(contentResolver),
              existingContact,
              id,
              rawIds,
              () -> currentAccount);
      final List updateOperations =
          ContactOperations.instance.buildUpdateOperations(
              contentResolver, existingContact, contact, properties, rawContactId);
      // Apply what is pending first when these operations would push the batch over the limit.
      if (!batch.element.isEmpty()
          && batch.element.size() + updateOperations.size() > BATCH_LIMIT) {
        flushBatch(batch, hasError, contentResolver, this, result);
        if (hasError.element) {
          return;
        }
      }
      // Operations are queued, not applied, so a later flush failure can leave earlier contacts
      // updated and later ones untouched.
      batch.element.addAll(updateOperations);
      // Prefer the full-size photo, falling back to the thumbnail.
      final ContactPhoto newPhoto = contact.getPhoto();
      final byte[] newData =
          newPhoto != null && newPhoto.getPrimary() != null
              ? newPhoto.getPrimary()
              : (newPhoto != null ? newPhoto.getThumbnail() : null);
      if (newData != null) {
        // The write is queued with its raw contact id and runs only after every batch has been
        // applied.
        pendingPhotoWrites.add(new Pair(rawContactId, newData));
      } else if ((existingContact.getPhoto() != null && existingContact.getPhoto().getThumbnail() != null)
          || (existingContact.getPhoto() != null && existingContact.getPhoto().getPrimary() != null)) {
        // Clears are keyed by the numeric contact id with all its raw contact ids. Long.parseLong
        // throws here for a non-numeric id, before the final flush.
        pendingPhotoClears.add(
            new Pair(Long.parseLong(id), rawIds));
      }
    }
    // Applies whatever is still pending. If this fails, no photo is written or cleared.
    flushBatch(batch, hasError, contentResolver, this, result);
    if (hasError.element) {
      return;
    }
    // Photos are written in contact order. An exception from writePhoto propagates out of
    // onMethodCall.
    for (final Pair pair : (List<Pair>) pendingPhotoWrites) {
      final long rawContactId = ((Number) pair.component1()).longValue();
      final byte[] photoData = (byte[]) pair.component2();
      ContactPhotoWriter.INSTANCE.writePhoto(Objects.requireNonNull(contentResolver), rawContactId, photoData);
    }
    // Clears run after all writes, each for one contact that had a photo and sent none.
    for (final Pair pair : (List<Pair>) pendingPhotoClears) {
      final long contactId = ((Number) pair.component1()).longValue();
      final List rawIds = (List) pair.component2();
      ContactPhotoWriter.INSTANCE.clearPhotos(
          Objects.requireNonNull(contentResolver), contactId, rawIds);
    }
    // Success is sent only after every batch and photo step has completed.
    success(result, null);
  }
}
