// Stand-in for the game's server, which is not rebuilt here: the patch list and patch files of a
// folder, Google sign-in (the native token exchange and the browser code flow) and the live board.
// Run: GameServer <port> <patch folder> [board file]
package com.evrirel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
    public static final String CLIENT_ID = "stand-in.apps.googleusercontent.com";
    // Seconds a browser sign-in code lives.
    public int codeLifetime = 300;

    private final HttpServer http;
    private final Path dir;
    private final File board;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, String> accounts = new ConcurrentHashMap<>();  // Google -> game account
    private final Map<String, Flow> flows = new ConcurrentHashMap<>();  // code -> browser flow

    private static class Flow {
        String secret, account, ticket;
        long expires;
    }

    public GameServer(int port, File dir, File board) throws IOException {
        this.dir = dir.toPath();
        this.board = board;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] a) throws Exception {
        new GameServer(Integer.parseInt(a[0]), new File(a[1]), a.length > 2 ? new File(a[2]) : null);
        System.out.println("game server stand-in on http://127.0.0.1:" + a[0] + "/, patches from " + a[1]);
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        byte[] in = x.getRequestBody().readAllBytes();
        int status = 200;
        Object out;
        try {
            if (path.equals("/patches")) out = patchList();
            else if (path.startsWith("/mobile/")) out = Files.readAllBytes(dir.resolve(path.substring(8)));
            else if (path.equals("/game/board")) out = Files.readAllBytes(board.toPath());
            else if (path.startsWith("/signin/")) out = signIn(path.substring(8), x.getRequestURI().getQuery());
            else if (path.startsWith("/game/google/")) {
                JSONObject body = new JSONObject(in.length == 0 ? "{}" : new String(in, "UTF-8"));
                out = google(path.substring(13), body, x.getRequestHeaders().getFirst("Host"));
                if (((JSONObject) out).has("error") && !((JSONObject) out).has("status")) status = 400;
            } else throw new IOException("not found");
        } catch (Exception e) {
            status = 404;
            out = "not found";
        }
        System.out.println("game server: " + x.getRequestMethod() + " " + path + " " + status);
        byte[] b = out instanceof byte[] ? (byte[]) out : out.toString().getBytes("UTF-8");
        x.getResponseHeaders().set("Content-Type", out instanceof JSONObject ? "application/json" : "text/plain");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    private JSONObject patchList() throws Exception {
        JSONArray files = new JSONArray();
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile).sorted()::iterator) {
                files.put(new JSONObject().put("name", dir.relativize(p).toString().replace('\\', '/'))
                        .put("md5", hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(p)))));
            }
        }
        return new JSONObject().put("files", files);
    }

    private JSONObject google(String op, JSONObject in, String host) throws Exception {
        if (op.equals("nonce")) {
            String nonce = token(16);
            nonces.add(nonce);
            return new JSONObject().put("nonce", nonce).put("clientId", CLIENT_ID);
        }
        if (op.equals("native")) {
            // An ID token is header.payload.signature; the payload names the Google account.
            String[] t = in.optString("credential", "").split("\\.");
            JSONObject claims = t.length < 2 ? new JSONObject()
                    : new JSONObject(new String(Base64.getUrlDecoder().decode(t[1]), "UTF-8"));
            if (!CLIENT_ID.equals(claims.optString("aud")) || !nonces.remove(claims.optString("nonce")))
                return new JSONObject().put("error", "Google sign-in could not be verified. Please try again.");
            boolean created = !accounts.containsKey(claims.optString("email"));
            return new JSONObject().put("status", "ok").put("account", account(claims.optString("email")))
                    .put("ticket", token(8)).put("created", created);
        }
        if (op.equals("begin")) {
            Flow f = new Flow();
            f.secret = token(16);
            f.expires = System.currentTimeMillis() + codeLifetime * 1000L;
            String code = token(3).toUpperCase();
            flows.put(code, f);
            return new JSONObject().put("code", code).put("secret", f.secret)
                    .put("url", "https://" + host + "/signin/" + code).put("expiresIn", codeLifetime);
        }
        if (op.equals("poll")) {
            for (Map.Entry<String, Flow> e : flows.entrySet()) {
                Flow f = e.getValue();
                if (!f.secret.equals(in.optString("secret"))) continue;
                if (f.account != null) {
                    flows.remove(e.getKey());
                    return new JSONObject().put("status", "ok").put("account", f.account).put("ticket", f.ticket);
                }
                if (System.currentTimeMillis() < f.expires) return new JSONObject().put("status", "pending");
                flows.remove(e.getKey());
                break;
            }
            return new JSONObject().put("status", "expired")
                    .put("error", "The sign-in code has expired. Please try again.");
        }
        return new JSONObject().put("error", "Unknown request.");
    }

    // The browser step: GET /signin/<code>?account=<Google account>.
    private String signIn(String code, String query) {
        Flow f = flows.get(code);
        if (f == null || query == null || !query.startsWith("account=")) return "Unknown code, or no ?account= given.\n";
        f.ticket = token(8);
        f.account = account(query.substring(8));
        return "Signed in as " + f.account + ". Return to the game.\n";
    }

    // The game account of a Google account, made on its first sign-in: at most 10 characters.
    private synchronized String account(String google) {
        String name = google.replaceAll("@.*|[^A-Za-z0-9]", "");
        return accounts.computeIfAbsent(google, g ->
                name.substring(0, Math.min(name.length(), 6)) + (accounts.size() + 1));
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 255));
        return sb.toString();
    }
}
