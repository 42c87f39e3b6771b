// Stand-in for the SH30/SH50 smart helmets, which can't be had: the helmet side of the app's BLE
// protocol (see the app's ble.core.BleProtocol). It keeps what a
// helmet keeps: the access code of the phone it is bound to, its batteries, riding times and light
// settings (turn mode, go mode, brake light, brightness) and the light test running. A bind request
// is answered only after pressKey(), as the rider presses the helmet key.
package device;

import com.zenvalix.x318.ble.core.BleProtocol;
import com.zenvalix.x318.ble.core.BleProtocol.Cmd;

import java.nio.ByteBuffer;

public class Helmet extends Peripheral {
    /** Percent. */
    public int helmetBattery = 86;
    /** Percent of the handlebar key's battery; 255 = no key paired. */
    public int keyBattery = 64;
    /** Seconds ridden in all and on this ride. */
    public int totalTime = 5400;
    public int thisTime = 1800;
    /** 0..100. */
    public int brightness = 60;
    /** 0..3. */
    public int turnMode = 1;
    /** 0..3. */
    public int goMode = 2;
    /** 0 off / 1 on. */
    public int brake = 1;
    /** The light test running: 0 none, 1 left, 2 right, 3 riding, 4 brake, 5 stop. */
    public int testMode;
    /** Access code of the phone the helmet is bound to, null when none. */
    public Integer boundCode;

    private byte[] pendingBind;

    /** model: "SH30" or "SH50", the name the helmet advertises starts with it. */
    public Helmet(String model, String address) {
        super(address, model + "-" + address.substring(address.length() - 5).replace(":", ""));
    }

    /** Whether a bind request waits for the key press. */
    public boolean waitsForPress() {
        return pendingBind != null;
    }

    /** The rider presses the helmet key: a waiting bind request is answered (refused when bound to another phone). */
    public void pressKey() {
        if (pendingBind == null) {
            return;
        }
        int code = ByteBuffer.wrap(pendingBind).getInt();
        pendingBind = null;
        if (boundCode != null && boundCode != code) {
            reply(Cmd.HELMET_BIND, BleProtocol.STATUS_REFUSED, null);
            return;
        }
        boundCode = code;
        reply(Cmd.HELMET_BIND, BleProtocol.STATUS_OK, null);
    }

    /** The helmet reports its status on its own (as after a change on the helmet). */
    public void sendStatus() {
        notifyPhone(Cmd.HELMET_STATUS, status());
    }

    private byte[] status() {
        return ByteBuffer.allocate(15).put((byte) BleProtocol.STATUS_OK).put((byte) helmetBattery).put((byte) keyBattery)
                .putInt(totalTime).putInt(thisTime).put((byte) brightness).put((byte) turnMode).put((byte) goMode)
                .put((byte) brake).array();
    }

    @Override
    protected void onFrame(int cmd, byte[] payload) {
        switch (cmd) {
            case Cmd.HELMET_BIND:
                if (payload.length < 4) {
                    reply(cmd, BleProtocol.STATUS_REFUSED, null);
                } else {
                    pendingBind = payload.clone();
                }
                break;
            case Cmd.HELMET_STATUS:
                notifyPhone(cmd, status());
                break;
            case Cmd.HELMET_CONFIG:
                if (payload.length < 4) {
                    reply(cmd, BleProtocol.STATUS_REFUSED, null);
                    break;
                }
                turnMode = setting(payload[0], turnMode, 3);
                goMode = setting(payload[1], goMode, 3);
                brake = setting(payload[2], brake, 1);
                brightness = setting(payload[3], brightness, 100);
                reply(cmd, BleProtocol.STATUS_OK, null);
                break;
            case Cmd.HELMET_TEST:
                if (payload.length < 1 || payload[0] < 1 || payload[0] > 5) {
                    reply(cmd, BleProtocol.STATUS_REFUSED, null);
                } else {
                    testMode = payload[0] == 5 ? 0 : payload[0];
                    reply(cmd, BleProtocol.STATUS_OK, null);
                }
                break;
            case Cmd.HELMET_UNBIND:
                boundCode = null;
                reply(cmd, BleProtocol.STATUS_OK, null);
                break;
            default:
                reply(cmd, BleProtocol.STATUS_REFUSED, null);
                break;
        }
    }

    /** A setting byte: 255 keeps the current value, values above max are ignored too. */
    private static int setting(byte value, int current, int max) {
        int v = value & 0xFF;
        return v == 255 || v > max ? current : v;
    }
}
