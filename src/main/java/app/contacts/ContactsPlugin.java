/*
 * Registers the contacts method channel when the plugin is attached to the Flutter engine. Each
 * incoming call is routed to a handler chosen by its method name, and unknown names get
 * notImplemented. All six handlers share the application context and one single-thread executor
 * created at attach time. Detaching unhooks the channel, drops the handlers and shuts the executor
 * down, so a later attach builds fresh ones.
 */
package app.contacts;

import android.content.Context;

import contacts.channel.DeleteContact;
import contacts.channel.DeleteContacts;
import contacts.channel.GetContact;
import contacts.channel.QueryContacts;
import contacts.channel.UpdateContact;
import contacts.channel.UpdateContacts;

import core.ContactsChannelHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The contacts plugin the host attaches to the engine. Its method channel hands each call to the
 * handler of that name; handlers work one at a time on a background thread and answer on the main
 * thread.
 */
public class ContactsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
   /**
    * Calls are delivered only between channels that are registered under this same name on both
    * ends.
    */
   public static final String CHANNEL = "com.zenvalix/contacts";

   private final Map<String, ContactsChannelHandler> handlers = new HashMap<>();
   private MethodChannel methodChannel;
   private ExecutorService executor;

   @Override
   public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
      Context context = binding.getApplicationContext();
      // A single-thread executor runs submitted tasks one after another, in the order they were
      // submitted.
      this.executor = Executors.newSingleThreadExecutor();
      this.handlers.put("getContact", new GetContact(context, this.executor));
      this.handlers.put("queryContacts", new QueryContacts(context, this.executor));
      this.handlers.put("updateContact", new UpdateContact(context, this.executor));
      this.handlers.put("updateContacts", new UpdateContacts(context, this.executor));
      this.handlers.put("deleteContact", new DeleteContact(context, this.executor));
      this.handlers.put("deleteContacts", new DeleteContacts(context, this.executor));
      // The handler is registered only after the map is filled, so no call can arrive to an empty
      // map.
      this.methodChannel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
      this.methodChannel.setMethodCallHandler(this);
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      // Keys must match the method strings exactly; any other name falls through to
      // notImplemented.
      ContactsChannelHandler handler = this.handlers.get(call.method);
      if (handler == null) {
         result.notImplemented();
      } else {
         handler.handle(call, result);
      }
   }

   @Override
   public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
      if (this.methodChannel != null) {
         // Removing the handler stops further calls from reaching this instance once it is
         // detached.
         this.methodChannel.setMethodCallHandler(null);
         this.methodChannel = null;
      }
      this.handlers.clear();
      if (this.executor != null) {
         // shutdown lets tasks already submitted finish but rejects new ones.
         this.executor.shutdown();
         this.executor = null;
      }
   }
}
