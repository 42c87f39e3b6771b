package com.zenvalix.x318.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The interphone (push-to-talk) of the device tab: its account, the voice recorder, and whether
 * Bluetooth is on for the device checks. A talk is recorded from the microphone as 8 kHz 16-bit
 * mono PCM into a WAV file.
 */
public final class DeviceHelper {

    /** Told when the recorder runs. */
    public interface Callback {
        void onReady();
    }

    /** A finished recording. */
    public static final class Voice {
        public final String path;
        /** Length in whole seconds, at least 1. */
        public final int seconds;

        Voice(String path, int seconds) {
            this.path = path;
            this.seconds = seconds;
        }
    }

    private static final int SAMPLE_RATE = 8000;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    private static final int WAV_HEADER = 44;
    /** Request code of the microphone permission asked for on the first talk. */
    public static final int REQUEST_RECORD_AUDIO = 0x13;

    private static final DeviceHelper INSTANCE = new DeviceHelper();

    private static BluetoothAdapter adapter;

    private String username = "";
    private String password = "";
    private Callback callback;
    private Recorder recorder;

    private DeviceHelper() {
    }

    public static DeviceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Looks up the phone's Bluetooth adapter for isEnabled.
     */
    public static void init() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * True when the phone has Bluetooth and it is switched on (after init).
     */
    public static boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void setUsername(String username) {
        this.username = username == null ? "" : username;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    /**
     * True when an interphone account is set.
     */
    public boolean isAvailable() {
        return username.length() > 0 && password.length() > 0;
    }

    public synchronized void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Starts recording the talk; callback.onReady() follows on the main thread when the recorder
     * runs. Without the microphone permission it is asked for and nothing records this time.
     */
    public void startRecord(Activity activity, Callback callback) {
        setCallback(callback);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        synchronized (this) {
            if (recorder != null) {
                return;
            }
            recorder = new Recorder(new File(activity.getCacheDir(), "ptt_" + System.currentTimeMillis() + ".wav"));
        }
        recorder.start();
    }

    /**
     * Stops the recorder; the recording, or null when nothing was recorded.
     */
    public Voice stopRecord() {
        Recorder stopped;
        synchronized (this) {
            stopped = recorder;
            recorder = null;
            callback = null;
        }
        return stopped == null ? null : stopped.finish();
    }

    private void ready(Recorder from) {
        Callback ready;
        synchronized (this) {
            ready = recorder == from ? callback : null;
        }
        if (ready != null) {
            ready.onReady();
        }
    }

    /** Reads the microphone into a WAV file on a thread of its own. */
    private final class Recorder implements Runnable {
        private final File file;
        private final Thread thread = new Thread(this, "ptt-recorder");
        private volatile boolean running = true;
        private long bytes;
        private boolean failed;

        Recorder(File file) {
            this.file = file;
        }

        void start() {
            thread.start();
        }

        @Override
        public void run() {
            int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), 320);
            AudioRecord record = null;
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, size);
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IOException("microphone not available");
                }
                out.setLength(0);
                out.write(new byte[WAV_HEADER]);
                record.startRecording();
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ready(Recorder.this);
                    }
                });
                byte[] buffer = new byte[size];
                while (running) {
                    int read = record.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        throw new IOException("microphone read failed: " + read);
                    }
                    out.write(buffer, 0, read);
                    bytes += read;
                }
                record.stop();
                writeHeader(out, bytes);
            } catch (IOException | RuntimeException e) {
                LogUtils.logError("DeviceHelper", e);
                failed = true;
            } finally {
                if (record != null) {
                    record.release();
                }
            }
        }

        Voice finish() {
            running = false;
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (failed || thread.isAlive() || bytes == 0) {
                file.delete();
                return null;
            }
            return new Voice(file.getAbsolutePath(), (int) Math.max(1, (bytes + BYTES_PER_SECOND / 2) / BYTES_PER_SECOND));
        }
    }

    /** The RIFF/WAVE header of a PCM 8 kHz 16-bit mono file holding dataBytes of samples. */
    private static void writeHeader(RandomAccessFile out, long dataBytes) throws IOException {
        out.seek(0);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes((int) (36 + dataBytes)));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(BYTES_PER_SECOND));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataBytes));
    }
}
