/*
 * Drives commands to the control box over the one link that BleConnectionManager holds. A bind is
 * a chain in which each step is sent only from the previous step's reply: setCallback scans and
 * links, sendBind sends BOX_BIND and then BOX_ACCESS_CODE, and readInfo reads the versions and
 * serial number. The fields bindCallback and binding are shared across that chain, and stepOk
 * checks binding so that close() or onLinkLost stops it. openLight and updateChannel share
 * command(), which links to the given address, sends one frame and turns the reply, or the lack of
 * one, into a single onResult followed by onComplete.
 */
package com.zenvalix.x318.ble;

import com.zenvalix.x318.ble.BleConnectionManager.BindError;
import com.zenvalix.x318.ble.BleConnectionManager.ConnectionState;
import com.zenvalix.x318.ble.core.BleProtocol;
import com.zenvalix.x318.ble.core.GattLink;
import com.zenvalix.x318.utils.UserSession;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Commands to the BC30 control box over BleConnectionManager's link: binding a new box
 * ({@link #setCallback}), flashing its light and setting the intercom channel. Callbacks arrive
 * on the main thread.
 */
public class ChannelApi {

    /**
     * onResult reports states as they happen; onComplete ends openLight/updateChannel;
     * onDisconnected: the box dropped the link during a bind.
     */
    public interface ChannelCallback {
        void onResult(ConnectionState state, BindError error, Object obj);

        default void onDisconnected() {
        }

        default void onComplete() {
        }
    }

    private static ChannelApi instance;

    public static synchronized ChannelApi getInstance() {
        if (instance == null) {
            instance = new ChannelApi();
        }
        return instance;
    }

    /**
     * Callback of the bind in progress. It is nulled by finishBind, close and onLinkLost, after
     * which report sends nothing.
     */
    private ChannelCallback bindCallback;
    /**
     * True from setCallback until the bind ends. Scan results and step replies that arrive after
     * it turns false are dropped.
     */
    private boolean binding;
    /**
     * Set only by a successful readInfo and reset to null when a bind starts, so after a failed
     * bind getMac and getSn return null.
     */
    private String mac;
    private String sn;

    private ChannelApi() {
    }

    /**
     * Sets the bind callback and starts binding: scan for a box, link (OK, OK: the user presses
     * the box button), BIND, WRITE_ACCESS_CODE, then BIND_SUCCESS with "boxVersion,helmetVersion".
     * With Bluetooth off, the user is asked to switch it on (AppEvents.BluetoothStateEvent).
     */
    public void setCallback(final ChannelCallback callback) {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                // With Bluetooth off, no bind starts and bindCallback is left as it was, so a new
                // setCallback is needed once Bluetooth is on.
                if (!GattLink.isBluetoothOn()) {
                    BluetoothEnabler.getInstance().enableBluetooth();
                    return;
                }
                bindCallback = callback;
                binding = true;
                mac = null;
                sn = null;
                BleConnectionManager.getInstance().scanForBox(new BleConnectionManager.LinkCallback() {
                    @Override
                    public void onLink(BindError error) {
                        // The identity check drops a late scan result that belongs to an earlier
                        // setCallback after a newer one replaced the callback, or after close()
                        // cleared it.
                        if (!binding || bindCallback != callback) return;
                        if (error != BindError.OK) {
                            // dropLink is false because the scan produced no link to close.
                            finishBind(ConnectionState.ERR, error, null, false);
                            return;
                        }
                        // (OK, OK) tells the caller that the box is linked and its button should
                        // be pressed, before BOX_BIND waits for that press.
                        report(ConnectionState.OK, BindError.OK, null);
                        sendBind();
                    }
                });
            }
        });
    }

    /** Address of the box bound last. */
    public String getMac() {
        return mac;
    }

    /** Serial number of the box bound last. */
    public String getSn() {
        return sn;
    }

    public boolean isConnected() {
        // Reads the shared link's state directly, so it is true for any linked box, not only a
        // bound one.
        return BleConnectionManager.getInstance().link.isConnected();
    }

    public void disconnect() {
        BleConnectionManager.getInstance().disconnect();
    }

    /** Stops a running bind and forgets its callback. */
    public void close() {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Clearing binding first means any step reply still in flight stops at stepOk
                // without a report. The link itself stays open.
                binding = false;
                bindCallback = null;
                BleConnectionManager.getInstance().link.stopScan();
            }
        });
    }

    /** Flashes the box's light: (CTRL_LIGHT, OK | ERR | CONNECT_TIMEOUT) or (ERR, error), then onComplete. */
    public void openLight(String mac, ChannelCallback callback) {
        // noReplyState is CTRL_LIGHT, so a timeout on a live link reports (CTRL_LIGHT,
        // CONNECT_TIMEOUT) rather than ERR.
        command(mac, BleProtocol.Cmd.BOX_LIGHT, null, ConnectionState.CTRL_LIGHT, ConnectionState.CTRL_LIGHT, callback);
    }

    /** Sets the intercom channel: (UPDATE_CHANNEL_SUCCESS, OK | ERR) or (ERR, error), then onComplete. */
    public void updateChannel(String mac, int channel, int privateTone, int channelId, ChannelCallback callback) {
        // Eight big-endian bytes: channel and privateTone as 16-bit values and channelId as a
        // 32-bit value. For example, channel 3, tone 0 and id 258 give 00 03 00 00 00 00 01 02.
        // Larger channel or tone values lose their high bits in the casts.
        byte[] payload = ByteBuffer.allocate(8).putShort((short) channel).putShort((short) privateTone).putInt(channelId).array();
        // Unlike openLight, a timeout on a live link is reported as (ERR, CONNECT_TIMEOUT).
        command(mac, BleProtocol.Cmd.BOX_CHANNEL, payload, ConnectionState.UPDATE_CHANNEL_SUCCESS, ConnectionState.ERR, callback);
    }

    // ---------------------------------------------------------------------------------------

    /** The link dropped (BleConnectionManager). */
    void onLinkLost() {
        // Only a running bind reacts here. Commands sent through command() see the drop in their
        // own null-reply branch.
        if (binding) {
            // The callback is taken and the bind state cleared before onDisconnected runs, so the
            // callback sees no bind in progress.
            ChannelCallback callback = bindCallback;
            binding = false;
            bindCallback = null;
            if (callback != null) callback.onDisconnected();
        }
    }

    /**
     * done is the state reported for any reply, and noReplyState is used for a timeout while the
     * link is still up. Each path calls onResult exactly once and then onComplete.
     */
    private void command(final String mac, final int cmd, final byte[] payload, final ConnectionState done,
                         final ConnectionState noReplyState, final ChannelCallback callback) {
        GattLink.runOnMain(new Runnable() {
            @Override
            public void run() {
                final BleConnectionManager manager = BleConnectionManager.getInstance();
                manager.ensureConnected(mac, new BleConnectionManager.LinkCallback() {
                    @Override
                    public void onLink(BindError error) {
                        // The BindError comes from ensureConnected, for example NO_DEVICE for an
                        // empty address when no box is linked.
                        if (error != BindError.OK) {
                            callback.onResult(ConnectionState.ERR, error, null);
                            callback.onComplete();
                            return;
                        }
                        manager.link.send(cmd, payload, BleProtocol.REPLY_TIMEOUT_MS, new GattLink.Reply() {
                            @Override
                            public void onReply(byte[] reply) {
                                if (reply == null) {
                                    // A null reply with the link still up counts as a timeout;
                                    // once the link is gone, it counts as a disconnect.
                                    if (manager.link.isConnected()) {
                                        callback.onResult(noReplyState, BindError.CONNECT_TIMEOUT, null);
                                    } else {
                                        callback.onResult(ConnectionState.ERR, BindError.DISCONNECT, null);
                                    }
                                } else {
                                    // Any reply ends the command, and only BleProtocol.statusOf
                                    // decides between OK and ERR.
                                    boolean ok = BleProtocol.statusOf(reply) == BleProtocol.STATUS_OK;
                                    callback.onResult(done, ok ? BindError.OK : BindError.ERR, null);
                                }
                                callback.onComplete();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Reports only and leaves the bind state unchanged; it is a no-op once the bind has ended.
     */
    private void report(ConnectionState state, BindError error, Object obj) {
        if (bindCallback != null) {
            bindCallback.onResult(state, error, obj);
        }
    }

    /** Reports the bind's last result; a failed bind also drops the link. */
    private void finishBind(ConnectionState state, BindError error, Object obj, boolean dropLink) {
        report(state, error, obj);
        binding = false;
        bindCallback = null;
        // Disconnects the GattLink directly rather than through BleConnectionManager.disconnect,
        // so the manager's listeners and waiters are not cleared.
        if (dropLink) {
            BleConnectionManager.getInstance().link.disconnect();
        }
    }

    /** A step's reply: false (bind ended) unless it came with status OK. */
    private boolean stepOk(byte[] reply, ConnectionState step) {
        // The bind was already ended by close(), onLinkLost or an earlier failure, so this reply
        // is ignored.
        if (!binding) return false;
        GattLink link = BleConnectionManager.getInstance().link;
        if (reply == null) {
            // without a link, onLinkLost reports the disconnect
            if (link.isConnected()) {
                // A timeout on a live link ends the bind as (ERR, CONNECT_TIMEOUT) and drops the
                // link.
                finishBind(ConnectionState.ERR, BindError.CONNECT_TIMEOUT, null, true);
            }
            return false;
        }
        if (BleProtocol.statusOf(reply) != BleProtocol.STATUS_OK) {
            // A bad status names the step that failed (BIND, WRITE_ACCESS_CODE or BIND_SUCCESS)
            // with ERR, and drops the link.
            finishBind(step, BindError.ERR, null, true);
            return false;
        }
        return true;
    }

    private void sendBind() {
        final GattLink link = BleConnectionManager.getInstance().link;
        // The same code bytes, derived from the signed-in user's id, are sent in both BOX_BIND and
        // BOX_ACCESS_CODE.
        final byte[] code = BleProtocol.accessCode(UserSession.getInstance().getUserId());
        // PRESS_TIMEOUT_MS is used for this step because the box answers it only once the user
        // presses its button.
        link.send(BleProtocol.Cmd.BOX_BIND, code, BleProtocol.PRESS_TIMEOUT_MS, new GattLink.Reply() {
            @Override
            public void onReply(byte[] reply) {
                if (!stepOk(reply, ConnectionState.BIND)) return;
                report(ConnectionState.BIND, BindError.OK, null);
                // Sent only from inside the BIND reply, so the two steps never overlap.
                link.send(BleProtocol.Cmd.BOX_ACCESS_CODE, code, BleProtocol.REPLY_TIMEOUT_MS, new GattLink.Reply() {
                    @Override
                    public void onReply(byte[] reply) {
                        if (!stepOk(reply, ConnectionState.WRITE_ACCESS_CODE)) return;
                        report(ConnectionState.WRITE_ACCESS_CODE, BindError.OK, null);
                        readInfo();
                    }
                });
            }
        });
    }

    private void readInfo() {
        final GattLink link = BleConnectionManager.getInstance().link;
        link.send(BleProtocol.Cmd.BOX_INFO, null, BleProtocol.REPLY_TIMEOUT_MS, new GattLink.Reply() {
            @Override
            public void onReply(byte[] reply) {
                if (!stepOk(reply, ConnectionState.BIND_SUCCESS)) return;
                // Bytes 1 to 4 must hold the two versions. A shorter reply ends the bind as
                // (BIND_SUCCESS, ERR) and drops the link.
                if (reply.length < 5) {
                    finishBind(ConnectionState.BIND_SUCCESS, BindError.ERR, null, true);
                    return;
                }
                // Byte 0 is not read here. For example, bytes 01 02 00 05 give boxVersion 258 and
                // helmetVersion 5, reported as "258,5".
                ByteBuffer b = ByteBuffer.wrap(reply, 1, 4);
                int boxVersion = b.getShort() & 0xFFFF;
                int helmetVersion = b.getShort() & 0xFFFF;
                mac = link.getAddress();
                // Everything after byte 4 is taken as ASCII and trimmed, so an exactly 5-byte
                // reply gives an empty serial number.
                sn = new String(reply, 5, reply.length - 5, StandardCharsets.US_ASCII).trim();
                // A successful bind keeps the link open for later commands.
                finishBind(ConnectionState.BIND_SUCCESS, BindError.OK, boxVersion + "," + helmetVersion, false);
            }
        });
    }
}
