/*
 * Runs the CameraX back-camera preview and still capture for the activity held in static
 * mActivity, and names each photo after its document stage. startCamera must run first: it binds
 * the preview and creates imageCapture asynchronously on the main executor, and takePhoto then
 * uses that imageCapture. documentType picks the stage: null for a barcode, or 0 for an identity
 * card, whose front and back sides are tracked by ICReaderHelper.isFrontICCaptured.
 * PhotoSavedCallback reads the same field after the file is written to choose the processing.
 */
package com.talbefen.konnectedscansdk;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

public final class CameraPreview {

    public static CameraPreview INSTANCE;

    public static Activity mActivity;

    public static ExecutorService cameraExecutor;

    /**
     * Must be set before startCamera's listener runs, because its surface provider feeds the
     * preview.
     */
    public PreviewView previewView;

    public Integer documentType;

    /**
     * Null until startCamera's listener has bound the camera; takePhoto calls takePicture on it.
     */
    public ImageCapture imageCapture;

    public static CameraPreview getInstance(){
        if(INSTANCE==null){
            INSTANCE = new CameraPreview();
        }
        return INSTANCE;
    }

    public void startCamera() {
        try {
            // Blocks on the provider future and unbinds any earlier use cases; failures are
            // rethrown as unchecked exceptions.
            ProcessCameraProvider cameraProvider = ProcessCameraProvider.getInstance(mActivity).get();
            cameraProvider.unbindAll();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(mActivity);
        // Binding happens later, on the main thread, when the future completes, so imageCapture is
        // not ready when startCamera returns.
        cameraProviderFuture.addListener(() -> {
            try {
                //Set up the view
                ProcessCameraProvider cameraProvider = ProcessCameraProvider.getInstance(mActivity).get();
                Preview preview = new Preview.Builder()
                        .build();
                preview.setSurfaceProvider(CameraPreview.this.previewView.getSurfaceProvider());
                //Select back camera as a default
                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                //Image Capture
                CameraPreview.this.imageCapture =
                        new ImageCapture.Builder()
                                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                                .build();
                // Unbinds again so that only this preview and capture pair stays bound to the
                // activity.
                cameraProvider.unbindAll();
                // mActivity must be a LifecycleOwner, so the camera stops and starts with it; a
                // failed cast or bind is only logged.
                cameraProvider.bindToLifecycle(((LifecycleOwner) mActivity), cameraSelector, preview, CameraPreview.this.imageCapture);
            } catch (Exception e) {
                Log.e("CameraPreview", "Use case binding failed", e);
            }
        }, ContextCompat.getMainExecutor(mActivity));
    }

    public void takePhoto(final ActionListenerCallback callback) {
        final ImageCapture imageCapture = this.imageCapture;
        // Create time stamped name and MediaStore entry.
        String name =
                new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.getDefault())
                        .format(System.currentTimeMillis());
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/CameraX-Image");
        }
        // Create output options object which contains the file
        String outputFileName;
        // For example, documentType 0 saves original_front_ic.jpg before the front side is
        // captured and original_back_ic.jpg after it; any value other than null or 0 saves
        // original_passport.jpg.
        if (this.documentType == null) {
            outputFileName = "barcode_original";
        } else if (this.documentType == 0) {
            if (!ICReaderHelper.isFrontICCaptured) {
                outputFileName = "original_front_ic";
            } else {
                outputFileName = "original_back_ic";
            }
        } else {
            outputFileName = "original_passport";
        }
        // Each stage has a fixed name in app storage, so a new shot of that stage overwrites the
        // previous file.
        File photoFile = new File(mActivity.getFilesDir() + File.separator + outputFileName + ".jpg");
        // The capture writes straight to photoFile, and its main-thread listener receives the same
        // file and callback so it can process the saved image.
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(
                photoFile).build();

        // Set up image capture listener, which is triggered after photo has
// been taken
        imageCapture.takePicture(
                outputFileOptions, ContextCompat.getMainExecutor(mActivity), new PhotoSavedCallback(this, photoFile, callback)

        );
    }
}
