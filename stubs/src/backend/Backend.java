/*
 * A stand-in for the Engine Manager app's backend server, for local runs and tests. It serves
 * the OAuth token endpoint and the /api calls the app makes (see Api), from state loaded from
 * stubs/data.json, on the host and port named by the app's base_url string resource.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {
    static final Path STRINGS_XML = Path.of("src/main/res/values/strings.xml");
    static final Path DATA_FILE = Path.of("stubs/data.json");

    private static Backend running;

    /** The whole state: the data file's content plus tokens and what the calls recorded. */
    public final JSONObject data;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Api api = new Api(this);

    /** Starts a fresh instance (state reloaded from the data file), stopping any running one. */
    public static synchronized Backend start() {
        stop();
        try {
            running = new Backend();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return running;
    }

    /** Stops the running instance, if any; its port is free when this returns. */
    public static synchronized void stop() {
        if (running != null) {
            running.shutdown();
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in listening on " + baseUrl() + " with " + DATA_FILE);
        new CountDownLatch(1).await();
    }

    private Backend() throws IOException {
        data = load();

        URI base = URI.create(baseUrl());
        int port = base.getPort() != -1 ? base.getPort() : 80;
        server = bind(new InetSocketAddress(base.getHost(), port));
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    private static JSONObject load() throws IOException {
        try {
            JSONObject state = new JSONObject(Files.readString(DATA_FILE, StandardCharsets.UTF_8));
            state.put("accessTokens", new JSONObject());
            state.put("refreshTokens", new JSONObject());
            if (!state.has("quoteRequests")) state.put("quoteRequests", new JSONArray());
            return state;
        } catch (JSONException e) {
            throw new IOException(DATA_FILE + ": " + e.getMessage(), e);
        }
    }

    private static HttpServer bind(InetSocketAddress address) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(address, 50);
            } catch (BindException e) {
                if (attempt >= 40) throw e;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private synchronized void shutdown() {
        if (executor.isShutdown()) return;
        server.stop(0);
        executor.shutdownNow();
    }

    /** The app's base_url string resource. */
    static String baseUrl() throws IOException {
        String xml = Files.readString(STRINGS_XML, StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<string\\s+name=\"base_url\"\\s*>\\s*([^<]*?)\\s*</string>").matcher(xml);
        if (!m.find()) throw new IOException("no base_url in " + STRINGS_XML);
        return m.group(1);
    }

    // ---- HTTP plumbing ----

    /** An HTTP status code and a JSON body. */
    static final class Reply {
        final int http;
        final JSONObject body;

        Reply(int http, JSONObject body) {
            this.http = http;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (data) {
                if (path.equals("/oauth/token")) {
                    reply = token(method, auth, body);
                } else if (path.startsWith("/api/")) {
                    reply = api.handle(method, path, query, auth, body);
                } else {
                    reply = new Reply(404, envelope(404, new JSONArray()));
                }
            }
        } catch (Exception e) {
            reply = new Reply(500, envelope(500, new JSONArray()));
        }
        byte[] bytes = ascii(reply.body.toString()).getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(reply.http, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }

    /** Escapes every non-ASCII character, so that the reply reads the same in any charset. */
    private static String ascii(String json) {
        StringBuilder b = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c < 0x7f) b.append(c);
            else b.append(String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static JSONObject envelope(int status, JSONArray details) {
        try {
            return new JSONObject().put("status", status).put("details", details);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    // ---- OAuth ----

    private Reply token(String method, String auth, String body) throws JSONException {
        if (!method.equals("POST")) return oauthError(405, "invalid_request", "POST only");
        Map<String, String> form = form(body);
        JSONObject client = data.getJSONObject("oauthClient");
        String id = client.getString("clientId");
        String secret = client.getString("clientSecret");
        String basic = "Basic " + Base64.getEncoder().encodeToString((id + ":" + secret).getBytes(StandardCharsets.UTF_8));
        if (!basic.equals(auth)) return oauthError(401, "invalid_client", "Bad client credentials");
        if ((form.containsKey("client_id") && !id.equals(form.get("client_id")))
                || (form.containsKey("client_secret") && !secret.equals(form.get("client_secret")))) {
            return oauthError(401, "invalid_client", "Bad client credentials");
        }
        String grant = form.getOrDefault("grant_type", "");
        if (grant.equals("password")) {
            String email = form.getOrDefault("username", "").trim();
            String password = form.getOrDefault("password", "");
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (u.getString("email").equalsIgnoreCase(email) && u.getString("password").equals(password)) {
                    String refresh = UUID.randomUUID().toString();
                    data.getJSONObject("refreshTokens").put(refresh, new JSONObject().put("userId", u.getInt("id")));
                    return tokens(u.getInt("id"), refresh);
                }
            }
            return oauthError(401, "invalid_grant", "Bad credentials");
        } else if (grant.equals("refresh_token")) {
            JSONObject entry = data.getJSONObject("refreshTokens").optJSONObject(form.getOrDefault("refresh_token", ""));
            if (entry == null) return oauthError(400, "invalid_grant", "Invalid refresh token");
            data.getJSONObject("accessTokens").remove(entry.optString("accessToken"));
            return tokens(entry.getInt("userId"), form.get("refresh_token"));
        }
        return oauthError(400, "unsupported_grant_type", "Unsupported grant type: " + grant);
    }

    /**
     * Issues a new access token for a refresh token. A refresh grant has already retired the access
     * token it replaces, so a request with that old token is refused with 401.
     */
    private Reply tokens(int userId, String refresh) throws JSONException {
        int lifetime = data.optInt("tokenLifetimeSeconds", 3600);
        String access = UUID.randomUUID().toString();
        data.getJSONObject("accessTokens").put(access, new JSONObject().put("userId", userId).put("expiresAt", now() + lifetime));
        data.getJSONObject("refreshTokens").getJSONObject(refresh).put("accessToken", access);
        JSONObject body = new JSONObject()
                .put("access_token", access)
                .put("token_type", "bearer")
                .put("refresh_token", refresh)
                .put("expires_in", lifetime)
                .put("scope", "read write");
        return new Reply(200, body);
    }

    private static Reply oauthError(int http, String error, String description) throws JSONException {
        return new Reply(http, new JSONObject().put("error", error).put("error_description", description));
    }

    /** The user a "Bearer" header's unexpired access token belongs to, or null. */
    JSONObject userForBearer(String auth) throws JSONException {
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        JSONObject entry = data.getJSONObject("accessTokens").optJSONObject(auth.substring(7).trim());
        if (entry == null || entry.getInt("expiresAt") <= now()) return null;
        return Api.byId(data.getJSONArray("users"), entry.getInt("userId"));
    }
}
