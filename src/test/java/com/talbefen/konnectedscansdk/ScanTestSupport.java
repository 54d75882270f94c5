/*
 * Base for the SDK's Robolectric tests: before each test it starts a new loopback BackendServer,
 * writes its URL into the static KonnectedScanSDK.backendUrl and clears isInit, and after the test
 * it stops the server. The helpers cover what a test needs to play host: AWT-drawn pages saved as
 * JPEG files for the camera queue, a host activity and the scan screen that host was asked to
 * start, a looper pump that waits on a condition, and an Outcome that records what an
 * ActionListenerCallback receives. Because the SDK's fields are static, this reset is what keeps
 * one test's state out of the next.
 */
package com.talbefen.konnectedscansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.BackendServer;

/**
 * Starts the backend stand-in for each test and helps run the SDK the way a host app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScanTestSupport {
    /**
     * A new server each test, on a port the system picks, so the URL changes from test to test.
     */
    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        KonnectedScanSDK.backendUrl = backend.url();
        // isInit is static and would otherwise carry an earlier test's sign-in into this one.
        KonnectedScanSDK.isInit = false;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Holds the SDK's static fields as a host that had signed in would hold them.
     */
    protected static void signIn() {
        // No request is made: the backend's /sdk/authenticate refuses every sign-in, so the
        // signed-in state is set directly.
        KonnectedScanSDK.isInit = true;
        KonnectedScanSDK.faceIDApiKey = "face-api-key";
        KonnectedScanSDK.faceIDSecretKey = "face-secret-key";
    }

    protected static void grantPermissions(String... permissions) {
        // Granted on the application's shadow, so activities built after this call find the
        // permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    protected static Activity hostActivity() {
        // A plain Activity brought to resumed, used as the caller whose started activities can be
        // inspected.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Opens the scan screen from the intent that the host was asked to start.
     */
    protected MyActivity openStartedScanScreen(Activity host) {
        // The start can follow background work, so the looper is pumped until it appears; peek
        // leaves the intent in place for the get on the next line.
        idleUntil(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        // Granted before the build so the screen's check during creation finds them and does not
        // ask.
        grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MyActivity.class, intent).setup().get();
    }

    /**
     * Runs the main looper, moving its clock on, until the condition holds or a minute has passed.
     */
    protected static void idleUntil(BooleanSupplier condition) {
        // The limit is wall-clock time; each round sleeps at least 10 ms, so at most about 6,000
        // rounds run, which is up to 600 s of looper time at 100 ms a round.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs every task posted or due within the next 100 ms of looper time; the short real
            // sleep after it lets background threads such as HTTP calls progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static BufferedImage page(int width, int height) {
        // An RGB image without alpha, which ImageIO's JPEG writer in photo accepts.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        return image;
    }

    /**
     * Draws lines of black text, the first baseline at (x, y), one every step pixels.
     */
    protected static BufferedImage text(BufferedImage image, String fontName, int x, int y, int step, String... lines) {
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setColor(Color.BLACK);
        // Every line uses bold 28-point text; with y 60 and step 40, three lines sit on baselines
        // 60, 100 and 140.
        graphics.setFont(new Font(fontName, Font.BOLD, 28));
        for (String line : lines) {
            graphics.drawString(line, x, y);
            y += step;
        }
        graphics.dispose();
        return image;
    }

    /**
     * Checks the size of a Base64 image that a result carries.
     */
    protected static void assertImageSize(int width, int height, String imageBase64) {
        // If the string holds no image, decodeByteArray returns null and the size check fails with
        // a NullPointerException rather than an assertion message.
        byte[] image = Base64.decode(imageBase64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    protected static File photo(BufferedImage image) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        // The file is deleted only when the JVM exits, so the files from every test in a run
        // remain until then.
        file.deleteOnExit();
        // JPEG is lossy, so the file holds pixels close to, but not exactly, the drawn ones.
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /**
     * Records what an SDK call reports.
     */
    protected static final class Outcome implements ActionListenerCallback {
        /**
         * Volatile because the SDK may report on another thread while the test thread polls
         * arrived().
         */
        public volatile Object result;
        public volatile Exception error;
        public volatile boolean succeeded;

        /**
         * A cancel sets nothing, so waiting on arrived() after a cancel runs into idleUntil's
         * timeout.
         */
        public boolean arrived() {
            return succeeded || error != null;
        }

        @Override
        public void onActionSuccess(Object result) {
            this.result = result;
            // Written after result, so a thread that reads succeeded as true through the volatile
            // field also sees the result.
            succeeded = true;
        }

        @Override
        public void onActionFailure(Exception error) {
            this.error = error;
        }

        @Override
        public void onActionCanceled() {
        }
    }
}
