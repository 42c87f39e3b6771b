// Stand-in for the Hyphenate (Easemob) chat SDK (com.hyphenate): callback of asynchronous calls
// (login, message sending). The chat server can't be had; the stand-in keeps its state in memory.
package com.hyphenate;

/**
 * Result of an asynchronous chat call. Like the real SDK, the stand-in calls it on a background
 * thread, so callers move UI work to the main thread themselves.
 */
public interface EMCallBack {

    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
