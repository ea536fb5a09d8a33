/*
 * Stand-in of the location list of the XSI server's BroadWorks Anywhere document: XsiHandler
 * answers "services/BroadWorksAnywhere" with the locations the user holds, each from the user's
 * "services/BroadWorksAnywhere/Location/<number>" document (as clients PUT it, else as users.json
 * gives it). It is not the real server: the list is computed from those documents on each GET.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AnywhereLocations {

    static final String PATH = "services/BroadWorksAnywhere";
    private static final String LOCATION = PATH + "/Location/";

    private AnywhereLocations() {
    }

    /** The Anywhere document with its <locations> list made from the user's location documents. */
    static String withLocations(String xml, String userId, Map<String, String> documents, JsonObject services) {
        Map<String, String> locations = new TreeMap<>();
        if (services != null) {
            for (String path : services.keySet()) {
                if (path.startsWith(LOCATION)) {
                    locations.put(path.substring(LOCATION.length()), services.get(path).getAsString());
                }
            }
        }
        for (Map.Entry<String, String> document : documents.entrySet()) {
            if (document.getKey().startsWith(userId + "/" + LOCATION)) {
                locations.put(document.getKey().substring((userId + "/" + LOCATION).length()), document.getValue());
            }
        }
        StringBuilder list = new StringBuilder("<locations>");
        for (Map.Entry<String, String> location : locations.entrySet()) {
            list.append("<location><phoneNumber>").append(location.getKey()).append("</phoneNumber>")
                    .append(element(location.getValue(), "description"))
                    .append(element(location.getValue(), "active"))
                    .append("<locationUri>/v2.0/user/").append(userId).append('/').append(LOCATION)
                    .append(location.getKey()).append("</locationUri></location>");
        }
        list.append("</locations>");
        return xml.replaceAll("<locations>.*</locations>|<locations/>", "")
                .replace("</BroadWorksAnywhere>", list + "</BroadWorksAnywhere>");
    }

    /** The element of that name in a document, "" when it has none. */
    private static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + "(\\s[^>]*)?(/>|>.*?</" + name + ">)").matcher(xml);
        return matcher.find() ? matcher.group() : "";
    }
}
