/*
 * Builds multipart form bodies and posts them to the face service through a shared Volley queue.
 * sendLivenessRequest posts the signature and the reference image to get a biz token, then hands
 * that token to MegliveHelper.startMegLive. sendMultipartPostRequest posts captured liveness data
 * with a biz token for verification and passes the raw answer on. Both go through post, which
 * creates VolleyHelper.mInstance on first use and reports each answer, or the lack of one, to an
 * HttpRequestCallBack. faceServiceUrl is read at every post, so changing it affects later requests
 * only.
 */
package com.talbefen.meglive;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.talbefen.konnectedscansdk.ActionListenerCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Sends the liveness requests to the face service through Volley's queue.
 */
public class HttpRequestManager {
    /**
     * Address of the face service; a host or test may point it elsewhere.
     */
    public static String faceServiceUrl = "https://api-sgp.megvii.com";

    public static HttpRequestManager instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards, unless
     * something reassigns instance.
     */
    public static HttpRequestManager getInstance() {
        if (instance == null)
            instance = new HttpRequestManager();
        return instance;
    }

    /**
     * Asks for a biz token for the reference image, then starts the face SDK with it.
     */
    public void sendLivenessRequest(Activity activity, String sign, byte[] referenceImage, String livenessType, ActionListenerCallback callback) {
        MultipartEntity entity = new MultipartEntity();
        entity.writeToOutputStream("sign", sign.getBytes(), "text/plain", entity.BIT_ENCODING, "");
        // The sign_version part tells the service that sign is an HMAC-SHA1 signature; getBytes
        // uses the platform default charset.
        entity.writeToOutputStream("sign_version", "hmac_sha1".getBytes(), "text/plain", entity.BIT_ENCODING, "");
        entity.writeToOutputStream("liveness_type", livenessType.getBytes(), "text/plain", entity.BIT_ENCODING, "");
        // The reference image is the only binary part and carries a file name, so it is sent as a
        // file upload rather than a text field.
        entity.writeToOutputStream("image_ref1", referenceImage, "application/octet-stream", entity.BINARY_ENCODING, "image_ref1");
        post(activity, "/faceid/v3/sdk/get_biz_token", entity, new HttpRequestCallBack() {
            @Override
            public void onSuccess(String response) {
                String bizToken;
                try {
                    // A body that is not JSON, or has no biz_token field, throws here and is
                    // reported as a failure instead of starting the face SDK.
                    bizToken = new JSONObject(response).getString("biz_token");
                } catch (Exception e) {
                    callback.onActionFailure(e);
                    return;
                }
                MegliveHelper.startMegLive(activity, bizToken, sign, callback);
            }

            @Override
            public void onFailure(int statusCode, byte[] errorResponse) {
                // The error body becomes text in the platform default charset; when no HTTP answer
                // came, post supplies -1 and the error's own text instead.
                callback.onActionFailure(new Exception("status code " + statusCode + ",response " + new String(errorResponse)));
            }
        });
    }

    /**
     * Posts the liveness data of a detection for verification.
     */
    public void sendMultipartPostRequest(Context context, String sign, String bizToken, byte[] megliveData, HttpRequestCallBack callBack) {
        // Unlike sendLivenessRequest, this method does not parse the answer; the raw body goes
        // straight to the caller's callback.
        MultipartEntity entity = new MultipartEntity();
        entity.writeToOutputStream("sign", sign.getBytes(), "text/plain", entity.BIT_ENCODING, "");
        entity.writeToOutputStream("biz_token", bizToken.getBytes(), "text/plain", entity.BIT_ENCODING, "");
        entity.writeToOutputStream("meglive_data", megliveData, "application/octet-stream", entity.BINARY_ENCODING, "meglive_data");
        post(context, "/faceid/v3/sdk/verify", entity, callBack);
    }

    /**
     * A failure without an answer reports status code -1 and the error's text.
     */
    private void post(Context context, String path, MultipartEntity entity, HttpRequestCallBack callBack) {
        // Builds the Volley holder with the given context on first use; setting mInstance to null
        // forces a new one on the next post.
        if (VolleyHelper.mInstance == null)
            VolleyHelper.mInstance = new VolleyHelper(context);
        // The address is faceServiceUrl joined directly to a path that starts with a slash, so
        // faceServiceUrl must not end in one. On error, an HTTP answer gives its status code and
        // body. A timeout or refused connection has no networkResponse, so the callback gets -1
        // and String.valueOf(error).
        VolleyHelper.mInstance.getRequestQueue().add(new StringRequest(Request.Method.POST, faceServiceUrl + path,
                callBack::onSuccess,
                error -> callBack.onFailure(
                        error.networkResponse == null ? -1 : error.networkResponse.statusCode,
                        error.networkResponse == null ? String.valueOf(error).getBytes() : error.networkResponse.data)) {
            // Replaces Volley's default form-urlencoded type with the entity's own content type,
            // which describes the multipart body.
            @Override
            public String getBodyContentType() {
                return entity.getContentType().getValue();
            }

            @Override
            public byte[] getBody() {
                // The body is rebuilt from the entity each time Volley asks for it; a write error
                // is rethrown unchecked because getBody cannot throw IOException.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try {
                    entity.writeTo(body);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return body.toByteArray();
            }
        });
    }
}
