/*
 * Stand-in of the XSI server, the half of StandInServer under /com.belrito.xsi-actions/v2.0: its
 * login token service. It is not the real server: it checks Basic credentials against the users
 * of users.json and the tokens StandInServer issued, and answers a new token as
 * <LoginToken><token>...</token></LoginToken>. The credential is the user's password, or a token
 * issued to that user (still valid, or expired to refresh it), which is used up by the exchange.
 * Every other document of a user (services/..., profile/...) is kept as clients PUT it, starting
 * from the user's "services" in users.json, and answered with GET to that user's token; the
 * directory and the profile are computed by XsiDirectory, the Anywhere location list by
 * AnywhereLocations; XsiDocuments merges a PUT into the document and changes the portal password.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class XsiHandler implements HttpHandler {

    static final String ACTIONS_PATH = "/com.belrito.xsi-actions/v2.0";
    private static final Pattern LOGIN_TOKEN = Pattern.compile(Pattern.quote(ACTIONS_PATH) + "/user/([^/]+)/profile/loginToken");
    private static final Pattern DOCUMENT = Pattern.compile(Pattern.quote(ACTIONS_PATH) + "/user/([^/]+)/(.+)");

    /** The documents clients saved, by user and path. */
    private final Map<String, String> documents = new ConcurrentHashMap<>();

    private final StandInServer server;

    XsiHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher matcher = LOGIN_TOKEN.matcher(exchange.getRequestURI().getPath());
            Matcher document = DOCUMENT.matcher(exchange.getRequestURI().getPath());
            if (!matcher.matches() && document.matches()) {
                document(exchange, document.group(1), document.group(2));
            } else if (!matcher.matches()) {
                send(exchange, 404, error("No such resource"));
            } else if (!exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, error("Method not allowed"));
            } else {
                loginToken(exchange, matcher.group(1));
            }
        } finally {
            exchange.close();
        }
    }

    /** A new token for the user named in the path, when the Basic credentials are that user's. */
    private void loginToken(HttpExchange exchange, String loginName) throws IOException {
        String[] credentials = basic(exchange);
        JsonObject user = server.user(loginName);
        boolean accepted = credentials != null && user != null && loginName.equals(credentials[0])
                && (credentials[1].equals(user.get("password").getAsString()) || server.tokens.remove(credentials[1], loginName));
        if (!accepted) {
            send(exchange, 401, error("Invalid user name or password"));
            return;
        }
        String token = server.issueToken(loginName, StandInServer.TOKEN_LIFETIME);
        send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<LoginToken xmlns=\"http://schema.belrito.com/xsi\"><token>" + token + "</token></LoginToken>");
    }

    /** GET answers the user's document, PUT changes it; the credential is a valid token of that user. */
    private void document(HttpExchange exchange, String userId, String path) throws IOException {
        String[] credentials = basic(exchange);
        if (credentials == null || !userId.equals(credentials[0]) || !userId.equals(server.userForToken(credentials[1]))) {
            send(exchange, 401, error("Invalid token"));
            return;
        }
        if (exchange.getRequestMethod().equals("GET") && XsiDirectory.answers(path)) {
            send(exchange, 200, XsiDirectory.answer(server, userId, path, exchange.getRequestURI().getRawQuery()));
            return;
        }
        String key = userId + "/" + path;
        JsonObject services = server.user(userId).getAsJsonObject("services");
        if (exchange.getRequestMethod().equals("PUT")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals(XsiDocuments.PORTAL)) {
                int status = XsiDocuments.changePassword(server, userId, body);
                send(exchange, status, status == 200 ? "" : error("Wrong password"));
                return;
            }
            String stored = documents.containsKey(key) ? documents.get(key)
                    : (services != null && services.has(path)) ? services.get(path).getAsString() : null;
            documents.put(key, XsiDocuments.merge(stored, body));
            send(exchange, 200, "");
            return;
        }
        String xml = documents.containsKey(key) ? documents.get(key)
                : (services != null && services.has(path)) ? services.get(path).getAsString() : null;
        if (xml != null && path.equals(AnywhereLocations.PATH)) {
            xml = AnywhereLocations.withLocations(xml, userId, documents, services);
        }
        if (xml == null) {
            send(exchange, 404, error("No such resource"));
        } else {
            send(exchange, 200, xml);
        }
    }

    /** The name and secret of "Authorization: Basic ...", null without them. */
    private static String[] basic(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return (colon < 0) ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String error(String summary) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ErrorInfo xmlns=\"http://schema.belrito.com/xsi\"><summary>" + summary + "</summary></ErrorInfo>";
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
