/*
 * Runs the signed-in user's session against a test server: profile and conference info, directory
 * search, presence, login tokens and pull-call details. Work finishes on other threads and on the
 * main looper. await polls a condition, and Results waits on a latch until a search completes or
 * fails. tearDown shuts down every singleton these tests touch, because they would otherwise keep
 * their state into the next test.
 */
package org.belrito.iris.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.Contact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.belrito.iris.datamodel.ContactItem;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.listeners.DirectorySearchCallback;
import org.belrito.iris.util.AppPreferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import standin.StandInServer;

/** The signed-in user's data from the stand-in: profile and room, directory search, presence, tokens. */
@RunWith(RobolectricTestRunner.class)
public class SessionDataTest {

    private static final String ANNA = "anna.rossi@belrito.com";
    private static final String MARCO = "marco.bianchi@belrito.com";

    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        // The server URL, user name and token go into AppPreferences, which the session and the
        // client read.
        server = StandInServer.start(0);
        AppPreferences.putString("uServerAdd", server.getUrl());
        AppPreferences.putString("uName", ANNA);
        AppPreferences.putString("uToken", server.issueToken(ANNA, 3600));
    }

    @After
    public void tearDown() {
        server.stop();
        ServerClient.getInstance().shutdown();
        ConnectionManager.getInstance().disconnect();
        PresenceManager.getInstance().stop();
        UserSession.getInstance().reset();
    }

    /** Waits up to 10 s for the condition, running the main looper meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s. The last assertTrue makes the test fail with a message when the
        // condition is still false at that point.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The callbacks of one search. */
    private static class Results implements DirectorySearchCallback {
        /**
         * Counted down on completion or on failure, so a search that fails does not block the
         * waiting thread until the timeout.
         */
        final CountDownLatch done = new CountDownLatch(1);
        ArrayList<Contact> stored;
        ArrayList<Contact> found;
        /**
         * Stays -1 until onSearchUpdated is called at least once.
         */
        int total = -1;
        XsiException failure;

        @Override
        public void onDbSearchCompleted(ArrayList<Contact> contacts, String query) {
            stored = contacts;
        }

        @Override
        public void onSearchUpdated(ArrayList<Contact> contacts, String query, DirectoryType source, int totalCount) {
            found = contacts;
            total = totalCount;
        }

        @Override
        public void onSearchCompleted(ArrayList<Contact> contacts, String query) {
            done.countDown();
        }

        @Override
        public void onSearchFailed(XsiException e) {
            failure = e;
            done.countDown();
        }

        /**
         * Blocks for up to 10 s. It returns this, so one line can start the search and read its
         * results.
         */
        Results search(String query) throws InterruptedException {
            ConnectionManager.getInstance().search(query, this);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void profileRoomAndDirectorySearch() throws Exception {
        ConnectionManager connection = ConnectionManager.getInstance();
        assertTrue(UserSession.getInstance().loadUserProfile());
        assertEquals("Rossi", UserSession.getInstance().getUserProfile().getLastName());
        // The conference number arrives later than the profile, so the test polls for it.
        await(() -> "+390612340100".equals(connection.getConferenceInfo().getNumber()));
        assertEquals("anna.rossi-room@rooms.belrito.com", connection.getOwnContactInfo().getRoomAddress());
        // the member of her group is stored too
        await(() -> connection.getContactByUserId(MARCO) != null);

        Results marco = new Results().search("bianchi");
        // Only one directory entry matches "bianchi".
        assertEquals(1, marco.total);
        assertEquals("Marco Bianchi", ((ContactItem) marco.found.get(0)).getName());
        assertEquals("marco.bianchi@im.belrito.com", marco.found.get(0).getChatId());

        // The user is stored and in the directory: one row, the self contact, in both lists.
        Results anna = new Results().search("ross");
        // The own user is found both in the database and in the directory, and both lists hold the
        // one self-contact instance, not two copies.
        assertSame(connection.getSelfContact(), anna.stored.get(0));
        assertSame(connection.getSelfContact(), anna.found.get(0));
        // The stored contacts are the self contact plus the group member, which makes 2.
        assertEquals(2, connection.getContactCount());

        // The number with spaces still finds MARCO.
        assertEquals(MARCO, UserSession.getInstance().searchContact("+39 06 1234 0002").getUserId());
        assertNull(UserSession.getInstance().searchContact("nobody"));

        // Once the stored token is replaced with an invalid one, the search ends through
        // onSearchFailed.
        AppPreferences.putString("uToken", "expired");
        assertNotNull(new Results().search("ross").failure);
    }

    @Test
    public void presenceRoundTrip() throws Exception {
        final boolean[] done = {false};
        // onFailure does nothing, so a failed request shows up only as the await below timing out.
        PresenceManager.getInstance().setPresence("busy", "In a meeting", new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                done[0] = true;
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
            }
        });
        await(() -> done[0]);
        assertEquals("busy", PresenceManager.getInstance().getPresence(ANNA).getState());
        assertEquals("In a meeting", PresenceManager.getInstance().getPresence(ANNA).getNote());
    }

    @Test
    public void loginTokenAndPullCall() throws Exception {
        // blockingFirst waits for the first token emitted. That token must map back to ANNA on the
        // server and be stored in AppPreferences.
        String token = UserSession.getInstance().fetchLoginToken().blockingFirst();
        assertEquals(ANNA, server.userForToken(token));
        assertEquals(token, AppPreferences.getToken());

        // No call exists yet, so the pull-call details are null.
        assertNull(UserSession.getInstance().fetchPullCallInfo().blockingFirst().getPullCallDetails());
        XsiClient.putService(server.getUrl(), ANNA, token, "calls",
                "<Calls><call><remoteParty><address>tel:+390612340002</address></remoteParty></call></Calls>");
        // The number is taken from the tel: address of the remote party in the calls document that
        // was stored just before.
        assertEquals("+390612340002", UserSession.getInstance().fetchPullCallInfo().blockingFirst().getPullCallDetails().getNumber());
    }
}
