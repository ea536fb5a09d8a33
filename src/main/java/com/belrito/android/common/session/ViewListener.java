package com.belrito.android.common.session;

/**
 * A view that listens to the session, registered through SessionProvider.setListener.
 */
public interface ViewListener {
}
