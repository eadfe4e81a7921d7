/*
 * Stand-in for the feed server, which can't be had here: a small HTTP server on loopback that
 * serves the items of stubs/feeds.json and the pictures in stubs/pictures/.
 *
 *   GET /feeds?lang=en&tab=feed&keyword=&count=42&cursor=0  the items of that language and tab
 *       (and keyword, in the title or tags, when given), highest feedId first, count of them below
 *       the cursor feedId (0: from the top). Addresses in the data that start with "/" are sent as
 *       addresses on this server.
 *   GET /pictures/NAME  a picture.
 *
 * Run alone, from the project folder: java -cp ANDROID_ALL_JAR stubs/test/stubs/FeedServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FeedServer {

    public final File root;
    public final JSONArray items;
    public final HttpServer server;

    public FeedServer(File root, int port) throws IOException, JSONException {
        this.root = root;
        items = new JSONArray(Files.readString(new File(root, "feeds.json").toPath()));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feeds", this::feeds);
        server.createContext("/pictures/", this::picture);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONArray page(Map<String, String> query, String base) throws JSONException {
        int count = Integer.parseInt(query.getOrDefault("count", String.valueOf(Integer.MAX_VALUE)));
        int cursor = Integer.parseInt(query.getOrDefault("cursor", "0"));
        String keyword = query.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String words = (item.optString("title") + " " + item.optString("tags")).toLowerCase(Locale.ROOT);
            if (item.optString("lang").equals(query.get("lang")) && item.optString("tab").equals(query.get("tab"))
                    && (0 == cursor || item.getInt("feedId") < cursor) && words.contains(keyword)) {
                found.add(item);
            }
        }
        found.sort(Comparator.comparingInt((JSONObject item) -> item.optInt("feedId")).reversed());
        JSONArray page = new JSONArray();
        for (JSONObject item : found.subList(0, Math.min(count, found.size()))) {
            JSONObject sent = new JSONObject(item.toString());
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (item.optString(key).startsWith("/")) {
                    sent.put(key, base + item.getString(key));
                }
            }
            page.put(sent);
        }
        return page;
    }

    private void feeds(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : null == raw ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        try {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            send(exchange, 200, "application/json", page(query, base).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | NumberFormatException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void picture(HttpExchange exchange) throws IOException {
        File file = new File(new File(root, "pictures"), new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, 0 == body.length ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new FeedServer(new File("stubs"), port);
        System.out.println("feed server stand-in on http://127.0.0.1:" + port + "/");
    }
}
