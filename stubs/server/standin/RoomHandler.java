/*
 * Stand-in of the UMS server's room information, GET /ums/rooms?owner=<user>: the own room of a
 * user as users.json gives it ("room": roomId, roomAddress and the dial-in "bridge"), with the
 * owner added. It is not the real server: it answers from that data, to the tokens StandInServer
 * issued ("Authorization: BroadWorksSSO <token>"); an unknown owner or one without a room is 404.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

class RoomHandler implements HttpHandler {

    private final StandInServer server;

    RoomHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String query = exchange.getRequestURI().getRawQuery();
            String owner = (query != null && query.startsWith("owner=")) ? URLDecoder.decode(query.substring(6), "UTF-8") : null;
            JsonObject data = server.user(owner);
            if (authorization == null || server.userForToken(authorization.replace("BroadWorksSSO ", "")) == null) {
                send(exchange, 401, "Unauthorized");
            } else if (data == null || !data.has("room")) {
                send(exchange, 404, "No such room");
            } else {
                JsonObject room = data.getAsJsonObject("room").deepCopy();
                room.addProperty("owner", owner);
                send(exchange, 200, room.toString());
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
