// Stand-in for the face service, a server that can't be had: issues biz tokens for a reference image and verifies liveness data against it.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class FaceServer {
    private static final double ATTACK_SCORE = 0.02;

    private final HttpServer server;
    private final String apiKey;
    private final String secretKey;
    private final Map<String, byte[]> referenceImages = new ConcurrentHashMap<>();

    public FaceServer(String apiKey, String secretKey) throws IOException {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/faceid/v3/sdk/get_biz_token", this::bizToken);
        server.createContext("/faceid/v3/sdk/verify", this::verify);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void bizToken(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = readForm(exchange);
        if (!signed(form) || form.get("image_ref1") == null) {
            BackendServer.answer(exchange, 400, error("BAD_ARGUMENTS"));
            return;
        }
        String token = UUID.randomUUID().toString();
        referenceImages.put(token, form.get("image_ref1"));
        JsonObject answer = new JsonObject();
        answer.addProperty("biz_token", token);
        BackendServer.answer(exchange, 200, answer);
    }

    private void verify(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = readForm(exchange);
        byte[] reference = form.get("biz_token") == null ? null : referenceImages.get(text(form, "biz_token"));
        if (!signed(form) || reference == null || form.get("meglive_data") == null) {
            BackendServer.answer(exchange, 400, error("BAD_ARGUMENTS"));
            return;
        }
        byte[] face = Base64.getDecoder().decode(text(form, "meglive_data"));
        JsonObject thresholds = new JsonObject();
        thresholds.addProperty("1e-3", 60.0);
        thresholds.addProperty("1e-4", 70.0);
        thresholds.addProperty("1e-5", 80.0);
        thresholds.addProperty("1e-6", 90.0);
        JsonObject ref1 = new JsonObject();
        // Confidence here is a likeness between small gray thumbnails, so two near-identical
        // pictures score high whether or not they show a face, while the real service compares the
        // faces themselves.
        ref1.addProperty("confidence", similarity(reference, face));
        ref1.add("thresholds", thresholds);
        JsonObject verification = new JsonObject();
        verification.add("ref1", ref1);
        JsonObject attackResult = new JsonObject();
        // Every request gets this fixed attack score, whereas the real service scores the liveness
        // data it is sent.
        attackResult.addProperty("score", ATTACK_SCORE);
        JsonObject images = new JsonObject();
        images.addProperty("image_best", Base64.getEncoder().encodeToString(face));
        JsonObject answer = new JsonObject();
        answer.addProperty("result_code", 1000);
        answer.add("verification", verification);
        answer.add("attack_result", attackResult);
        answer.add("images", images);
        BackendServer.answer(exchange, 200, answer);
    }

    /**
     * Checks the sign: an HMAC-SHA1 digest, with the secret key, of the parameter string that
     * follows it, which must name the api key.
     */
    private boolean signed(Map<String, byte[]> form) {
        try {
            byte[] sign = Base64.getDecoder().decode(text(form, "sign"));
            byte[] digest = Arrays.copyOf(sign, 20);
            byte[] raw = Arrays.copyOfRange(sign, 20, sign.length);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(), "HmacSHA1"));
            // Only the api key at the head of the parameter string is checked; other fields in it,
            // such as the expiry the real service enforces, are not.
            return MessageDigest.isEqual(digest, mac.doFinal(raw))
                    && new String(raw, StandardCharsets.UTF_8).startsWith("a=" + apiKey + "&");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 100 for the same picture, less the more the two pictures' 16 by 16 gray thumbnails differ.
     */
    private static double similarity(byte[] first, byte[] second) throws IOException {
        int[] a = thumbnail(first);
        int[] b = thumbnail(second);
        if (a == null || b == null) return 0;
        double difference = 0;
        for (int i = 0; i < a.length; i++) difference += Math.abs(a[i] - b[i]);
        return 100 * (1 - difference / a.length / 255);
    }

    private static int[] thumbnail(byte[] picture) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
        if (image == null) return null;
        BufferedImage gray = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = gray.createGraphics();
        graphics.drawImage(image, 0, 0, 16, 16, null);
        graphics.dispose();
        return gray.getRaster().getPixels(0, 0, 16, 16, (int[]) null);
    }

    private static String text(Map<String, byte[]> form, String name) {
        return new String(form.get(name), StandardCharsets.UTF_8);
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error_message", message);
        return answer;
    }

    /**
     * The parts of a multipart/form-data body by name.
     */
    private static Map<String, byte[]> readForm(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = new HashMap<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (contentType == null || !contentType.contains("boundary=")) return form;
        byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
            int nameStart = headers.indexOf("name=\"") + 6;
            if (nameStart >= 6) {
                form.put(headers.substring(nameStart, headers.indexOf('"', nameStart)), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
