/*
 * Finishes a back-of-card capture once OCR has run on it. On success it marks the back valid and
 * re-encodes the stored front crop. It then builds the front record from the shared static OCR map
 * and asks ApiCallHelper to deduct balance, with a status that depends on whether front and back
 * matched. The wrapped callback hears of success only after that deduction succeeds. On failure it
 * marks the back invalid, shows a toast and passes the error on. The front capture must already
 * have stored "wholeICFrontImageFile" in the helper's image map.
 */
package com.talbefen.konnectedscansdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.talbefen.konnectedscansdk.entity.IdFront;
import com.talbefen.konnectedscansdk.entity.IdFrontData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

final class ICBackCaptureCallback implements ActionListenerCallback
{
    private final Activity activity;
    private final ActionListenerCallback callback;
    /**
     * Source of the image map that holds the front crop file saved during the front capture.
     */
    private final ICReaderHelper helper;

    ICBackCaptureCallback(ICReaderHelper helper, ActionListenerCallback callback, Activity activity) {
        this.helper = helper;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void onActionSuccess(Object result)
    {
        KonnectedScanSDK.ekycResult.setIdBackIsValid(true);

        try {
            // A missing map entry or an undecodable file ends in an exception here or at compress,
            // which the catch below reports as a failure.
            Bitmap frontIcImageBitmap = BitmapFactory.decodeFile(((File) this.helper.imageFiles.get("wholeICFrontImageFile")).getPath());
            ByteArrayOutputStream compressedBitmapStream = new ByteArrayOutputStream();

            // The front image is sent as JPEG at quality 80, then Base64 with DEFAULT flags, so
            // the encoded text contains line breaks.
            frontIcImageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, compressedBitmapStream);
            byte[] compressedFrontIcImageBitmap = compressedBitmapStream.toByteArray();
            Map addressMapped = (Map) ICReaderHelper.ocrResult.get("address");
            KonnectedScanSDK.ekycResult.setIsIdFrontBackMatched((Boolean) ICReaderHelper.ocrResult.get("isFrontBackTally"));

            // The null check comes first because the Boolean may be null, and unboxing null for
            // the comparison would throw.
            if (KonnectedScanSDK.ekycResult.getIsIdFrontBackMatched() != null && KonnectedScanSDK.ekycResult.getIsIdFrontBackMatched() == true) {
                KonnectedScanSDK.ekycResult.setIdFront(
                        new IdFront(
                                new IdFrontData(
                                        Base64.encodeToString(compressedFrontIcImageBitmap, Base64.DEFAULT),
                                        (String) ICReaderHelper.ocrResult.get("icNo"),
                                        (String) addressMapped.get("street"),
                                        (String) addressMapped.get("city"),
                                        (String) ICReaderHelper.ocrResult.get("name"),
                                        (String) addressMapped.get("state"),
                                        (String) addressMapped.get("zipCode"),
                                        (String) ICReaderHelper.ocrResult.get("dob"),
                                        (String) ICReaderHelper.ocrResult.get("gender")
                                )
                        )
                );
            } else {
                // Without a match, only the image is kept and the OCR fields stay as the
                // no-argument constructor leaves them.
                IdFrontData idFrontData = new IdFrontData();
                idFrontData.setDocumentImageBase64(Base64.encodeToString(compressedFrontIcImageBitmap, Base64.DEFAULT));
                KonnectedScanSDK.ekycResult.setIdFront(
                        new IdFront(idFrontData)
                );
            }

            // This default covers both a null and a false match flag.
            Enums.ActivityStatus activityStatus = Enums.ActivityStatus.SUCCESS_WITH_INVALID_ID;

            // check ekycResult.isIdFrontBackMatched exists and is true
            if (KonnectedScanSDK.ekycResult.getIsIdFrontBackMatched() != null && KonnectedScanSDK.ekycResult.getIsIdFrontBackMatched() == true) {
                activityStatus = Enums.ActivityStatus.SUCCESS_WITH_VALID_ID;
            }

            ApiCallHelper.getInstance().deductBalanceDocument(
                    activityStatus,
                    new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(Object data) {
                            // Forwards the original OCR result rather than the deduction response.
                            callback.onActionSuccess(result);
                        }

                        @Override
                        public void onActionFailure(Exception error) {
                            callback.onActionFailure(error);
                        }

                        @Override
                        public void onActionCanceled() {}
                    }
            );
        }
        catch (Exception e) {
            Log.e("ICReaderHelper", e.getMessage());
            // Any exception before the deduction call means no balance is deducted and the caller
            // gets this error.
            callback.onActionFailure(e);
        }
    }

    @Override
    public void onActionFailure(Exception error) {
        KonnectedScanSDK.ekycResult.setIdBackIsValid(false);

        // The toast is posted to the main looper because this callback may arrive off the UI
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "Failed to capture ic number", Toast.LENGTH_SHORT).show();
            }
        });

        callback.onActionFailure(error);
    }

    /**
     * A cancel is ignored, so the wrapped callback receives nothing in that case.
     */
    @Override
    public void onActionCanceled() {}
}
