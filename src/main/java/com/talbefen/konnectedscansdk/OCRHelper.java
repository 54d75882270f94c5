/*
 * Prepares camera frames of identity cards and passports for text reading, sends them to a remote
 * text service, and routes the returned text into ICReaderHelper or PassportReaderHelper. It also
 * reads barcodes on the device with ML Kit. start must run before recognizeText, which writes
 * images under the stored activity's directory. Results are not returned through the callback:
 * they stay in the readers' static ocrResult maps or in BarcodeReaderHelper.result, and the
 * callback only hears success (with null) or failure.
 */
package com.talbefen.konnectedscansdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import androidx.camera.view.PreviewView;

import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class OCRHelper {

    /**
     * Created lazily by getInstance; every method except start is static, so the instance holds no
     * state of its own.
     */
    public static OCRHelper INSTANCE;
    /**
     * Set by start and used by recognizeText for the files directory and for the address and
     * passport readers, so start must run first.
     */
    public static Activity mActivity;

    public static OCRHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new OCRHelper();
        }
        return INSTANCE;
    }

    /**
     * Hands the scan screen, its preview and the document type (null for barcode) to this helper
     * and to CameraPreview, and creates the camera executor that the screen shuts down.
     */
    public void start(Activity activity, PreviewView previewView, Integer documentType) {
        mActivity = activity;
        CameraPreview.mActivity = activity;
        CameraPreview.getInstance().previewView = previewView;
        CameraPreview.getInstance().documentType = documentType;
        CameraPreview.cameraExecutor = Executors.newSingleThreadExecutor();
    }

    // type: 0 = IC, 1 = passport
    public static void recognizeText(Bitmap srcBitmap, final int type, ActionListenerCallback callback) {
        // Front-side IC frames are reduced to three tones, back-side frames to gray, and any other
        // type is sent as captured. ICReaderHelper.isFrontICCaptured decides which IC side
        // applies.
        Bitmap imgToBeSent = srcBitmap;
        if (type == 0 && !ICReaderHelper.isFrontICCaptured) {
            String newIcFileName = "ic_front_blackWhite";
            // setPixel needs a mutable bitmap, so the work happens on a mutable ARGB copy while
            // pixels are still read from srcBitmap.
            Bitmap bmOut = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
            int h = bmOut.getHeight();
            int w = bmOut.getWidth();
            Log.e("Image Size", "Height=" + h + " Width=" + w);
            int a, r, g, b, colour;
            int grayLevel;
            for(int x = 0; x < w; ++x) {
                for(int y = 0; y < h; ++y) {
                    int clr = srcBitmap.getPixel(x, y);
                    r = Color.red(clr);
                    b = Color.blue(clr);
                    g = Color.green(clr);
                    a = Color.alpha(clr);
                    // The channel average picks one of three tones, and alpha is kept. For (200,
                    // 100, 60) the average is 120, which is above 100 but not above 125, so the
                    // pixel becomes gray 150. Above 125 gives white, and 100 or less gives black.
                    grayLevel = ((r + b + g) / 3);
                    if (grayLevel > 125) {
                        colour = Color.argb(a, 255, 255, 255);
                    } else if (grayLevel > 100) {
                        colour = Color.argb(a, 150, 150, 150);
                    } else {
                        colour = Color.argb(a, 0, 0, 0);
                    }
                    bmOut.setPixel(x, y, colour);
                }
            }
            try {
                //Write file
                File newFile = new File(mActivity.getFilesDir() + File.separator + newIcFileName + ".jpg");

                // The image is saved under a fixed name, so each capture overwrites the last one.
                // A write failure is only logged, and the image is still sent.
                OutputStream os = new BufferedOutputStream(new FileOutputStream(newFile));
                bmOut.compress(Bitmap.CompressFormat.JPEG, 80, os);
                os.close();
            }
            catch (Exception e) {
                Log.e("OCRHelper", e.toString());
            }
            imgToBeSent = bmOut;
        } else if (type == 0) {
            String newIcFileName = "ic_back_grayScale.jpg";
            int width, height;
            height = srcBitmap.getHeight();
            width = srcBitmap.getWidth();
            // RGB_565 has no alpha channel, and drawing through a zero-saturation color matrix
            // turns the frame gray.
            Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmOut);
            Paint paint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);
            canvas.drawBitmap(srcBitmap, 0, 0, paint);
            try {
                //Write file
                File newFile = new File(mActivity.getFilesDir() + File.separator + newIcFileName);

                OutputStream os = new BufferedOutputStream(new FileOutputStream(newFile));
                bmOut.compress(Bitmap.CompressFormat.JPEG, 80, os);
                os.close();
            }
            catch (Exception e) {
                Log.e("OCRHelper", e.toString());
            }
            imgToBeSent = bmOut;
        }

        String imgStr = Utils.bitmapToBase64(imgToBeSent);
        ApiCallHelper.getInstance().processDocumentImage(imgStr, new ActionListenerCallback() {
            @Override
            public void onActionSuccess(Object response) {
                try {
                    // A reply that is not a JSONObject or lacks "text" throws here, and the catch
                    // below turns that into onActionFailure.
                    JSONObject obj = (JSONObject) response;
                    String scannedText = obj.getString("text");
                    switch (type) {
                        case 0:
                            String[] arr = scannedText.split("\n");
                            for (String s : arr) {
                                // Each OCR line is fed separately and flagged as front while the
                                // front side is not yet captured.
                                ICReaderHelper.processOCR(s, !ICReaderHelper.isFrontICCaptured);
                            }
                            if (!ICReaderHelper.isFrontICCaptured) {
                                HashMap<String, Object> addrInfo = ICReaderHelper.extractDetailsFromAddress(mActivity, (String) ICReaderHelper.ocrResult.get("address"));
                                // Without a parsed address the front scan is discarded: the found
                                // flags and ocrResult are reset, so the front side starts over.
                                if (addrInfo == null) {
                                    ICReaderHelper.addressFound = false;
                                    ICReaderHelper.nameFound = false;
                                    ICReaderHelper.icFound = false;
                                    ICReaderHelper.isFrontICCaptured = false;
                                    ICReaderHelper.ocrResult = new HashMap<>();
                                    callback.onActionFailure(new Exception("Address is null"));
                                    return;
                                }
                                ICReaderHelper.ocrResult.put("address", addrInfo);
                            } else {
                                // The back side must yield its own IC number; isFrontBackTally
                                // then records whether it equals the front's icNo.
                                if (ICReaderHelper.ocrResult.get("icNoTheOnBack") == null) {
                                    callback.onActionFailure(new Exception("IC number not found on the back"));
                                    return;
                                }
                                ICReaderHelper.ocrResult.put("isFrontBackTally", ICReaderHelper.ocrResult.get("icNo").equals(ICReaderHelper.ocrResult.get("icNoTheOnBack")));
                            }
                            break;
                        case 1:
                            // PassportReaderHelper.processOCR throws on unreadable MRZ text, so
                            // success below is reached only after parsing completed.
                            PassportReaderHelper.processOCR(mActivity, scannedText);
                            break;
                    }
                }
                catch (Exception e) {
                    callback.onActionFailure(e);
                    return;
                }
                callback.onActionSuccess(null);
            }

            @Override
            public void onActionFailure(Exception error) {
                Log.e("OCRHelper", String.valueOf(error.getMessage()));
                callback.onActionFailure(error);
            }

            @Override
            public void onActionCanceled() {

            }
        });
        // This runs as soon as processDocumentImage returns, not from the reply callback, so it
        // logs whatever the map holds at that moment.
        Log.d("OCRHelper", (type == 0) ? ICReaderHelper.ocrResult.toString() : PassportReaderHelper.ocrResult.toString());
    }

    public static void recognizeBarcode(Bitmap srcBitmap, ActionListenerCallback callback) {
        // The frame is stretched five times wide and fifteen times tall without filtering, so a
        // 200×40 crop becomes 1000×600. Rotation is passed as 0.
        BarcodeScanning.getClient().process(InputImage.fromBitmap(Bitmap.createScaledBitmap(srcBitmap, srcBitmap.getWidth() * 5, srcBitmap.getHeight() * 15, false), 0))
                .addOnSuccessListener(barcodes -> {
                    if (barcodes.isEmpty()) {
                        Log.d("OCRHelper", "No barcodes detected!");
                        callback.onActionFailure(new Exception("No barcodes detected!"));
                    } else {
                        Log.d("OCRHelper", "Barcodes detected!");
                        // Only the first detected barcode's raw value is kept.
                        if(callback != null) {
                            BarcodeReaderHelper.result = barcodes.get(0).getRawValue();
                            callback.onActionSuccess(null);
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e("OCRHelper", e.getMessage());
                    callback.onActionFailure(e);
                });
    }

    /**
     * Swaps letters that OCR confuses with digits, so "8O1S" becomes "8015". Each pattern is a
     * single literal character, so replaceAll acts as a plain replacement.
     */
    public static String processNumbers(String str) {
        return str.toUpperCase()
                .replaceAll("O", "0")
                .replaceAll("I", "1")
                .replaceAll("Z", "2")
                .replaceAll("A", "4")
                .replaceAll("S", "5")
                .replaceAll("E", "6")
                .replaceAll("T", "7")
                .replaceAll("B", "8")
                .replaceAll("Q", "9");
    }

    /**
     * The reverse mapping, for text fields: "J0HN" becomes "JOHN". Both 3 and 8 map to B, and "!"
     * maps to T.
     */
    public static String processAlphabets(String str) {
        return str.toUpperCase()
                .replaceAll("0", "O")
                .replaceAll("1", "I")
                .replaceAll("2", "Z")
                .replaceAll("3", "B")
                .replaceAll("4", "A")
                .replaceAll("5", "S")
                .replaceAll("6", "E")
                .replaceAll("7", "T")
                .replaceAll("8", "B")
                .replaceAll("9", "Q")
                .replaceAll("!", "T");
    }

}
