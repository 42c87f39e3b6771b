package com.zenvalix.x318.utils;

/**
 * App-wide enumerations. Several of them travel as their ordinal (stored in the database or sent
 * by the server), so the order of the constants is part of the data format: append, never
 * reorder.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * Gender of a user; the value is what User.getGender() stores and the server expects.
     */
    public enum Gender {
        男(1),
        女(2);

        private final int value;

        Gender(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Text for a stored gender value; an unknown value gives "".
         */
        public static String getLabel(int value) {
            for (Gender gender : values()) {
                if (gender.value == value) {
                    return gender.name();
                }
            }
            return "";
        }
    }

    /**
     * Kind of a LineRecord; the ordinal is stored in LineRecord.type.
     */
    public enum RecordType {
        骑行记录,
        我的路书
    }

    /**
     * Kind of a push message; the ordinal is the message's "type" field.
     */
    public enum MessageType {
        对讲频道,
        消息通知,
        取消赞,
        刷新组队列表,
        刷新位置共享
    }

    /**
     * What happened to a location share.
     */
    public enum JoinType {
        加入
    }

    /**
     * Kind of a change to a tweet, carried by the tweet events.
     */
    public enum EventType {
        DELETE_TWEET
    }
}
