/*
 * Entry point that a host app calls. init exchanges the apiKey and appId through ApiCallHelper for
 * a face-ID key pair and sets isInit only when that callback succeeds, and the document and
 * liveness scans stop early until it has. Document and barcode scans reset the static result
 * holders they use (ekycResult, the ICReaderHelper or PassportReaderHelper fields,
 * BarcodeReaderHelper.result) and then launch MyActivity for a result. A liveness scan signs a
 * request with the face-ID keys and hands it, with the decoded image, to HttpRequestManager. All
 * state lives in public static fields, so every caller in the process shares one configuration and
 * one result.
 */
package com.talbefen.konnectedscansdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.talbefen.konnectedscan.R;
import com.talbefen.konnectedscansdk.entity.EkycResult;
import com.talbefen.meglive.HttpRequestManager;

import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class KonnectedScanSDK {

    /**
     * Get result of document scan
     */
    public static EkycResult ekycResult = new EkycResult();

    static final String TAG = "com.talbefen.konnectedscansdk.KonnectedScanSDK";

    /**
     * Set value if the init method has been executed
     */
    public static boolean isInit = false;

    public static String apiKey = null;

    public static String appId = null;

    public static String faceIDApiKey = null;

    public static String faceIDSecretKey = null;

    /**
     * Address of the SDK's backend, set by the host before init
     */
    public static String backendUrl = null;

    /**
     * Method to initialize sdk
     * @param apiKey
     * @param appId
     */
    public synchronized static void init(String apiKey, String appId) {
        KonnectedScanSDK.apiKey = apiKey;
        KonnectedScanSDK.appId = appId;

        // isInit is only set inside this asynchronous callback, so init returns before the outcome
        // is known; document and liveness scans started in between see false and stop.
        ApiCallHelper.getInstance().authenticateSDK(new ActionListenerCallback() {
            @Override
            public void onActionSuccess(Object result) {
                try {
                    // A result that is not a JSONObject, or that lacks either key, throws here and
                    // lands in the catch, leaving isInit false.
                    JSONObject jsonResult = (JSONObject) result;

                    KonnectedScanSDK.faceIDApiKey = jsonResult.getString("apiKey");
                    KonnectedScanSDK.faceIDSecretKey = jsonResult.getString("secretKey");

                    isInit = true;
                } catch (Exception e){
                    isInit = false;
                    Log.e(TAG, "Something went wrong. Authentication Failed");
                }
            }

            @Override
            public void onActionFailure(Exception e) {
                isInit = false;
            }

            // A cancelled authentication leaves isInit at whatever value it had before.
            @Override
            public void onActionCanceled() {
            }
        });
    }

    /**
     * Method to start screen for document scan
     * @param activity
     * @param documentType 0 is for IC and 1 is for Passport
     */
    public static void startDocumentScan(Activity activity, int documentType){
        if (!isInit){
            Log.e(TAG, activity.getString(R.string.init_sdk_message));
            return;
        }

        ApiCallHelper apiCallHelper = ApiCallHelper.getInstance();
        // The scan screen opens only from the success callback of the balance check; the failure
        // and cancel callbacks do nothing.
        apiCallHelper.checkDocumentBalance(new ActionListenerCallback() {
            @Override
            public void onActionSuccess(Object result) {
                // Reset result object
                ekycResult = new EkycResult();

                // Any other documentType skips both resets but is still passed to MyActivity; a
                // value of -1 there reads as no type, which MyActivity shows as the barcode
                // layout.
                if (documentType == 0){ // IC
                    ICReaderHelper.icFound = false;
                    ICReaderHelper.nameFound = false;
                    ICReaderHelper.addressFound = false;
                    ICReaderHelper.isFrontICCaptured = false;

                    // Reset OCR Result
                    ICReaderHelper.ocrResult = new HashMap<>();
                } else if (documentType == 1){ // Passport
                    // Reset OCR Result
                    PassportReaderHelper.INSTANCE.setOcrResult(new HashMap<>());
                }

                Intent intent = new Intent(activity.getApplicationContext(), MyActivity.class);
                intent.putExtra("documentType", documentType);
                // Request code 100 marks a document scan and startBarcodeScan uses 101, so the
                // host's onActivityResult can tell the two apart.
                activity.startActivityForResult(intent, 100);
            }

            @Override
            public void onActionFailure(Exception e) { }

            @Override
            public void onActionCanceled() { }
        });
    }

    /**
     * Start liveness scan
     * @param activity
     * @param imageBase64
     * @param livenessType
     * @param callback
     */
    public static void startLivenessScan(Activity activity, String imageBase64, String livenessType, ActionListenerCallback callback){
        if (!isInit){
            Exception ex = new Exception("Invalid user");

            Log.e(TAG, ex.getMessage());

            callback.onActionFailure(ex);

            return;
        }

        // livenessType must be non-null, because equals is called on it directly.
        if (!livenessType.equals("meglive") && !livenessType.equals("still") && !livenessType.equals("flash")){
            Exception ex = new Exception("Invalid liveness type");

            Log.e(TAG, ex.getMessage());

            callback.onActionFailure(ex);

            return;
        }

        String signStr = signatureHelper(faceIDApiKey, faceIDSecretKey);

        // Base64.decode throws IllegalArgumentException on malformed input, and a null signStr
        // from failed signing is forwarded unchanged.
        byte[] imgData = Base64.decode(imageBase64, Base64.DEFAULT);
        HttpRequestManager.getInstance().sendLivenessRequest(activity, signStr, imgData, livenessType, callback);
    }

    /**
     * Builds the HMAC-SHA1 signature: the digest of the parameter string followed by the
     * string itself, Base64 encoded without whitespace. Returns null if signing fails.
     */
    private static String signatureHelper(String apiKey, String secretKey){
        long currentTime = System.currentTimeMillis() / 1000L;
        // Adding 360000 ms puts the expiry 360 s after now; for example, now = 1000 s gives b=1360
        // and c=1000 in the raw string.
        long expireTime = (System.currentTimeMillis() + 360000L) / 1000L;
        try {
            int random = Math.abs(new SecureRandom().nextInt());
            String raw = String.format("a=%s&b=%d&c=%d&d=%d", apiKey, expireTime, currentTime, random);
            byte[] rawBytes = raw.getBytes();

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(), "HmacSHA1"));
            // HmacSHA1 yields a 20-byte digest, so combined is 20 bytes followed by the raw
            // string's bytes.
            byte[] signBytes = mac.doFinal(rawBytes);

            byte[] combined = new byte[signBytes.length + rawBytes.length];
            System.arraycopy(signBytes, 0, combined, 0, signBytes.length);
            System.arraycopy(rawBytes, 0, combined, signBytes.length, rawBytes.length);

            // Base64.DEFAULT breaks its output into lines, so the whitespace is stripped to leave
            // a single-line token.
            return Base64.encodeToString(combined, Base64.DEFAULT).replaceAll("[\\s*\t\n\r]", "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Method to start barcode scan
     * @param activity
     */
    public static void startBarcodeScan(Activity activity){
        // The previous barcode is cleared before launch, and no documentType extra is added, which
        // MyActivity takes as barcode mode.
        BarcodeReaderHelper.result = null;

        Intent intent = new Intent(activity.getApplicationContext(), MyActivity.class);
        activity.startActivityForResult(intent, 101);
    }
}
