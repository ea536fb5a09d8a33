/*
 * Getter-only holder of the user's server configuration: deployment model, feature flags, links,
 * the SIP user name, service and parameter lists, and the app version on offer. It has no setters,
 * and absent values stay at their defaults: false for booleans and null for objects. The password
 * warning is the only value with a fallback, which its getter takes as an argument.
 */
package com.belrito.android.umslibrary.model;

import java.util.List;

/**
 * The configuration the UMS server gives the signed-in user.
 */
public class ConfigDetailsBean {

    private DeploymentModel deploymentModel;
    /**
     * An Integer rather than an int, so a missing value stays null and its getter can tell it
     * apart from 0.
     */
    private Integer passwordExpiryWarnBeforeDays;
    private boolean dialpadDisplayEnabled;
    private LinkBean linkBean;
    private boolean phoneNumberEnabled;
    private boolean previewUrlSchemeNumberToDialInDialPad;
    private boolean callPullEnabled;
    private String sipUsername;
    private String webCallSettingsUrl;
    /**
     * Null, not an empty list, when never filled.
     */
    private List<ServiceSettings> services;
    private List<CallSettingParameter> parameters;
    private String webexUrl;
    private String latestVersion;

    public DeploymentModel getDeploymentModel() {
        return deploymentModel;
    }

    /** Days before the password expires at which to warn, or defaultDays when not configured. */
    public int getPasswordExpiryWarnBeforeDays(int defaultDays) {
        // Unset with defaultDays 7 gives 7; a configured 0 gives 0, not the default.
        return passwordExpiryWarnBeforeDays != null ? passwordExpiryWarnBeforeDays : defaultDays;
    }

    public boolean isDialpadDisplayEnabled() {
        return dialpadDisplayEnabled;
    }

    public LinkBean getLinkBean() {
        return linkBean;
    }

    public boolean isPhoneNumberEnabled() {
        return phoneNumberEnabled;
    }

    /** A number from a deep link goes into the dial pad instead of being dialled. */
    public boolean getPreviewUrlSchemeNumberToDialInDialPad() {
        return previewUrlSchemeNumberToDialInDialPad;
    }

    public boolean isCallPullEnabled() {
        return callPullEnabled;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    public String getWebCallSettingsUrl() {
        return webCallSettingsUrl;
    }

    public List<ServiceSettings> getServices() {
        return services;
    }

    public List<CallSettingParameter> getParameters() {
        return parameters;
    }

    /** The web meeting URL the user meets in instead of an own room; null when there is none. */
    public String getWebexUrl() {
        return webexUrl;
    }

    /** The newest version of the app the server offers, null when it names none. */
    public String getLatestVersion() {
        return latestVersion;
    }
}
