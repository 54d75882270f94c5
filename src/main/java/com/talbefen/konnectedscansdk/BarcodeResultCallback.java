/*
 * Finishes the barcode scan. On success it logs BarcodeReaderHelper.result and returns it as the
 * "barcode" extra with RESULT_FIRST_USER. Failures are only forwarded and leave the activity open.
 */
package com.talbefen.konnectedscansdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

final class BarcodeResultCallback implements ActionListenerCallback {

    private final ActionListenerCallback callback;
    private final Activity activity;

    public BarcodeResultCallback(ActionListenerCallback callback, Activity activity){
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void onActionSuccess(Object result) {
        Log.d("BarcodeReaderHelper", BarcodeReaderHelper.result);
        // The wrapped callback runs before the result intent is set and the activity is finished.
        this.callback.onActionSuccess(result);
        Intent intent = this.activity.getIntent();
        intent.putExtra("barcode", BarcodeReaderHelper.result);
        this.activity.setResult(Activity.RESULT_FIRST_USER, intent);
        this.activity.finish();
    }

    @Override
    public void onActionFailure(Exception error) {
        this.callback.onActionFailure(error);
    }

    @Override
    public void onActionCanceled() {
        // not implements
    }
}
