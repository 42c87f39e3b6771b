/*
 * Deletes many contacts by removing their raw contacts. onMethodCall keeps only the String entries
 * of the "ids" argument and hands them to BatchApplier.forEachBatch. For each batch, deleteBatch
 * issues one provider delete on the raw contacts table with a contact_id IN (...) selection.
 * Success is sent after every batch has run, and any exception becomes an error result carrying
 * its message.
 */
package contacts.channel;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import kotlin.Unit;

import core.BatchApplier;
import core.ContactsChannelHandler;

import kotlin.collections.CollectionsKt;

public final class DeleteContacts extends ContactsChannelHandler {

  public DeleteContacts(final Context context, final ExecutorService executor) {
    super(context, executor);
  }

  /**
   * For a three-id batch the selection becomes "contact_id IN (?,?,?)", and the ids are bound as
   * selection arguments in the same order. Returns Unit, which the batch lambda in onMethodCall
   * passes back.
   */
  public static final Unit deleteBatch(final ContentResolver cr, final List<String> batch) {
    // One "?" placeholder per id, bound through the selection arguments.
    String selection =
        "contact_id IN ("
            + CollectionsKt.joinToString(
                batch, ",", "", "", -1, "...", DeleteContacts::toPlaceholder)
            + ")";
    cr.delete(
        ContactsContract.RawContacts.CONTENT_URI,
        selection,
        batch.toArray(new String[0]));
    return Unit.INSTANCE;
  }

  /**
   * Maps every id to "?" whatever its value, so no id text is placed in the selection string
   * itself.
   */
  public static final CharSequence toPlaceholder(final String it) {
    return "?";
  }

  @Override
  public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
    final List<Object> idsList = call.argument("ids");
    final Iterable<Object> idsIterable = Objects.requireNonNull(idsList);
    final Collection<String> stringIds = new ArrayList<>();
    // Non-string and null entries are skipped, so ["5", 7, null] deletes only contact 5.
    for (final Object element : idsIterable) {
      final String it = element instanceof String ? (String) element : null;
      if (it != null) {
        stringIds.add(it);
      }
    }
    final List<String> ids = (List<String>) stringIds;
    // An empty list, or one with no strings, answers success without touching the resolver.
    if (ids.isEmpty()) {
      success(result, null);
      return;
    }
    final ContentResolver contentResolver = getContext().getContentResolver();

    try {
      BatchApplier.INSTANCE.forEachBatch(ids, batch -> deleteBatch(contentResolver, batch));
      success(result, null);
    } catch (final Exception e) {
      error(result, "Failed to delete contacts: " + e.getMessage());
    }
  }
}
