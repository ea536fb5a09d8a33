package com.belrito.android.common.session;

/**
 * Result of LoginManager.performLogin, called on the login's worker thread.
 */
public interface LoginCallback {

	/** The token is valid: the given one, or a new one from the server; expires in epoch seconds. */
	void onSuccess(String token, long expires);

	/** The token was not valid and no new one could be had. */
	void onFailure();
}
