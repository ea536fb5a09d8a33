/*
 * Runs FastLoginHelper.login against a fresh StandInServer and checks the statuses it emits and
 * the state it leaves behind. setUp points the uServerAdd preference at the server before any
 * login. The login helper drives the asynchronous result to its end by idling the main looper.
 * tearDown clears the client, config, session and signed-in flag, which are static, so no test
 * sees another's sign-in.
 */
package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.UserSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FastLoginHelperTest {

    private static final String ANNA = "anna.rossi@belrito.com";

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free loopback port, so each test gets its own server with state freshly
        // read from users.json.
        server = StandInServer.start(0);
        AppPreferences.putString("uServerAdd", server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        // Stopping the server alone would leave the singleton client, the config and the session
        // from this test in place for the next one in the same JVM.
        ServerClient.getInstance().shutdown();
        ConfigManager.reset();
        UserSession.getInstance().reset();
        AppState.signedIn.set(false);
    }

    /** The statuses the login emits, once it has ended (main looper run meanwhile). */
    private List<Object> login(String password) throws InterruptedException {
        final List<Object> results = new ArrayList<>();
        // Values, an error and completion all land in one list, with the completion shown as the
        // marker "done", so one equality check covers the whole sequence.
        FastLoginHelper.login(context, ANNA, password, -1).subscribe(results::add, results::add, () -> results.add("done"));
        // The 10-second deadline bounds the wait. On timeout the partial list is returned, and the
        // assertion fails showing what arrived.
        long end = System.currentTimeMillis() + 10000;
        while (!results.contains("done") && results.stream().noneMatch(Throwable.class::isInstance)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Robolectric holds work posted to the main looper until it is idled, so callbacks
            // that emit on the main thread would never run without this.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results;
    }

    @Test
    public void savedPasswordSignsInAndDownloadsTheConfig() throws Exception {
        // A status of 100 followed by completion, and a token the server maps back to ANNA, show
        // that the saved token is a live one the server issued.
        assertEquals(List.of(100, "done"), login("Anna-2026"));
        assertEquals(ANNA, server.userForToken(AppPreferences.getToken()));
        assertNotNull(ServerClient.getInstance().getConfigDetails());
        assertTrue(AppState.signedIn.get());
    }

    @Test
    public void refusedCredentialsGive102() throws Exception {
        // The server refuses this password, so the emissions are 102 and then completion, not an
        // error, and the signed-in flag stays false.
        assertEquals(List.of(102, "done"), login("Marco-2026"));
        assertFalse(AppState.signedIn.get());
    }
}
