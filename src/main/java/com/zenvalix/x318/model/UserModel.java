package com.zenvalix.x318.model;

/**
 * Holder of the user's SOS settings, kept as JSON in dao.User's phone column.
 */
public class UserModel {

    public static class Data {
        public SosModel[] sosModels;
    }

    /** An SOS contact; userServerId is the server id of the contact's user account, 0 = none. */
    public static class SosModel {
        public String name;
        public String phone;
        public boolean isOpen;
        public long userServerId;
    }
}
