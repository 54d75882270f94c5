/*
 * Relays the front-side identity card stage's success and failure to the takePhoto callback stored
 * in its PhotoSavedCallback; cancellation is a no-op.
 */
package com.talbefen.konnectedscansdk;

final class IcFrontStageCallback implements ActionListenerCallback {
    final PhotoSavedCallback outer;

    IcFrontStageCallback(PhotoSavedCallback photoSavedCallback){
        this.outer = photoSavedCallback;
    }

    public void onActionSuccess(Object result) {
        outer.callback.onActionSuccess(result);
    }

    public void onActionFailure(Exception error) {
        this.outer.callback.onActionFailure(error);
    }

    public void onActionCanceled() {
    }
}
