/*
 * Forwards the identity card back-side stage's outcome to the callback held by the
 * PhotoSavedCallback that created it; cancellation does nothing.
 */
package com.talbefen.konnectedscansdk;

final class IcBackStageCallback implements ActionListenerCallback {
    final PhotoSavedCallback outer;

    IcBackStageCallback(PhotoSavedCallback photoSavedCallback){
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
