/*
 * Wraps a caller's callback for a passport scan. When text reading succeeds, it stores the
 * passport in KonnectedScanSDK.ekycResult and asks the server to deduct the document balance, and
 * only then reports success. Failures pass straight to the wrapped callback, and cancellations are
 * ignored.
 */
package com.talbefen.konnectedscansdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.talbefen.konnectedscansdk.entity.Passport;
import com.talbefen.konnectedscansdk.entity.PassportData;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class PassportDeductCallback implements ActionListenerCallback {

    /**
     * Supplies the whole-passport crop that processPassport saved.
     */
    private final PassportReaderHelper helper;
    private final ActionListenerCallback callback;

    public PassportDeductCallback(PassportReaderHelper helper, ActionListenerCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public void onActionSuccess(Object passportValidity) {
        try {
            // store the passport result, then call api to deduct document balance
            KonnectedScanSDK.ekycResult.setPassportIsValid(Boolean.TRUE);
            File wholePassportImageFile = helper.imageFiles.get("wholePassportImageFile");
            // A null crop (processPassport may store one) throws here, and the catch turns it into
            // onActionFailure.
            Bitmap image = BitmapFactory.decodeFile(wholePassportImageFile.getPath());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encoded as JPEG at quality 80 and stored as Base64 with Android's DEFAULT flag,
            // which breaks the text into lines.
            image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] byteArrayImage = baos.toByteArray();
            PassportData data = new PassportData(
                        Base64.encodeToString(byteArrayImage, Base64.DEFAULT),
                        PassportReaderHelper.ocrResult.get("name"),
                        PassportReaderHelper.ocrResult.get("passport_no"),
                        PassportReaderHelper.ocrResult.get("gender"),
                        PassportReaderHelper.ocrResult.get("dob"),
                        PassportReaderHelper.ocrResult.get("country"));
            KonnectedScanSDK.ekycResult.setPassport(new Passport(data));
            // The result is already stored on ekycResult, but the wrapped callback sees success
            // only if the deduction succeeds.
            ApiCallHelper.getInstance().deductBalanceDocument(Enums.ActivityStatus.SUCCESS_WITH_VALID_ID,
                    new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(Object data) {
                            callback.onActionSuccess(passportValidity);
                        }

                        @Override
                        public void onActionFailure(Exception exception) {
                            callback.onActionFailure(exception);
                        }

                        @Override
                        public void onActionCanceled() {

                        }
                    });
        } catch (Exception e) {
            callback.onActionFailure(e);
        }
    }

    @Override
    public void onActionFailure(Exception exception) {
        callback.onActionFailure(exception);
    }

    @Override
    public void onActionCanceled() {

    }
}
