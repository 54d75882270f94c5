/*
 * Holds a Volley request queue built lazily from the application context of the last Context given
 * to the constructor; that context sits in a static field shared by every instance.
 */
package com.talbefen.meglive;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the Volley request queue
 */
@Keep
public final class VolleyHelper {
    public static VolleyHelper mInstance;
    @SuppressLint("StaticFieldLeak")
    public static Context mCtx;
    public RequestQueue mRequestQueue;

    public VolleyHelper(Context context) {
        mCtx = context;
        mRequestQueue = getRequestQueue();
    }

    @Nullable
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Returns null while no context is stored; once created, the same queue is returned on
            // every later call.
            if (VolleyHelper.mCtx == null) return null;
            mRequestQueue = Volley.newRequestQueue(VolleyHelper.mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

}
