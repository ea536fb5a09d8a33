/*
 * Stand-in of the servers the app talks to: the XSI server (sign-in, tokens, user profile,
 * directory and service settings) and the UMS server (config, branding, messages, presence, vCards,
 * rooms, the web call settings page). It is not the real server: a small HTTP server on
 * 127.0.0.1 that keeps in memory what it is given, starting from its data file users.json, and
 * answers from that state.
 * Tests start it on a free port; the README's start command runs main with a port.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    /** Lifetime of the tokens it issues, in seconds. */
    public static final long TOKEN_LIFETIME = 7 * 24 * 3600;

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /** The users by login name, each with "password" and what the two halves keep for them. */
    final JsonObject users;
    /** Issued tokens: token to login name. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();

    private StandInServer(int port) throws IOException {
        try (InputStreamReader in = new InputStreamReader(
                StandInServer.class.getResourceAsStream("users.json"), StandardCharsets.UTF_8)) {
            users = new JsonParser().parse(in).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/ums", new UmsHandler(this));
        http.createContext(XsiHandler.ACTIONS_PATH, new XsiHandler(this));
        http.createContext("/ums/rooms", new RoomHandler(this));
        http.start();
    }

    /** Starts a server on 127.0.0.1 at that port, 0 for any free one. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base address the app is pointed at. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Issues a token for the user, valid for lifetime seconds. The token ends with ".<expiry in
     * epoch seconds>", which is how clients read its expiry.
     */
    public String issueToken(String loginName, long lifetime) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        String token = sb + "." + (System.currentTimeMillis() / 1000 + lifetime);
        tokens.put(token, loginName);
        return token;
    }

    /** Expiry (epoch seconds) written in a token, or -1 when it has none. */
    static long expiryOf(String token) {
        try {
            return Long.parseLong(token.substring(token.lastIndexOf('.') + 1));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The user a still-valid token was issued to, or null. */
    public String userForToken(String token) {
        String user = (token != null) ? tokens.get(token) : null;
        return (user != null && expiryOf(token) > System.currentTimeMillis() / 1000) ? user : null;
    }

    JsonObject user(String loginName) {
        return (loginName != null && users.has(loginName)) ? users.getAsJsonObject(loginName) : null;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server at " + server.getUrl());
    }
}
