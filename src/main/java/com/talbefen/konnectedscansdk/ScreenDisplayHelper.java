package com.talbefen.konnectedscansdk;

public final class ScreenDisplayHelper {

    /**
     * The only member is this static field, which is null until something assigns it.
     */
    public static ScreenDisplayHelper INSTANCE;

}
