/*
 * Receives CameraX's save result for one photo and starts the processing stage chosen by
 * CameraPreview's documentType. Null starts barcode cropping and decoding, 0 starts the identity
 * card front or back side, and 1 starts the passport. Each stage gets a small callback that
 * reports back to the callback from takePhoto, and a capture error goes straight to that
 * callback's onActionFailure.
 */
package com.talbefen.konnectedscansdk;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import java.io.File;

final class PhotoSavedCallback implements ImageCapture.OnImageSavedCallback {
    final File outputFile;
    /**
     * The callback from takePhoto; the stage callbacks reach it through this field.
     */
    final ActionListenerCallback callback;
    final CameraPreview cameraPreview;

    PhotoSavedCallback(CameraPreview cameraPreview, File outputFile, ActionListenerCallback callback) {
        this.cameraPreview = cameraPreview;
        this.outputFile = outputFile;
        this.callback = callback;
    }

    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
        String msg = "Photo capture succeeded: " + outputFileResults.getSavedUri();
        Log.d("CameraPreview", msg);
        // documentType is read when the save completes, not when takePhoto ran, so it must stay
        // unchanged in between.
        if (this.cameraPreview.documentType == null) {
            // Helpers are created here on first use if nothing has set them yet.
            if (BarcodeReaderHelper.INSTANCE == null) {
                BarcodeReaderHelper.INSTANCE = new BarcodeReaderHelper();
            }
            File barcodeImageFile = BarcodeReaderHelper.INSTANCE.cropBarcodeImage(CameraPreview.mActivity, this.outputFile);
            BarcodeReaderHelper.INSTANCE.processBarcode(CameraPreview.mActivity, barcodeImageFile, new BarcodeStageCallback(this));
        } else if (cameraPreview.documentType == 0) {
            // takePhoto used the same flag to choose the file name, so this branch matches the
            // saved file.
            if (ICReaderHelper.isFrontICCaptured) {
                ICReaderHelper.getInstance().processBackIC(CameraPreview.mActivity, this.outputFile, new IcBackStageCallback(this));
            } else {
                try {
                    ICReaderHelper.getInstance().startProcessFrontIC(CameraPreview.mActivity, this.outputFile, new IcFrontStageCallback(this));
                } catch (Exception error) {
                    Log.e("CameraPreview", error.toString());
                    // Only the front-side start is wrapped in a try; an exception there goes
                    // directly to the takePhoto callback.
                    this.callback.onActionFailure(error);
                }
            }
        } else if (this.cameraPreview.documentType == 1) {
            if (PassportReaderHelper.INSTANCE == null) {
                PassportReaderHelper.INSTANCE = new PassportReaderHelper();
            }
            PassportReaderHelper.INSTANCE.processPassport(CameraPreview.mActivity, this.outputFile, new PassportStageCallback(this));
        }
    }

    public void onError(@NonNull ImageCaptureException exception) {
        String msg = "Photo capture failed: " + exception.getMessage();
        Log.e("CameraPreview", msg, exception);
        this.callback.onActionFailure(exception);
    }
}
