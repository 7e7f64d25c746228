package com.welvanex.SportsTrekker.listener;

/**
 * Hears the end of an operation: the error is null when it succeeded.
 */
public interface OnOperationCallback<T> {
    void onCompleted(Exception error, T result);
}
