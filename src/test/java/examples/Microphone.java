package examples;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stands in for the device's microphone under Robolectric (ShadowAudioRecord.setSource): a sine tone
 * as 16-bit little-endian mono PCM at 8000 Hz, delivered at a real microphone's pace (a read of n
 * bytes takes n/16 ms).
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final double hz;
    private long sample;

    public Microphone(double hz) {
        this.hz = hz;
    }

    /** The sample the tone has at position n. */
    public short sampleAt(long n) {
        return (short) Math.round(8000 * Math.sin(2 * Math.PI * hz * n / 8000));
    }

    @Override
    public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        try {
            Thread.sleep(size / 16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int even = size - size % 2;
        for (int i = 0; i < even; i += 2) {
            short s = sampleAt(sample++);
            data[offset + i] = (byte) s;
            data[offset + i + 1] = (byte) (s >> 8);
        }
        return even;
    }
}
