/*
 * Flashes a firmware file over the box link as a strict request/reply chain. startUpdate reads the
 * whole file into memory and links to the box. begin then sends FW_START with the target, length
 * and CRC32, and sendChunk sends one FW_DATA per reply until FW_END. The fields updating, image
 * and lastPercent are shared along the chain. They are released only by error() or a successful
 * FW_END, so a second update cannot start until one of those runs.
 */
package com.zenvalix.x318.ble;

import android.util.Log;

import com.zenvalix.x318.ble.BleConnectionManager.BindError;
import com.zenvalix.x318.ble.core.BleProtocol;
import com.zenvalix.x318.ble.core.GattLink;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * Sends a firmware image to the control box (target "ctrlbox") or, through the box, to the
 * helmet (target "helmet"): FW_START, FW_DATA chunks, FW_END. Listener calls arrive on the main
 * thread.
 */
public class FirmwareUpdater {
    private static final String TAG = "FirmwareUpdater";

    public interface UpdateListener {
        void onStart();

        /** Percent sent, 0..100. */
        void onProgress(int percent);

        void onFinish();

        void onError();
    }

    private static FirmwareUpdater instance;

    public static synchronized FirmwareUpdater getInstance() {
        if (instance == null) {
            instance = new FirmwareUpdater();
        }
        return instance;
    }

    /**
     * Read again at each step, so it may be replaced or left null while an update runs.
     */
    private UpdateListener listener;
    private boolean updating;
    private byte[] image;
    /**
     * Starts at -1 so that the first chunk always reports progress; after that, progress is
     * reported only when the whole percent changes.
     */
    private int lastPercent;

    private FirmwareUpdater() {
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /** Flashes image to the box with this address; target "ctrlbox" (or "ctrl...") or "helmet". */
    public void startUpdate(final String mac, final File file, final String target) {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                // A second call during an update is dropped without any listener call.
                if (updating) {
                    Log.w(TAG, "update already running");
                    return;
                }
                final byte[] data = read(file);
                // An unreadable or empty file calls onError before updating is set.
                if (data == null || data.length == 0) {
                    error();
                    return;
                }
                updating = true;
                image = data;
                lastPercent = -1;
                // Any target starting with "ctrl" selects the box. Everything else, including
                // null, selects the helmet.
                final int targetByte = target != null && target.startsWith("ctrl")
                        ? BleProtocol.FW_TARGET_BOX : BleProtocol.FW_TARGET_HELMET;
                BleConnectionManager.getInstance().ensureConnected(mac, new BleConnectionManager.LinkCallback() {
                    @Override
                    public void onLink(BindError error) {
                        if (error != BindError.OK) {
                            error();
                            return;
                        }
                        begin(targetByte);
                    }
                });
            }
        });
    }

    // ---------------------------------------------------------------------------------------

    private GattLink link() {
        return BleConnectionManager.getInstance().link;
    }

    private void begin(int target) {
        CRC32 crc = new CRC32();
        crc.update(image);
        // Nine bytes: the target byte, the image length as 32 bits and the CRC32 of the whole
        // image as 32 bits.
        byte[] payload = ByteBuffer.allocate(9).put((byte) target).putInt(image.length).putInt((int) crc.getValue()).array();
        link().send(BleProtocol.Cmd.FW_START, payload, BleProtocol.REPLY_TIMEOUT_MS, new GattLink.Reply() {
            @Override
            public void onReply(byte[] reply) {
                // onStart comes only after the box accepts FW_START with status OK; anything else
                // ends the update.
                if (BleProtocol.statusOf(reply) != BleProtocol.STATUS_OK) {
                    error();
                    return;
                }
                if (listener != null) listener.onStart();
                sendChunk(0);
            }
        });
    }

    private void sendChunk(final int offset) {
        // The offset reaching the length means every byte has been sent. FW_END is given twice the
        // usual reply timeout.
        if (offset >= image.length) {
            link().send(BleProtocol.Cmd.FW_END, null, BleProtocol.REPLY_TIMEOUT_MS * 2, new GattLink.Reply() {
                @Override
                public void onReply(byte[] reply) {
                    if (BleProtocol.statusOf(reply) != BleProtocol.STATUS_OK) {
                        error();
                        return;
                    }
                    updating = false;
                    image = null;
                    if (listener != null) listener.onFinish();
                }
            });
            return;
        }
        // Chunks are at most FW_CHUNK bytes. For example, a 1000-byte image with 256-byte chunks
        // is sent at offsets 0, 256, 512 and 768, and the last chunk is 232 bytes.
        final int length = Math.min(BleProtocol.FW_CHUNK, image.length - offset);
        // Each chunk is preceded by its 32-bit offset, so the box can place it.
        byte[] payload = ByteBuffer.allocate(4 + length).putInt(offset).put(image, offset, length).array();
        link().send(BleProtocol.Cmd.FW_DATA, payload, BleProtocol.REPLY_TIMEOUT_MS, new GattLink.Reply() {
            @Override
            public void onReply(byte[] reply) {
                if (BleProtocol.statusOf(reply) != BleProtocol.STATUS_OK) {
                    error();
                    return;
                }
                int next = offset + length;
                // The long arithmetic keeps next*100 from overflowing for large images. For
                // example, next 768 of 1000 gives 76.
                int percent = (int) (next * 100L / image.length);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    if (listener != null) listener.onProgress(percent);
                }
                // The next chunk is sent only from this reply, so at most one chunk is waiting at
                // a time.
                sendChunk(next);
            }
        });
    }

    /**
     * Releases the shared state so that startUpdate can run again.
     */
    private void error() {
        updating = false;
        image = null;
        if (listener != null) listener.onError();
    }

    private static byte[] read(File file) {
        if (file == null || !file.isFile()) return null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The file length only sizes the buffer's starting capacity.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int n;
            // Stops at end of stream, when read returns -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + file, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
