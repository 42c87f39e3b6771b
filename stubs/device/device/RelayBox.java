// Stand-in for the "Rhya-318Sports" relay box (four relays and four settable values), which can't be
// had. It speaks the raw protocol BindRhyaActivity writes, on its own GATT service (SERVICE with the
// write characteristic WRITE and the notify characteristic NOTIFY):
//   empty write                        -> state report 0x0C, r1, 0x00, r2, r3, r4, 0, 0, 0 (1 = on)
//   0x0C, r1, 0x00, r2, r3, r4, 0,0,0  -> sets the relays, answers 0x0C, 0xFC (change done)
//   0x09, v1..v4 (uint16 little-endian) -> keeps the values, answers 0x0C, 0xFC
package device;

import java.util.UUID;

public class RelayBox extends Peripheral {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    private static final byte STATE = 0x0C;
    private static final byte VALUES = 0x09;
    private static final byte DONE = (byte) 0xFC;
    /** Frame positions of relays 1..4 (position 2 is unused). */
    private static final int[] RELAY_AT = {1, 3, 4, 5};

    /** Relays 1..4, true = on. */
    public final boolean[] relays = new boolean[4];
    /** The four values last written. */
    public final int[] values = new int[4];

    public RelayBox(String address) {
        super(address, "Rhya-318Sports");
    }

    @Override
    protected UUID[] service() {
        return new UUID[]{SERVICE, WRITE, NOTIFY};
    }

    @Override
    protected void onWrite(byte[] value) {
        if (value.length == 0) {
            byte[] report = new byte[9];
            report[0] = STATE;
            for (int i = 0; i < 4; i++) {
                report[RELAY_AT[i]] = (byte) (relays[i] ? 1 : 0);
            }
            notifyRaw(report);
        } else if (value[0] == STATE && value.length >= 6) {
            for (int i = 0; i < 4; i++) {
                relays[i] = value[RELAY_AT[i]] == 1;
            }
            notifyRaw(new byte[]{STATE, DONE});
        } else if (value[0] == VALUES && value.length >= 9) {
            for (int i = 0; i < 4; i++) {
                values[i] = (value[1 + 2 * i] & 0xFF) | (value[2 + 2 * i] & 0xFF) << 8;
            }
            notifyRaw(new byte[]{STATE, DONE});
        }
    }
}
