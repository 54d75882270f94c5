// Stand-in for the face SDK (it drives a camera, a device): what preDetect reports.
package com.megvii.meglive_sdk.listener;

public interface PreCallback {
    void onPreStart();

    void onPreFinish(String bizToken, int errorCode, String errorMessage);
}
