// Stand-in for the SDK maker's backend, a server that can't be had: refuses sign-in, bills documents from a balance a test gives, and reads documents with Debian's tesseract.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class BackendServer {
    private final HttpServer server;

    private int balance;

    /**
     * The activity status of each deduction, in order.
     */
    public final List<String> deductedStatuses = new CopyOnWriteArrayList<>();

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // Answers 401 without reading the request, so no credentials can sign in here, whereas the
        // real backend accepts valid ones.
        server.createContext("/sdk/authenticate", exchange -> answer(exchange, 401, refusal("401", "Authentication refused")));
        server.createContext("/document/balance", exchange -> {
            if (hasBalance()) answer(exchange, 200, success());
            else answer(exchange, 402, refusal("402", "No document balance"));
        });
        server.createContext("/document/deduct", this::deduct);
        server.createContext("/document/ocr", this::recognize);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Pays for a number of documents.
     */
    public synchronized void giveBalance(int documents) {
        balance += documents;
    }

    public synchronized int balance() {
        return balance;
    }

    private synchronized boolean hasBalance() {
        return balance > 0;
    }

    private void deduct(HttpExchange exchange) throws IOException {
        JsonObject body = readJson(exchange);
        synchronized (this) {
            if (balance <= 0) {
                answer(exchange, 402, refusal("402", "No document balance"));
                return;
            }
            balance--;
        }
        deductedStatuses.add(body.get("activityStatus").getAsString());
        answer(exchange, 200, success());
    }

    private void recognize(HttpExchange exchange) throws IOException {
        JsonObject body = readJson(exchange);
        byte[] image;
        try {
            image = Base64.getDecoder().decode(body.get("image").getAsString());
            if (ImageIO.read(new ByteArrayInputStream(image)) == null) throw new IOException("not an image");
        } catch (RuntimeException | IOException e) {
            answer(exchange, 400, refusal("400", "No decodable image"));
            return;
        }
        File file = File.createTempFile("document", ".img");
        try {
            Files.write(file.toPath(), image);
            Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) throw new IOException("tesseract failed");
            JsonObject answer = success();
            answer.addProperty("text", text.lines().filter(line -> !line.trim().isEmpty()).collect(Collectors.joining("\n")));
            answer(exchange, 200, answer);
        } catch (InterruptedException | IOException e) {
            answer(exchange, 500, refusal("500", e.toString()));
        } finally {
            file.delete();
        }
    }

    private static JsonObject readJson(HttpExchange exchange) {
        return new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "200");
        return answer;
    }

    private static JsonObject refusal(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }

    static void answer(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
