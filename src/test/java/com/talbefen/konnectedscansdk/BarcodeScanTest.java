/*
 * Drives the barcode scan screen end to end with a photo queued for the camera. One photo carries
 * a Code 128 barcode whose value must come back as the result; the other carries none and must
 * lead to another attempt while the screen stays open.
 */
package com.talbefen.konnectedscansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.camera.core.ImageCapture;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;

public class BarcodeScanTest extends ScanTestSupport {

    /**
     * Starts the scan from a host activity and opens the screen it launched, returning that
     * MyActivity for the test to watch.
     */
    private MyActivity startBarcodeScan() {
        Activity host = hostActivity();
        KonnectedScanSDK.startBarcodeScan(host);
        return openStartedScanScreen(host);
    }

    @Test
    public void barcodeScanReturnsTheEncodedValue() throws Exception {
        BufferedImage picture = page(600, 800);
        BitMatrix barcode = new Code128Writer().encode("KS-12345", BarcodeFormat.CODE_128, 380, 140);
        // Set matrix cells are painted with RGB 0 at an offset of 110 across and 330 down, so the
        // bars end at 490 and 470, inside the 600 by 800 page.
        for (int x = 0; x < barcode.getWidth(); x++) {
            for (int y = 0; y < barcode.getHeight(); y++) {
                if (barcode.get(x, y)) picture.setRGB(110 + x, 330 + y, 0);
            }
        }
        // Queues this photo as the next picture the scan's capture returns.
        ImageCapture.putBeforeCamera(photo(picture));

        MyActivity scan = startBarcodeScan();
        idleUntil(scan::isFinishing);

        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(scan).getResultCode());
        assertEquals("KS-12345", shadowOf(scan).getResultIntent().getStringExtra("barcode"));
    }

    @Test
    public void photoWithoutBarcodeFailsAndScansAgain() throws Exception {
        ImageCapture.putBeforeCamera(photo(page(600, 800)));

        MyActivity scan = startBarcodeScan();
        File cropped = new File(scan.getFilesDir(), "barcode.jpg");
        // barcode.jpg appearing shows that the photo was captured and cropped before decoding
        // failed.
        idleUntil(cropped::exists);
        idleUntil(() -> scan.maxAttempts == 8); // the next pass after the failure

        // A failed decode must leave the screen open rather than finishing it.
        assertFalse(scan.isFinishing());
    }
}
