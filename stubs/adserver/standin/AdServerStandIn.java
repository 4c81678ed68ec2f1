/*
 * AdServerStandIn: a plain stand-in for the SDK's ad server (the SDK API's initSDK and the
 * waterfall), for the tests and the README's example run. It listens on 127.0.0.1 at a port picked
 * at start and answers from a data file (stubs/adserver/adserver-data.json): publishers and their
 * tokens, the app properties for initSDK and the waterfall items per widget type. It is not the
 * real server and holds none of its logic beyond what the SDK's requests need.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServerStandIn {
    private final JSONObject data;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private AdServerStandIn(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "adserver-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Reads the JSON data file and starts the server on a free loopback port. */
    public static AdServerStandIn start(File dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        try {
            return new AdServerStandIn(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    /** Starts with stubs/adserver/adserver-data.json, relative to the working directory. */
    public static AdServerStandIn start() throws IOException {
        return start(new File("stubs/adserver/adserver-data.json"));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The live data; changes show in the next answer. */
    public JSONObject data() {
        return data;
    }

    /** Every request so far, in order, as "path?rawquery" (just the path when there is no query). */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(query == null ? path : path + "?" + query);
            synchronized (data) {
                Object gdpr = data.opt("force_gdpr");
                if (gdpr instanceof Number)
                    ex.getResponseHeaders().set("kdz-force-gdpr", String.valueOf(((Number) gdpr).intValue()));
                if (path.startsWith("/pages/")) {
                    String name = path.substring("/pages/".length()).replace("&", "&amp;").replace("<", "&lt;");
                    send(ex, 200, "text/html; charset=utf-8",
                            "<!DOCTYPE html><html><head><title>" + name + "</title></head><body>stand-in page "
                                    + name + "</body></html>");
                } else if (path.endsWith("/initSDK") || path.endsWith("/waterfall")) {
                    String token = tokenFor(ex.getRequestHeaders().getFirst("Access-Key"));
                    if (token == null)
                        sendError(ex, 403, "invalid access key");
                    else if (path.endsWith("/initSDK"))
                        send(ex, 200, "application/json", new JSONObject()
                                .put("status", "success")
                                .put("data", fill(data.optJSONObject("app_properties"))).toString());
                    else
                        waterfall(ex, query, token);
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", "stand-in error: " + e);
            } catch (IOException ignore) {
            }
        } finally {
            ex.close();
        }
    }

    /** The publisher's token when the Access-Key "id::token" matches the data; otherwise null. */
    private String tokenFor(String accessKey) {
        if (accessKey == null || !accessKey.contains("::"))
            return null;
        int at = accessKey.indexOf("::");
        JSONObject publishers = data.optJSONObject("publishers");
        String token = publishers == null ? null : publishers.optString(accessKey.substring(0, at), null);
        return token != null && token.equals(accessKey.substring(at + 2)) ? token : null;
    }

    private void waterfall(HttpExchange ex, String rawQuery, String token) throws Exception {
        Map<String, String> params = new TreeMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        StringBuilder hashInput = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet())
            if (!e.getKey().equals("hash") && !e.getKey().equals("User-Agent"))
                hashInput.append(e.getValue());
        String ts = params.get("ts");
        hashInput.append(ts == null ? "" : ts).append(token);
        if (!sha1(hashInput.toString()).equalsIgnoreCase(String.valueOf(params.get("hash")))) {
            sendError(ex, 403, "bad hash");
            return;
        }
        JSONObject waterfalls = data.optJSONObject("waterfall");
        String widgetType = params.get("widget_type");
        JSONObject entry = waterfalls == null || widgetType == null ? null : waterfalls.optJSONObject(widgetType);
        JSONArray items = entry == null ? null : entry.optJSONArray("items");
        if (items == null || items.length() == 0) {
            ex.sendResponseHeaders(204, -1);
            return;
        }
        send(ex, 200, "application/json", new JSONObject()
                .put("keys", fill(entry.opt("keys")))
                .put("items", fill(items)).toString());
    }

    /** Android's Uri.encode writes '+' as %2B, so a bare '+' is a plus, not a space. */
    private static String decode(String s) throws IOException {
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    private static String sha1(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** A copy of the value with every "{base}" in its strings replaced by baseUrl(). */
    private Object fill(Object value) throws JSONException {
        if (value instanceof String)
            return ((String) value).replace("{base}", baseUrl());
        if (value instanceof JSONObject) {
            JSONObject in = (JSONObject) value, out = new JSONObject();
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String key = it.next();
                out.put(key, fill(in.get(key)));
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value, out = new JSONArray();
            for (int i = 0; i < in.length(); i++)
                out.put(fill(in.get(i)));
            return out;
        }
        return value == null ? JSONObject.NULL : value;
    }

    private static void sendError(HttpExchange ex, int code, String message) throws Exception {
        send(ex, code, "application/json",
                new JSONObject().put("status", "error").put("message", message).toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
