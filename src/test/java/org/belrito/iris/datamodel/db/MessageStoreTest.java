/*
 * Checks the message and contact store against the app's own database: rows are saved and looked
 * up, unread counts are kept per window, and a sign-in fills the store from a test server.
 * Robolectric creates a fresh application for each test, so the store and the preferences start
 * empty every time. Unread-count changes go out as local broadcasts, which the tests count after
 * draining the main looper. tearDown stops the server, the session manager and the user session,
 * because they outlive a single test method.
 */
package org.belrito.iris.datamodel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    private static final String ANNA = "anna.rossi@belrito.com";
    private static final String MARCO = "marco.bianchi@belrito.com";

    /**
     * Because the store is taken from the running application, it is the same instance the session
     * writes to after sign-in.
     */
    private final IrisApp app = (IrisApp) RuntimeEnvironment.getApplication();
    private final MessageStore store = app.getMessageStore();
    /**
     * Filled only by the receiver that listenForUnreadChanges registers. Its size is the number of
     * unread-count broadcasts delivered so far.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        app.getSessionManager().stop();
        UserSession.getInstance().reset();
    }

    /**
     * The receiver must be registered before the first save, or the broadcasts that save sends are
     * not counted.
     */
    private void listenForUnreadChanges() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(MessageStore.ACTION_UPDATE_UNREAD_COUNT));
    }

    /** The unread-count broadcasts delivered so far. */
    private int unreadBroadcasts() {
        // LocalBroadcastManager delivers through a handler on the main thread, so nothing reaches
        // the list until the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.size();
    }

    private static MessageBean message(String id, String window, String owner, long time, int status) {
        MessageBean message = new MessageBean();
        message.setMessageId(id);
        message.setWindowId(window);
        // The thread id is set equal to the window id, so thread queries and window queries find
        // the same messages.
        message.setThreadId(window);
        message.setOwnerId(owner);
        message.setBody("text " + id);
        message.setTimestamp(time);
        message.setStatus(status);
        return message;
    }

    /** Signing in starts the session, which keeps the user's server messages in the store. */
    @Test
    public void signInFetchesTheMessagesIntoTheStore() throws Exception {
        // Port 0 lets the server choose a free port, and getUrl reports the port it chose.
        server = StandInServer.start(0);
        AppPreferences.putString("uServerAdd", server.getUrl());
        AppPreferences.putString("uName", ANNA);
        AppPreferences.putString("uToken", server.issueToken(ANNA, 3600));
        listenForUnreadChanges();

        // Only the login flag is set here. The fetch runs elsewhere, so the test has to wait for
        // its result.
        app.setLoggedIn(true);
        // Polls for up to 500 × 20 ms = 10 s and idles the looper each time, so that work posted
        // to the main thread can finish.
        for (int i = 0; i < 500 && store.getMessageCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(1, store.getMessageCount());
        ArrayList<MessageBean> thread = app.getDbHelper().getMessagesForThread(MARCO, 1, "chat");
        MessageBean fetched = thread.get(0);
        assertEquals("Call me back, please", fetched.getBody());
        assertEquals(MARCO, fetched.getSender());
        assertEquals(fetched.getBody(), app.getDbHelper().getMessageById(fetched.getMessageId()).getBody());
        assertEquals(1, store.getUnreadCount(MARCO));
        // The newest fetched timestamp is stored. clearData below must reset it to 0 together with
        // the rows.
        assertEquals(fetched.getTimestamp(), AppPreferences.getLastMessageTimestamp());
        // Exactly one broadcast is expected for the one unread message fetched.
        assertEquals(1, unreadBroadcasts());

        app.clearData();
        assertEquals(0, store.getMessageCount());
        assertEquals(0, AppPreferences.getLastMessageTimestamp());
    }

    @Test
    public void contactsAreFoundByImpIdUserIdRoomAndNumber() {
        ContactBean contact = new ContactBean();
        contact.setImpId("Marco.Bianchi@im.belrito.com");
        contact.setUserId("marco.bianchi@belrito.com");
        contact.setDisplayName("Marco Bianchi");
        contact.setWorkNumber("+39 02-555 0101");
        contact.setRooms(Arrays.asList(new RoomBean("room-7", RoomBean.TYPE_BRIDGE, "+390255501"),
                new RoomBean("chat-9", 1, null)));
        store.saveContact(contact);

        // The lookup ignores case: the saved imp id has capital letters and this query has none.
        ContactBean found = store.findContact("marco.bianchi@im.belrito.com");
        assertEquals("Marco Bianchi", found.getDisplayName());
        assertEquals(2, found.getRooms().size());
        assertEquals("Marco Bianchi", store.findContact(MARCO).getDisplayName());
        assertEquals(contact.getImpId(), store.findContactByRoomId("room-7").getImpId());
        // The number match ignores spaces and dashes: "+39 02-555 0101" and "+390255 50101" both
        // reduce to +39025550101.
        assertEquals(contact.getImpId(), store.findContactByNumber("+390255 50101").getImpId());
        assertNull(store.findContact(ANNA));
        assertNull(store.findContactByRoomId("room-8"));

        // saved again with fewer rooms: the dropped room no longer leads to the contact
        contact.setRooms(Arrays.asList(new RoomBean("chat-9", 1, null)));
        store.saveContact(contact);
        assertNull(store.findContactByRoomId("room-7"));
        assertEquals(1, store.findContact(MARCO).getRooms().size());
    }

    @Test
    public void unreadCountsArePerWindowAndReadStateSurvivesAFetchAgain() {
        listenForUnreadChanges();
        store.saveMessage(message("m1", MARCO, ANNA, 1000, MessageBean.STATUS_UNREAD));
        store.saveMessage(message("m2", MARCO, ANNA, 2000, MessageBean.STATUS_UNREAD));
        store.saveMessage(message("m3", "room-7", MARCO, 3000, MessageBean.STATUS_UNREAD));
        store.saveMessage(message("m4", MARCO, ANNA, 4000, MessageBean.STATUS_SENT));
        assertEquals(4, store.getMessageCount());
        // Three of the four messages are unread (m4 is SENT), and two of those are in the MARCO
        // window.
        assertEquals(3, store.getUnreadCount());
        assertEquals(2, store.getUnreadCount(MARCO));

        // newest first, only the window of that owner
        assertEquals("m4", store.getMessages(MARCO, ANNA, 1).get(0).getMessageId());
        // m3 is in room-7 but its owner is MARCO, so asking for owner ANNA gives an empty list.
        assertEquals(0, store.getMessages("room-7", ANNA, 1).size());
        assertEquals("m3", store.getMessages("room-7", MARCO, 5).get(0).getMessageId());

        // Only the unread rows in the MARCO window become READ. m3 in room-7 keeps the total at 1,
        // and the SENT status of m4 is left as it is.
        store.setMessageStatus(MARCO, MessageBean.STATUS_READ);
        assertEquals(0, store.getUnreadCount(MARCO));
        assertEquals(1, store.getUnreadCount());
        assertEquals(MessageBean.STATUS_SENT, store.getMessageById("m4").getStatus());
        // By this point the saves and the status change above have sent four broadcasts in total.
        assertEquals(4, unreadBroadcasts());

        // the same message stored again stays read, and nobody is told of a change
        store.saveMessage(message("m1", MARCO, ANNA, 1000, MessageBean.STATUS_UNREAD));
        // Saving an existing id keeps its stored READ status and sends no broadcast, so the count
        // stays at 4.
        assertEquals(0, store.getUnreadCount(MARCO));
        assertEquals(4, unreadBroadcasts());
        assertNull(store.getMessageById("m5"));
    }
}
