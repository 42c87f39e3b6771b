/*
 * Checks AmrCodec over the MediaCodec shadows that AmrNbCodecStandIn.register installs: PCM is cut
 * into 320-byte frames, each encoded to a 32-byte AMR-NB frame, decoding gives 320 bytes back per
 * frame, and input past the last whole frame is dropped.
 */
package com.example.opencore_amr;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import examples.AmrNbCodecStandIn;
import examples.Microphone;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class AmrCodecTest {
    @Before
    public void codec() {
        AmrNbCodecStandIn.register();
        AmrCodec.decoder = null; // each test's decoder comes from the config registered for it
    }

    @Test
    public void encodesWholeFramesToAmrNbAndDecodesThemBack() {
        byte[] pcm = tone(1000); // three whole 320-byte frames and 40 stray bytes
        byte[] amr = AmrCodec.encode(pcm);
        // 1000 bytes hold three 320-byte frames, so 3 × 32 = 96 bytes of AMR and 3 × 320 = 960 of
        // PCM; the 40 stray bytes give nothing.
        assertEquals(96, amr.length);
        byte[] decoded = AmrCodec.decode(amr);
        assertEquals(960, decoded.length);
        for (int frame = 0; frame < 3; frame++) {
            assertEquals(AmrNbCodecStandIn.MODE_12_2, amr[frame * 32]);
            // Each frame starts with the MODE_12_2 byte, and the high byte of each frame's first
            // sample matching shows the frames come back in order.
            assertEquals("frame " + frame + " in order", pcm[frame * 320 + 1], decoded[frame * 320 + 1]);
        }
    }

    @Test
    public void shortInputEndsWithWhatItHolds() {
        assertEquals(0, AmrCodec.encode(tone(319)).length);
        assertEquals(0, AmrCodec.decode(new byte[0]).length);
        // Padding one 32-byte frame to 40 leaves 8 stray bytes, which decode ignores.
        byte[] oneFrameAndStray = Arrays.copyOf(AmrCodec.encode(tone(320)), 40);
        assertEquals(320, AmrCodec.decode(oneFrameAndStray).length);
    }

    @Test
    public void decodesFramesOfLowerBitRates() {
        // A decoder for 4.75 kbit/s frames: 13 bytes each, still 320 bytes of PCM.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AMR_NB, new ShadowMediaCodec.CodecConfig(8192, 8192 * 10,
                (in, out) -> { for (; in.remaining() >= 13; in.position(in.position() + 13)) out.put(new byte[320]); }));
        // 26 bytes are two 13-byte frames, so 640 bytes of PCM.
        assertEquals(640, AmrCodec.decode(new byte[26]).length);
    }

    static byte[] tone(int bytes) {
        Microphone microphone = new Microphone(300);
        byte[] pcm = new byte[bytes];
        for (int i = 0; i + 1 < bytes; i += 2) {
            short s = microphone.sampleAt(i / 2);
            pcm[i] = (byte) s;
            pcm[i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }
}
