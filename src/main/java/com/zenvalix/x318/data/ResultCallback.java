package com.zenvalix.x318.data;

/**
 * Answer of a backend call (repositories, services, APIs). Delivered on the main thread.
 * Many callers only handle success, so the failure method has an empty default.
 */
public interface ResultCallback {
    void onSuccess(Object result);

    default void onFailure(String message) {
    }
}
