/*
 * Fetches one contact by id for the channel. The optional "properties" list becomes a set of
 * names, and the "account" map, optional raw contact ids and "lookup" flag are read. All of these
 * go to ContactQueries.getContactById. A returned record is sent back as its map, and null becomes
 * a "not found" error.
 */
package contacts.channel;

import android.content.ContentResolver;
import android.content.Context;

import accounts.AccountInfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import core.ArgumentReader;
import core.ContactsChannelHandler;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;

import models.ContactRecord;

import app.contacts.ContactQueries;

public final class GetContact extends ContactsChannelHandler {

  public GetContact(final Context context, final ExecutorService executor) {
    super(context, executor);
  }

  @Override
  public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
    // A missing "id" makes requireNonNull throw before any query runs.
    final String id = Objects.requireNonNull(call.argument("id"));
    final List<Object> propertiesList = call.argument("properties");
    final Set<String> properties;
    // Only String entries are kept, and duplicates collapse in the set, so ["name", "name", 3]
    // becomes {"name"}. An absent list gives the same empty set as an empty list.
    if (propertiesList != null) {
      final Collection<String> propertyNames = new ArrayList<>();
      for (final Object element : propertiesList) {
        final String it = element instanceof String ? (String) element : null;
        if (it != null) {
          propertyNames.add(it);
        }
      }
      final Set propertySet = CollectionsKt.toSet(propertyNames);
      properties = propertySet == null ? SetsKt.emptySet() : propertySet;
    } else {
      properties = SetsKt.emptySet();
    }
    // The account map is read with ArgumentReader and converted by AccountInfo.from before being
    // handed to the query.
    final AccountInfo accountInfo =
        AccountInfo.Companion.from(ArgumentReader.readMap(call, "account"));
    // Numeric entries are kept as longs (the channel sends small ids as Integer); others are
    // dropped. An absent list stays null, which is distinct from an empty list, and either is
    // passed on as is.
    final List<Object> rawContactIdsList = call.argument("rawContactIds");
    final List<Long> rawContactIds;
    if (rawContactIdsList != null) {
      rawContactIds = new ArrayList<>();
      for (final Object element : rawContactIdsList) {
        final Long rawContactId = element instanceof Number ? ((Number) element).longValue() : null;
        if (rawContactId != null) {
          rawContactIds.add(rawContactId);
        }
      }
    } else {
      rawContactIds = null;
    }
    final Boolean lookupFlag = call.argument("lookup");
    // An absent "lookup" argument counts as false.
    final boolean lookup = lookupFlag != null ? lookupFlag.booleanValue() : false;
    final ContentResolver contentResolver = getContext().getContentResolver();
    // The id, properties, account, raw contact ids and lookup flag are passed through exactly as
    // read above.
    final ContactRecord contactRecord =
        ContactQueries.INSTANCE.getContactById(
            contentResolver, id, properties, accountInfo, rawContactIds, lookup);
    if (contactRecord != null) {
      success(result, contactRecord.toMap());
    } else {
      // The error message names the requested id.
      error(result, "Contact with ID " + id + " not found");
    }
  }
}
