/*
 * Loads one landing link into the shared web view. reload reads the link's URL; when it has %(
 * placeholders and the activity is HomeScreenActivity, the activity fills them and calls
 * loadUrlParams back, otherwise the URL goes straight to loadUrlParams. loadUrlParams sets
 * pageLoaded from loadPage's result, and reload does nothing while it is true, so the page loads
 * once per view unless setPageLoaded clears the flag. Network returns and screen switches both go
 * through reload.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.model.LinkBean;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The landing web page of a WEB_VIEW deployment: the config's landing-page link, loaded once
 * with its placeholders filled in, and again when asked to or when it could not load.
 */
public class PrimaryWebFragment extends NetworkAwareFragment {

    public static final String TAG = "PrimaryWebFragment";

    private LinkBean.Link link;
    /** The link URL (with its placeholders) of the page loaded, null before the first load. */
    private String loadedUrl;
    /**
     * True once loadPage began a load; the guard that makes reload a no-op.
     */
    private boolean pageLoaded;
    private boolean showHome;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uc_one_hub, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindWebView(view, getString(R.string.app_name));
        // Cleared here because the fragment instance can outlive its view, while the new WebView
        // starts empty.
        pageLoaded = false;
        reload();
    }

    /** The URL of the link the page was loaded from. */
    public String getLoadedUrl() {
        return loadedUrl;
    }

    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }

    /** A new landing-page link; reload shows it. */
    public void setLink(LinkBean.Link link) {
        // Only stores the link; nothing loads until reload runs with pageLoaded false.
        this.link = link;
    }

    /** Takes the link's new settings without loading the page again. */
    public void updateLink(LinkBean.Link link) {
        this.link = link;
    }

    /** Whether the page opens at its home: the pages seen before are forgotten on each load. */
    public void setShowHome(boolean showHome) {
        this.showHome = showHome;
    }

    /** Loads the landing page unless it is loaded already. */
    @Override
    public void reload() {
        // Without a web view, i.e. before onViewCreated, or with the page loaded, nothing happens.
        if (webView == null || pageLoaded) {
            return;
        }
        // loadedUrl keeps the raw URL with its placeholders, not the filled-in one later passed to
        // loadUrlParams.
        loadedUrl = (link != null) ? link.getUrl() : null;
        Logger2.d(TAG, "Loading the landing page");
        if (loadedUrl != null && loadedUrl.contains("%(") && getActivity() instanceof HomeScreenActivity) {
            // The activity fills in the placeholders and hands the URL back to loadUrlParams.
            ((HomeScreenActivity) getActivity()).fetchContactForLink(link, false, false);
        } else {
            loadUrlParams(loadedUrl);
        }
    }

    /** Loads the link's URL with its placeholders filled in. */
    public void loadUrlParams(String urlParams) {
        if (webView == null) {
            return;
        }
        // A failed load (no network or no URL) leaves pageLoaded false, so the next reload or
        // screen switch tries again.
        pageLoaded = loadPage(urlParams, getString(R.string.app_name));
        if (showHome) {
            // With showHome set, earlier pages are dropped from the back history on each load.
            webView.clearHistory();
        }
    }

    /**
     * The screen came back to the front: 101 as the only screen of a web deployment, 100 when the
     * app's services resume. A page that did not load is loaded now.
     */
    public void onScreenSwitch(int reason) {
        Logger2.d(TAG, "Screen switch " + reason);
        reload();
    }

    /** The landing page itself is shown, with no page of its own to go back to. */
    public boolean isLandingPage() {
        // False also when there is no web view.
        return webView != null && !webView.canGoBack();
    }
}
