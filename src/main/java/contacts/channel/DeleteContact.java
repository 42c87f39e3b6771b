/*
 * Deletes one aggregate contact: the required "id" argument is appended to the contacts content
 * URI, the resolver deletes that row, and success is sent with a null payload.
 */
package contacts.channel;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

import core.ContactsChannelHandler;

public final class DeleteContact extends ContactsChannelHandler {

  public DeleteContact(final Context context, final ExecutorService executor) {
    super(context, executor);
  }

  @Override
  public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
    // A missing "id" makes requireNonNull throw before any delete is attempted.
    final String id = call.argument("id");
    final Uri contactUri =
        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Objects.requireNonNull(id));
    getContext().getContentResolver().delete(contactUri, null, null);
    success(result, null);
  }
}
