package com.talbefen.konnectedscansdk;

import android.app.Activity;

public final class ScreenDisplayHelper {

    /**
     * Null until getInstance creates it.
     */
    public static ScreenDisplayHelper INSTANCE;

    public static ScreenDisplayHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ScreenDisplayHelper();
        }
        return INSTANCE;
    }

    /**
     * Width of the activity's display in pixels.
     */
    public int getDeviceWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

}
