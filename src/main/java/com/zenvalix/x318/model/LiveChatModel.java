package com.zenvalix.x318.model;

/**
 * A live chat room (only declared as a field type).
 */
public class LiveChatModel {
}
