// Stand-in for the game's web service (a game's server is not rebuilt): an HTTPS server on this
// machine that answers each call that the app's Server makes, keeping its users, their devices,
// sessions (the "session" cookie), video tokens, purchases, push tokens and error reports in
// memory. Its first users come from stubs/server/users.json. It also serves the avatar image and a
// plain page for any other address. The JVM must resolve the game's host to this machine (the
// hosts file in stubs/server) and trust stubs/server/truststore.p12.
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
    private static final String DIR = "stubs/server/";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final long RESET_WAIT_MS = TimeUnit.MINUTES.toMillis(30);

    public static class User {
        public long userId;
        public String name;
        public int level;
        public String email;
        public String password;
        public String fbName;
        public String fbToken;
        public String googleToken;
        public String lang;
        public int audio;
        public int videosLeft;
        public int videoRewards;
        public int noVideoRequests;
        public String videoToken;
        public String campaign;
        public long resetRequestedAt;
        public Set<String> devices = new HashSet<>();
    }

    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<String, User> sessions = new HashMap<>();
    public final Set<String> pushTokens = new HashSet<>();
    public final List<Map<String, String>> purchases = new ArrayList<>();
    public final List<String> errorReports = new ArrayList<>();
    private final Gson gson = new Gson();
    private final HttpsServer server;

    private GameServer(HttpsServer server) throws IOException {
        this.server = server;
        List<User> initial = gson.fromJson(new String(Files.readAllBytes(Paths.get(DIR + "users.json")), StandardCharsets.UTF_8),
                new TypeToken<List<User>>() {}.getType());
        for (User user : initial) {
            if (user.devices == null) user.devices = new HashSet<>();
            users.put(user.userId, user);
        }
    }

    /** Listens on this machine's loopback address, port 443, where the game's host resolves. */
    public static GameServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR + "keystore.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        GameServer gameServer = new GameServer(https);
        https.createContext("/", gameServer::handle);
        https.start();
        return gameServer;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/mobile/") && "POST".equals(exchange.getRequestMethod())) {
                Map<String, String> params = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() {}.getType());
                Object reply = call(path.substring("/mobile/".length()), params == null ? new HashMap<String, String>() : params,
                        exchange, session(exchange));
                if (reply == null) {
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    send(exchange, 200, "application/json", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/avatar/")) {
                User user = users.get(parseId(path.substring("/avatar/".length()).replace(".png", "")));
                if (user == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, 200, "image/png", Files.readAllBytes(Paths.get(DIR + "avatar.png")));
                }
            } else {
                send(exchange, 200, "text/html", ("<html><body><p>" + path + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The reply of one call; null means no content (204).
     */
    private Object call(String call, Map<String, String> p, HttpExchange exchange, User me) {
        switch (call) {
            case "loginIfExist": {
                User user = users.get(parseId(p.get("userId")));
                if (user == null || !user.devices.contains(p.get("deviceId"))) return error(1);
                user.campaign = p.get("campaign");
                return signIn(exchange, user, p);
            }
            case "createUser": {
                User user = new User();
                user.userId = users.keySet().stream().mapToLong(Long::longValue).max().orElse(1000) + 1;
                user.name = "Player" + user.userId;
                user.level = 1;
                user.lang = p.get("lang");
                user.audio = 1;
                user.googleToken = p.get("googleToken");
                users.put(user.userId, user);
                return signIn(exchange, user, p);
            }
            case "login":
                for (User user : users.values()) {
                    if ((p.get("login").equalsIgnoreCase(user.email) || p.get("login").equals(user.name))
                            && p.get("password").equals(user.password)) {
                        return signIn(exchange, user, p);
                    }
                }
                return error(1);
            case "fbLogin":
                for (User user : users.values()) {
                    if (user.fbToken != null && user.fbToken.equals(p.get("accessToken"))) {
                        return signIn(exchange, user, p);
                    }
                }
                return error(1);
            case "resetPassword":
                for (User user : users.values()) {
                    if (p.get("email").equalsIgnoreCase(user.email)) {
                        if (System.currentTimeMillis() - user.resetRequestedAt < RESET_WAIT_MS) return error(2);
                        user.resetRequestedAt = System.currentTimeMillis();
                        return error(0);
                    }
                }
                return error(1);
            case "error":
                errorReports.add(p.get("message"));
                return error(0);
            default:
                break;
        }
        if (me == null) {
            // Nothing to log out of: no content.
            return call.equals("logout") ? null : error(4);
        }
        switch (call) {
            case "logout":
                sessions.values().remove(me);
                return error(0);
            case "changeLanguage":
                me.lang = p.get("lang");
                return error(0);
            case "toggleSound":
                me.audio = 1 - me.audio;
                return Map.of("error", 0, "url", "/game");
            case "video/check":
                return error(me.videosLeft > 0 ? 0 : 1);
            case "video/start":
                me.videoToken = UUID.randomUUID().toString();
                return Map.of("error", 0, "token", me.videoToken);
            case "video/end":
                if (me.videoToken == null || !me.videoToken.equals(p.get("token"))) return error(1);
                me.videoToken = null;
                me.videosLeft--;
                me.videoRewards++;
                return error(0);
            case "video/none":
                me.noVideoRequests++;
                return error(0);
            case "buyPremium":
                if (parseId(p.get("userId")) != me.userId) return error(1);
                for (Map<String, String> purchase : purchases) {
                    if (purchase.get("orderId").equals(p.get("orderId"))) return error(3);
                }
                purchases.add(p);
                return error(0);
            case "push/register":
                pushTokens.add(p.get("token"));
                return error(0);
            case "push/unregister":
                pushTokens.remove(p.get("token"));
                return error(0);
            default:
                return error(5);
        }
    }

    /** Binds the device to the user, opens a session and answers with the player. */
    private Map<String, Object> signIn(HttpExchange exchange, User user, Map<String, String> p) {
        user.devices.add(p.get("deviceId"));
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        Map<String, Object> reply = new HashMap<>(error(0));
        reply.put("userId", user.userId);
        reply.put("name", user.name);
        reply.put("level", user.level);
        reply.put("email", user.email);
        reply.put("fbName", user.fbName);
        reply.put("lang", user.lang);
        reply.put("audio", user.audio);
        return reply;
    }

    private User session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("session") && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    private static Map<String, Object> error(int code) {
        return Map.of("error", code);
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
