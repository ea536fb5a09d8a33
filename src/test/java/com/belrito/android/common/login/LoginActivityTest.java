/*
 * Robolectric tests of the login screen against a local test server. Each test types into the user
 * name and password fields and clicks sign in, then idles the main looper until an answer comes. A
 * good sign-in must open the home screen and finish the login screen. It must also store the
 * token, the expiry, the user name, the password and the token type. A wrong password or an empty
 * field must store nothing and leave the screen open.
 */
package com.belrito.android.common.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.xsilibrary.model.XsiResponse;

import it.vodafone.android.smart.business.communication.R;

import java.io.IOException;

import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private static final String ANNA = "anna.rossi@belrito.com";

	private StandInServer server;
	private LoginActivity activity;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the server take any free port. Its URL goes into the server-address
		// preference before the activity is built.
		server = StandInServer.start(0);
		AppPreferences.putString("uServerAdd", server.getUrl());
		activity = Robolectric.buildActivity(LoginActivity.class, new Intent(LoginActivity.ACTION_LOGIN)).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
		// The session is a singleton, so resetting it keeps a signed-in state from carrying into
		// the next test.
		UserSession.getInstance().reset();
	}

	private void signIn(String userName, String password) {
		((EditText) activity.findViewById(R.id.login_user_name)).setText(userName);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		activity.findViewById(R.id.login_sign_in).performClick();
	}

	/** Runs the main looper until the sign-in has answered (the button is enabled again or the screen closes). */
	private void awaitAnswer() throws InterruptedException {
		// The loop stops when the screen finishes, when the button is enabled again, or after ten
		// seconds. Idling the main looper on each pass lets posted results run. A timeout returns
		// without failing, so the asserts that follow are what report it.
		long end = System.currentTimeMillis() + 10000;
		while (!activity.isFinishing() && !activity.findViewById(R.id.login_sign_in).isEnabled() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String message() {
		return ((TextView) activity.findViewById(R.id.login_message)).getText().toString();
	}

	@Test
	public void signsInAndOpensTheHomeScreen() throws Exception {
		// the button in the branding's colours
		assertEquals(activity.getColor(R.color.PrimaryButtonReverse),
				((TextView) activity.findViewById(R.id.login_sign_in)).getTextColors().getDefaultColor());
		signIn(ANNA, "Anna-2026");
		awaitAnswer();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.belrito.iris.activity.HomeScreenActivity", home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("launch_login", false));
		assertTrue(activity.isFinishing());
		String token = AppPreferences.getToken();
		assertEquals(ANNA, server.userForToken(token));
		// The stored expiry must equal the one XsiResponse reads out of the stored token itself.
		assertEquals(new XsiResponse(token).getExpiry(), (long) AppPreferences.getTokenExpiration());
		assertEquals(ANNA, AppPreferences.getString("uName", null));
		// The password is kept as typed, beside the token.
		assertEquals("Anna-2026", AppPreferences.getSavedPassword());
		assertEquals(LoginActivity.TOKEN_TYPE_XSI, AppPreferences.getInt("uTokenType", -1));
	}

	@Test
	public void wrongPasswordShowsWhyAndStoresNothing() throws Exception {
		signIn(ANNA, "Marco-2026");
		awaitAnswer();
		assertEquals(activity.getString(R.string.login_failed), message());
		// A failed sign-in starts no activity, and no token is written.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(AppPreferences.getToken());
	}

	@Test
	public void emptyFieldIsRefusedOnTheScreen() {
		// An empty password and a user name of only a space are both refused on the screen. Each
		// field gets an error, the button stays enabled and no message line is shown.
		signIn(ANNA, "");
		assertNotNull(((EditText) activity.findViewById(R.id.login_password)).getError());
		signIn(" ", "Anna-2026");
		assertNotNull(((EditText) activity.findViewById(R.id.login_user_name)).getError());
		assertTrue(activity.findViewById(R.id.login_sign_in).isEnabled());
		assertEquals("", message());
	}
}
