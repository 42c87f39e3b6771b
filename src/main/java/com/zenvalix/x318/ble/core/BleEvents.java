package com.zenvalix.x318.ble.core;

/**
 * Result values the helmet registry ({@link BleDeviceRegistry}) reports. Callers pack the
 * ordinals into Message.what/arg1, so the order of the constants is part of the contract.
 */
public final class BleEvents {

    private BleEvents() {
    }

    /** What happened: OK = link up, ERR = the operation failed, BIND_SUCCESS = helmet bound. */
    public enum BindState {
        OK, ERR, BIND_SUCCESS
    }

    /** How it went: OK, ERR (failure whatever the state), DISCONNECT (the helmet dropped the link). */
    public enum BleStatus {
        OK, ERR, DISCONNECT
    }
}
