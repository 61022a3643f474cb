/*
 * Serves POST requests on the loopback address at three money routes and replies in JSON. Each
 * request needs the bearer token given at construction, or it gets 401; an unknown route gets 404
 * and any other method gets 405. Bodies are checked by route, and a detected batch is checked item
 * by item, so any failure rejects the whole request with 400. Entries are stored once per route
 * and key, and repeats are skipped; the reply counts the new ones, with 201 if any were stored and
 * 200 otherwise.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, which can't be had here: an HTTP server on 127.0.0.1 with the
 * three routes the app saves money entries to. It accepts the one session token given at its
 * start, refuses a body that lacks what the app always sends, stores each entry once per
 * idempotency key (a detected item's key counts as one) and prints each stored entry as a line.
 * Start: mvn -q test-compile exec:exec@backend -Dport=8787 -Dtoken=TOKEN
 */
public final class Backend {
    private static final List<String> ROUTES =
        Arrays.asList("/api/money/expenses", "/api/money/income", "/api/money/detected");

    private final HttpServer server;
    private final String token;
    /** Route and idempotency key -> the stored entry. */
    private final Map<String, JSONObject> entries = new LinkedHashMap<>();

    public Backend(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(Integer.parseInt(args[0]), args[1]);
        System.out.println("Backend stand-in on http://127.0.0.1:" + backend.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject entry(String route, String key) {
        return entries.get(route + " " + key);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath();
        try {
            if (!ROUTES.contains(route)) {
                answer(exchange, 404, error("No such route."));
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, error("Only POST is served."));
            } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("authorization"))) {
                answer(exchange, 401, error("Sign in again."));
            } else {
                store(exchange, route, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            answer(exchange, 400, error("The body is not JSON."));
        }
    }

    private void store(HttpExchange exchange, String route, String text) throws IOException, JSONException {
        JSONObject body = new JSONObject(text);
        boolean detected = route.endsWith("/detected");
        List<JSONObject> items = new ArrayList<>();
        String problem = null;
        if (detected) {
            JSONArray array = body.optJSONArray("items");
            if (array == null || array.length() == 0) problem = "items must be a non-empty array.";
            for (int i = 0; problem == null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null || item.optString("key").isEmpty() || item.optLong("amountMinor") <= 0) {
                    problem = "Each item needs a key and a positive amountMinor.";
                }
                items.add(item);
            }
        } else {
            if (body.optLong("amountMinor") <= 0) problem = "amountMinor must be positive.";
            else if (body.optString("currency").isEmpty()) problem = "currency is required.";
            else if (body.optString("date").isEmpty()) problem = "date is required.";
            else if (body.optString("idempotencyKey").isEmpty()) problem = "idempotencyKey is required.";
            items.add(body);
        }
        if (problem != null) {
            answer(exchange, 400, error(problem));
            return;
        }
        int stored = 0;
        synchronized (this) {
            for (JSONObject item : items) {
                String key = route + " " + item.getString(detected ? "key" : "idempotencyKey");
                if (entries.containsKey(key)) continue;
                entries.put(key, item);
                stored++;
                System.out.println(route + " " + item);
            }
        }
        answer(exchange, stored > 0 ? 201 : 200, new JSONObject().put("stored", stored));
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
