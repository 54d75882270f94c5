/*
 * Passes the barcode stage's outcome, through the outer object, to the callback that
 * PhotoSavedCallback received from takePhoto; cancellation does nothing.
 */
package com.talbefen.konnectedscansdk;

final class BarcodeStageCallback implements ActionListenerCallback {
    final PhotoSavedCallback outer;

    BarcodeStageCallback(PhotoSavedCallback photoSavedCallback){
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
