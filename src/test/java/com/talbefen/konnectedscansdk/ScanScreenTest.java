/*
 * Drives the scan screen, MyActivity, under Robolectric through three cases: which overlay each
 * document type shows, how refused camera and microphone permissions are requested and reported,
 * and how a screen whose captures keep failing finishes. Each test builds the activity from an
 * intent whose "documentType" extra is 0, 1 or absent, on top of the per-test backend started by
 * ScanTestSupport. Captures read from the static queue that ImageCapture.putBeforeCamera fills, so
 * a scan only produces a file once a picture has been queued.
 */
package com.talbefen.konnectedscansdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.camera.core.ImageCapture;

import com.talbefen.konnectedscan.R;
import com.talbefen.konnectedscansdk.entity.EkycResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ScanScreenTest extends ScanTestSupport {

    /**
     * Runs the activity through create, start and resume with setup(); a null type leaves the
     * extra out entirely, which is what selects the barcode overlay below.
     */
    private static MyActivity open(Integer documentType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyActivity.class);
        if (documentType != null) intent.putExtra("documentType", documentType);
        return Robolectric.buildActivity(MyActivity.class, intent).setup().get();
    }

    @Test
    public void opensWithTheOverlayOfEachModeAndScans() throws Exception {
        grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // This flag is static and outlives earlier tests; clearing it makes the IC screen start on
        // the front side, which the ic_front text check relies on.
        ICReaderHelper.isFrontICCaptured = false;

        MyActivity ic = open(0);
        assertEquals(View.VISIBLE, ic.icLayoutBorder.getVisibility());
        assertEquals(View.VISIBLE, ic.icFrontBackIndicatorTextView.getVisibility());
        assertEquals(ic.getString(R.string.ic_front), ic.icFrontBackIndicatorTextView.getText().toString());
        assertEquals(View.GONE, ic.passportLayoutBorder.getVisibility());

        MyActivity passport = open(1);
        assertEquals(View.VISIBLE, passport.passportLayoutBorder.getVisibility());
        assertEquals(View.GONE, passport.icLayoutBorder.getVisibility());
        assertEquals(View.GONE, passport.icFrontBackIndicatorTextView.getVisibility());

        // With no documentType extra, only the barcode border is shown.
        MyActivity barcode = open(null);
        assertEquals(View.VISIBLE, barcode.barcodeLayoutBorder.getVisibility());
        assertEquals(View.GONE, barcode.icLayoutBorder.getVisibility());
        assertEquals(View.GONE, barcode.passportLayoutBorder.getVisibility());

        // the camera is bound and the first scan captures what is before it
        ImageCapture.putBeforeCamera(photo(page(300, 400)));
        // The barcode screen writes its capture as barcode_original.jpg in its files directory, so
        // the wait ends once the queued picture has been copied there.
        File captured = new File(barcode.getFilesDir(), "barcode_original.jpg");
        idleUntil(captured::exists);
        // After this one successful capture the count is still 9, set against the 0 that the last
        // test expects once failed captures have used it up.
        assertEquals(9, barcode.maxAttempts);
    }

    @Test
    public void refusedPermissionsAreAskedForAndReported() {
        // No permissions are granted here, so the screen finds them missing on creation and
        // requests both.
        MyActivity activity = open(1);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Robolectric shows no permission dialog, so the denial of both entries is delivered by
        // hand through the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission request denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exhaustedAttemptsReturnOkAndResetTheResult() {
        grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // A result that exists before the screen opens; after the attempts run out, the SDK must
        // hold a different object.
        EkycResult partial = new EkycResult();
        KonnectedScanSDK.ekycResult = partial;

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyActivity.class).putExtra("documentType", 1);
        // the user leaves the screen and comes back before the captures fail
        MyActivity activity = Robolectric.buildActivity(MyActivity.class, intent).setup().pause().stop().restart().resume().get();
        // Nothing is queued before the camera, so captures report errors; idleUntil moves the
        // looper clock forward, so delayed work runs without waiting in real time.
        idleUntil(activity::isFinishing);

        // Finishing is expected only once the attempt count has fallen to zero.
        assertEquals(0, activity.maxAttempts);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotSame(partial, KonnectedScanSDK.ekycResult);
    }
}
