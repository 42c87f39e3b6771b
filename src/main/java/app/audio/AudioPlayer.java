/*
 * Plays PCM chunks pushed in from another thread through a streaming AudioTrack at 8000 Hz, mono,
 * 16-bit, tagged for voice communication. init stores the AudioManager. start builds the track,
 * sets the playing flag, switches the audio mode and launches writeLoop. writeLoop takes chunks
 * from pendingChunks and writes them to the track, doubling their volume first when speakerMode is
 * on. enqueue accepts data only while playing and trims the queue to bound delay. stop clears the
 * flag, interrupts and joins the thread, empties the queue, releases the track and restores the
 * normal mode; start calls stop first when already playing.
 */
package app.audio;

import io.flutter.Log;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioPlayer {
   public AudioTrack audioTrack;
   public final AtomicBoolean playing = new AtomicBoolean(false);
   public final BlockingQueue<byte[]> pendingChunks = new LinkedBlockingQueue();
   public Thread playbackThread;
   public AudioManager audioManager;
   public boolean speakerMode = false;

   public void init(Context context) {
      this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
   }

   public final int computeBufferSize() {
      int minBuffer = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
      // 6400 bytes at 16000 bytes per second is 400 ms of audio.
      return Math.max(minBuffer, 6400);
   }

   public void start() {
      if (this.playing.get()) {
         // Restarting tears down the previous track and thread before a new one is built.
         this.stop();
      }

      int bufferSize = this.computeBufferSize();
      this.audioTrack = (new AudioTrack.Builder()).setAudioAttributes((new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setAudioFormat((new AudioFormat.Builder()).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(8000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setBufferSizeInBytes(bufferSize).setTransferMode(AudioTrack.MODE_STREAM).build();
      // On failure playing stays false, so enqueue discards incoming data and no playback thread
      // starts.
      if (this.audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
         Log.e("AudioPlayback", "AudioTrack failed to initialize");
      } else {
         // The queue is emptied before playing becomes true, so leftovers never reach the new
         // track.
         this.pendingChunks.clear();
         this.playing.set(true);
         this.audioTrack.play();
         if (this.audioManager != null) {
            // stop() puts the mode back to MODE_NORMAL.
            this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            this.audioManager.setSpeakerphoneOn(this.speakerMode);
         }

         this.playbackThread = new Thread(() -> {
            this.writeLoop();
         });
         this.playbackThread.setName("AudioPlayback-Thread");
         this.playbackThread.start();
         Log.d("AudioPlayback", "Playback started, buffer=" + bufferSize);
      }
   }

   public void enqueue(byte[] pcm) {
      if (this.playing.get()) {
         // Drop the oldest chunks so latency stays bounded.
         while(this.pendingChunks.size() > 10) {
            // Trace: with 12 chunks queued, two are polled to reach 10, then the offer below makes
            // 11. After an offer the queue holds at most 11.
            this.pendingChunks.poll();
         }

         this.pendingChunks.offer(pcm);
      }
   }

   public final void writeLoop() {
      while(this.playing.get()) {
         try {
            // The 100 ms timeout makes the loop recheck playing even when no data arrives; the
            // interrupt from stop also ends the wait early.
            byte[] data = this.pendingChunks.poll(100L, TimeUnit.MILLISECONDS);
            if (data != null && data.length > 0) {
               // speakerMode is read per chunk, so a change takes effect on the next chunk
               // written.
               if (this.speakerMode) {
                  this.applyGain(data, 2.0F);
               }

               // write(byte[], int, int) blocks until the track has taken the data, which paces
               // this thread to the playback rate.
               this.audioTrack.write(data, 0, data.length);
            }
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
         }
      }

   }

   // Scales 16-bit little-endian PCM samples in place, clamped to the short range.
   public final void applyGain(byte[] pcm, float factor) {
      for(int i = 0; i < pcm.length - 1; i += 2) {
         // The low byte is masked to unsigned, and the high byte keeps its sign through the shift.
         // E.g. bytes 0x10, 0x27 give 10000; at gain 2 this becomes 20000 and is stored back as
         // 0x20, 0x4E.
         short sample = (short)(pcm[i] & 255 | pcm[i + 1] << 8);
         int amplified = Math.round((float)sample * factor);
         // E.g. 20000 × 2 = 40000 is clamped to 32767, which avoids wrapping to a negative sample.
         // The loop bound skips a trailing odd byte.
         amplified = Math.max(-32768, Math.min(32767, amplified));
         pcm[i] = (byte)(amplified & 255);
         pcm[i + 1] = (byte)(amplified >> 8 & 255);
      }

   }

   /**
    * This can be called while stopped; start reapplies the stored flag to the speakerphone.
    */
   public void setSpeakerMode(boolean speaker) {
      this.speakerMode = speaker;
      if (this.audioManager != null) {
         this.audioManager.setSpeakerphoneOn(speaker);
      }

      Log.d("AudioPlayback", "Speaker mode: " + (speaker ? "speaker" : "earpiece"));
   }

   public void stop() {
      this.playing.set(false);
      if (this.playbackThread != null) {
         // The interrupt wakes a thread blocked in poll, so it need not wait out the 100 ms
         // timeout.
         this.playbackThread.interrupt();

         try {
            this.playbackThread.join(500L);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }

         this.playbackThread = null;
      }

      // The queue is cleared after the join, once the loop can no longer take from it.
      this.pendingChunks.clear();
      if (this.audioTrack != null) {
         try {
            if (this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
               this.audioTrack.stop();
            }
         } catch (Exception e) {
            Log.e("AudioPlayback", "Error stopping AudioTrack", e);
         }

         try {
            this.audioTrack.release();
         } catch (Exception e) {
            Log.e("AudioPlayback", "Error releasing AudioTrack", e);
         }

         this.audioTrack = null;
      }

      if (this.audioManager != null) {
         // This also runs when playback was never started, since it checks only for the manager.
         this.audioManager.setMode(AudioManager.MODE_NORMAL);
      }

      Log.d("AudioPlayback", "Playback stopped");
   }

   public void dispose() {
      this.stop();
   }
}
