/*
 * Stand-in of the UMS server, the half of StandInServer under /ums: per user the config, the
 * branding and the contact groups (from users.json), messages, presence, vCards, the logo images
 * per screen density, and the web call settings page. It is not the real server: it answers from what it keeps in memory
 * and from the request, and takes the tokens StandInServer issued ("Authorization: BroadWorksSSO
 * <token>", or in the JSON the call settings page is POSTed).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

class UmsHandler implements HttpHandler {

    private static final String SESSION_COOKIE = "UMSSESSION";
    /** Logo size in pixels at mdpi; other densities scale it. */
    private static final int LOGO_WIDTH = 120;
    private static final int LOGO_HEIGHT = 40;

    private final StandInServer server;
    /** Every message sent, each with "id", "from", "to", "body" and "timestamp" (ms). */
    private final JsonArray messages = new JsonArray();
    /** Sessions of the web call settings page: cookie value to login name. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    UmsHandler(StandInServer server) {
        this.server = server;
        // The messages users.json holds for a user were sent to that user.
        for (Map.Entry<String, JsonElement> user : server.users.entrySet()) {
            JsonObject data = user.getValue().getAsJsonObject();
            if (data.has("messages")) {
                for (JsonElement message : data.getAsJsonArray("messages")) {
                    JsonObject copy = message.getAsJsonObject().deepCopy();
                    copy.addProperty("to", user.getKey());
                    copy.addProperty("id", UUID.randomUUID().toString());
                    messages.add(copy);
                }
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.startsWith("/ums/logo/")) {
                logo(exchange, path.substring("/ums/logo/".length()));
            } else if (path.equals("/ums/callsettings") && method.equals("POST")) {
                callSettingsLogin(exchange);
            } else if (path.equals("/ums/callsettings/page")) {
                callSettingsPage(exchange);
            } else {
                String user = server.userForToken(bearer(exchange));
                if (user == null) {
                    send(exchange, 401, "text/plain", "Unauthorized");
                } else {
                    api(exchange, method, path, user);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The REST calls of a signed-in user. */
    private void api(HttpExchange exchange, String method, String path, String user) throws IOException {
        JsonObject data = server.user(user);
        String route = method + " " + path;
        switch (route) {
            case "GET /ums/config":
                if (!data.has("config")) {
                    send(exchange, 404, "text/plain", "No config");
                    break;
                }
                JsonObject config = data.getAsJsonObject("config").deepCopy();
                config.addProperty("webCallSettingsUrl", server.getUrl() + "/ums/callsettings");
                sendJson(exchange, config);
                break;
            case "GET /ums/branding":
                sendJson(exchange, branding(user, data));
                break;
            case "GET /ums/messages":
                long since = Long.parseLong(query(exchange, "since", "0"));
                JsonArray found = new JsonArray();
                synchronized (messages) {
                    for (JsonElement element : messages) {
                        JsonObject message = element.getAsJsonObject();
                        boolean own = user.equals(message.get("from").getAsString()) || user.equals(message.get("to").getAsString());
                        if (own && message.get("timestamp").getAsLong() > since) {
                            found.add(message);
                        }
                    }
                }
                JsonObject list = new JsonObject();
                list.add("messages", found);
                sendJson(exchange, list);
                break;
            case "POST /ums/messages":
                JsonObject message = body(exchange);
                if (!message.has("to") || server.user(message.get("to").getAsString()) == null) {
                    send(exchange, 404, "text/plain", "No such user");
                    return;
                }
                message.addProperty("id", UUID.randomUUID().toString());
                message.addProperty("from", user);
                message.addProperty("timestamp", System.currentTimeMillis());
                synchronized (messages) {
                    messages.add(message);
                }
                sendJson(exchange, message);
                break;
            case "GET /ums/presence":
                JsonArray presences = new JsonArray();
                for (Map.Entry<String, JsonElement> entry : server.users.entrySet()) {
                    JsonObject other = entry.getValue().getAsJsonObject();
                    JsonObject presence = other.has("presence") ? other.getAsJsonObject("presence").deepCopy() : new JsonObject();
                    presence.addProperty("userId", entry.getKey());
                    presences.add(presence);
                }
                JsonObject presenceInfo = new JsonObject();
                presenceInfo.add("presence", presences);
                sendJson(exchange, presenceInfo);
                break;
            case "PUT /ums/presence":
                data.add("presence", body(exchange));
                sendJson(exchange, data.getAsJsonObject("presence"));
                break;
            case "GET /ums/vcards":
                String id = query(exchange, "id", "");
                JsonArray vcards = new JsonArray();
                for (Map.Entry<String, JsonElement> entry : server.users.entrySet()) {
                    if (isAddressOf(id, entry.getKey(), entry.getValue().getAsJsonObject())) {
                        vcards.add(vcard(entry.getKey(), entry.getValue().getAsJsonObject()));
                    }
                }
                JsonObject vcardList = new JsonObject();
                vcardList.add("vcards", vcards);
                sendJson(exchange, vcardList);
                break;
            case "GET /ums/groups":
                JsonArray groups = new JsonArray();
                if (data.has("groups")) {
                    for (JsonElement stored : data.getAsJsonArray("groups")) {
                        groups.add(group(user, stored.getAsJsonObject()));
                    }
                }
                sendJson(exchange, groups);
                break;
            case "POST /ums/logout":
                server.tokens.remove(bearer(exchange));
                exchange.sendResponseHeaders(204, -1);
                break;
            default:
                send(exchange, 404, "text/plain", "Not found");
        }
    }

    /**
     * The user's branding as the app reads it. The logo is fetched from this server by its base
     * URL, and the XSI half of this server is the endpoint.
     */
    private JsonObject branding(String user, JsonObject data) {
        JsonObject response = new JsonObject();
        JsonObject stored = data.has("branding") ? data.getAsJsonObject("branding") : null;
        if (stored != null) {
            JsonObject body = stored.deepCopy();
            body.remove("logos");
            body.remove("xsiActionsPath");
            JsonObject images = new JsonObject();
            images.addProperty("src", server.getUrl() + "/ums/logo/" + user + "/");
            body.add("images", images);
            response.add("branding", body);
            if (stored.has("xsiActionsPath")) {
                response.add("xsiActionsPath", stored.get("xsiActionsPath"));
            }
        }
        response.addProperty("xsiEndpointUrl", server.getUrl());
        return response;
    }

    /**
     * A logo file "user/name-density.png": an image in the colour the user's branding gives that
     * name, sized for the density. A name the branding has no colour for is not found.
     */
    private void logo(HttpExchange exchange, String file) throws IOException {
        int slash = file.indexOf('/');
        int dash = file.lastIndexOf('-');
        JsonObject data = slash > 0 ? server.user(file.substring(0, slash)) : null;
        JsonObject logos = (data != null && data.has("branding") && data.getAsJsonObject("branding").has("logos"))
                ? data.getAsJsonObject("branding").getAsJsonObject("logos") : null;
        String name = dash > slash ? file.substring(slash + 1, dash) : "";
        float scale = dash > slash ? densityScale(file.substring(dash + 1)) : 0;
        if (logos == null || !logos.has(name) || scale == 0) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        int color = (int) Long.parseLong(logos.get(name).getAsString().substring(1), 16) | 0xFF000000;
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        byte[] png = png(Math.round(LOGO_WIDTH * scale), Math.round(LOGO_HEIGHT * scale), color);
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }

    /** Scale of "xhdpi.png" and the like against mdpi, 0 when unknown. */
    private static float densityScale(String bucket) {
        switch (bucket) {
            case "ldpi.png": return 0.75f;
            case "mdpi.png": return 1f;
            case "hdpi.png": return 1.5f;
            case "xhdpi.png": return 2f;
            case "xxhdpi.png": return 3f;
            case "xxxhdpi.png": return 4f;
            default: return 0;
        }
    }

    /**
     * The call settings page is posted the user's parameters with "authorization": "BroadWorksSSO
     * <token>". A valid token opens a session (a cookie) and redirects to the page itself.
     */
    private void callSettingsLogin(HttpExchange exchange) throws IOException {
        JsonObject params = body(exchange);
        String authorization = params.has("authorization") ? params.get("authorization").getAsString() : "";
        String user = authorization.startsWith("BroadWorksSSO ")
                ? server.userForToken(authorization.substring("BroadWorksSSO ".length())) : null;
        if (user == null) {
            send(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie",
                SESSION_COOKIE + "=" + session + "; Max-Age=3600; Path=/ums/callsettings; HttpOnly");
        exchange.getResponseHeaders().set("Location", "/ums/callsettings/page");
        exchange.sendResponseHeaders(302, -1);
    }

    /** The page of a session: the user's services and language, in the colours posted with it. */
    private void callSettingsPage(HttpExchange exchange) throws IOException {
        String user = sessions.get(cookie(exchange, SESSION_COOKIE));
        if (user == null) {
            send(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        JsonObject params = body(exchange);
        JsonObject colors = params.has("branding") && params.getAsJsonObject("branding").has("color")
                ? params.getAsJsonObject("branding").getAsJsonObject("color") : new JsonObject();
        String button = colors.has("PrimaryButton") ? colors.get("PrimaryButton").getAsString() : "#000000";
        StringBuilder html = new StringBuilder("<html><head><title>Call settings</title></head><body>");
        html.append("<h1>").append(server.user(user).get("displayName").getAsString()).append("</h1>");
        html.append("<p>Language: ").append(params.has("language") ? params.get("language").getAsString() : "").append("</p><ul>");
        if (params.has("services")) {
            for (JsonElement service : params.getAsJsonArray("services")) {
                if (service.getAsJsonObject().get("visible").getAsBoolean()) {
                    html.append("<li>").append(service.getAsJsonObject().get("name").getAsString()).append("</li>");
                }
            }
        }
        html.append("</ul><button style=\"background:").append(button).append("\">Save</button></body></html>");
        send(exchange, 200, "text/html; charset=utf-8", html.toString());
    }

    /** Whether id is one of the user's addresses: the login name or any other value of the user or the directory entry. */
    private static boolean isAddressOf(String id, String loginName, JsonObject data) {
        if (id.equalsIgnoreCase(loginName)) {
            return true;
        }
        for (Map.Entry<String, JsonElement> field : data.entrySet()) {
            if (!field.getKey().equals("password") && field.getValue().isJsonPrimitive()
                    && id.equals(field.getValue().getAsString())) {
                return true;
            }
        }
        // the user's directory entry holds the IMP id and the numbers
        return data.has("directory") && isAddressOf(id, loginName, data.getAsJsonObject("directory"));
    }

    /** A contact group of the user: its id, its name and each member who is a user, as the app keeps contacts. */
    private JsonObject group(String user, JsonObject stored) {
        JsonObject group = new JsonObject();
        group.addProperty("groupId", user + "/" + stored.get("name").getAsString());
        group.add("name", stored.get("name"));
        JsonArray members = new JsonArray();
        for (JsonElement id : stored.getAsJsonArray("members")) {
            JsonObject data = server.user(id.getAsString());
            if (data != null) {
                JsonObject directory = data.has("directory") ? data.getAsJsonObject("directory") : new JsonObject();
                JsonObject member = new JsonObject();
                member.add("userId", id);
                member.add("email", id);
                member.add("displayName", data.get("displayName"));
                member.add("firstName", directory.get("firstName"));
                member.add("lastName", directory.get("lastName"));
                member.add("workNumber", directory.get("number"));
                member.add("mobileNumber", directory.get("mobile"));
                member.add("extension", directory.get("extension"));
                member.add("impId", directory.get("impId"));
                members.add(member);
            }
        }
        group.add("members", members);
        return group;
    }

    /** The vCard of a user, with a photo in a colour of its own (base64 PNG). */
    private static JsonObject vcard(String loginName, JsonObject data) throws IOException {
        JsonObject vcard = new JsonObject();
        vcard.addProperty("id", loginName);
        vcard.addProperty("displayName", data.get("displayName").getAsString());
        vcard.addProperty("email", loginName);
        vcard.addProperty("photo", java.util.Base64.getEncoder().encodeToString(png(48, 48, loginName.hashCode() | 0xFF000000)));
        return vcard;
    }

    private static byte[] png(int width, int height, int argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return (authorization != null && authorization.startsWith("BroadWorksSSO "))
                ? authorization.substring("BroadWorksSSO ".length()) : null;
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    private static String query(HttpExchange exchange, String name, String def) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                String[] pair = param.split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return URLDecoder.decode(pair[1], "UTF-8");
                }
            }
        }
        return def;
    }

    /** The request's JSON body, empty when it has none. */
    private static JsonObject body(HttpExchange exchange) throws IOException {
        JsonElement body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    private static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString());
    }

    private static void send(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
