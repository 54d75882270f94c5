/*
 * Tests the SDK's calls to its backend: init being refused, the balance check before a document
 * scan, the OCR endpoint, and sendRequest's handling of answers it cannot use. The backend,
 * sign-in and host activity come from ScanTestSupport. Each test idles the main looper with
 * idleUntil until an asynchronous callback or state change has arrived.
 */
package com.talbefen.konnectedscansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;
import com.talbefen.konnectedscansdk.entity.EkycResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

public class BackendTest extends ScanTestSupport {

    @Test
    public void initIsRefusedByTheBackend() {
        // isInit is set to true first so the test can see init clear it when the backend refuses
        // the key.
        KonnectedScanSDK.isInit = true;
        KonnectedScanSDK.init("api-key", "app-id");
        idleUntil(() -> !KonnectedScanSDK.isInit);
    }

    @Test
    public void documentScanOpensOnlyWithABalance() {
        signIn();
        Activity host = hostActivity();
        // The old result is kept by reference, so the wait below detects that a new EkycResult
        // object was assigned.
        EkycResult before = KonnectedScanSDK.ekycResult;

        KonnectedScanSDK.startDocumentScan(host, 1);
        idleUntil(() -> KonnectedScanSDK.ekycResult != before); // the refusal resets the result
        // With no balance, no scan screen may have been started.
        assertNull(shadowOf(host).peekNextStartedActivityForResult());

        // Once one unit of balance exists, the same call must start MyActivity with request code
        // 100 and the document type as an extra.
        backend.giveBalance(1);
        KonnectedScanSDK.startDocumentScan(host, 1);
        idleUntil(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        assertEquals(MyActivity.class.getName(), started.intent.getComponent().getClassName());
        // -1 is only the fallback, so seeing it would mean the documentType extra was missing.
        assertEquals(1, started.intent.getIntExtra("documentType", -1));
    }

    @Test
    public void processDocumentImageReturnsThePrintedLines() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Three known lines are drawn on a plain page and encoded as JPEG, so the OCR text must
        // come back with the same lines in the same order.
        ImageIO.write(text(page(700, 300), "DejaVu Sans", 40, 80, 60, "KONNECTED SCAN", "LINE 2 OF 3", "THE END"), "jpg", jpeg);
        Outcome outcome = new Outcome();

        // The image goes in as Base64 text, and the answer arrives through the callback.
        ApiCallHelper.getInstance().processDocumentImage(Base64.getEncoder().encodeToString(jpeg.toByteArray()), outcome);
        idleUntil(outcome::arrived);

        // The answer is a JSONObject whose text field holds the lines separated by \n.
        assertEquals("KONNECTED SCAN\nLINE 2 OF 3\nTHE END", ((JSONObject) outcome.result).getString("text"));
    }

    @Test
    public void sendRequestFailsOnAnswersItCannotUse() throws Exception {
        // Port 0 lets the system pick a free loopback port, so the test does not collide with
        // other listeners.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each pair is a path and the body served there with status 200: one body that is not
        // JSON, one whose code is a number, and one whose code is the string 403 with a message.
        String[][] answers = {{"/html", "<html>busy</html>"}, {"/number", "{\"code\":200}"}, {"/refused", "{\"code\":\"403\",\"message\":\"Forbidden\"}"}};
        for (String[] answer : answers) {
            server.createContext(answer[0], exchange -> {
                byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        try {
            for (String[] answer : answers) {
                Outcome outcome = new Outcome();
                ApiCallHelper.sendRequest(url + answer[0], null, new JSONObject(), outcome);
                idleUntil(outcome::arrived);
                // All three must fail even though the HTTP status is 200; the path serves as the
                // assertion message, so a failure names its case.
                assertFalse(answer[0], outcome.succeeded);
                if (answer[0].equals("/refused")) {
                    // The failure message is built from the body's code and message fields.
                    assertEquals("Code: 403, Message: Forbidden", outcome.error.getMessage());
                }
            }
        } finally {
            server.stop(0);
        }
        // Covers the case with no HTTP answer at all, which must still reach the callback as a
        // failure.
        Outcome noAnswer = new Outcome();
        ApiCallHelper.sendRequest(url + "/refused", null, new JSONObject(), noAnswer); // nothing listens now
        idleUntil(noAnswer::arrived);
        assertFalse(noAnswer.succeeded);
    }
}
