package org.belrito.iris.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.contacts.ContactInfo;
import com.belrito.android.xsilibrary.contacts.XsiContact;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.ConferenceInfo;
import com.belrito.android.xsilibrary.model.Contact;
import com.belrito.android.xsilibrary.model.XsiUser;
import com.belrito.android.xsilibrary.session.ChatSession;

import it.vodafone.android.smart.business.communication.R;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.ContactItem;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.MessageStore;
import org.belrito.iris.datamodel.db.RoomBean;
import org.belrito.iris.image.ImageCache;
import org.belrito.iris.listeners.DirectorySearchCallback;
import org.belrito.iris.util.AppUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The user's connection to the servers for contacts: the XSI Enterprise directory, searched page
 * by page on a worker thread, the contacts of the app's store, the user's own contact and room,
 * and the current chat session. A contact is one row object (a ContactItem) wherever it shows up,
 * so that rows can be found and removed by identity.
 */
public class ConnectionManager {

    private static final String TAG = "ConnectionManager";
    /** Contacts per browse page. */
    private static final int BROWSE_PAGE = 51;
    /** Directory records asked for per search page. */
    private static final int SEARCH_PAGE = 50;
    /** Row types: a contact of the store, a device phone contact, a contact of the directory. */
    private static final int TYPE_STORED = 1;
    private static final int TYPE_PHONE = 2;
    private static final int TYPE_DIRECTORY = 4;

    private static final ConnectionManager instance = new ConnectionManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Id of the current search; a result of any other is dropped. */
    private final AtomicInteger searchId = new AtomicInteger();
    private final Map<String, ContactItem> items = new ConcurrentHashMap<>();
    /** Room addresses of the contacts whose room is known, by user id. */
    private final Map<String, String> roomAddresses = new ConcurrentHashMap<>();
    private List<Contact> browseList = new ArrayList<>();
    private ChatSession currentSession;

    /** One page of directory results and the number of all matches. */
    static class DirectoryPage {
        int total;
        final ArrayList<XsiContact> contacts = new ArrayList<>();
    }

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    /** The signed-in user's id: the profile's, else the login name. */
    public String getCurrentUserId() {
        UserProfileData profile = UserSession.getInstance().getUserProfile();
        return (profile != null && profile.getUserId() != null) ? profile.getUserId() : UserSession.getInstance().getDefaultUser();
    }

    /** Starts a search of the store and of the directory; results come back through the callback. */
    public void search(String query, DirectorySearchCallback callback) {
        cancelSearch();
        searchPage(query, null, callback, true, 1);
    }

    /**
     * Asks for the page of directory results from startIndex (1-based) of the current search, and
     * first searches the store when withStored is set. The directory is the Enterprise one whatever
     * type is given.
     */
    public void searchPage(final String query, DirectoryType type, final DirectorySearchCallback callback,
            final boolean withStored, final int startIndex) {
        final int id = searchId.get();
        executor.execute(() -> {
            if (withStored) {
                ArrayList<Contact> stored = new ArrayList<>();
                MessageStore store = store();
                if (store != null) {
                    for (ContactBean bean : store.searchContacts(query)) {
                        stored.add(item(bean));
                    }
                }
                if (id == searchId.get()) {
                    callback.onDbSearchCompleted(stored, query);
                }
            }
            try {
                DirectoryPage page = searchDirectory(query, startIndex, SEARCH_PAGE);
                ArrayList<Contact> found = new ArrayList<>();
                for (XsiContact contact : page.contacts) {
                    found.add(item(contact));
                }
                if (id == searchId.get()) {
                    callback.onSearchUpdated(found, query, DirectoryType.ENTERPRISE, page.total);
                    if (startIndex - 1 + found.size() >= page.total) {
                        callback.onSearchCompleted(found, query);
                    }
                }
            } catch (XsiException | IOException e) {
                Logger2.error(TAG, "Directory search failed", e);
                if (id == searchId.get()) {
                    callback.onSearchFailed(e instanceof XsiException ? (XsiException) e : new XsiException(e.getMessage(), e));
                }
            }
        });
    }

    /** Stops the running search: its results are not delivered any more. */
    public void cancelSearch() {
        searchId.incrementAndGet();
    }

    /** One page of the Enterprise directory for a query (all users for an empty one). Blocking. */
    DirectoryPage searchDirectory(String query, int startIndex, int count) throws IOException, XsiException {
        UserSession session = UserSession.getInstance();
        String xml = XsiClient.getService(session.getServer(), session.getDefaultUser(), session.getToken(),
                "directories/Enterprise?searchCriteria=" + URLEncoder.encode(query == null ? "" : query.trim(), "UTF-8")
                        + "&start=" + startIndex + "&results=" + count);
        DirectoryPage page = new DirectoryPage();
        List<Map<String, String>> all = xmlRecords(xml, "Enterprise");
        page.total = all.isEmpty() ? 0 : Integer.parseInt(all.get(0).get("totalAvailableRecords"));
        for (Map<String, String> record : xmlRecords(xml, "directoryDetails")) {
            page.contacts.add(toXsiContact(record));
        }
        return page;
    }

