/*
 * Camera screen shared by document and barcode scans. The documentType extra picks the IC,
 * passport or barcode overlay, and once permissions are held CameraPreview starts and runScan
 * begins a timed capture loop. Each pass waits 3 s, asks CameraPreview for a photo and spends one
 * of maxAttempts. An IC success, or any failure while the activity is not stopped, schedules the
 * next pass. When attempts run out, the activity returns RESULT_OK with its launching intent and
 * finishes. The IC front/back label reads ICReaderHelper.isFrontICCaptured each time it is drawn.
 */
package com.talbefen.konnectedscansdk;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.talbefen.konnectedscan.R;
import com.talbefen.konnectedscansdk.entity.EkycResult;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MyActivity extends AppCompatActivity {
    /**
     * Null means no documentType extra was sent, which selects barcode mode; 0 is IC and 1 is
     * passport.
     */
    public Integer documentType;
    public View icLayoutBorder;
    public TextView icFrontBackIndicatorTextView;
    public View passportLayoutBorder;
    public View barcodeLayoutBorder;

    /**
     * Counts capture passes, not failures: starting at 10, ten photos are requested and the
     * eleventh runScan call finishes the activity.
     */
    public int maxAttempts = 10;
    /**
     * Set on stop and cleared on start. It only halts the retry after a failed capture.
     */
    public boolean isActivityStop = false;

    /**
     * Both camera and microphone must be granted before onCreate starts the camera and the scan
     * loop.
     */
    public static final List<String> REQUIRED_PERMISSIONS =
            Arrays.asList(Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO);

    public ProgressBar progressBar;
    /**
     * Registered in a field initializer, so the launcher exists before the activity is started, as
     * the Activity Result API requires.
     */
    public final ActivityResultLauncher<String[]> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> handlePermissionsResult(result)
    );

    @Override
    public final void onStart() {
        super.onStart();
        isActivityStop = false;
    }

    @Override
    public final void onStop() {
        super.onStop();
        isActivityStop = true;
    }

    public final void runScan(){
        // Each pass posts its work 3 s later on the main looper, where the view updates inside it
        // can run.
        if (maxAttempts > 0){
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                progressBar.setVisibility(View.VISIBLE);

                Log.d("KonnectedScanSDK", "Start New Scan ...");

                CameraPreview.getInstance().takePhoto(new ActionListenerCallback() {
                    @Override
                    public void onActionSuccess(Object result) {
                        new Handler(Looper.getMainLooper())
                                .post(() -> progressBar.setVisibility(View.GONE));

                        // The null check comes first because comparing a null Integer with 0 would
                        // throw while unboxing. Only an IC success loops again, after a 2 s pause
                        // that redraws the overlay and the front/back label; a passport or barcode
                        // success schedules nothing further.
                        if (documentType != null && documentType == 0) { // IC
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                icLayoutBorder.setVisibility(View.VISIBLE);
                                passportLayoutBorder.setVisibility(View.GONE);
                                icFrontBackIndicatorTextView
                                        .setText(!ICReaderHelper.isFrontICCaptured
                                                ? R.string.ic_front
                                                : R.string.ic_back);
                                icFrontBackIndicatorTextView.setVisibility(View.VISIBLE);
                                barcodeLayoutBorder.setVisibility(View.GONE);
                                runScan();
                            }, 2000);
                        }
                    }

                    @Override
                    public void onActionFailure(Exception e) {
                        // Stop scan if isActivityStop = true
                        if (!isActivityStop) { // delay 1 sec before scanning when failure occurs
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                progressBar.setVisibility(View.GONE);

                                runScan();
                            }, 1000);
                        }
                    }

                    @Override
                    public void onActionCanceled() { }
                });

                // The decrement runs right after takePhoto is requested, not when its callback
                // arrives.
                maxAttempts--;
            }, 3000);
        } else {
            // Attempts are exhausted, so the activity returns RESULT_OK with its launching intent
            // and discards any partial ekycResult.
            progressBar.setVisibility(View.GONE);

            Intent intent = getIntent();
            setResult(RESULT_OK, intent);

            // Reset result object
            KonnectedScanSDK.ekycResult = new EkycResult();

            finish();
        }
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.konnectedscan_activity_main);

        //Set mActivity of ApiCallHelper
        ApiCallHelper.mActivity = this;

        // -1 is the default when the extra is absent, as in a launch from startBarcodeScan, and it
        // leaves the field null.
        int documentType = getIntent().getIntExtra("documentType", -1);
        if (documentType != -1)
            this.documentType = documentType;

        double width = ScreenDisplayHelper.getInstance().getDeviceWidth(this);

        // Receives the Integer field as is, which is null in barcode mode.
        OCRHelper.getInstance().start(this, findViewById(R.id.previewView), this.documentType);

        icLayoutBorder = findViewById(R.id.icLayoutBorder);
        icFrontBackIndicatorTextView = findViewById(R.id.frontBackIndicator);
        passportLayoutBorder = findViewById(R.id.passportLayoutBorder);
        barcodeLayoutBorder = findViewById(R.id.barcodeLayoutBorder);
        progressBar = findViewById(R.id.progressBar);

        // The null check must come first because the later == comparisons unbox the Integer. A
        // type other than 0 or 1 matches no branch and keeps the layout's default visibilities.
        if (this.documentType == null) { // Barcode Scanner
            icLayoutBorder.setVisibility(View.GONE);
            passportLayoutBorder.setVisibility(View.GONE);
            icFrontBackIndicatorTextView.setVisibility(View.GONE);
            barcodeLayoutBorder.setVisibility(View.VISIBLE);
        } else if (this.documentType == 1) { // Passport
            passportLayoutBorder.setVisibility(View.VISIBLE);
            icLayoutBorder.setVisibility(View.GONE);
            icFrontBackIndicatorTextView.setVisibility(View.GONE);
            barcodeLayoutBorder.setVisibility(View.GONE);
        } else if (this.documentType == 0) { // IC
            icLayoutBorder.setVisibility(View.VISIBLE);
            passportLayoutBorder.setVisibility(View.GONE);
            icFrontBackIndicatorTextView
                    .setText(!ICReaderHelper.isFrontICCaptured
                        ? R.string.ic_front
                        : R.string.ic_back);
            icFrontBackIndicatorTextView.setVisibility(View.VISIBLE);
            barcodeLayoutBorder.setVisibility(View.GONE);
        }

        // initCamera defaults to true, and neither launch in KonnectedScanSDK sets it. With false,
        // every overlay is hidden and neither the camera nor the scan loop starts.
        if (getIntent().getBooleanExtra("initCamera", true)) {
            boolean permissionGranted = true;
            for (String permission : REQUIRED_PERMISSIONS) {
                // Every required permission is checked, and a single missing one sends the whole
                // list to the launcher.
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                    permissionGranted = false;
            }

            // With all permissions already held, the camera starts and the loop begins at once;
            // otherwise the launcher's callback, handlePermissionsResult, starts the camera.
            if (permissionGranted) {
                CameraPreview.getInstance().startCamera();
                runScan();
            } else
                activityResultLauncher.launch(REQUIRED_PERMISSIONS.toArray(new String[]{}));
        } else { // if initCamera == false
            icLayoutBorder.setVisibility(View.GONE);
            passportLayoutBorder.setVisibility(View.GONE);
            barcodeLayoutBorder.setVisibility(View.GONE);
            icFrontBackIndicatorTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onDestroy() {
        // cameraExecutor is static, so shutting it down here affects every later use of it through
        // CameraPreview in this process.
        super.onDestroy();

        // Shut down the camera executor when the activity is destroyed
        CameraPreview.cameraExecutor.shutdown();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        // Re-reads the current permission state instead of using grantResults, and starts runScan
        // only when both required permissions are held.
        boolean permissionGranted = true;
        for(String permission : REQUIRED_PERMISSIONS) {
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                permissionGranted = false;
        }
        if(permissionGranted)
            runScan();
    }

    public final void handlePermissionsResult(Map<String, Boolean> result) {
        boolean granted = true;
        // Only entries for REQUIRED_PERMISSIONS count, so an empty map leaves granted true and the
        // camera starts.
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            if (REQUIRED_PERMISSIONS.contains(entry.getKey())) {
                if (! entry.getValue()) {
                    granted = false;
                }
            }
        }
        if (!granted) {
            Toast.makeText(this, "Permission request denied", Toast.LENGTH_SHORT).show();
        } else {
            CameraPreview.getInstance().startCamera();
        }
    }
}
