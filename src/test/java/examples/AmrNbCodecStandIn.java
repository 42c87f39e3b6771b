package examples;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stands in for the device's AMR-NB codec (12.2 kbit/s mode) under Robolectric, registered with
 * ShadowMediaCodec: each 20 ms frame of 160 16-bit samples (320 bytes) becomes a 32-byte frame, the
 * 12.2k mode header 0x3C and 31 coarse samples (their high bytes), and back. It keeps the sizes and
 * framing AmrCodec relies on; it is not AMR's compression.
 */
public final class AmrNbCodecStandIn {
    public static final byte MODE_12_2 = 0x3C;

    private AmrNbCodecStandIn() {
    }

    public static void register() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AMR_NB,
                new ShadowMediaCodec.CodecConfig(8192, 8192 / 10, AmrNbCodecStandIn::encode));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AMR_NB,
                new ShadowMediaCodec.CodecConfig(8192, 8192 * 10, AmrNbCodecStandIn::decode));
    }

    static void encode(ByteBuffer in, ByteBuffer out) {
        while (in.remaining() >= 320) {
            int start = in.position();
            out.put(MODE_12_2);
            for (int k = 0; k < 31; k++) {
                out.put(in.get(start + (k * 160 / 31) * 2 + 1));
            }
            in.position(start + 320);
        }
    }

    static void decode(ByteBuffer in, ByteBuffer out) {
        byte[] coarse = new byte[31];
        while (in.remaining() >= 32) {
            in.get();
            in.get(coarse);
            for (int i = 0; i < 160; i++) {
                out.put((byte) 0);
                out.put(coarse[i * 31 / 160]);
            }
        }
    }
}
