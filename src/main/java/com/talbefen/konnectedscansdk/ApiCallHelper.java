/*
 * Sends the SDK's calls to its backend as JSON POST requests and hands each parsed reply to a
 * callback. Every public call builds its body from the stored apiKey and appId and adds its own
 * fields. It then passes sendRequest a URL under KonnectedScanSDK.backendUrl and a wrapper
 * callback that adds logging or side effects for that call. sendRequest does the network work on a
 * new thread, so every callback, success or failure, runs off the main thread.
 */
package com.talbefen.konnectedscansdk;

import android.app.Activity;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiCallHelper {
    /**
     * Created lazily by getInstance on its first call.
     */
    public static ApiCallHelper INSTANCE;

    /**
     * The activity that BalanceApiCallback finishes after a deduction, so it must be set before
     * deductBalanceDocument's reply arrives.
     */
    public static Activity mActivity;

    public static ApiCallHelper getInstance() {
        if(INSTANCE==null){
            INSTANCE = new ApiCallHelper();
        }
        return INSTANCE;
    }

    /**
     * Transport errors, unparsable bodies and non-success codes all reach
     * callback.onActionFailure. A null callback simply drops the outcome.
     */
    public static void sendRequest(final String url,
                                   final HashMap<String, String> headerMap,
                                   final JSONObject requestBody,
                                   final ActionListenerCallback callback) {
        // Each call starts a fresh thread that nothing joins or limits, and the caller returns at
        // once.
        new Thread(() -> {
            HttpRequest request =
                    HttpRequest.post(url)
                            .contentType("application/json")
                            .accept("application/json");
            // Optional extra headers; every call in this class passes null.
            if (headerMap != null) {
                request.headers(headerMap);
            }
            String response;
            try {
                // send writes the body and body() reads the whole reply as a string;
                // HttpRequestException covers connection and I/O errors at this step.
                request.send(requestBody.toString());
                response = request.body();
            } catch (HttpRequest.HttpRequestException e) {
                if (callback != null) {
                    callback.onActionFailure(e);
                }
                return;
            }
            JSONObject responseJson;
            try {
                // A reply that is not a JSON object, such as an HTML error page, is logged raw and
                // reported as the JSONException.
                responseJson = new JSONObject(response);
            } catch (JSONException e) {
                Log.i("ApiCallHelper", "response: " + response);
                if (callback != null) {
                    callback.onActionFailure(e);
                }
                return;
            }
            Log.i("ApiCallHelper", "response: " + responseJson);
            if (callback != null) {
                try {
                    // get returns the stored value, so only the string "200" matches, and any
                    // other value, including a JSON number, takes the failure path. For example,
                    // {"code":"404","message":"x"} yields "Code: 404, Message: x".
                    if (responseJson.get("code").equals("200")) {
                        callback.onActionSuccess(responseJson);
                    } else {
                        callback.onActionFailure(
                                new Exception(
                                        "Code: "
                                                + responseJson.get("code")
                                                + ", Message: "
                                                + responseJson.get("message")));
                    }
                } catch (JSONException e) {
                    // Reached when "code" is absent, or "message" is absent on the failure path.
                    callback.onActionFailure(e);
                }
            }
        })
                .start();
    }

    /**
     * The SDK's credentials, the body every backend call starts from.
     */
    private static HashMap<String, Object> credentials() {
        // A new map is built on each call, so callers can add fields without affecting other
        // bodies; the values are read from KonnectedScanSDK at call time.
        HashMap<String, Object> body = new HashMap<>();
        body.put("apiKey", KonnectedScanSDK.apiKey);
        body.put("appId", KonnectedScanSDK.appId);
        return body;
    }

    /**
     * A success carries the face service's "apiKey" and "secretKey".
     */
    public void authenticateSDK(ActionListenerCallback callback) {
        // AuthApiCallback adds failure logging before passing the result on.
        sendRequest(KonnectedScanSDK.backendUrl + "/sdk/authenticate", null, new JSONObject(credentials()), new AuthApiCallback(callback));
    }

    /**
     * Posts only the credentials; EkycApiCallback resets KonnectedScanSDK.ekycResult if this call
     * fails.
     */
    public void checkDocumentBalance(ActionListenerCallback callback) {
        sendRequest(KonnectedScanSDK.backendUrl + "/document/balance", null, new JSONObject(credentials()), new EkycApiCallback(callback));
    }

    /**
     * A success carries the recognised "text", one line per line of the document.
     */
    public void processDocumentImage(String imageBase64, ActionListenerCallback callback) {
        HashMap<String, Object> body = credentials();
        body.put("image", imageBase64);
        sendRequest(KonnectedScanSDK.backendUrl + "/document/ocr", null, new JSONObject(body), new OcrApiCallback(callback));
    }

    /**
     * Takes one document off the balance once a scan has finished, recording its outcome.
     */
    public void deductBalanceDocument(Enums.ActivityStatus activityStatus, ActionListenerCallback callback) {
        HashMap<String, Object> body = credentials();
        // The enum constant's name, not its ordinal, is sent as the status.
        body.put("activityStatus", activityStatus.name());
        // BalanceApiCallback finishes the scan activity whichever way the reply goes.
        sendRequest(KonnectedScanSDK.backendUrl + "/document/deduct", null, new JSONObject(body), new BalanceApiCallback(callback));
    }
}
