/*
 * Read-only model of where the app lands: one of four target screens, and the link of the page to
 * load when that screen is a web view. Both values may be null, and nothing in this class sets
 * them.
 */
package com.belrito.android.umslibrary.model;

/**
 * How the server deploys the app: which screen it lands on.
 */
public class DeploymentModel {

    /** The screens the app can land on. */
    public enum TargetType {
        MESSAGING,
        WEB_VIEW,
        RECENT_CALLS,
        DIAL_PAD
    }

    private TargetType landingPage;
    private LinkBean.Link landingPageLink;

    /** The landing screen; null when the server names none. */
    public TargetType getLandingPage() {
        return landingPage;
    }

    /** The link of the landing web page; null when there is none. */
    public LinkBean.Link getLandingPageLink() {
        return landingPageLink;
    }
}
