// Stand-in for the face SDK (it drives a camera, a device): what startDetect reports.
package com.megvii.meglive_sdk.listener;

public interface DetectCallback {
    void onDetectFinish(String bizToken, int errorCode, String errorMessage, String data);
}
