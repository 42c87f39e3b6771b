package com.zenvalix.x318.utils;

import com.hyphenate.easeui.domain.EaseUser;

/**
 * EventBus event types shared between screens, services and the device layer.
 */
public final class AppEvents {

    private AppEvents() {
    }

    /** Asks the route editing screens to close. */
    public static class FinishEvent {
    }

    /** A road book's collected state changed. */
    public static class CollectChangedEvent {
    }

    /** A road book's comments changed. */
    public static class CommentChangedEvent {
    }

    /** A new line was created. */
    public static class LineCreatedEvent {
    }

    /** Ride records were merged successfully. */
    public static class MergeSuccessEvent {
    }

    /** Merging ride records failed. */
    public static class MergeFailEvent {
    }

    /** Something was shared successfully. */
    public static class ShareSuccessEvent {
    }

    /** The private group list must be reloaded. */
    public static class RefreshPrivateGroupEvent {
    }

    /** The current user left a group. */
    public static class QuitGroupEvent {
    }

    /** The team list must be reloaded (push message). */
    public static class RefreshGroupListEvent {
    }

    /** The chat list must be reloaded. */
    public static class ChatRefreshEvent {
    }

    /** A group got a new name. */
    public static class GroupNameChangedEvent {
        public final String newName;

        public GroupNameChangedEvent(String newName) {
            this.newName = newName;
        }
    }

    /** A contact was removed; carries the removed contact. */
    public static class ContactDeletedEvent {
        public final EaseUser user;

        public ContactDeletedEvent(EaseUser user) {
            this.user = user;
        }
    }

    /** A location share changed (push message). */
    public static class LocationShareEvent {
        public final Constants.JoinType joinType;

        public LocationShareEvent(Constants.JoinType joinType) {
            this.joinType = joinType;
        }
    }

    /** A tweet's praise count changed. */
    public static class PraiseEvent {
        public final Long tweetId;
        public final Integer praiseCount;

        public PraiseEvent(Long tweetId, Integer praiseCount) {
            this.tweetId = tweetId;
            this.praiseCount = praiseCount;
        }
    }

    /** An image was picked or taken; isAvatar tells whether it is meant as the avatar. */
    public static class ImageChosenEvent {
        public final String path;
        public final boolean isAvatar;

        public ImageChosenEvent(String path, boolean isAvatar) {
            this.path = path;
            this.isAvatar = isAvatar;
        }
    }

    /** Joining the ride's live chat room: 1 joined, -1 left. */
    public static class JoinRoomEvent {
        public final int status;

        public JoinRoomEvent(int status) {
            this.status = status;
        }
    }

    /** A sensor reading; type 3 is the heading in degrees. */
    public static class SensorEvent {
        public final int type;
        public final float value;

        public SensorEvent(int type, float value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Result of the request to switch Bluetooth on: the activity result code (-1 = switched on).
     */
    public static class BluetoothStateEvent {
        public final int state;

        public BluetoothStateEvent(int state) {
            this.state = state;
        }
    }

    /**
     * Control box battery report: level 0..4, the raw value, state -1 when the link dropped.
     */
    public static class BatteryEvent {
        public final int level;
        public final int value;
        public final int state;

        public BatteryEvent(int level, int value, int state) {
            this.level = level;
            this.value = value;
            this.state = state;
        }
    }

    /** A key press on the control box or helmet. */
    public static class KeyEventMessage {
        public final int type;
        public final int value;

        public KeyEventMessage(int type, int value) {
            this.type = type;
            this.value = value;
        }
    }

    /** Phone call state, one of TelephonyManager.CALL_STATE_*. */
    public static class PhoneStateEvent {
        public final int state;

        public PhoneStateEvent(int state) {
            this.state = state;
        }
    }
}
