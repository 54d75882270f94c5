/*
 * Runs a face liveness check through the MegLive SDK and writes the server's answer into the
 * shared KonnectedScanSDK.ekycResult. startMegLive copies the bundled face model out of the
 * assets, stores its path in the static modelPath, stores the manager in the static megLiveManager
 * and, if camera permission is already held, calls megLivePredetect. megLivePredetect reads both
 * statics, so startMegLive must run first. Control then passes through nested callbacks:
 * preDetect, startDetect, a multipart HTTP upload, and finally one ActionListenerCallback method.
 */
package com.talbefen.meglive;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;
import com.megvii.meglive_sdk.manager.MegLiveManager;
import com.talbefen.konnectedscansdk.ActionListenerCallback;
import com.talbefen.konnectedscansdk.KonnectedScanSDK;
import com.talbefen.konnectedscansdk.entity.LivenessResult;
import com.talbefen.konnectedscansdk.entity.LivenessResultData;
import com.talbefen.konnectedscansdk.entity.MatchingResult;
import com.talbefen.konnectedscansdk.entity.MatchingResultData;
import com.talbefen.meglive.entity.Images;
import com.talbefen.meglive.entity.MegliveResponse;

import org.jetbrains.annotations.NotNull;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.HashMap;

/**
 * Class to handle Meglive SDK functions
 */
public abstract class MegliveHelper {
    /**
     * Null until startMegLive assigns it; megLivePredetect calls it without checking.
     */
    public static MegLiveManager megLiveManager;

    /**
     * Path handed to preDetect: the copied model's absolute path after a full copy, or null when
     * the directory can't be made or the copy throws; it keeps its initial value only before
     * startMegLive has run.
     */
    public static String modelPath = "";

