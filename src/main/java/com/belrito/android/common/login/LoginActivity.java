/*
 * Sign-in screen flow. onCreate binds the views, applies branding and shows the message of the
 * starting intent. onClick checks the fields, disables the button and starts the login through
 * LoginManager. The callback arrives on a worker thread and is moved to the UI thread. There,
 * success stores the login in AppPreferences and starts the home screen, while failure enables the
 * button again with a message chosen by network state. onNewIntent reuses the running screen for a
 * new intent.
 */
package com.belrito.android.common.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.common.session.LoginCallback;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.common.util.DeviceUtils;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.BrandingUtils;

/**
 * The login screen: user name, password and sign-in, in the app's branding. Signs in through
 * LoginManager against the server of the app's settings, stores the login for the home screen and
 * opens it. ACTION_LOGIN shows the plain screen, ACTION_LOGIN_FAILED the message it brings.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * These actions are read by showIntent; any other action leaves the message view as it is.
	 */
	public static final String ACTION_LOGIN = "com.belrito.android.common.login.LoginActivity.ACTION_LOGIN";
	public static final String ACTION_LOGIN_FAILED = "com.belrito.android.common.login.LoginActivity.ACTION_LOGIN_FAILED";
	/**
	 * Key of the failure text carried by an ACTION_LOGIN_FAILED intent; a missing extra clears the
	 * message.
	 */
	public static final String EXTRA_LOGIN_FAILED_ERROR_MESSAGE = "com.belrito.android.common.login.LoginActivity.EXTRA_LOGIN_FAILED_ERROR_MESSAGE";
	/** The "uTokenType" of a token from the XSI server's login. */
	public static final int TOKEN_TYPE_XSI = 1;

	private EditText userNameView;
	private EditText passwordView;
	private Button signInButton;
	private TextView messageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		userNameView = findViewById(R.id.login_user_name);
		passwordView = findViewById(R.id.login_password);
		signInButton = findViewById(R.id.login_sign_in);
		messageView = findViewById(R.id.login_message);
		BrandingUtils.applyEditTextBranding(userNameView);
		BrandingUtils.applyEditTextBranding(passwordView);
		BrandingUtils.applyLoginButtonStyle(this, signInButton);
		signInButton.setOnClickListener(this);
		showIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first so that later getIntent calls return the new intent, not the one
		// the activity was created with.
		setIntent(intent);
		showIntent(intent);
	}

	private void showIntent(Intent intent) {
		if (ACTION_LOGIN_FAILED.equals(intent.getAction())) {
			messageView.setText(intent.getStringExtra(EXTRA_LOGIN_FAILED_ERROR_MESSAGE));
		}
	}

	/** Sign-in: both fields are required; the typed user becomes this device's login user. */
	@Override
	public void onClick(View view) {
		// Only the user name is trimmed; the password is taken exactly as typed, spaces included.
		final String userName = userNameView.getText().toString().trim();
		final String password = passwordView.getText().toString();

		// Each check returns at the first empty field, so only one error shows at a time: with
		// both fields empty only the user name is marked.
		if (TextUtils.isEmpty(userName)) {
			userNameView.setError(getString(R.string.login_field_required));
			return;
		}

		if (TextUtils.isEmpty(password)) {
			passwordView.setError(getString(R.string.login_field_required));
			return;
		}

		// The button stays disabled until the callback answers, so a second tap cannot start a
		// second login. onSignInFailed enables it again, and success finishes the screen.
		signInButton.setEnabled(false);
		messageView.setText(R.string.login_signing_in);
		// The user is saved on the device before the result is known, so it stays stored even when
		// the login fails.
		DeviceUtils.saveLoginUser(this, userName);
		LoginManager.getInstance().setLoginUser(userName);
		LoginManager.getInstance().setPassword(password);
		// The server address is read from the app's settings at the moment of the tap.
		LoginManager.getInstance().performLogin(AppPreferences.getServerAddress(this), password, false, new LoginCallback() {
			@Override
			public void onSuccess(final String token, final long expires) {
				// The callback runs on the login's worker thread, so view work is posted to the UI
				// thread.
				runOnUiThread(() -> onSignedIn(userName, password, token, expires));
			}

			@Override
			public void onFailure() {
				runOnUiThread(() -> onSignInFailed());
			}
		});
	}

	private void onSignedIn(String userName, String password, String token, long expires) {
		// These keys hold the login for the home screen; uTokenExpiration is in epoch seconds, as
		// LoginCallback gives it.
		AppPreferences.putString("uName", userName);
		AppPreferences.putString("uPassword", password);
		AppPreferences.putInt("uTokenType", TOKEN_TYPE_XSI);
		AppPreferences.putString("uToken", token);
		AppPreferences.putLong("uTokenExpiration", expires);
		// By name: the home screen belongs to the app, not to this library.
		Intent home = new Intent().setClassName(this, "org.belrito.iris.activity.HomeScreenActivity");
		// Set to true on every successful sign-in from this screen.
		home.putExtra("launch_login", true);
		startActivity(home);
		// finish takes the login screen off the back stack, so going back from the home screen
		// does not return here.
		finish();
	}

	private void onSignInFailed() {
		signInButton.setEnabled(true);
		// With no network the message is the no-network text; any other failure gets the generic
		// failure text.
		messageView.setText(LoginManager.getInstance().hasNetwork() ? R.string.login_failed : R.string.login_no_network);
	}
}