    /** A directory contact from the fields of its record. */
    static XsiContact toXsiContact(Map<String, String> record) {
        XsiContact contact = new XsiContact();
        contact.setUserId(record.get("userId"));
        contact.setDisplayName(record.get("displayName"));
        contact.setFirstName(record.get("firstName"));
        contact.setLastName(record.get("lastName"));
        contact.setEmail(record.get("emailAddress"));
        contact.setWorkNumber(record.get("number"));
        contact.setMobileNumber(record.get("mobile"));
        contact.setExtension(record.get("extension"));
        contact.setImpId(record.get("impId"));
        return contact;
    }

    /** The text of the leaf elements inside each element named record, one map a record, in order. */
    static List<Map<String, String>> xmlRecords(String xml, String record) throws XsiException {
        List<Map<String, String>> records = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            Map<String, String> current = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals(record)) {
                        current = new HashMap<>();
                        records.add(current);
                    }
                } else if (event == XmlPullParser.TEXT && current != null && !parser.isWhitespace()) {
                    current.put(tag, parser.getText());
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals(record)) {
                    current = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new XsiException("unreadable XSI answer", e);
        }
        return records;
    }

    /** Re-reads the contacts of the store for browsing and tells how many there are. */
    public int getContactCount() {
        List<Contact> list = new ArrayList<>();
        MessageStore store = store();
        if (store != null) {
            for (ContactBean bean : store.searchContacts("")) {
                list.add(item(bean));
            }
        }
        browseList = list;
        return list.size();
    }

    /** The browse page from startIndex, read by getContactCount. */
    public ArrayList<Contact> getContacts(int startIndex) {
        List<Contact> list = browseList;
        return new ArrayList<>(list.subList(Math.min(startIndex, list.size()), Math.min(startIndex + BROWSE_PAGE, list.size())));
    }

    /** The row of the user's own contact. */
    public Contact getSelfContact() {
        String userId = getCurrentUserId();
        return (userId == null) ? null : item(userId, null, null, TYPE_STORED);
    }

    /**
     * Gets rows ready for display: a row without a chat id takes the IM&P id of the stored
     * contact, and the rows are sorted by name.
     */
    public void prepareContacts(List<Contact> contacts) {
        MessageStore store = store();
        for (Contact contact : contacts) {
            if (store != null && TextUtils.isEmpty(contact.getChatId()) && contact instanceof ContactItem
                    && ((ContactItem) contact).getType() != TYPE_PHONE) {
                ContactBean bean = store.findContact(contact.getId());
                contact.setChatId(bean != null ? bean.getImpId() : null);
            }
        }
        Collections.sort(contacts, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(name(a), name(b)));
    }

    private static String name(Contact contact) {
        String name = (contact instanceof ContactItem) ? ((ContactItem) contact).getName() : null;
        return name != null ? name : "";
    }

    private ContactItem item(XsiContact contact) {
        return item(contact.getUserId(), contact.getDisplayName(), contact.getImpId(), TYPE_DIRECTORY);
    }

    private ContactItem item(ContactBean bean) {
        return item(bean.getUserId() != null ? bean.getUserId() : bean.getImpId(), bean.getDisplayName(), bean.getImpId(), TYPE_STORED);
    }

    /** The one row of a contact id, its name and chat id updated when given. */
    private ContactItem item(String id, String name, String chatId, int type) {
        ContactItem item = items.get(id);
        if (item == null) {
            item = new ContactItem();
            item.setId(id);
            item.setType(type);
            ContactItem known = items.putIfAbsent(id, item);
            item = (known != null) ? known : item;
        }
        if (name != null) {
            item.setName(name);
        }
        if (chatId != null) {
            item.setChatId(chatId);
        }
        return item;
    }

    /** A stored contact made of a directory contact. */
    public ContactBean toContactBean(XsiContact contact) {
        ContactBean bean = new ContactBean();
        bean.setUserId(contact.getUserId());
        bean.setImpId(contact.getImpId());
        bean.setDisplayName(contact.getDisplayName());
        bean.setFirstName(contact.getFirstName());
        bean.setLastName(contact.getLastName());
        bean.setEmail(contact.getEmail());
        bean.setWorkNumber(contact.getWorkNumber());
        bean.setMobileNumber(contact.getMobileNumber());
        bean.setExtension(contact.getExtension());
        return bean;
    }

    /** The contact info of a stored contact, with its room address when its room is known. */
    public ContactInfo toContactInfo(ContactBean bean) {
        ContactInfo info = new ContactInfo();
        info.setUserId(bean.getUserId());
        info.setImpId(bean.getImpId());
        info.setDisplayName(bean.getDisplayName());
        info.setEmailAddress(bean.getEmail());
        info.setNumber(!TextUtils.isEmpty(bean.getWorkNumber()) ? bean.getWorkNumber() : bean.getMobileNumber());
        info.setRoomAddress(bean.getUserId() != null ? roomAddresses.get(bean.getUserId()) : null);
        return info;
    }

    /** The user's own contact info, from the stored own contact or else the profile; null before the profile. */
    public ContactInfo getOwnContactInfo() {
        UserProfileData profile = UserSession.getInstance().getUserProfile();
        if (profile == null) {
            return null;
        }
        ContactBean own = getContactByUserId(profile.getUserId());
        if (own != null) {
            return toContactInfo(own);
        }
        ContactInfo info = new ContactInfo();
        info.setUserId(profile.getUserId());
        info.setImpId(profile.getImpId());
        info.setEmailAddress(profile.getEmailAddress());
        info.setNumber(profile.getOwnPhoneNumber());
        info.setDisplayName(TextUtils.isEmpty(profile.getLastName()) ? profile.getFirstName()
                : profile.getFirstName() + " " + profile.getLastName());
        info.setRoomAddress(roomAddresses.get(profile.getUserId()));
        return info;
    }

    /** Stores the own room of a contact, a bridge room, with the contact, and keeps its address. */
    public void saveRoom(ContactInfo contact, String roomId, String bridge) {
        if (contact.getRoomAddress() != null) {
            roomAddresses.put(contact.getUserId(), contact.getRoomAddress());
        }
        MessageStore store = store();
        if (store == null) {
            return;
        }
        ContactBean bean = store.findContact(contact.getUserId());
        if (bean == null) {
            bean = new ContactBean();
            bean.setUserId(contact.getUserId());
            bean.setImpId(contact.getImpId());
            bean.setDisplayName(contact.getDisplayName());
            bean.setEmail(contact.getEmailAddress());
            bean.setWorkNumber(contact.getNumber());
        }
        for (int i = bean.getRooms().size() - 1; i >= 0; i--) {
            if (roomId.equals(bean.getRooms().get(i).getRoomId())) {
                bean.getRooms().remove(i);
            }
        }
        bean.getRooms().add(new RoomBean(roomId, RoomBean.TYPE_BRIDGE, bridge));
        store.saveContact(bean);
    }

    /** The user's own room conference: the bridge of the stored own contact, no number when unknown. */
    public ConferenceInfo getConferenceInfo() {
        ContactBean own = getContactByUserId(getCurrentUserId());
        String bridge = null;
        if (own != null) {
            for (RoomBean room : own.getRooms()) {
                if (room.getType() != null && room.getType() == RoomBean.TYPE_BRIDGE) {
                    bridge = room.getBridge();
                }
            }
        }
        return new ConferenceInfo(bridge);
    }

    /** The signed-in user as a call target: a call to the user dials the user's own room. */
    public XsiUser getUser() {
        return new XsiUser(getConferenceInfo().getNumber());
    }

    public ContactBean getContactByUserId(String userId) {
        MessageStore store = store();
        return (store == null || userId == null) ? null : store.findContact(userId);
    }

    public ContactBean getContactByImpId(String impId) {
        return getContactByUserId(impId);
    }

    /** The owner of a room. */
    public ContactBean getContactByRoomId(String roomId) {
        MessageStore store = store();
        return (store == null || roomId == null) ? null : store.findContactByRoomId(roomId);
    }

    public ChatSession getCurrentSession() {
        return currentSession;
    }

    /** The chat window on screen, null when none is. */
    public void setCurrentSession(ChatSession session) {
        this.currentSession = session;
    }

    /**
     * Merges fetched vCards into the contact data: the photo goes into the image cache under the
     * card's id, e-mail address and name and the stored contact's IM&P id and numbers, and a stored
     * contact without a name takes the card's. With notify the observers hear of the change.
     */
    public void updateVCards(List<VCardResponse.VCard> vCards, boolean notify) {
        if (vCards == null) {
            return;
        }
        ImageCache cache = ImageCache.getInstance(AppUtils.getAppContext());
        MessageStore store = store();
        for (VCardResponse.VCard vCard : vCards) {
            ContactBean bean = (store != null && vCard.getId() != null) ? store.findContact(vCard.getId()) : null;
            if (bean != null && TextUtils.isEmpty(bean.getDisplayName()) && vCard.getDisplayName() != null) {
                bean.setDisplayName(vCard.getDisplayName());
                store.saveContact(bean);
            }
            if (!TextUtils.isEmpty(vCard.getPhoto())) {
                byte[] png = Base64.decode(vCard.getPhoto(), Base64.DEFAULT);
                Bitmap photo = BitmapFactory.decodeByteArray(png, 0, png.length);
                for (String key : new String[] {vCard.getId(), vCard.getEmail(), vCard.getDisplayName()}) {
                    cache.put(key, photo);
                }
                if (bean != null) {
                    for (String key : new String[] {bean.getImpId(), bean.getWorkNumber(), bean.getMobileNumber()}) {
                        cache.put(key, photo);
                    }
                }
            }
        }
        if (notify) {
            SignOutManager.getInstance().notifyObservers(Uri.parse(AppUtils.getAppContext().getString(R.string.vcardupdate)));
        }
    }

    /** Drops the session's contacts and rooms and stops the running search. */
    public void disconnect() {
        cancelSearch();
        items.clear();
        roomAddresses.clear();
        browseList = new ArrayList<>();
        currentSession = null;
    }

    private static MessageStore store() {
        return ((IrisApp) AppUtils.getAppContext()).getMessageStore();
    }
}
