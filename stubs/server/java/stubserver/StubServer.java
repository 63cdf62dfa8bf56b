// Stand-in for the app's backend: an in-memory HTTP server with the API, an S3-compatible store, media and a payment page.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serves one loopback HTTP port and routes each request by path. Paths under /api/ go to Api,
 * along with the JSON body (or an empty object), the decoded query map and any Token header. Paths
 * under /media/ serve PNG and WAV files made at startup, /pay/ serves a page from Api, and every
 * other path acts as path-style object storage held in memory. The down flag turns only /api/
 * calls into 503. Any exception becomes a 500, and the exchange is closed in every case.
 */
public class StubServer {
    public static final String ACCESS_KEY = "STUBACCESSKEY0000000";
    public static final String SECRET_KEY = "stubSecretKey0000000000000000000000000000";
    public static final String BUCKET = "afrimus-media";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Api api;
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> objectTypes = new ConcurrentHashMap<>();
    private final Map<String, String> sms = new ConcurrentHashMap<>();
    private volatile boolean down;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        makeMedia();
        api = new Api(this);
        http.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Stub server at " + server.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String s3Url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public String baseUrl() {
        return s3Url() + "api/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The live poll list, for a run that adds or takes away polls as the backend's other users would. */
    public List<JsonObject> polls() {
        return api.polls;
    }

    public String lastSms(String phoneNumber) {
        return sms.get(phoneNumber);
    }

    /** An outage of the API, as when the backend is down for maintenance: every call answers 503 until it ends. */
    public void down(boolean down) {
        this.down = down;
    }

    /** The OneSignal player id last saved for the user through users/save_player_id/. */
    public String playerId(long userId) {
        return api.playerId(userId);
    }

    void sendSms(String phoneNumber, String text) {
        sms.put(phoneNumber, text);
        System.out.println("SMS to " + phoneNumber + ": " + text);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            if (path.startsWith("/api/") && down) {
                send(ex, 503, "application/json", "{\"detail\": \"Service unavailable.\"}".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/")) {
                api(ex, path.substring(5));
            } else if (path.startsWith("/media/") && ex.getRequestMethod().equals("GET")) {
                byte[] data = media.get(path.substring(7));
                send(ex, data == null ? 404 : 200, path.endsWith(".wav") ? "audio/wav" : "image/png", data);
            } else if (path.startsWith("/pay/")) {
                String html = api.payPage(path.substring(5).replace("/", ""));
                send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
                        html == null ? null : html.getBytes(StandardCharsets.UTF_8));
            } else {
                s3(ex, path.substring(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", "{\"detail\": \"Server error.\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        JsonObject body = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : null;
        Api.Reply reply = api.handle(ex.getRequestMethod(), path, query, token, body);
        send(ex, reply.code, "application/json; charset=utf-8", reply.body.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Path-style S3: /<bucket>/<key>. Writes need the access key in the signed Authorization header.
    private void s3(HttpExchange ex, String path) throws Exception {
        String method = ex.getRequestMethod();
        int slash = path.indexOf('/');
        // Only the one bucket exists. A path with no key, such as the bucket alone, also gets
        // NoSuchBucket here, unlike S3, which answers a GET on the bucket with a list of its
        // objects.
        if (slash < 1 || slash == path.length() - 1 || !path.substring(0, slash).equals(BUCKET)) {
            send(ex, 404, "application/xml", "<Error><Code>NoSuchBucket</Code></Error>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (method.equals("GET")) {
            byte[] data = objects.get(path);
            send(ex, data == null ? 404 : 200, data == null ? "application/xml" : objectTypes.get(path),
                    data == null ? "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8) : data);
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Writes pass as long as the Authorization header contains the access key. The SigV4
        // signature is not checked in this stub, unlike S3, which rejects a request whose
        // signature does not match the secret key.
        if (auth == null || !auth.contains(ACCESS_KEY)) {
            send(ex, 403, "application/xml", "<Error><Code>AccessDenied</Code></Error>".getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("PUT")) {
            byte[] data = readAll(ex.getRequestBody());
            if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(ex.getRequestHeaders().getFirst("x-amz-content-sha256"))) {
                data = deChunk(data);
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            objects.put(path, data);
            objectTypes.put(path, type != null ? type : "application/octet-stream");
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                md5.append(String.format("%02x", b));
            }
            ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
            send(ex, 200, null, null);
        } else if (method.equals("DELETE")) {
            objects.remove(path);
            objectTypes.remove(path);
            send(ex, 204, null, null);
        } else {
            // HEAD and POST get 405 here, unlike S3, which answers HEAD with the object's metadata
            // and takes multipart uploads by POST.
            send(ex, 405, "application/xml", "<Error><Code>MethodNotAllowed</Code></Error>".getBytes(StandardCharsets.UTF_8));
        }
    }

    // aws-chunked body: "<hex size>;chunk-signature=<sig>\r\n<data>\r\n" ... ending with a zero-size chunk.
    private static byte[] deChunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int eol = pos;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) {
                eol++;
            }
            String header = new String(in, pos, eol - pos, StandardCharsets.US_ASCII);
            // Only the hex size is read, and the chunk-signature is dropped unchecked, unlike S3,
            // which verifies each chunk's signature against the one before it.
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(in, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (data == null || code == 204) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, data.length);
            ex.getResponseBody().write(data);
        }
    }

    private void makeMedia() throws IOException {
        System.setProperty("java.awt.headless", "true");
        Object[][] colours = {{"red", Color.RED}, {"green", new Color(0, 150, 70)}, {"blue", Color.BLUE},
                {"orange", Color.ORANGE}, {"purple", new Color(120, 40, 160)}, {"yellow", Color.YELLOW},
                {"grey", Color.GRAY}, {"teal", new Color(0, 128, 128)}};
        for (Object[] c : colours) {
            BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor((Color) c[1]);
            g.fillRect(0, 0, 320, 240);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            media.put(c[0] + ".png", out.toByteArray());
        }
        media.put("tone_a.wav", wav(440));
        media.put("tone_c.wav", wav(523));
        media.put("tone_e.wav", wav(659));
    }

    // Two seconds of a sine tone, 8 kHz 16-bit mono PCM.
    private static byte[] wav(double hz) {
        int rate = 8000, samples = rate * 2, size = samples * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        }
        return b.array();
    }
}
