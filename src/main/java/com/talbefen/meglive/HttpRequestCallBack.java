package com.talbefen.meglive;

/**
 * Outcome of a face service request: the response body, or the status code and error body.
 */
public interface HttpRequestCallBack {
    void onSuccess(String response);

    void onFailure(int statusCode, byte[] errorResponse);
}
