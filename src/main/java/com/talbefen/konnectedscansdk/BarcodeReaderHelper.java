/*
 * Cuts the barcode region out of a captured photo, saves it as barcode.jpg in app storage, and
 * hands the crop to OCRHelper for barcode recognition. PhotoSavedCallback calls cropBarcodeImage
 * and then processBarcode, passing the cropped file straight through.
 */
package com.talbefen.konnectedscansdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class BarcodeReaderHelper {

    public static BarcodeReaderHelper INSTANCE;

    /**
     * Decoded barcode text that BarcodeResultCallback reads and returns to the calling activity.
     */
    public static String result;

    File cropBarcodeImage(Context context, File photoFile) {
        Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getPath());
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        Matrix matrix = new Matrix();
        int x;
        int y;
        int cropWidth;
        int cropHeight;
        // Landscape shots are rotated upright; both cases crop to the barcode area
        if (width > height) {
            // Landscape example, 4000x3000: x=1509, y=750, crop 1000x1500, then rotated 90 degrees
            // into a 1500x1000 bitmap.
            x = (int) (width / 2.65);
            y = height / 4;
            cropWidth = width / 4;
            cropHeight = height - height / 2;
            matrix.postRotate(90.0F);
        } else {
            // Portrait example, 3000x4000: y=1600, x=500, crop 2000x800, a horizontal band across
            // the middle of the frame.
            y = (int) (height / 2.5);
            x = width / 6;
            cropHeight = height / 5;
            cropWidth = (int) (width / 1.5);
        }
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, x, y, cropWidth, cropHeight, matrix, false);
        File croppedFile;
        try {
            // The file name is the same each time, so a new crop overwrites the previous one; on
            // any write error the method returns null.
            croppedFile = new File(context.getFilesDir() + File.separator + "barcode.jpg");
            OutputStream stream = new BufferedOutputStream(new FileOutputStream(croppedFile));
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            stream.close();
        } catch (Exception e) {
            Log.e("BarcodeReaderHelper", e.toString());
            croppedFile = null;
        }
        return croppedFile;
    }

    void processBarcode(Activity activity, File barcodeImageFile, ActionListenerCallback callback) {
        Bitmap bitmap = BitmapFactory.decodeFile(barcodeImageFile.getPath());
        OCRHelper.getInstance().recognizeBarcode(bitmap, new BarcodeResultCallback(callback, activity));
    }
}