    /**
     * This method to initialize MegLive SDK
     */
    public static void startMegLive(@NotNull final Activity activity, String bizToken, String signature, final ActionListenerCallback callback) {
        // Copy the bundled face model out of the assets so the SDK can load it from a file path
        File modelDir = new File(activity.getExternalFilesDir("megvii"), "model");
        // mkdirs is tried only when the directory is missing; if it fails, no copy is attempted
        // and modelPath becomes null.
        if (modelDir.exists() || modelDir.mkdirs()) {
            File modelFile = new File(modelDir, "faceidmodel.bin");
            FileOutputStream fileOutputStream = null;
            InputStream modelAsset = null;
            try {
                byte[] buffer = new byte[1024];
                fileOutputStream = new FileOutputStream(modelFile);
                modelAsset = activity.getAssets().open("faceidmodel.bin");
                // Copies in 1024-byte chunks until read returns -1, writing only the bytes just
                // read so a short last chunk adds no stale buffer bytes; a 2500-byte model is
                // written as 1024 + 1024 + 452.
                while (true) {
                    int read = modelAsset.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                // Set only after the whole asset has been written, so a partial copy never becomes
                // the model path.
                modelPath = modelFile.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed copy doesn't stop the flow; preDetect then receives a null model path.
                modelPath = null;
            } finally {
                // Runs whether or not the copy succeeded; errors while closing are printed and
                // otherwise ignored.
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (modelAsset != null) {
                        modelAsset.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            modelPath = null;
        }
        MegliveHelper.megLiveManager = MegLiveManager.getInstance();
        // Runtime camera permission exists only from API 23 (M); below that, predetect starts at
        // once. When the permission has to be requested, this method ends after the request and
        // detection does not start here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
        } else{
            megLivePredetect(activity, bizToken, signature, callback);
        }
    }

    /**
     * This method to predetect MegLive SDK
     */
    public static void megLivePredetect(Activity activity, String bizToken, String signature, ActionListenerCallback callback) {
        // Extra preDetect options: the license and config endpoint path, and where the two native
        // libraries are expected under the app's files directory.
        HashMap<String, String> preDetectOption = new HashMap<>();
        preDetectOption.put("url_path", "/faceid/v3/sdk/internal/get_license_and_config");
        preDetectOption.put("so_path1", activity.getFilesDir().getAbsolutePath() + "/libmegface.so");
        preDetectOption.put("so_path2", activity.getFilesDir().getAbsolutePath() + "/libMegActionFmpJni.so");
        // Language is fixed to English; modelPath and megLiveManager both come from startMegLive.
        megLiveManager.preDetect(activity, bizToken, "en", "https://api-sgp.megvii.com", modelPath, preDetectOption, new PreCallback() {
            @Override
            public void onPreStart() {

            }

            @Override
            public void onPreFinish(String token, final int errorCode, String errorMessage) {
                // Logs every pre-detect outcome at error level, including success.
                Log.e("MegliveHelper", "onPreFinish: " + errorCode + "_" + errorMessage);
                // Only code 1000 from preDetect leads to detection; any other code is reported as a
                // failure.
                if (errorCode == 1000) {
                    megLiveManager.setVerticalDetectionType(0);
                    megLiveManager.startDetect(new DetectCallback() {
                        @Override
                        public void onDetectFinish(String token, int errorCode, String errorMessage, String result) {

                            // 1000 sends the result with its token for verification, 6000 is
                            // reported as a cancel, and any other code as a failure.
                            if (errorCode == 1000) {
                                // The SDK result string is uploaded as bytes in the platform
                                // default charset, together with the signature and the token
                                // passed to this callback.
                                byte[] megData = result.getBytes();
                                HttpRequestManager.getInstance().sendMultipartPostRequest(activity.getApplication(), signature, token, megData, new HttpRequestCallBack() {
                                    @Override
                                    public void onSuccess(String response) {
                                        MegliveResponse result;
                                        // A body that can't be parsed is reported as a failure,
                                        // and ekycResult is left unchanged.
                                        try {
                                            result = Converter.toMegliveResponse(response);
                                        } catch (Exception e) {
                                            Log.e("MegliveHelper", e.getMessage());
                                            callback.onActionFailure(e);
                                            return;
                                        }

                                        // Any exception here, such as a missing attack result or
                                        // bad Base64, reports failure before ekycResult is
                                        // touched.
                                        try {
                                            if (result.getVerification() != null)
                                                Log.d("Matching Result", String.valueOf(result.getVerification().getRef1().getConfidence()));
                                            // Liveness is logged as a percentage: an attack score
                                            // of 0.02 gives (1 - 0.02) * 100 = 98.
                                            Log.w("Liveness Result", String.valueOf((1 - result.getAttackResult().getScore()) * 100));

                                            Images images = result.getImages();
                                            byte[] decodedBytes = Base64.getDecoder().decode(images.getImageBest());
                                            Bitmap decodedImage = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedBytes));
                                            // Saving the selfie is best effort: write errors,
                                            // including a null bitmap when the bytes aren't an
                                            // image, are only logged and the flow goes on.
                                            try {
                                                // Overwrites any earlier selfie_photo.jpg in the
                                                // app's internal files directory, compressed as JPEG
                                                // at quality 80.
                                                File file = new File(activity.getFilesDir() + File.separator + "selfie_photo.jpg");
                                                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
                                                    decodedImage.compress(Bitmap.CompressFormat.JPEG, 80, os);
                                                }
                                            } catch (Exception e) {
                                                Log.e("MegliveHelper", e.toString());
                                            }
                                        } catch (Exception e) {
                                            Log.e("MegliveHelper", e.getMessage());
                                            callback.onActionFailure(e);
                                            return;
                                        }

                                        // The matching result is set only when verification data
                                        // came back; otherwise any earlier value in the shared
                                        // ekycResult stays as it was.
                                        if (result.getVerification() != null) {
                                            KonnectedScanSDK.ekycResult.setMatchingResult(new MatchingResult(new MatchingResultData(result.getVerification().getRef1().getConfidence())));
                                        }

                                        // Stores the Base64 best image itself, not the saved file,
                                        // with the same 0 to 100 liveness score as logged above.
                                        KonnectedScanSDK.ekycResult.setLivenessResult(new LivenessResult(new LivenessResultData(result.getImages().getImageBest(), 100 * (1 - result.getAttackResult().getScore()))));
                                        // A match needs result code 1000, verification data and a
                                        // confidence at least the threshold under key "1e-5". A
                                        // missing key falls back to 0.0, so any non-negative
                                        // confidence passes; confidence 80.1 against threshold
                                        // 74.0 gives true.
                                        KonnectedScanSDK.ekycResult.setFaceIsMatch(result.getResultCode() == 1000 && result.getVerification() != null && result.getVerification().getRef1().getConfidence() >= result.getVerification().getRef1().getThresholds().getOrDefault("1e-5", 0.0));

                                        callback.onActionSuccess(KonnectedScanSDK.ekycResult);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, byte[] errorResponse) {
                                        // The error body is parsed only for logging; whether
                                        // parsing works or not, failure is reported with the
                                        // status code and the raw body.
                                        try {
                                            String response = new String(errorResponse);
                                            MegliveResponse result = Converter.toMegliveResponse(response);
                                            Log.w("result", Converter.fromMegliveResponse(result));
                                        } catch (Exception e) {
                                            Log.e("MegliveHelper", e.getMessage());
                                        }
                                        Log.e("MegliveHelper", "status code " + statusCode + ",response " + new String(errorResponse));
                                        callback.onActionFailure(new Exception("status code " + statusCode + ",response " + new String(errorResponse)));
                                    }
                                });
                            } else if (errorCode == 6000) {
                                // A cancel leaves ekycResult unchanged.
                                callback.onActionCanceled();
                            } else {
                                callback.onActionFailure(new Exception("status code " + errorCode + ",response " + errorMessage));
                                Log.e("MegliveHelper", "onDetectFinish: " + errorCode + "_" + errorMessage);
                            }
                        }
                    });
                } else {
                    // Detection never starts when preDetect returns any code other than 1000.
                    callback.onActionFailure(new Exception("status code " + errorCode + ",response " + errorMessage));
                }
            }
        });
    }
}
