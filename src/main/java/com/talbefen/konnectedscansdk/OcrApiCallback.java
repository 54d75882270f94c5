/*
 * Wraps the document OCR callback, logging the reply on success and the error on failure before
 * forwarding each one unchanged; cancellation is ignored.
 */
package com.talbefen.konnectedscansdk;

import android.util.Log;

final class OcrApiCallback implements ActionListenerCallback {
    private final ActionListenerCallback callback;

    public OcrApiCallback(ActionListenerCallback callback){
        this.callback = callback;
    }

    @Override
    public void onActionSuccess(Object result) {
        // With a null wrapped callback the success is dropped without being logged.
        if(callback != null){
            Log.d("ApiCallHelper", result.toString());
            callback.onActionSuccess(result);
        }
    }

    @Override
    public void onActionFailure(Exception error) {
        Log.e("ApiCallHelper", error + "");
        Log.e("ApiCallHelper", "Document AI API FAIL !!!");
        callback.onActionFailure(error);
    }

    @Override
    public void onActionCanceled() {
        // not implements
    }
}
