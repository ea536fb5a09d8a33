/*
 * Runs XSI requests as RxJava Singles: the work runs on the io scheduler, and the result is
 * delivered on the main thread to one callback, which gets either the document text or the error.
 * Reads and saves take the server, default user and token from the UserSession instance at the
 * time the request runs. entries and fields then pull flat name-to-text maps out of a document
 * with a pull parser, which is how screens read individual settings.
 */
package org.belrito.iris.chat;

import android.util.Xml;

import com.belrito.android.logging.Logger2;
import com.belrito.android.xsilibrary.XsiClient;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.belrito.iris.manager.UserSession;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The signed-in user's XSI service documents (e.g. "services/CallForwardingAlways"), read and
 * saved through XsiClient off the main thread with the answer handed to the main thread, and the
 * fields those documents hold.
 */
final class XsiSettings {

    private static final String TAG = "XsiSettings";

    /** Receives the document the server holds, or the error that stopped the request. */
    interface Callback {
        void onResult(String xml, Throwable error);
    }

    private XsiSettings() {
    }

    /** Reads a document of the user's profile. */
    static Disposable read(String path, Callback callback) {
        UserSession session = UserSession.getInstance();
        // The session getters are called inside the callable on the io thread, so they give the
        // values current when the request runs.
        return run(() -> XsiClient.getService(session.getServer(), session.getDefaultUser(), session.getToken(), path),
                callback);
    }

    /** Saves a document and reads it back, so the callback gets what the server now holds. */
    static Disposable save(String path, String xml, Callback callback) {
        UserSession session = UserSession.getInstance();
        return run(() -> {
            // Put and get run in one callable: a failed put skips the get and reaches the callback
            // as the error.
            XsiClient.putService(session.getServer(), session.getDefaultUser(), session.getToken(), path, xml);
            return XsiClient.getService(session.getServer(), session.getDefaultUser(), session.getToken(), path);
        }, callback);
    }

    private static Disposable run(Callable<String> request, Callback callback) {
        // The returned Disposable lets the caller cancel; once it is disposed, neither subscriber
        // branch runs.
        return Single.fromCallable(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(xml -> callback.onResult(xml, null), error -> {
                    // Errors are logged here and then handed on with a null document.
                    Logger2.error(TAG, "XSI request failed", error);
                    callback.onResult(null, error);
                });
    }

    /**
     * Each element of that name in the document, as the text of the elements it holds by name
     * (an empty or nil element gives "") and the name of the element it sits in under the key "",
     * in document order.
     */
    static List<Map<String, String>> entries(String xml, String element) {
        List<Map<String, String>> entries = new ArrayList<>();
        // A null document, as after a failed request, gives an empty list.
        if (xml == null) {
            return entries;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            Map<String, String> entry = null;
            String tag = null;
            Deque<String> open = new ArrayDeque<>();
            // tag is the element whose text is being read; open is the stack of enclosing element
            // names, which gives each entry its parent under the key "".
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals(element)) {
                        entry = new HashMap<>();
                        // Example: in <list><item><a>1</a><b/></item></list> with element "item",
                        // the entry is {"": "list", "a": "1", "b": ""}.
                        entry.put("", open.isEmpty() ? "" : open.peek());
                        entries.add(entry);
                    } else if (entry != null && !entry.containsKey(tag)) {
                        // Each element met inside the entry is first recorded as "", so empty and
                        // nil elements still appear; a repeated name keeps its earlier text until
                        // new text replaces it.
                        entry.put(tag, "");
                    }
                    open.push(tag);
                } else if (event == XmlPullParser.TEXT && entry != null && tag != null && !parser.isWhitespace()) {
                    // Text counts only while tag is set, so text that follows a nested element's
                    // close inside the same parent is dropped; the last non-blank text for a name
                    // wins.
                    entry.put(tag, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    open.pop();
                    if (parser.getName().equals(element)) {
                        // Elements after the entry closes are not recorded until the next element
                        // of that name opens.
                        entry = null;
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse error ends the loop, but the entries gathered before it are still returned.
            Logger2.error(TAG, "Unreadable XSI document", e);
        }
        return entries;
    }

    /** The fields of the document's root element, empty when there is none. */
    static Map<String, String> fields(String xml, String root) {
        List<Map<String, String>> entries = entries(xml, root);
        // Only the first element of that name is used.
        return entries.isEmpty() ? new HashMap<>() : entries.get(0);
    }
}
