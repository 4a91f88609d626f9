// Stand-in for the web-page bridge SDK's backend (its server is not here): a JDK HttpServer on
// 127.0.0.1, on the port the caller gives (0 for any free one). It serves the files of a folder
// (share pages, resource info, resource zips) and answers the scene-config request with the
// scene list it was given, encrypted the way the SDK's CryptoHelper reads it.
package jsbridge.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class JsBridgeBackend {
    /** The key this server shares with the app, which sets it on JsRemoteConfig. */
    public static final String AES_KEY = "YOUR_AES_KEY_16B";
    private static final byte[] KEY = AES_KEY.getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "@@@@&&&&####$$$$".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;
    private final File folder;
    private final AtomicInteger sceneConfigRequests = new AtomicInteger();
    private volatile String sceneList;

    public JsBridgeBackend(int port, File folder, String sceneList) throws IOException {
        this.folder = folder.getCanonicalFile();
        this.sceneList = sceneList;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** AES/CBC of the text padded with zero bytes to whole blocks, in Base64. */
    public static String encrypt(String plain) {
        try {
            byte[] data = plain.getBytes(StandardCharsets.UTF_8);
            byte[] padded = new byte[(data.length / 16 + 1) * 16];
            System.arraycopy(data, 0, padded, 0, data.length);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return Base64.getEncoder().encodeToString(cipher.doFinal(padded));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public JsBridgeBackend start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setSceneList(String sceneList) {
        this.sceneList = sceneList;
    }

    public int sceneConfigRequests() {
        return sceneConfigRequests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/update/get_scene_config")) {
            sceneConfigRequests.incrementAndGet();
            String body = "{\"status\":1,\"msg\":\"success\",\"data\":\"" + encrypt(sceneList) + "\"}";
            send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, path).getCanonicalFile();
        if (!file.toPath().startsWith(folder.toPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".html") ? "text/html" : name.endsWith(".json") ? "application/json"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
