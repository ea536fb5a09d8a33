package org.belrito.iris.listener;

/**
 * Answer of the device location settings check.
 */
public interface LocationSettingsListener {

    /**
     * Called with true when device location is enabled, or the user has just enabled it.
     */
    void onLocationSettingsResult(boolean enabled);
}
