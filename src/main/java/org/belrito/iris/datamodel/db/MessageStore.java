/*
 * Keeps contacts, their rooms, groups and chat messages in five SQLite tables and sends a local
 * broadcast whenever the unread count may have changed. Contacts are keyed by ContactBean.getKey,
 * and rooms and group memberships point to that key. Writes that touch several rows run in one
 * transaction, so a failure leaves the earlier rows as they were. Messages are inserted with
 * conflicts ignored, and they are read newest first, up to a row limit. Lookups given a null id
 * return null, 0 or an empty list without running a query.
 */
package org.belrito.iris.datamodel.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.PhoneNumberUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.response.MessageResponse;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.util.AppPreferences;

/**
 * The app's local store of contacts with their rooms, groups and chat messages, in SQLite. Reads
 * and writes may run on any thread.
 */
public class MessageStore extends SQLiteOpenHelper {

    private static final String TAG = "MessageStore";
    private static final String DB_NAME = "iris.db";
    /**
     * Any change to this runs onUpgrade, which drops every table, so all stored data is lost.
     */
    private static final int DB_VERSION = 1;
    /** Local broadcast sent when the unread counts change. */
    public static final String ACTION_UPDATE_UNREAD_COUNT = "connect.message.UPDATE_UNREAD_COUNT";

    /**
     * The order is fixed because readContact reads by position: 0 is the key and 9 is the
     * extension.
     */
    private static final String CONTACT_COLUMNS = "c.contact_key, c.imp_id, c.user_id, c.display_name, c.first_name, "
            + "c.last_name, c.email, c.work_number, c.mobile_number, c.extension";

    private final Context context;

