package com.belrito.android.common.session;

/**
 * A handler of the session's screens, attached to an activity through SessionProvider.attach.
 */
public interface ScreenHandler {
}
