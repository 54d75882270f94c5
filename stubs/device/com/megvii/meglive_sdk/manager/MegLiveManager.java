// Stand-in for the face SDK (it drives a camera, a device): checks its inputs and detects the face put before it.
package com.megvii.meglive_sdk.manager;

import android.content.Context;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

import java.io.File;
import java.util.Base64;
import java.util.HashMap;

public final class MegLiveManager {
    public static final int SUCCESS = 1000;
    public static final int ILLEGAL_PARAMETER = 1001;
    public static final int NO_FACE_FOUND = 3004;

    private static final MegLiveManager INSTANCE = new MegLiveManager();

    private static byte[] face;

    private String bizToken;

    public static MegLiveManager getInstance() {
        return INSTANCE;
    }

    /**
     * Puts a face picture before the camera; the next detection takes it.
     */
    public static synchronized void putFaceBeforeCamera(byte[] picture) {
        face = picture;
    }

    /**
     * Succeeds for a biz token and a model file that exists.
     */
    public void preDetect(Context context, String bizToken, String language, String host, String modelPath,
                          HashMap<String, String> options, PreCallback callback) {
        callback.onPreStart();
        if (bizToken == null || bizToken.isEmpty() || modelPath == null || !new File(modelPath).isFile()) {
            this.bizToken = null;
            callback.onPreFinish(bizToken, ILLEGAL_PARAMETER, "ILLEGAL_PARAMETER");
            return;
        }
        this.bizToken = bizToken;
        callback.onPreFinish(bizToken, SUCCESS, "SUCCESS");
    }

    public void setVerticalDetectionType(int type) {
    }

    /**
     * Reports the face before the camera, Base64 encoded, as the liveness data.
     */
    public void startDetect(DetectCallback callback) {
        byte[] picture;
        synchronized (MegLiveManager.class) {
            picture = face;
            face = null;
        }
        if (bizToken == null || picture == null) {
            callback.onDetectFinish(bizToken, NO_FACE_FOUND, "NO_FACE_FOUND", null);
            return;
        }
        callback.onDetectFinish(bizToken, SUCCESS, "SUCCESS", Base64.getEncoder().encodeToString(picture));
    }
}