    public MessageStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // The application context is kept rather than the caller's, so the store does not hold an
        // activity; it is used only for the broadcast.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // NOCASE on imp_id and user_id lets findContact match ids whatever their case; contact_key
        // itself compares case-sensitively.
        db.execSQL("CREATE TABLE contacts (contact_key TEXT PRIMARY KEY, imp_id TEXT COLLATE NOCASE, "
                + "user_id TEXT COLLATE NOCASE, display_name TEXT, first_name TEXT, last_name TEXT, email TEXT, "
                + "work_number TEXT, mobile_number TEXT, extension TEXT)");
        db.execSQL("CREATE TABLE rooms (room_id TEXT PRIMARY KEY, contact_key TEXT, type INTEGER, bridge TEXT)");
        db.execSQL("CREATE TABLE contact_groups (group_id TEXT PRIMARY KEY, name TEXT)");
        // The composite key lets a contact be in several groups but only once in each.
        db.execSQL("CREATE TABLE group_members (group_id TEXT, contact_key TEXT, PRIMARY KEY (group_id, contact_key))");
        // The msg_id primary key is what CONFLICT_IGNORE in insertMessage relies on to drop
        // repeats.
        db.execSQL("CREATE TABLE messages (msg_id TEXT PRIMARY KEY, window_id TEXT COLLATE NOCASE, "
                + "thread_id TEXT, owner_id TEXT COLLATE NOCASE, sender TEXT, body TEXT, timestamp INTEGER, status INTEGER)");
        // These indexes serve the window and thread selections of queryMessages.
        db.execSQL("CREATE INDEX messages_window ON messages (window_id)");
        db.execSQL("CREATE INDEX messages_thread ON messages (thread_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: every upgrade drops all five tables and recreates them empty.
        for (String table : new String[] {"contacts", "rooms", "contact_groups", "group_members", "messages"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /** Saves a contact and its rooms, replacing what was stored under the same key. */
    public void saveContact(ContactBean contact) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction covers the contact row and its room rows, so they are saved together or
        // not at all.
        db.beginTransaction();
        try {
            writeContact(db, contact);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Expects the caller's transaction to be open, as in saveContact and saveGroup, so that the
     * contact row and its rooms change together.
     */
    private void writeContact(SQLiteDatabase db, ContactBean contact) {
        ContentValues values = new ContentValues();
        values.put("contact_key", contact.getKey());
        values.put("imp_id", contact.getImpId());
        values.put("user_id", contact.getUserId());
        values.put("display_name", contact.getDisplayName());
        values.put("first_name", contact.getFirstName());
        values.put("last_name", contact.getLastName());
        values.put("email", contact.getEmail());
        // Numbers are stored without separators so that findContactByNumber can compare them with
        // input stripped the same way, e.g. 555-1234 is stored as 5551234.
        values.put("work_number", strip(contact.getWorkNumber()));
        values.put("mobile_number", strip(contact.getMobileNumber()));
        values.put("extension", strip(contact.getExtension()));
        // REPLACE overwrites the whole row with this key, so any field that is null in the bean
        // becomes null in the row.
        db.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Rooms are deleted and rewritten, so a room missing from the bean is dropped. A room id
        // stored under another contact moves to this one through REPLACE on room_id.
        db.delete("rooms", "contact_key = ?", new String[] {contact.getKey()});
        if (contact.getRooms() != null) {
            for (RoomBean room : contact.getRooms()) {
                ContentValues roomValues = new ContentValues();
                roomValues.put("room_id", room.getRoomId());
                roomValues.put("contact_key", contact.getKey());
                roomValues.put("type", room.getType());
                roomValues.put("bridge", room.getBridge());
                db.insertWithOnConflict("rooms", null, roomValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /** The contact with this IM&P id or user id (case ignored), null when none is stored. */
    public ContactBean findContact(String id) {
        // With NOCASE, an id that differs only in case still matches; when several contacts match,
        // only the first row read is returned.
        return queryContact("SELECT " + CONTACT_COLUMNS + " FROM contacts c WHERE c.imp_id = ? OR c.user_id = ?",
                id, id);
    }

    /** The owner of a room, null when the room is not stored. */
    public ContactBean findContactByRoomId(String roomId) {
        return queryContact("SELECT " + CONTACT_COLUMNS + " FROM contacts c JOIN rooms r ON r.contact_key = c.contact_key "
                + "WHERE r.room_id = ?", roomId);
    }

    /** The contact with this work or mobile number or extension (separators ignored), else null. */
    public ContactBean findContactByNumber(String number) {
        // Stripping the input as writeContact does lets 555-1234 find a stored 5551234; a null
        // number stays null, and queryContact then returns null.
        String stripped = strip(number);
        return queryContact("SELECT " + CONTACT_COLUMNS + " FROM contacts c WHERE c.work_number = ? "
                + "OR c.mobile_number = ? OR c.extension = ?", stripped, stripped, stripped);
    }

    /**
     * The contacts whose name, ids, e-mail address or a number contain the query, all for an
     * empty one, by display name.
     */
    public ArrayList<ContactBean> searchContacts(String query) {
        // A null or blank query gives the pattern %%, which matches every non-null value, so all
        // contacts with any searched field set are listed. A % or _ in the query acts as a
        // wildcard, and SQLite LIKE ignores ASCII case.
        String like = "%" + (query == null ? "" : query.trim()) + "%";
        ArrayList<ContactBean> contacts = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // The numbered parameter ?1 binds the one pattern into every column test, so a single
        // argument is enough.
        try (Cursor cursor = db.rawQuery("SELECT " + CONTACT_COLUMNS + " FROM contacts c WHERE c.display_name LIKE ?1 "
                + "OR c.first_name LIKE ?1 OR c.last_name LIKE ?1 OR c.user_id LIKE ?1 OR c.imp_id LIKE ?1 OR c.email LIKE ?1 "
                + "OR c.work_number LIKE ?1 OR c.mobile_number LIKE ?1 OR c.extension LIKE ?1 "
                + "ORDER BY c.display_name COLLATE NOCASE", new String[] {like})) {
            while (cursor.moveToNext()) {
                contacts.add(readContact(db, cursor));
            }
        }
        return contacts;
    }

    private ContactBean queryContact(String sql, String... args) {
        // Only the first argument is checked; each caller passes the looked-up value first, so a
        // null id returns null without a query.
        if (args[0] == null) {
            return null;
        }
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            // Only the first matching row is read; any others are ignored.
            return cursor.moveToFirst() ? readContact(db, cursor) : null;
        }
    }

    /**
     * Fills the bean by the column positions of CONTACT_COLUMNS, then runs one more query for the
     * rooms stored under column 0, the key. The key is not copied, because getKey recomputes it
     * from the ids.
     */
    private ContactBean readContact(SQLiteDatabase db, Cursor cursor) {
        ContactBean contact = new ContactBean();
        contact.setImpId(cursor.getString(1));
        contact.setUserId(cursor.getString(2));
        contact.setDisplayName(cursor.getString(3));
        contact.setFirstName(cursor.getString(4));
        contact.setLastName(cursor.getString(5));
        contact.setEmail(cursor.getString(6));
        contact.setWorkNumber(cursor.getString(7));
        contact.setMobileNumber(cursor.getString(8));
        contact.setExtension(cursor.getString(9));
        try (Cursor rooms = db.rawQuery("SELECT room_id, type, bridge FROM rooms WHERE contact_key = ?",
                new String[] {cursor.getString(0)})) {
            while (rooms.moveToNext()) {
                contact.getRooms().add(new RoomBean(rooms.getString(0), rooms.getInt(1), rooms.getString(2)));
            }
        }
        return contact;
    }

    /** Saves a group with its members, who are saved as contacts. */
    public void saveGroup(GroupData group) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("group_id", group.getGroupId());
            values.put("name", group.getName());
            db.insertWithOnConflict("contact_groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // Memberships are rebuilt from scratch, so members left out of the group are removed
            // from it, while their contact rows remain.
            db.delete("group_members", "group_id = ?", new String[] {group.getGroupId()});
            for (ContactBean member : group.getMembers()) {
                // Each member is written as a full contact, replacing its stored fields and rooms
                // with what the group holds.
                writeContact(db, member);
                ContentValues memberValues = new ContentValues();
                memberValues.put("group_id", group.getGroupId());
                memberValues.put("contact_key", member.getKey());
                // A plain insert: a second member with the same key breaks the primary key, and
                // insert then returns -1 and does not add the row.
                db.insert("group_members", null, memberValues);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The stored groups by name, each with its members. */
    public ArrayList<GroupData> getGroups() {
        ArrayList<GroupData> groups = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Name order uses SQLite's default binary collation, so uppercase names come before
        // lowercase ones; each member also loads its rooms through readContact.
        try (Cursor cursor = db.rawQuery("SELECT group_id, name FROM contact_groups ORDER BY name", null)) {
            while (cursor.moveToNext()) {
                GroupData group = new GroupData(cursor.getString(0), cursor.getString(1));
                try (Cursor members = db.rawQuery("SELECT " + CONTACT_COLUMNS + " FROM contacts c JOIN group_members m "
                        + "ON m.contact_key = c.contact_key WHERE m.group_id = ?", new String[] {group.getGroupId()})) {
                    while (members.moveToNext()) {
                        group.getMembers().add(readContact(db, members));
                    }
                }
                groups.add(group);
            }
        }
        return groups;
    }

    /** Saves a message; one already stored under its id stays as it is. */
    public void saveMessage(MessageBean message) {
        // The broadcast goes out only when the row is new and unread; a repeated id or a sent
        // message leaves the counts as they were.
        if (insertMessage(message) && message.getStatus() == MessageBean.STATUS_UNREAD) {
            notifyUnreadCountChanged();
        }
    }

    private boolean insertMessage(MessageBean message) {
        ContentValues values = new ContentValues();
        values.put("msg_id", message.getMessageId());
        values.put("window_id", message.getWindowId());
        values.put("thread_id", message.getThreadId());
        values.put("owner_id", message.getOwnerId());
        values.put("sender", message.getSender());
        values.put("body", message.getBody());
        values.put("timestamp", message.getTimestamp());
        values.put("status", message.getStatus());
        // CONFLICT_IGNORE returns -1 when the msg_id exists already, so true means a new row was
        // added.
        return getWritableDatabase().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    /**
     * Saves the messages the server sent to or from the signed-in user. A chat window is the other
     * user's id; received messages are unread. The newest time is kept as the time to fetch from.
     */
    public void saveMessages(List<MessageResponse.Message> messages, String userId) {
        // A null list or user stores nothing, leaves the fetch time alone and sends no broadcast.
        if (messages == null || userId == null) {
            return;
        }
        boolean unread = false;
        // Starts from the stored time so that it never moves backwards; e.g. with 1000 stored, a
        // batch at 800 and 900 keeps 1000.
        long newest = AppPreferences.getLastMessageTimestamp();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (MessageResponse.Message message : messages) {
                // The direction comes from the sender, case ignored. From the user, the window is
                // the recipient and the status is SENT; otherwise the window is the sender and the
                // status is UNREAD.
                boolean own = userId.equalsIgnoreCase(message.getFrom());
                MessageBean bean = new MessageBean();
                bean.setMessageId(message.getId());
                bean.setWindowId(own ? message.getTo() : message.getFrom());
                bean.setThreadId(bean.getWindowId());
                bean.setOwnerId(userId);
                bean.setSender(message.getFrom());
                bean.setBody(message.getBody());
                bean.setTimestamp(message.getTimestamp());
                bean.setStatus(own ? MessageBean.STATUS_SENT : MessageBean.STATUS_UNREAD);
                // This becomes true only when a received message is new; repeats of stored
                // messages do not cause a broadcast.
                unread |= insertMessage(bean) && !own;
                newest = Math.max(newest, message.getTimestamp());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // This is reached only when the loop threw nothing, so a failed batch leaves the fetch
        // time unchanged.
        AppPreferences.putLong("lastMessageTimestamp", newest);
        Logger2.d(TAG, "Stored " + messages.size() + " messages");
        if (unread) {
            notifyUnreadCountChanged();
        }
    }

    /** The message with this id, null when unknown. */
    public MessageBean getMessageById(String msgId) {
        ArrayList<MessageBean> found = queryMessages("msg_id = ?", 1, msgId);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The newest count messages of a thread, newest first. */
    public ArrayList<MessageBean> getMessagesForThread(String threadId, int count, String launchType) {
        // launchType is only logged and has no effect on the result.
        Logger2.d(TAG, "Messages of thread " + threadId + " for " + launchType);
        return queryMessages("thread_id = ?", count, threadId);
    }

    /** The newest count messages of a chat window with this owner, newest first. */
    public ArrayList<MessageBean> getMessages(String conversationId, String ownerId, int count) {
        return queryMessages("window_id = ? AND owner_id = ?", count, conversationId, ownerId);
    }

    /** The newest message of each chat window of this owner, newest first. */
    public ArrayList<MessageBean> getConversations(String ownerId) {
        // The correlated subquery keeps the row with the latest timestamp of each window and
        // owner; two messages sharing that timestamp both appear. Integer.MAX_VALUE as the limit
        // returns every window.
        return queryMessages("owner_id = ? AND timestamp = (SELECT MAX(m.timestamp) FROM messages m "
                + "WHERE m.window_id = messages.window_id AND m.owner_id = messages.owner_id)", Integer.MAX_VALUE, ownerId);
    }

    private ArrayList<MessageBean> queryMessages(String selection, int count, String... args) {
        ArrayList<MessageBean> messages = new ArrayList<>();
        // Any null argument returns an empty list before the database is opened.
        for (String arg : args) {
            if (arg == null) {
                return messages;
            }
        }
        try (Cursor cursor = getReadableDatabase().query("messages", new String[] {"msg_id", "window_id", "thread_id",
                "owner_id", "sender", "body", "timestamp", "status"}, selection, args, null, null, "timestamp DESC",
                String.valueOf(count))) {
            while (cursor.moveToNext()) {
                MessageBean message = new MessageBean();
                message.setMessageId(cursor.getString(0));
                message.setWindowId(cursor.getString(1));
                message.setThreadId(cursor.getString(2));
                message.setOwnerId(cursor.getString(3));
                message.setSender(cursor.getString(4));
                message.setBody(cursor.getString(5));
                message.setTimestamp(cursor.getLong(6));
                message.setStatus(cursor.getInt(7));
                messages.add(message);
            }
        }
        return messages;
    }

    /** The number of stored messages. */
    public int getMessageCount() {
        return count("SELECT COUNT(*) FROM messages");
    }

    /** The number of unread messages in all chat windows. */
    public int getUnreadCount() {
        // Counts over all owners and windows, matching the single broadcast action.
        return count("SELECT COUNT(*) FROM messages WHERE status = ?", String.valueOf(MessageBean.STATUS_UNREAD));
    }

    /** The number of unread messages of one chat window. */
    public int getUnreadCount(String windowId) {
        // Filters by window only, so unread messages from every owner of that window are counted.
        return windowId == null ? 0 : count("SELECT COUNT(*) FROM messages WHERE status = ? AND window_id = ?",
                String.valueOf(MessageBean.STATUS_UNREAD), windowId);
    }

    private int count(String sql, String... args) {
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** Sets the status of a chat window's received messages; STATUS_READ marks them read. */
    public void setMessageStatus(String windowId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Sent messages are never changed, and rows already at the target status are skipped, so
        // changed counts only real changes. E.g. two unread and one sent message with STATUS_READ
        // gives 2 and a broadcast; a second call gives 0 and no broadcast.
        int changed = getWritableDatabase().update("messages", values, "window_id = ? AND status != ? AND status != ?",
                new String[] {windowId, String.valueOf(MessageBean.STATUS_SENT), String.valueOf(status)});
        if (changed > 0) {
            notifyUnreadCountChanged();
        }
    }

    /** Deletes everything stored, at sign-out. */
    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : new String[] {"contacts", "rooms", "contact_groups", "group_members", "messages"}) {
            db.delete(table, null, null);
        }
        // Always broadcasts, since the unread count is now 0.
        notifyUnreadCountChanged();
    }

    private void notifyUnreadCountChanged() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_UPDATE_UNREAD_COUNT));
    }

    private static String strip(String number) {
        // Null passes through so that null number columns stay null.
        return number == null ? null : PhoneNumberUtils.stripSeparators(number);
    }
}
