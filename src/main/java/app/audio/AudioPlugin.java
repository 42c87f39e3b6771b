/*
 * Connects Flutter to the capture and playback classes. On attach it registers a method channel
 * for commands and an event channel whose stream handler is the capture handler, and it creates a
 * player bound to the application context. onMethodCall maps each command name to a capture or
 * player call and replies true. The exceptions are getBufferLevel, which returns the queue size,
 * and unknown names, which get notImplemented. Detach unregisters both channels before disposing
 * capture and playback, and nulls each field.
 */
package app.audio;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class AudioPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
   public MethodChannel methodChannel;
   public EventChannel captureChannel;
   public AudioCaptureHandler audioCapture;
   public AudioPlayer audioPlayer;

   @Override
   public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
      this.methodChannel = new MethodChannel(binding.getBinaryMessenger(), "com.zenvalix/audio");
      this.methodChannel.setMethodCallHandler(this);
      this.audioCapture = new AudioCaptureHandler();
      this.captureChannel = new EventChannel(binding.getBinaryMessenger(), "com.zenvalix/audio_capture");
      // Flutter's listen and cancel on this channel reach the handler's onListen and onCancel,
      // which set and clear its sink.
      this.captureChannel.setStreamHandler(this.audioCapture);
      this.audioPlayer = new AudioPlayer();
      this.audioPlayer.init(binding.getApplicationContext());
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      switch(call.method) {
      case "startEngine":
         // Only acknowledges; no audio object is touched.
         result.success(Boolean.TRUE);
         break;
      case "startCapture":
         this.audioCapture.start();
         result.success(Boolean.TRUE);
         break;
      case "stopCapture":
         this.audioCapture.stop();
         result.success(Boolean.TRUE);
         break;
      case "feedPcm":
         // A missing data argument is skipped but still answered with true.
         byte[] data = call.argument("data");
         if (data != null) {
            this.audioPlayer.enqueue(data);
         }

         result.success(Boolean.TRUE);
         break;
      case "startPlayback":
         this.audioPlayer.start();
         result.success(Boolean.TRUE);
         break;
      case "stopPlayback":
         this.audioPlayer.stop();
         result.success(Boolean.TRUE);
         break;
      case "getBufferLevel":
         // The number of PCM chunks queued for playback.
         result.success(this.audioPlayer.pendingChunks.size());
         break;
      case "setSpeakerMode":
         // The argument is unboxed to a primitive, so the call needs useSpeaker to be present.
         boolean speaker = call.argument("useSpeaker");
         this.audioPlayer.setSpeakerMode(speaker);
         result.success(Boolean.TRUE);
         break;
      default:
         result.notImplemented();
      }

   }

   @Override
   public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
      if (this.methodChannel != null) {
         // Both channels are unregistered first, so no command or listen can arrive while capture
         // and playback are torn down.
         this.methodChannel.setMethodCallHandler(null);
         this.methodChannel = null;
      }

      if (this.captureChannel != null) {
         this.captureChannel.setStreamHandler(null);
         this.captureChannel = null;
      }

      if (this.audioCapture != null) {
         this.audioCapture.dispose();
         this.audioCapture = null;
      }

      if (this.audioPlayer != null) {
         this.audioPlayer.dispose();
         this.audioPlayer = null;
      }

   }
}
