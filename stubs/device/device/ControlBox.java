// Stand-in for the BC30 control box (the intercom remote on the handlebar), which can't be had: the
// box side of the app's BLE protocol (see the app's ble.core.BleProtocol). It
// keeps what a box keeps: the access code of the phone it is bound
// to, its firmware versions and serial number, the intercom channel, its GPS log and the firmware
// images flashed into it. Bind requests are answered only after pressButton(), as the user presses
// the lit key. Its own reports (battery, keys, sensors, GPS fixes) go to the phone as notifications.
package device;

import com.zenvalix.x318.ble.core.BleProtocol;
import com.zenvalix.x318.ble.core.BleProtocol.Cmd;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class ControlBox extends Peripheral {
    /** One stored position of the GPS log. */
    public static class LogPoint {
        public final double latitude;
        public final double longitude;
        /** Seconds since the epoch. */
        public final long time;
        /** km/h. */
        public final float speed;
        /** Metres. */
        public final int altitude;

        public LogPoint(double latitude, double longitude, long time, float speed, int altitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.time = time;
            this.speed = speed;
            this.altitude = altitude;
        }
    }

    /** Firmware versions, major << 8 | minor. */
    public int boxVersion = 0x0103;
    public int helmetVersion = 0x0102;
    public String sn = "BC30A0001";
    /** Battery as the box reports it when the phone subscribes: level 0..4, raw value, charge state. */
    public int batteryLevel = 3;
    public int batteryValue = 3900;
    public int batteryState;
    /** False: the box's memory refuses to store an access code. */
    public boolean storesAccessCode = true;
    /** Access code of the phone the box is bound to, null when none. */
    public Integer boundCode;
    public int lightFlashes;
    public int channel;
    public int privateTone;
    public int channelId;
    public final List<LogPoint> log = new ArrayList<>();
    /** Images flashed completely (size and CRC checked), by target: 1 box, 2 helmet. */
    public final List<byte[]> flashedBox = new ArrayList<>();
    public final List<byte[]> flashedHelmet = new ArrayList<>();

    private byte[] pendingBind;
    private int fwTarget;
    private int fwSize;
    private long fwCrc;
    private ByteArrayOutputStream fwData;

    public ControlBox(String address) {
        super(address, BleProtocol.NAME_BOX + "-" + address.substring(address.length() - 5).replace(":", ""));
    }

    /** Bound to another phone (its access code). */
    public ControlBox boundTo(int code) {
        boundCode = code;
        return this;
    }

    /** Whether a bind request waits for the key press. */
    public boolean waitsForPress() {
        return pendingBind != null;
    }

    /** The user presses the lit key: a waiting bind request is answered. */
    public void pressButton() {
        if (pendingBind == null) {
            return;
        }
        int code = ByteBuffer.wrap(pendingBind).getInt();
        pendingBind = null;
        if (boundCode != null && boundCode != code) {
            reply(Cmd.BOX_BIND, BleProtocol.STATUS_REFUSED, null);
            return;
        }
        boundCode = code;
        reply(Cmd.BOX_BIND, BleProtocol.STATUS_OK, null);
    }

    /** A battery report (state -1 is never sent by the box itself). */
    public void sendBattery(int level, int value, int state) {
        notifyPhone(Cmd.BOX_BATTERY, ByteBuffer.allocate(4).put((byte) level).putShort((short) value).put((byte) state).array());
    }

    /** A key report: (2,1) talk key down, (4,1) talk key up, (1,1) answer key, (1,7) volume key. */
    public void sendKey(int type, int value) {
        notifyPhone(Cmd.BOX_KEY, new byte[]{(byte) type, (byte) value});
    }

    /** A live GPS fix; mode 0 = no fix, 2 = 2D, 3 = 3D. */
    public void sendFix(int mode, double latitude, double longitude, float speed, int altitude, int satellites) {
        notifyPhone(Cmd.BOX_GPS_FIX, ByteBuffer.allocate(14).put((byte) mode)
                .putInt((int) Math.round(latitude * 1e6)).putInt((int) Math.round(longitude * 1e6))
                .putShort((short) Math.round(speed * 10)).putShort((short) altitude).put((byte) satellites).array());
    }

    @Override
    protected void onSubscribed() {
        sendBattery(batteryLevel, batteryValue, batteryState);
    }

    @Override
    protected void onFrame(int cmd, byte[] payload) {
        ByteBuffer in = ByteBuffer.wrap(payload);
        switch (cmd) {
            case Cmd.BOX_BIND:
                if (payload.length < 4) {
                    reply(cmd, BleProtocol.STATUS_REFUSED, null);
                } else {
                    pendingBind = payload.clone();
                }
                break;
            case Cmd.BOX_ACCESS_CODE:
                if (payload.length < 4 || !storesAccessCode) {
                    reply(cmd, BleProtocol.STATUS_REFUSED, null);
                } else {
                    boundCode = in.getInt();
                    reply(cmd, BleProtocol.STATUS_OK, null);
                }
                break;
            case Cmd.BOX_INFO: {
                byte[] serial = sn.getBytes(StandardCharsets.US_ASCII);
                ByteBuffer info = ByteBuffer.allocate(4 + Math.min(serial.length, BleProtocol.MAX_PAYLOAD - 5));
                info.putShort((short) boxVersion).putShort((short) helmetVersion).put(serial, 0, info.remaining());
                reply(cmd, BleProtocol.STATUS_OK, info.array());
                break;
            }
            case Cmd.BOX_LIGHT:
                lightFlashes++;
                reply(cmd, BleProtocol.STATUS_OK, null);
                break;
            case Cmd.BOX_CHANNEL:
                if (payload.length < 8) {
                    reply(cmd, BleProtocol.STATUS_REFUSED, null);
                } else {
                    channel = in.getShort() & 0xFFFF;
                    privateTone = in.getShort() & 0xFFFF;
                    channelId = in.getInt();
                    reply(cmd, BleProtocol.STATUS_OK, null);
                }
                break;
            case Cmd.LOG_START:
                sendLog();
                break;
            case Cmd.FW_START:
                if (payload.length < 9) {
                    reply(cmd, BleProtocol.STATUS_REFUSED, null);
                    break;
                }
                fwTarget = in.get();
                fwSize = in.getInt();
                fwCrc = in.getInt() & 0xFFFFFFFFL;
                fwData = new ByteArrayOutputStream();
                reply(cmd, BleProtocol.STATUS_OK, null);
                break;
            case Cmd.FW_DATA:
                if (fwData == null || payload.length < 4 || in.getInt() != fwData.size()) {
                    reply(cmd, BleProtocol.STATUS_REFUSED, null);
                } else {
                    fwData.write(payload, 4, payload.length - 4);
                    reply(cmd, BleProtocol.STATUS_OK, null);
                }
                break;
            case Cmd.FW_END:
                reply(cmd, finishFirmware() ? BleProtocol.STATUS_OK : BleProtocol.STATUS_REFUSED, null);
                break;
            default:
                reply(cmd, BleProtocol.STATUS_REFUSED, null);
                break;
        }
    }

    private void sendLog() {
        reply(Cmd.LOG_START, BleProtocol.STATUS_OK, ByteBuffer.allocate(2).putShort((short) log.size()).array());
        for (int i = 0; i < log.size(); i++) {
            LogPoint p = log.get(i);
            notifyPhone(Cmd.LOG_POINT, ByteBuffer.allocate(18).putShort((short) i)
                    .putInt((int) Math.round(p.latitude * 1e6)).putInt((int) Math.round(p.longitude * 1e6))
                    .putInt((int) p.time).putShort((short) Math.round(p.speed * 10)).putShort((short) p.altitude).array());
        }
        notifyPhone(Cmd.LOG_END, null);
    }

    private boolean finishFirmware() {
        if (fwData == null) {
            return false;
        }
        byte[] image = fwData.toByteArray();
        fwData = null;
        CRC32 crc = new CRC32();
        crc.update(image);
        if (image.length != fwSize || crc.getValue() != fwCrc) {
            return false;
        }
        (fwTarget == BleProtocol.FW_TARGET_BOX ? flashedBox : flashedHelmet).add(image);
        return true;
    }
}
