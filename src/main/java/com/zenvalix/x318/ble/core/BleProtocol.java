package com.zenvalix.x318.ble.core;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The wire protocol spoken with the BC30 control box and the SH30/SH50 helmets, in one place:
 * GATT UUIDs, advertised names, frame layout, command bytes, status codes and the phone-side
 * timeouts.
 * <p>
 * One GATT service with a write characteristic (phone to device, write with response) and a
 * notify characteristic (device to phone). Each write and each notification carries exactly one
 * frame: {@code [cmd:1][len:1][payload:len]}, len at most {@link #MAX_PAYLOAD}, so a frame fits
 * the default 20-byte ATT payload. Multi-byte numbers are big-endian. Every frame the phone
 * writes is answered by one frame with the same command byte whose first payload byte is a
 * status ({@link #STATUS_OK} or an error); frames the device sends on its own use the
 * notification command bytes below.
 */
public final class BleProtocol {

    private BleProtocol() {
    }

    public static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    /** Phone to device. */
    public static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    /** Device to phone (notifications). */
    public static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    /** Client characteristic configuration descriptor; written to enable notifications when the device has it. */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Advertised name prefix of the control box. Helmets advertise their registry key ("SH30", "SH50") as prefix. */
    public static final String NAME_BOX = "BC30";

    public static final int MAX_PAYLOAD = 18;

    public static final int STATUS_OK = 0;
    /** Generic refusal; for BOX_BIND: the box is bound to another phone. */
    public static final int STATUS_REFUSED = 1;

    /** FW_START target byte. */
    public static final int FW_TARGET_BOX = 1;
    public static final int FW_TARGET_HELMET = 2;
    /** Image bytes per FW_DATA frame (4 bytes go to the offset). */
    public static final int FW_CHUNK = MAX_PAYLOAD - 4;

    /** Phone-side timing (milliseconds). */
    public static final long SCAN_TIMEOUT_MS = 10000;
    public static final long CONNECT_TIMEOUT_MS = 8000;
    public static final long REPLY_TIMEOUT_MS = 5000;
    /** Bind requests wait for the user to press the device's button. */
    public static final long PRESS_TIMEOUT_MS = 30000;
    /** A GPS log sync ends when no LOG_POINT/LOG_END arrives for this long. */
    public static final long LOG_IDLE_TIMEOUT_MS = 10000;

    /** Command bytes. Phone-to-device commands are answered with the same byte; see the class comment. */
    public static final class Cmd {
        private Cmd() {
        }

        // ---- control box, phone -> box ----
        /** [code:4] -> [status], sent after the user presses the box button; status 1: bound to another phone. */
        public static final int BOX_BIND = 0x01;
        /** [code:4] -> [status]; the box stores the phone's access code. */
        public static final int BOX_ACCESS_CODE = 0x02;
        /** [] -> [status][boxVersion:2][helmetVersion:2][sn: ASCII, rest of the frame]; versions major<<8|minor. */
        public static final int BOX_INFO = 0x03;
        /** [] -> [status]; the box flashes its light. */
        public static final int BOX_LIGHT = 0x04;
        /** [channel:2][privateTone:2][channelId:4] -> [status]. */
        public static final int BOX_CHANNEL = 0x05;

        // ---- control box, box -> phone (unsolicited) ----
        /** [level 0..4][value:2][state:1]; posted as AppEvents.BatteryEvent. */
        public static final int BOX_BATTERY = 0x10;
        /** [type][value]; posted as AppEvents.KeyEventMessage. */
        public static final int BOX_KEY = 0x11;
        /** [type][value: int32, hundredths]; posted as AppEvents.SensorEvent (type 3 = heading, degrees). */
        public static final int BOX_SENSOR = 0x12;
        /** [mode 0 none/2 2D/3 3D][lat: int32 1e-6 deg][lng: int32 1e-6 deg][speed: uint16 0.1 km/h][altitude: int16 m][satellites]. */
        public static final int BOX_GPS_FIX = 0x13;

        // ---- GPS log of the control box ----
        /** [] -> [status][count:2]; then the box sends count LOG_POINT frames and one LOG_END. */
        public static final int LOG_START = 0x20;
        /** box -> phone: [index:2][lat: int32 1e-6][lng: int32 1e-6][time: uint32 s][speed: uint16 0.1 km/h][altitude: int16 m]. */
        public static final int LOG_POINT = 0x21;
        /** box -> phone: []. */
        public static final int LOG_END = 0x22;

        // ---- firmware (through the control box; the box forwards helmet images) ----
        /** [target][size:4][crc32:4] -> [status]. */
        public static final int FW_START = 0x30;
        /** [offset:4][data: up to FW_CHUNK bytes] -> [status]. */
        public static final int FW_DATA = 0x31;
        /** [] -> [status]; the device checks size and crc32 before answering. */
        public static final int FW_END = 0x32;

        // ---- helmets ----
        /** [code:4] -> [status], sent after the user presses the helmet key. */
        public static final int HELMET_BIND = 0x40;
        /**
         * [] -> [status][helmetBattery %][keyBattery, 255 none][totalTime: uint32 s][thisTime: uint32 s]
         * [brightness 0..100][turnMode 0..3][goMode 0..3][brake 0/1]; the helmet also sends it on its own.
         */
        public static final int HELMET_STATUS = 0x41;
        /** [turnMode][goMode][brake][brightness], 255 = leave unchanged -> [status]. */
        public static final int HELMET_CONFIG = 0x42;
        /** [mode: 1 left, 2 right, 3 riding, 4 brake, 5 stop] -> [status]. */
        public static final int HELMET_TEST = 0x43;
        /** [] -> [status]; the helmet forgets the phone. */
        public static final int HELMET_UNBIND = 0x44;
    }

    /** Builds one frame; payload may be null. */
    public static byte[] frame(int cmd, byte[] payload) {
        int len = payload == null ? 0 : payload.length;
        if (len > MAX_PAYLOAD) {
            throw new IllegalArgumentException("payload too long: " + len);
        }
        byte[] f = new byte[2 + len];
        f[0] = (byte) cmd;
        f[1] = (byte) len;
        if (len > 0) {
            System.arraycopy(payload, 0, f, 2, len);
        }
        return f;
    }

    /** The command byte of a received frame, or -1 when it is too short to be one. */
    public static int commandOf(byte[] frame) {
        return frame == null || frame.length < 2 ? -1 : frame[0] & 0xFF;
    }

    /** The payload of a received frame (cut to the bytes present). */
    public static byte[] payloadOf(byte[] frame) {
        int len = Math.min(frame[1] & 0xFF, frame.length - 2);
        byte[] p = new byte[len];
        System.arraycopy(frame, 2, p, 0, len);
        return p;
    }

    /** The access code a phone uses for binding: the signed-in user's id, 4 bytes. */
    public static byte[] accessCode(long userId) {
        return ByteBuffer.allocate(4).putInt((int) userId).array();
    }

    /** First payload byte of a reply, or -1 for no reply. */
    public static int statusOf(byte[] reply) {
        return reply == null || reply.length == 0 ? -1 : reply[0] & 0xFF;
    }
}
