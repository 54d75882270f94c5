/*
 * Tests the liveness flow against a FaceServer started for each test, whose address replaces
 * HttpRequestManager.faceServiceUrl. It covers a matching and a non-matching face, a missing
 * sign-in and an unknown type, a refused token request, failures from the face SDK and from
 * verification, and the multipart length. Faces are drawn as an oval on a plain background and
 * queued with MegLiveManager.putFaceBeforeCamera as the face the SDK will detect.
 */
package com.talbefen.konnectedscansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.util.Base64;

import com.megvii.meglive_sdk.manager.MegLiveManager;
import com.sun.net.httpserver.HttpServer;
import com.talbefen.konnectedscansdk.entity.EkycResult;
import com.talbefen.meglive.HttpRequestManager;
import com.talbefen.meglive.MegliveHelper;
import com.talbefen.meglive.MultipartEntity;
import com.talbefen.meglive.VolleyHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import standin.FaceServer;

public class LivenessTest extends ScanTestSupport {
    private FaceServer faceServer;

    @Before
    public void startFaceServer() throws Exception {
        // The server accepts this key pair, so a sign made with another secret is refused.
        faceServer = new FaceServer("face-api-key", "face-secret-key");
        HttpRequestManager.faceServiceUrl = faceServer.url();
        // Dropping the Volley holder makes the next post build a fresh queue for this test.
        VolleyHelper.mInstance = null;
        grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopFaceServer() {
        faceServer.stop();
    }

    /**
     * Paints a 200 by 200 background, draws a 120 by 160 oval at 40, 20 in the skin colour, and
     * returns the saved photo's bytes.
     */
    private static byte[] face(Color skin, Color background) throws Exception {
        BufferedImage image = page(200, 200);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(background);
        graphics.fillRect(0, 0, 200, 200);
        graphics.setColor(skin);
        graphics.fillOval(40, 20, 120, 160);
        graphics.dispose();
        return Files.readAllBytes(photo(image).toPath());
    }

    /**
     * Queues detectedFace for the SDK, starts the scan with the reference as Base64, and waits for
     * the callback.
     */
    private static Outcome scan(Activity host, byte[] reference, byte[] detectedFace) {
        MegLiveManager.putFaceBeforeCamera(detectedFace);
        Outcome outcome = new Outcome();
        KonnectedScanSDK.startLivenessScan(host, Base64.encodeToString(reference, Base64.DEFAULT), "meglive", outcome);
        idleUntil(outcome::arrived);
        return outcome;
    }

    @Test
    public void livenessScanMatchesTheSameFaceOnly() throws Exception {
        signIn();
        Activity host = hostActivity();
        byte[] reference = face(new Color(230, 190, 160), Color.WHITE);

        // With the same bytes as reference and detection, the faces must match, and the best image
        // comes back as exactly those bytes in Base64.
        Outcome same = scan(host, reference, reference);
        assertTrue(same.succeeded);
        EkycResult result = KonnectedScanSDK.ekycResult;
        assertEquals(java.util.Base64.getEncoder().encodeToString(reference), result.getLivenessResult().getData().getImageBest());
        assertEquals(98.0, result.getLivenessResult().getData().getScore(), 1e-9);
        assertEquals(100.0, result.getMatchingResult().getData().getConfidence(), 1e-9);
        assertTrue(result.getFaceIsMatch());
        // The scan also leaves the selfie in the app's files as selfie_photo.jpg.
        assertTrue(new File(host.getFilesDir(), "selfie_photo.jpg").isFile());

        // A darker face on a darker background still completes the scan, but it must not match.
        Outcome other = scan(host, reference, face(new Color(60, 40, 30), Color.DARK_GRAY));
        assertTrue(other.succeeded);
        assertFalse(KonnectedScanSDK.ekycResult.getFaceIsMatch());
    }

    @Test
    public void missingInitAndUnknownTypeFailThroughTheCallback() {
        Activity host = hostActivity();
        Outcome notSignedIn = new Outcome();
        // Without signIn, the call fails at once with Invalid user, so no waiting is needed.
        KonnectedScanSDK.startLivenessScan(host, "", "meglive", notSignedIn);
        assertEquals("Invalid user", notSignedIn.error.getMessage());

        signIn();
        Outcome unknownType = new Outcome();
        // Only known liveness types are accepted; selfie is refused with the same immediate
        // failure.
        KonnectedScanSDK.startLivenessScan(host, "", "selfie", unknownType);
        assertEquals("Invalid liveness type", unknownType.error.getMessage());
    }

    @Test
    public void refusedBizTokenRequestReachesTheCallback() throws Exception {
        signIn();
        // Changing the secret after sign-in makes the signature wrong, so the server refuses the
        // biz token request with 400.
        KonnectedScanSDK.faceIDSecretKey = "another-secret";
        byte[] reference = face(Color.PINK, Color.WHITE);

        Outcome outcome = scan(hostActivity(), reference, reference);

        assertTrue(outcome.error.getMessage(), outcome.error.getMessage().startsWith("status code 400,"));
    }

    @Test
    public void faceSdkAndVerificationFailuresReachTheCallback() throws Exception {
        Activity host = hostActivity();
        Outcome noToken = new Outcome();
        // An empty token fails inside the face SDK itself, reported as code 1001 with the SDK's
        // error text and no waiting.
        MegliveHelper.startMegLive(host, "", "sign", noToken);
        assertEquals("status code 1001,response ILLEGAL_PARAMETER", noToken.error.getMessage());

        byte[] reference = face(Color.PINK, Color.WHITE);
        MegLiveManager.putFaceBeforeCamera(reference);
        Outcome unknownToken = new Outcome();
        // A token the server never issued gets past the SDK, but the verify request is then
        // refused with 400.
        MegliveHelper.startMegLive(host, "unknown-token", "sign", unknownToken);
        idleUntil(unknownToken::arrived);
        assertTrue(unknownToken.error.getMessage(), unknownToken.error.getMessage().startsWith("status code 400,"));

        // This server answers every path with {} and status 200, so verification gets an answer
        // with no result, which must still fail.
        HttpServer emptyAnswer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        emptyAnswer.createContext("/", exchange -> {
            // 2 is the byte length of {}.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        emptyAnswer.start();
        HttpRequestManager.faceServiceUrl = "http://" + emptyAnswer.getAddress().getHostString() + ":" + emptyAnswer.getAddress().getPort();
        try {
            MegLiveManager.putFaceBeforeCamera(reference);
            Outcome noResult = new Outcome();
            MegliveHelper.startMegLive(host, "token", "sign", noResult);
            idleUntil(noResult::arrived);
            assertFalse(noResult.succeeded);
        } finally {
            emptyAnswer.stop(0);
        }
    }

    @Test
    public void multipartLengthCountsEveryByteWritten() throws Exception {
        // The length the entity reports for one text part must equal the number of bytes writeTo
        // actually produces.
        MultipartEntity entity = new MultipartEntity();
        entity.writeToOutputStream("sign", "abc".getBytes(), "text/plain", entity.BIT_ENCODING, "");
        long length = entity.getContentLength();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.writeTo(body);
        assertEquals(length, body.size());
    }
}
