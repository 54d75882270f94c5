/*
 * Wraps the balance-check callback: success passes through untouched, while a failure is logged
 * and KonnectedScanSDK.ekycResult is replaced with a fresh EkycResult before the error is
 * forwarded.
 */
package com.talbefen.konnectedscansdk;

import android.util.Log;

import com.talbefen.konnectedscansdk.entity.EkycResult;

final class EkycApiCallback implements ActionListenerCallback {
    private final ActionListenerCallback callback;

    public EkycApiCallback(ActionListenerCallback callback){
        this.callback = callback;
    }

    @Override
    public void onActionSuccess(Object result) {
        callback.onActionSuccess(result);
    }

    @Override
    public void onActionFailure(Exception error) {
        Log.e("ApiCallHelper", error + "");
        // The reset happens before forwarding, so the wrapped callback already sees the cleared
        // result.
        KonnectedScanSDK.ekycResult = new EkycResult();
        callback.onActionFailure(error);
    }

    @Override
    public void onActionCanceled() {
        // not implements
    }
}
