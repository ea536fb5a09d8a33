/*
 * Stand-in of two read-only documents of the XSI server, answered for XsiHandler from the users of
 * users.json: the Enterprise directory ("directories/Enterprise", searched with the query
 * parameters searchCriteria, start (1-based) and results) and the signed-in user's "profile". It is
 * not the real server: the records are computed from each user's login name, display name and
 * "directory" details.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class XsiDirectory {

    private static final String NS = "http://schema.belrito.com/xsi";
    private static final String[] DETAILS = {"firstName", "lastName", "number", "extension", "mobile", "impId"};

    private XsiDirectory() {
    }

    /** Whether the document at path is one of these. */
    static boolean answers(String path) {
        return path.equals("profile") || path.equals("directories/Enterprise");
    }

    /** The document of path for the user, with the request's raw query. */
    static String answer(StandInServer server, String userId, String path, String rawQuery)
            throws UnsupportedEncodingException {
        if (path.equals("profile")) {
            JsonObject data = server.user(userId);
            String expires = data.has("passwordExpiresDays") ? "<passwordExpiresDays>"
                    + data.get("passwordExpiresDays").getAsString() + "</passwordExpiresDays>" : "";
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Profile xmlns=\"" + NS + "\">"
                    + details(userId, data) + expires + "</Profile>";
        }
        String criteria = param(rawQuery, "searchCriteria", "").toLowerCase(Locale.ROOT);
        int start = Math.max(1, Integer.parseInt(param(rawQuery, "start", "1")));
        int results = Integer.parseInt(param(rawQuery, "results", "50"));
        List<String> found = new ArrayList<>();
        for (Map.Entry<String, JsonElement> user : server.users.entrySet()) {
            if (criteria.isEmpty() || searchText(user.getKey(), user.getValue().getAsJsonObject()).contains(criteria)) {
                found.add(user.getKey());
            }
        }
        found.sort(null);
        StringBuilder page = new StringBuilder();
        int end = Math.min(found.size(), start - 1 + results);
        for (int i = start - 1; i < end; i++) {
            page.append(details(found.get(i), server.user(found.get(i))).replace("details>", "directoryDetails>"));
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Enterprise xmlns=\"" + NS + "\"><startIndex>" + start
                + "</startIndex><numberOfRecords>" + Math.max(0, end - start + 1) + "</numberOfRecords><totalAvailableRecords>"
                + found.size() + "</totalAvailableRecords><enterpriseDirectory>" + page + "</enterpriseDirectory></Enterprise>";
    }

    /** The user's record: user id, display name, e-mail address (the login name) and directory details. */
    private static String details(String userId, JsonObject data) {
        StringBuilder xml = new StringBuilder("<details><userId>").append(userId).append("</userId><displayName>")
                .append(data.get("displayName").getAsString()).append("</displayName><emailAddress>").append(userId)
                .append("</emailAddress>");
        JsonObject directory = data.has("directory") ? data.getAsJsonObject("directory") : new JsonObject();
        for (String name : DETAILS) {
            if (directory.has(name)) {
                xml.append('<').append(name).append('>').append(directory.get(name).getAsString()).append("</").append(name).append('>');
            }
        }
        return xml.append("</details>").toString();
    }

    /** What a search matches: login name, display name and the directory details, lower case. */
    private static String searchText(String userId, JsonObject data) {
        StringBuilder text = new StringBuilder(userId).append('\n').append(data.get("displayName").getAsString());
        if (data.has("directory")) {
            for (Map.Entry<String, JsonElement> field : data.getAsJsonObject("directory").entrySet()) {
                text.append('\n').append(field.getValue().getAsString());
            }
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }

    private static String param(String rawQuery, String name, String def) throws UnsupportedEncodingException {
        if (rawQuery != null) {
            for (String param : rawQuery.split("&")) {
                String[] pair = param.split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return URLDecoder.decode(pair[1], "UTF-8");
                }
            }
        }
        return def;
    }
}
