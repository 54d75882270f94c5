/*
 * Ends the scanning activity once the balance-deduction request returns. Both outcomes stop the
 * camera and finish ApiCallHelper.mActivity on the main thread, but with different result codes.
 * Success sets RESULT_FIRST_USER; failure sets RESULT_OK and also resets
 * KonnectedScanSDK.ekycResult.
 */
package com.talbefen.konnectedscansdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.talbefen.konnectedscansdk.entity.EkycResult;

final class BalanceApiCallback implements ActionListenerCallback{

    private final ActionListenerCallback callback;

    public BalanceApiCallback(ActionListenerCallback callback){
        this.callback = callback;
    }

    @Override
    public void onActionSuccess(Object result) {
        Log.e("ApiCallHelper", "YOUR BALANCE HAS BEEN UPDATED.");
        // Posted to the main looper because ApiCallHelper delivers this callback on its worker
        // thread, and the camera and activity calls belong on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // get() blocks until the provider is ready; any error is only logged, so the
                // activity still finishes.
                ProcessCameraProvider cameraProvider = ProcessCameraProvider.getInstance(ApiCallHelper.mActivity).get();
                cameraProvider.unbindAll();
            } catch (Exception error) {
                Log.e("ApiCallHelper", error + "");
            }
            Intent intent = ApiCallHelper.mActivity.getIntent();
            ApiCallHelper.mActivity.setResult(Activity.RESULT_FIRST_USER, intent);
            ApiCallHelper.mActivity.finish();
        });
        // Runs on the worker thread, usually before the posted finish block.
        callback.onActionSuccess(result);
    }

    @Override
    public void onActionFailure(Exception error) {
        Log.e("ApiCallHelper", error + "");
        Log.e("ApiCallHelper", "BALANCE DEDUCT FAIL !!!");
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ProcessCameraProvider cameraProvider = ProcessCameraProvider.getInstance(ApiCallHelper.mActivity).get();
                cameraProvider.unbindAll();
            } catch (Exception e) {
                Log.e("ApiCallHelper", e + "");
            }
            KonnectedScanSDK.ekycResult = new EkycResult();
            Intent intent = ApiCallHelper.mActivity.getIntent();
            ApiCallHelper.mActivity.setResult(Activity.RESULT_OK, intent);
            ApiCallHelper.mActivity.finish();
        });
        // Even on failure the wrapped callback receives onActionSuccess with null, never
        // onActionFailure, and this call runs before the posted block.
        callback.onActionSuccess(null);
    }

    @Override
    public void onActionCanceled() {
        // not implements
    }
}
