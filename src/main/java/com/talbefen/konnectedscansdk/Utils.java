/*
 * Encodes a bitmap as JPEG at full quality and returns it as one Base64 string for upload.
 */
package com.talbefen.konnectedscansdk;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

public abstract class Utils {

    public static String bitmapToBase64(Bitmap image) {
        //Turn bitmap into byte array
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
        byte[] byteArray = byteArrayBitmapStream.toByteArray();

        //Convert byte array to base64
        Base64.Encoder encoder = Base64.getEncoder();
        return encoder.encodeToString(byteArray);
    }

}
