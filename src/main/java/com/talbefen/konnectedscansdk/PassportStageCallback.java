/*
 * Hands the passport stage's result or error to the callback that takePhoto gave the enclosing
 * PhotoSavedCallback; cancellation does nothing.
 */
package com.talbefen.konnectedscansdk;

final class PassportStageCallback implements ActionListenerCallback {
    final PhotoSavedCallback outer;

    PassportStageCallback(PhotoSavedCallback photoSavedCallback){
        this.outer = photoSavedCallback;
    }

    public void onActionSuccess(Object result) {
        this.outer.callback.onActionSuccess(result);
    }

    public void onActionFailure(Exception error) {
        this.outer.callback.onActionFailure(error);
    }

    public void onActionCanceled() {
    }
}
