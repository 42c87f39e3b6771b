package com.zenvalix.x318.service;

/**
 * Live chat rooms of a ride. QRCodeScanActivity only declares a field of this type and calls
 * nothing on it, so the class has no members yet.
 */
public class ChatManager {
}
