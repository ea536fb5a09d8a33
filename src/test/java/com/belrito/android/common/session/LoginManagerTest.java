/*
 * Tests the login singleton against a local test server. It covers keeping or exchanging a token,
 * signing in with a password, the display and login names drawn from stored and session values,
 * and the intents it sends to the login screen. Each login call is asynchronous: the Result
 * callback counts down a latch on success or on failure, and the test waits up to ten seconds. A
 * result whose token is still null therefore means failure.
 */
package com.belrito.android.common.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.util.DeviceUtils;

import it.vodafone.android.smart.business.communication.R;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

	private static final String ANNA = "anna.rossi@belrito.com";

	private final LoginManager manager = LoginManager.getInstance();
	private final Context context = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private String serverUrl;

	/** The stand-in is the app's server; Anna is the login user stored on the device. */
	@Before
	public void setUp() throws IOException {
		server = StandInServer.start(0);
		AppPreferences.putString("uServerAdd", server.getUrl());
		// The URL is read back through the app's own getter instead of being taken from the server
		// directly.
		serverUrl = AppPreferences.getServerAddress(context);
		// The stored login user is what the name tests expect as the fallback.
		DeviceUtils.saveLoginUser(context, ANNA);
	}

	@After
	public void tearDown() {
		server.stop();
		UserSession.getInstance().reset();
	}

	/** A LoginCallback that the test waits for. */
	private static class Result implements LoginCallback {
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * token and expires stay null and 0 on failure, and that is how the failure tests detect
		 * it.
		 */
		String token;
		long expires;

		@Override
		public void onSuccess(String token, long expires) {
			this.token = token;
			this.expires = expires;
			done.countDown();
		}

		@Override
		public void onFailure() {
			done.countDown();
		}

		Result await() throws InterruptedException {
			// Fails the test if neither callback has arrived within ten seconds.
			assertTrue(done.await(10, TimeUnit.SECONDS));
			return this;
		}
	}

	private Result login(String url, String token, boolean noRetries) throws InterruptedException {
		Result result = new Result();
		manager.performLogin(url, token, noRetries, result);
		return result.await();
	}

	private static long now() {
		// Seconds, the unit of the token's suffix and of the expiry passed to onSuccess.
		return System.currentTimeMillis() / 1000;
	}

	@Test
	public void stillValidTokenIsKeptWithoutAskingAServer() throws Exception {
		// The token ends in a dot and an expiry one hour ahead. With a null URL any request fails,
		// so getting the same token back shows it was kept without a server.
		String token = "0123456789abcdef." + (now() + 3600);
		// no server address at all: any request would fail
		Result result = login(null, token, false);
		assertEquals(token, result.token);
		// The delta of 5 allows for seconds passing between building the token and the assert.
		assertEquals(now() + 3600, result.expires, 5);
	}

	@Test
	public void expiredTokenIsExchangedForANewOne() throws Exception {
		// A negative lifetime gives a token that has already expired.
		String expired = server.issueToken(ANNA, -60);
		Result result = login(serverUrl, expired, false);
		assertNotEquals(expired, result.token);
		assertEquals(ANNA, server.userForToken(result.token));
		assertTrue(result.expires > now());
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		// The second argument carries a wrong password here, and the failure leaves the token
		// null.
		assertNull(login(serverUrl, "Marco-2026", false).token);
	}

	@Test
	public void noRetriesFailsOnAnExpiredToken() throws Exception {
		// With noRetries true, the expired token is not exchanged and the call fails.
		assertNull(login(serverUrl, server.issueToken(ANNA, -60), true).token);
	}

	@Test
	public void loginWithCallbackSignsInWithThePassword() throws Exception {
		Result result = new Result();
		manager.loginWithCallback(serverUrl, "Anna-2026", result);
		assertEquals(ANNA, server.userForToken(result.await().token));
	}

	@Test
	public void displayNameFallsBackToTheStoredLoginUser() {
		manager.setDisplayName("Anna Rossi");
		assertEquals("Anna Rossi", manager.getDisplayName());
		// An empty display name falls back to the stored login user. With none stored it falls
		// back to the empty string, not null.
		manager.setDisplayName("");
		assertEquals(ANNA, manager.getDisplayName());
		DeviceUtils.saveLoginUser(context, null);
		assertEquals("", manager.getDisplayName());
	}

	@Test
	public void loginNameIsTheStoredLoginUserElseTheSessionsElseEmpty() {
		manager.setPassword("Anna-2026");
		// The stored login user takes precedence over anything held in the session.
		assertEquals(ANNA, manager.getLoginName());
		DeviceUtils.saveLoginUser(context, null);
		// The session's login user shows only once the stored one is cleared, and null there gives
		// the empty string.
		manager.setLoginUser("marco.bianchi@belrito.com");
		assertEquals("marco.bianchi@belrito.com", manager.getLoginName());
		manager.setLoginUser(null);
		assertEquals("", manager.getLoginName());
	}

	@Test
	public void startLoginActivityOpensTheLoginScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager.startLoginActivity(activity);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(LoginActivity.ACTION_LOGIN, intent.getAction());
	}

	@Test
	public void showLoginFailedShowsTheMessageOnTheLoginScreen() {
		manager.showLoginFailed("Password expired");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.ACTION_LOGIN_FAILED, intent.getAction());
		// The screen is started from the application context, hence FLAG_ACTIVITY_NEW_TASK. The
		// message travels in the intent, and a screen built from that intent shows it.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		assertEquals("Password expired", ((TextView) screen.findViewById(R.id.login_message)).getText().toString());
	}
}
