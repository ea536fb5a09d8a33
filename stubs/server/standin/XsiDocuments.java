/*
 * Stand-in of how the XSI server takes a PUT, for XsiHandler: a document changes only in the
 * elements the body carries (so a body with one setting keeps the others as they were), and the
 * portal password body ("profile/Password/Portal") changes the user's password when it names the
 * current one. It is not the real server: documents are flat XML strings, merged by their
 * top-level elements.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class XsiDocuments {

    static final String PORTAL = "profile/Password/Portal";
    private static final Pattern ROOT = Pattern.compile("<([A-Za-z]+)[^>]*>(.*)</\\1>\\s*$", Pattern.DOTALL);
    private static final Pattern CHILD = Pattern.compile("<([A-Za-z]+)[^>]*?(?:/>|>.*?</\\1>)", Pattern.DOTALL);

    /** The body with the top-level elements of the stored document it does not carry; the body when they differ in root. */
    static String merge(String stored, String body) {
        Matcher storedRoot = (stored != null) ? ROOT.matcher(stored) : null;
        Matcher bodyRoot = ROOT.matcher(body);
        if (storedRoot == null || !storedRoot.find() || !bodyRoot.find() || !storedRoot.group(1).equals(bodyRoot.group(1))) {
            return body;
        }
        StringBuilder kept = new StringBuilder();
        Matcher child = CHILD.matcher(storedRoot.group(2));
        while (child.find()) {
            if (!Pattern.compile("<" + child.group(1) + "[\\s/>]").matcher(bodyRoot.group(2)).find()) {
                kept.append(child.group());
            }
        }
        return body.substring(0, bodyRoot.end(2)) + kept + body.substring(bodyRoot.end(2));
    }

    /** Sets the user's new password when the body names the current one; the HTTP status. */
    static int changePassword(StandInServer server, String userId, String body) {
        JsonObject user = server.user(userId);
        String oldPassword = text(body, "oldPassword");
        String newPassword = text(body, "newPassword");
        if (user == null || newPassword == null || newPassword.isEmpty()
                || !user.get("password").getAsString().equals(oldPassword)) {
            return 403;
        }
        user.addProperty("password", newPassword);
        return 200;
    }

    private static String text(String xml, String tag) {
        Matcher matcher = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : null;
    }
}
