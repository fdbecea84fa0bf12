/*
 * Stand-in for the app's backend, part 1: the one HTTP server behind every URL the app uses
 * (Constants.SERVER, default http://127.0.0.1:8089). It serves the JSON API (/api/..., worked by Store),
 * the SignalR hub in the simple polling form the SignalR client stand-in speaks (/app/signalr/hubs/...),
 * the payment gateway page (/gateway/...), the membership terms page, the reverse geocoder
 * (/maps/api/geocode/json), the Google sign-in token service (/stub/google/token), placeholder images
 * (/img/...) and the mechanics' side (/stub/dispatch). JDK com.sun.net.httpserver and org.json only.
 * Data: stubs/server/server/seed.json (read relative to the working directory, else from the class path
 * as server/seed.json); state is in memory and starts afresh with every start().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class BackendServer {
    private static final String HUB = "/app/signalr/hubs/";
    private static final String TERMS = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
            + "<h3>Membership Terms and Conditions</h3><ol>"
            + "<li>The membership is valid for 12 months from the payment date.</li>"
            + "<li>Members get 10% off every car service package booked in the app.</li>"
            + "<li>The membership is tied to one registered vehicle and cannot be transferred.</li>"
            + "<li>Membership fees are not refundable.</li></ol></body></html>";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, LinkedBlockingQueue<JSONObject>> hub = new ConcurrentHashMap<>();
    private final Store store;

    private BackendServer(int port) throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        store = new Store(this, new JSONObject(readSeed()), "http://127.0.0.1:" + http.getAddress().getPort());
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a fresh server on 127.0.0.1 (port 0 = any free port). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad seed.json", e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>", the value for the calrador.server property. */
    public String baseUrl() {
        return store.base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The PIN last issued for this phone number (by a profile update or a resend), or null. */
    public String pinFor(String phone) {
        return store.pinFor(phone);
    }

    /** Switches the gateway page from answering unpaid (the default) to paid. */
    public void setGatewayPaid(boolean paid) {
        synchronized (store) {
            store.gatewayPaid = paid;
        }
    }

    /** The android_version that systeminfo reports (the seed has the app's own version code). */
    public void setAndroidVersion(int version) {
        synchronized (store) {
            store.androidVersion = version;
        }
    }

    /**
     * Plays the mechanics' side: status is pending, assigned, started, completed, cancelled, noresponse or
     * pendingpayment; mechanicId may be null (assigning then picks the requested or the nearest mechanic).
     * Pushes BookingResponse to the booking's hub connection and returns the booking as bookings/{id} shows it.
     */
    public JSONObject dispatch(int bookingId, String status, Integer mechanicId) {
        try {
            return store.dispatch(bookingId, status, mechanicId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Queues BookingResponse(status) for a hub connection; unknown ids (e.g. "Pre-Book") are ignored. */
    void push(String connectionId, int status) {
        LinkedBlockingQueue<JSONObject> queue = connectionId == null ? null : hub.get(connectionId);
        if (queue == null) return;
        try {
            queue.add(new JSONObject().put("H", "BookingResponseHub").put("M", "BookingResponse")
                    .put("A", new JSONArray().put(status)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(8089);
        System.out.println("Backend stand-in on " + server.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (path.startsWith("/api/")) {
                JSONObject out = store.api(path, ex.getRequestHeaders().getFirst("Token"), json(body));
                if (out == null) send(ex, 404, Store.err("Not found"));
                else send(ex, 200, out);
            } else if (path.startsWith(HUB)) {
                hub(ex, path.substring(HUB.length()), q.get("connectionId"));
            } else if (path.startsWith("/img/")) {
                image(ex, path.substring("/img/".length()));
            } else if (path.equals("/html/SubscriptionTnC.html")) {
                send(ex, 200, "text/html; charset=utf-8", TERMS.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/maps/api/geocode/json")) {
                geocode(ex, q.get("latlng"));
            } else if (path.equals("/stub/google/token")) {
                String token = store.googleToken(q.get("account"));
                if (token == null) send(ex, 404, Store.err("Unknown account"));
                else send(ex, 200, new JSONObject().put("token", token));
            } else if (path.equals("/stub/dispatch")) {
                JSONObject in = json(body);
                Integer mechanicId = in.isNull("mechanicId") ? null : in.getInt("mechanicId");
                try {
                    send(ex, 200, Store.ok().put("result", store.dispatch(in.getInt("bookingId"), in.getString("status"), mechanicId)));
                } catch (IllegalArgumentException e) {
                    send(ex, 400, Store.err(e.getMessage()));
                }
            } else if (path.equals("/gateway/pay")) {
                String order = q.get("order");
                String target = store.gateway(order);
                if (target == null) {
                    page(ex, 404, "Unknown order");
                } else {
                    ex.getResponseHeaders().set("Location", store.base + target + "?order=" + URLEncoder.encode(order, "UTF-8"));
                    ex.sendResponseHeaders(302, -1);
                }
            } else if (path.equals("/gateway/Success")) {
                page(ex, 200, "Payment successful");
            } else if (path.equals("/gateway/Fail")) {
                page(ex, 200, "Payment failed");
            } else if (path.equals("/gateway/Cancel")) {
                page(ex, 200, "Payment cancelled");
            } else {
                send(ex, 404, Store.err("Not found"));
            }
        } catch (JSONException e) {
            send(ex, 400, Store.err("Invalid request: " + e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, Store.err(e.toString()));
        } finally {
            ex.close();
        }
    }

    private void hub(HttpExchange ex, String action, String connectionId) throws IOException, JSONException, InterruptedException {
        if (action.equals("connect")) {
            String id = UUID.randomUUID().toString();
            hub.put(id, new LinkedBlockingQueue<>());
            send(ex, 200, new JSONObject().put("connectionId", id));
            return;
        }
        LinkedBlockingQueue<JSONObject> queue = connectionId == null ? null : hub.get(connectionId);
        if (queue == null) {
            send(ex, 404, Store.err("Unknown connection"));
        } else if (action.equals("poll")) {
            JSONArray messages = new JSONArray();
            JSONObject first = queue.poll(1, TimeUnit.SECONDS);
            if (first != null) {
                messages.put(first);
                for (JSONObject m; (m = queue.poll()) != null; ) messages.put(m);
            }
            send(ex, 200, "application/json; charset=utf-8", messages.toString().getBytes(StandardCharsets.UTF_8));
        } else if (action.equals("send")) {
            send(ex, 200, new JSONObject());
        } else if (action.equals("disconnect")) {
            hub.remove(connectionId);
            send(ex, 200, new JSONObject());
        } else {
            send(ex, 404, Store.err("Not found"));
        }
    }

    private void geocode(HttpExchange ex, String latlng) throws IOException, JSONException {
        String[] parts = latlng == null ? new String[0] : latlng.split(",");
        String address = null;
        try {
            if (parts.length == 2) address = store.nearestAddress(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (NumberFormatException e) {
            address = null;
        }
        JSONObject out = new JSONObject();
        if (address == null) {
            out.put("status", parts.length == 2 ? "ZERO_RESULTS" : "INVALID_REQUEST").put("results", new JSONArray());
        } else {
            // the country component the app reads as the country name (every seed place is in Malaysia)
            JSONObject country = new JSONObject().put("long_name", "Malaysia").put("short_name", "MY").put("types", new JSONArray().put("country"));
            out.put("status", "OK").put("results", new JSONArray().put(new JSONObject().put("formatted_address", address)
                    .put("address_components", new JSONArray().put(country))));
        }
        send(ex, 200, out);
    }

    /** Uploaded photos as stored; any other name.png is a solid-colour placeholder picked from the name. */
    private void image(HttpExchange ex, String name) throws IOException {
        byte[] bytes = store.upload(name);
        if (bytes != null) {
            send(ex, 200, name.endsWith(".jpg") ? "image/jpeg" : "image/png", bytes);
        } else if (name.endsWith(".png")) {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
            for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            send(ex, 200, "image/png", out.toByteArray());
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void page(HttpExchange ex, int code, String text) throws IOException {
        String html = "<html><body><h3>" + text + "</h3></body></html>";
        send(ex, code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static JSONObject json(String body) throws JSONException {
        return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String readSeed() throws IOException {
        Path file = Paths.get(System.getProperty("user.dir"), "stubs", "server", "server", "seed.json");
        if (Files.exists(file)) return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        try (InputStream in = BackendServer.class.getResourceAsStream("/server/seed.json")) {
            if (in == null) throw new IOException("seed.json not found at " + file + " nor on the class path as server/seed.json");
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }
}
