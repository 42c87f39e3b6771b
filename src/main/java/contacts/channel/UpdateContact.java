/*
 * Updates one contact from a map sent over the channel. The map is parsed into a ContactRecord and
 * its id is checked. The contact's raw contact ids and current record, limited to the properties
 * the incoming record carries, are then read, and updateRawContact yields the raw contact id to
 * write to. Field changes are built as provider operations and applied in one batch under the
 * contacts authority. The photo is written or cleared afterwards, then success is sent. A missing
 * id, missing raw contacts or a missing existing contact each end with an error before
 * updateRawContact or any batch runs.
 */
package contacts.channel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import accounts.AccountInfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import core.BatchApplier;
import core.ContactsChannelHandler;

import models.ContactRecord;

import properties.ContactPhoto;

import app.contacts.ContactOperations;
import app.contacts.ContactQueries;
import app.contacts.ContactPropertySets;
import app.contacts.ContactPhotoWriter;
import app.contacts.RawContactQueries;

public final class UpdateContact extends ContactsChannelHandler {

  public UpdateContact(final Context context, final ExecutorService executor) {
    super(context, executor);
  }

  /**
   * The account is supplied lazily: onMethodCall wraps this call in a lambda, so accountFor runs
   * only when that lambda is invoked.
   */
  public static final AccountInfo lookupAccount(final ContentResolver resolver) {
    return RawContactQueries.INSTANCE.accountFor(Objects.requireNonNull(resolver));
  }

  @Override
  public void onMethodCall(final MethodCall call, final MethodChannel.Result result)
      throws OperationApplicationException, RemoteException, IOException {
    // A missing "contact" map makes requireNonNull throw before parsing.
    final Map<Object, Object> raw = Objects.requireNonNull(call.argument("contact"));
    final ContactRecord contact = ContactRecord.Companion.fromMap(raw);
    final String id = contact.getId();
    if (id == null) {
      error(result, "Contact ID is required for update");
      return;
    }

    // The same set bounds both the read of the existing contact and the update operations built
    // from it.
    final Set<String> properties = ContactPropertySets.INSTANCE.propertiesOf(contact);

    final ContentResolver cr = this.getContext().getContentResolver();
    final RawContactQueries rawContactQueries = RawContactQueries.INSTANCE;
    // These are the raw contact ids belonging to the aggregate id. An empty list stops the update
    // with an error.
    final List<Long> rawContactIds = RawContactQueries.rawContactIdsFor$default(rawContactQueries, Objects.requireNonNull(cr), id, null, 4, null);
    if (rawContactIds.isEmpty()) {
      error(result, "No raw contacts found for contact: " + id);
      return;
    }

    // Reads the current record restricted to the properties and raw contact ids just obtained.
    final ContactRecord existing = ContactQueries.getContactById$default(ContactQueries.INSTANCE, cr, id, properties, null, rawContactIds, false, 32, null);
    if (existing == null) {
      error(result, "Contact not found: " + id);
      return;
    }
    // The returned raw contact id is the target for both the update operations and a new photo.
    long rawContactId = rawContactQueries.updateRawContact(cr, existing, id, rawContactIds, () -> lookupAccount(cr));

    final List ops = ContactOperations.instance.buildUpdateOperations(Objects.requireNonNull(cr), existing, contact, properties, rawContactId);
    // All field operations go to the provider in a single batch, before any photo change.
    BatchApplier.INSTANCE.applyBatch(
        Objects.requireNonNull(cr),
        ContactsContract.AUTHORITY,
        ops);

    // Prefer the full-size photo, falling back to the thumbnail.
    final ContactPhoto newPhoto = contact.getPhoto();
    // With primary null and a thumbnail present, the thumbnail is written. With no photo object at
    // all, newData is null.
    final byte[] newData =
        newPhoto != null && newPhoto.getPrimary() != null
            ? newPhoto.getPrimary()
            : (newPhoto != null ? newPhoto.getThumbnail() : null);

    if (newData != null) {
      ContactPhotoWriter.INSTANCE.writePhoto(Objects.requireNonNull(cr), rawContactId, newData);
    } else {
      // With no new photo, clearing runs only if the existing contact had a thumbnail or a primary
      // image. It covers every raw contact id. Long.parseLong throws NumberFormatException for a
      // non-numeric id.
      if ((existing.getPhoto() != null && existing.getPhoto().getThumbnail() != null)
          || (existing.getPhoto() != null && existing.getPhoto().getPrimary() != null)) {
        ContactPhotoWriter.INSTANCE.clearPhotos(Objects.requireNonNull(cr), Long.parseLong(id), rawContactIds);
      }
    }

    success(result, null);
  }
}
