package com.zenvalix.x318.api;

import com.zenvalix.x318.data.ApiClient;
import com.zenvalix.x318.data.Backend;
import com.zenvalix.x318.data.ResultCallback;

import java.util.Map;

/**
 * Feedback to the app's maker.
 * <p>
 * Server call:
 * feedback/send {userId, content, contact, versionCode, versionName, sdkVersion, phoneModel} -> null.
 */
public class FeedbackApi {

    /**
     * Sends a feedback: the values FeedbackActivity gathers (content, contact, versionCode,
     * versionName, sdkVersion, phoneModel) with the signed-in user's server id. The result is null.
     */
    public void send(Map<String, String> params, ResultCallback callback) {
        Map<String, Object> body = Backend.body("userId", Backend.currentUserId());
        body.putAll(params);
        ApiClient.post("feedback/send", body, null, callback);
    }
}
