package com.zenvalix.x318.utils.receivephone.scheme;

import android.content.Context;

/**
 * One way of answering a ringing call.
 */
public interface CallScheme {
    void answerCall(Context context);
}
