// Stand-in for the Youzan shop SDK (com.youzan.sdk): the shop user the app registers.
package com.youzan.sdk;

public class YouzanUser {

    private String userId;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    String getUserId() {
        return userId;
    }
}
