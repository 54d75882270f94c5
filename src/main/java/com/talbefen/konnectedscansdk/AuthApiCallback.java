/*
 * Wraps an authentication callback, forwarding success unchanged and logging each failure before
 * passing it on; cancellation is ignored.
 */
package com.talbefen.konnectedscansdk;

import android.util.Log;

final class AuthApiCallback implements ActionListenerCallback {
    private final ActionListenerCallback callback;

    public AuthApiCallback(ActionListenerCallback callback){
        this.callback = callback;
    }

    @Override
    public void onActionSuccess(Object result) {
        // A null wrapped callback makes success a no-op.
        if(callback != null){
            callback.onActionSuccess(result);
        }
    }

    @Override
    public void onActionFailure(Exception error) {
        Log.e("ApiCallHelper", error + "");
        Log.e("ApiCallHelper", "AUTHENTICATION FAIL !!!");
        callback.onActionFailure(error);
    }

    @Override
    public void onActionCanceled() {
        // not implements
    }
}
