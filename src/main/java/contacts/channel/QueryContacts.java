/*
 * Runs a contact search for the channel. The "properties" list becomes a set of string names,
 * "filter" and "account" are read as maps, and "limit" as an optional Integer.
 * ContactQueries.queryContacts then returns the matching records. Each record is converted with
 * toMap, and the list of maps is sent as the success payload in the order the query's iterable
 * yields them.
 */
package contacts.channel;

import android.content.ContentResolver;
import android.content.Context;

import accounts.AccountInfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import core.ArgumentReader;
import core.ContactsChannelHandler;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import models.ContactRecord;

import app.contacts.ContactQueries;

public final class QueryContacts extends ContactsChannelHandler {

  public QueryContacts(final Context context, final ExecutorService executor) {
    super(context, executor);
  }

  @Override
  public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
    final List<Object> propertiesList = call.argument("properties");
    final Set<String> properties;
    // Only String entries are kept and duplicates collapse. An absent list gives an empty set, the
    // same as an empty list.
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
    final Map<String, Object> filter = ArgumentReader.readMap(call, "filter");
    final AccountInfo accountInfo =
        AccountInfo.Companion.from(ArgumentReader.readMap(call, "account"));
    // Read as an Integer object, so it may be null; it is passed to queryContacts unchanged.
    final Integer limit = ArgumentReader.readInteger(call, "limit");
    final ContentResolver contentResolver = getContext().getContentResolver();
    final Iterable contactRecords =
        ContactQueries.INSTANCE.queryContacts(contentResolver, properties, filter, accountInfo, limit);
    final Collection contactMaps =
        new ArrayList<>(CollectionsKt.collectionSizeOrDefault(contactRecords, 10));
    final Iterator iterator = contactRecords.iterator();
    while (iterator.hasNext()) {
      Object item = iterator.next();
      // Each item is cast to ContactRecord, so any other element type would throw
      // ClassCastException.
      final ContactRecord contactRecord = (ContactRecord) item;
      contactMaps.add(contactRecord.toMap());
    }
    success(result, contactMaps);
  }
}
