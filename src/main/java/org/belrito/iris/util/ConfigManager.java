/*
 * Puts the call library's controller and UC configuration, the login manager's config and the
 * branding back to defaults in one static call for session teardown.
 */
package org.belrito.iris.util;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.common.session.LoginManager;

import java.util.HashMap;

/**
 * The configuration the session was given beside the downloaded config, which ServerClient keeps:
 * the call library's configuration and the branding.
 */
public class ConfigManager {

    private ConfigManager() {
    }

    /**
     * Session teardown: the call library and the branding go back to their defaults, and the
     * downloaded logo goes, so that the next user's is downloaded.
     */
    public static void reset() {
        CallController controller = CallController.getInstance();
        controller.setVideoEnabled(false);
        controller.setUvsAudioEnabled(false);
        controller.setUvsVideoEnabled(false);
        controller.setTabletSpecific(false);
        controller.setFunctionChat(false);
        controller.setMyRoomInfoData(null);
        // The UC configuration is reached through the controller, so these flags are cleared on
        // the configuration CallController holds.
        UCConfiguration configuration = controller.getUCConfiguration();
        configuration.setUcEnabled(false);
        configuration.setUvsEnabled(false);
        configuration.setMeetingInviteEnabled(false);
        configuration.setGuestJoinLink(null);
        LoginManager.getInstance().setConfig(null);
        BrandingUtils.setBranding(null);
        BrandingUtils.clearColorOverrides();
        // Text overrides get an empty map here, while the branding itself is set to null.
        BrandingUtils.setTextOverrides(new HashMap<>());
        // The logo file is located through the application context from AppUtils, so that context
        // must be available when reset runs.
        BrandingUtils.deleteLogoFile(AppUtils.getAppContext());
    }
}
