/*
 * Drives AudioPlugin through DartSide calls on the audio channel under Robolectric. Capture reads
 * from a Microphone set as the ShadowAudioRecord source and is collected from the audio_capture
 * stream; playback is observed through a ShadowAudioTrack data listener that copies each written
 * chunk into played. The tests check sample order, the chunk limit of a busy player, speaker gain
 * with clipping, the AudioManager mode around playback, and replies to unknown methods and missing
 * arguments.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import examples.DartSide;
import examples.Microphone;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioPluginTest {
    static final String AUDIO = "com.zenvalix/audio";

    /**
     * Synchronized because the track listener adds from the playback thread while the test thread
     * reads; the busy-player test blocks that listener while the test keeps feeding.
     */
    final List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
    DartSide dart;
    AudioManager audioManager;

    @Before
    public void attach() {
        dart = new DartSide().attach(new AudioPlugin());
        audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void captureStreamsTheMicrophonesPcmUntilStopped() {
        Microphone microphone = new Microphone(440);
        ShadowAudioRecord.setSource(microphone);
        List<Object> captured = dart.listen("com.zenvalix/audio_capture");
        assertEquals(Boolean.TRUE, dart.call(AUDIO, "startCapture", null).value);
        DartSide.await(() -> captured.size() >= 2, 5000);
        assertEquals(Boolean.TRUE, dart.call(AUDIO, "stopCapture", null).value);
        // await with a condition that never holds is a plain 300 ms wait: the first lets chunks
        // already under way arrive, the second checks that the count then stays put.
        DartSide.await(() -> false, 300);
        int count = captured.size();
        DartSide.await(() -> false, 300);
        assertEquals("nothing arrives after stopCapture", count, captured.size());

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (Object chunk : captured) {
            pcm.write((byte[]) chunk, 0, ((byte[]) chunk).length);
        }
        byte[] bytes = pcm.toByteArray();
        // At least 640 bytes, that is 320 16-bit samples, must have arrived.
        assertTrue(bytes.length >= 640);
        for (int i = 0; i < bytes.length; i += 2) {
            // Rebuilds each little-endian sample, masking the low byte so its sign does not
            // spread; matching sampleAt for every index shows the chunks arrive in order with none
            // lost or repeated.
            assertEquals("sample " + i / 2, microphone.sampleAt(i / 2),
                    (short) ((bytes[i] & 0xFF) | (bytes[i + 1] << 8)));
        }
    }

    @Test
    public void playbackWritesFedChunksAndSpeakerModeDoublesThem() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.clone()));
        dart.call(AUDIO, "feedPcm", Map.of("data", pcm(100)));
        assertEquals("chunks fed before playback are dropped", 0, dart.call(AUDIO, "getBufferLevel", null).value);

        dart.call(AUDIO, "startPlayback", null);
        // startPlayback switches the AudioManager to communication mode; stopPlayback restores
        // MODE_NORMAL, checked at the end.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        dart.call(AUDIO, "feedPcm", Map.of("data", pcm(1000, -1000)));
        DartSide.await(() -> played.size() == 1, 2000);
        dart.call(AUDIO, "setSpeakerMode", Map.of("useSpeaker", true));
        assertTrue(audioManager.isSpeakerphoneOn());
        dart.call(AUDIO, "feedPcm", Map.of("data", pcm(1000, 20000, -20000)));
        DartSide.await(() -> played.size() == 2, 2000);
        dart.call(AUDIO, "stopPlayback", null);

        assertArrayEquals(pcm(1000, -1000), played.get(0));
        // Speaker mode doubles each sample and clips: 1000 becomes 2000, 20000 would be 40000 and
        // is held at 32767, and -20000 is held at -32768.
        assertArrayEquals(pcm(2000, 32767, -32768), played.get(1));
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }

    @Test
    public void aBusyPlayerKeepsTheNewestElevenChunks() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.add(data.clone());
            try {
                release.await(); // the track is busy with the first chunk
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        dart.call(AUDIO, "startPlayback", null);
        dart.call(AUDIO, "feedPcm", Map.of("data", pcm(0)));
        DartSide.await(() -> played.size() == 1, 2000);
        for (int i = 1; i <= 15; i++) {
            dart.call(AUDIO, "feedPcm", Map.of("data", pcm(i)));
        }
        // While chunk 0 is held, 15 chunks arrive but the buffer keeps 11, so the four oldest, 1
        // to 4, go; after release 12 are played, chunk 0 then 5 to 15.
        assertEquals(11, dart.call(AUDIO, "getBufferLevel", null).value);
        release.countDown();
        DartSide.await(() -> played.size() == 12, 2000);
        dart.call(AUDIO, "stopPlayback", null);
        assertEquals(12, played.size());
        assertArrayEquals("chunks 1 to 4 were dropped", pcm(5), played.get(1));
        assertArrayEquals(pcm(15), played.get(11));
    }

    @Test
    public void unknownMethodsAndMissingArguments() {
        assertTrue(dart.call(AUDIO, "setVolume", null).notImplemented);
        dart.call(AUDIO, "startPlayback", null);
        assertEquals("a missing data is ignored", Boolean.TRUE, dart.call(AUDIO, "feedPcm", null).value);
        // feedPcm without arguments queued nothing, so the buffer level stays 0.
        assertEquals(0, dart.call(AUDIO, "getBufferLevel", null).value);
        DartSide.Reply noFlag = dart.call(AUDIO, "setSpeakerMode", null);
        // A missing useSpeaker gives an error reply and leaves the speaker off.
        assertNotNull("useSpeaker is required", noFlag.errorCode);
        assertFalse(audioManager.isSpeakerphoneOn());
        dart.call(AUDIO, "stopPlayback", null);
    }

    /** 16-bit little-endian PCM of the given samples. */
    static byte[] pcm(int... samples) {
        // Two bytes per sample, low byte first; the casts keep the low 8 bits, so 1000 (0x03E8)
        // becomes E8 03 and -1000 becomes 18 FC.
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }
}
