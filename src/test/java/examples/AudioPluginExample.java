package examples;

import android.content.Context;
import android.media.AudioManager;

import app.audio.AudioPlugin;

import com.example.opencore_amr.AmrCodec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's part for the audio plugin (there is no Flutter app here): attaches AudioPlugin to the
 * Flutter stand-in, listens on "com.zenvalix/audio_capture", sends every method of
 * "com.zenvalix/audio" as the Dart side would, passes the captured PCM through AmrCodec (AMR-NB and
 * back) and plays it. The microphone and the AMR codec are device stand-ins (Microphone,
 * AmrNbCodecStandIn). Run:
 * mvn -B test -Dtest=AudioPluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPluginExample {
    static final String AUDIO = "com.zenvalix/audio";

    @Test
    public void run() {
        ShadowAudioRecord.setSource(new Microphone(440));
        AmrNbCodecStandIn.register();
        List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.clone()));
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);

        DartSide dart = new DartSide().attach(new AudioPlugin());
        List<Object> captured = dart.listen("com.zenvalix/audio_capture");
        System.out.println("startEngine -> " + dart.call(AUDIO, "startEngine", null));
        System.out.println("startCapture -> " + dart.call(AUDIO, "startCapture", null));
        DartSide.await(() -> captured.size() >= 5, 5000);
        System.out.println("stopCapture -> " + dart.call(AUDIO, "stopCapture", null));
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        synchronized (captured) {
            for (Object chunk : captured) {
                pcm.write((byte[]) chunk, 0, ((byte[]) chunk).length);
            }
        }
        System.out.println("captured " + captured.size() + " chunks, " + pcm.size() + " bytes of PCM");

        // AmrCodec takes at most one input buffer (8192 bytes) per call: 200 ms blocks of 10 frames.
        ByteArrayOutputStream amrStream = new ByteArrayOutputStream();
        ByteArrayOutputStream decodedStream = new ByteArrayOutputStream();
        for (int i = 0; i < pcm.size(); i += 3200) {
            byte[] block = AmrCodec.encode(Arrays.copyOfRange(pcm.toByteArray(), i, Math.min(pcm.size(), i + 3200)));
            amrStream.write(block, 0, block.length);
            byte[] back = AmrCodec.decode(block);
            decodedStream.write(back, 0, back.length);
        }
        byte[] amr = amrStream.toByteArray();
        byte[] decoded = decodedStream.toByteArray();
        System.out.println("AmrCodec: " + pcm.size() + " bytes PCM -> " + amr.length + " bytes AMR-NB -> "
                + decoded.length + " bytes PCM");

        System.out.println("startPlayback -> " + dart.call(AUDIO, "startPlayback", null)
                + " (audio mode " + audioManager.getMode() + ")");
        System.out.println("setSpeakerMode -> " + dart.call(AUDIO, "setSpeakerMode", args("useSpeaker", true))
                + " (speakerphone " + audioManager.isSpeakerphoneOn() + ")");
        // Fed at the pace the audio arrives (20 ms frames); the player keeps at most 11 chunks queued.
        for (int i = 0; i < decoded.length; i += 320) {
            dart.call(AUDIO, "feedPcm", args("data", Arrays.copyOfRange(decoded, i, i + 320)));
            DartSide.await(() -> false, 20);
        }
        System.out.println("fed " + decoded.length / 320 + " chunks, getBufferLevel -> "
                + dart.call(AUDIO, "getBufferLevel", null));
        DartSide.await(() -> played.size() >= decoded.length / 320, 5000);
        System.out.println("AudioTrack played " + played.size() + " chunks; getBufferLevel -> "
                + dart.call(AUDIO, "getBufferLevel", null));
        System.out.println("feedPcm without data -> " + dart.call(AUDIO, "feedPcm", null));
        System.out.println("stopPlayback -> " + dart.call(AUDIO, "stopPlayback", null)
                + " (audio mode " + audioManager.getMode() + ")");
        System.out.println("setVolume -> " + dart.call(AUDIO, "setVolume", null));
    }

    static Map<String, Object> args(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
