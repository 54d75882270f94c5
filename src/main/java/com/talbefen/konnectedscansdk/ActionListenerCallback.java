package com.talbefen.konnectedscansdk;

/**
 * Outcome of an SDK action: success with its result, failure with its error, or cancel.
 */
public interface ActionListenerCallback {
    void onActionSuccess(Object result);

    void onActionFailure(Exception error);

    void onActionCanceled();
}
