/*
 * Shared web-page handling for screens built on the fragment_uc_one_hub layout. A subclass calls
 * bindWebView(View, String) from onViewCreated, which wires the WebView to a PageClient whose
 * main-frame errors switch to the unreachable message, and then loads through loadPage. loadPage
 * and onNetworkStateChanged share the offline flag: a load tried without network sets it, and the
 * next connected push clears it and calls the subclass's reload. The static bindWebView and
 * PageClient take no subclass, so they also serve other fragments.
 */
package org.belrito.iris.chat;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.belrito.android.logging.Logger2;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.manager.ConnectivityChecker;

/**
 * Base of the screens that show a web page (layout fragment_uc_one_hub): the page loads with
 * JavaScript while the progress bar shows, a page that fails, or cannot load without a network,
 * is replaced by the unreachable message, and the activity's network pushes load it again once
 * the network is back.
 */
public abstract class NetworkAwareFragment extends Fragment {

    private static final String TAG = "NetworkAwareFragment";

    protected WebView webView;
    protected ProgressBar progressBar;
    /**
     * Set when a load found no network or a disconnect was pushed; only while it is set does a
     * reconnect trigger reload.
     */
    private boolean offline;

    /** Connectivity change pushed from the activity: a page that went offline loads again. */
    public void onNetworkStateChanged(boolean connected) {
        // A disconnect only marks the flag; the page already shown stays as it is.
        if (!connected) {
            offline = true;
        } else if (offline) {
            offline = false;
            // Without a view the flag is still cleared, so that reconnect leads to no later
            // reload.
            if (getView() != null) {
                reload();
            }
        }
    }

    /** Loads the screen's page again. */
    public abstract void reload();

    /** Binds the web view and progress bar of the screen's view; failures name the page. */
    protected void bindWebView(View view, final String pageName) {
        progressBar = view.findViewById(R.id.progressBar);
        webView = bindWebView(view, new PageClient(this, progressBar) {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures replace the page; a failing image or script inside a
                // page that loaded leaves it shown.
                if (request.isForMainFrame()) {
                    Logger2.e(TAG, pageName + " failed: " + error.getDescription());
                    showUnreachable(pageName);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Status codes from 400 up count as failure, e.g. 404 or 503; lower codes leave
                // the page alone.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                    Logger2.e(TAG, pageName + " failed: HTTP " + response.getStatusCode());
                    showUnreachable(pageName);
                }
            }
        });
    }

    /**
     * Binds the web view of a fragment_uc_one_hub view to the client, with JavaScript and DOM
     * storage on and no file access.
     */
    static WebView bindWebView(View view, WebViewClient client) {
        WebView webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.setWebViewClient(client);
        return webView;
    }

    /**
     * Loads the url, or shows the unreachable message when there is none or no network; true when
     * the page is loading.
     */
    protected boolean loadPage(String url, String pageName) {
        // No network wins over the URL: the flag is set so the next connected push reloads, and
        // the message is shown.
        if (!ConnectivityChecker.getInstance().isNetworkAvailable(requireContext())) {
            offline = true;
        } else if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
            return true;
        }
        showUnreachable(pageName);
        return false;
    }

    /** Replaces the page with the message that it cannot be reached. */
    protected void showUnreachable(String pageName) {
        progressBar.setVisibility(View.GONE);
        // The page name is put into the string resource first and the whole message escaped, so a
        // name with < or & shows as text rather than markup.
        String message = Html.escapeHtml(getString(R.string.hub_not_reachable_error, pageName));
        webView.loadData("<html><body><p>" + message + "</p></body></html>", "text/html", "UTF-8");
    }

    /** Shows the progress bar while a page loads, and opens a link to one of the app's screens. */
    static class PageClient extends WebViewClient {

        private final Fragment fragment;
        private final ProgressBar progressBar;

        PageClient(Fragment fragment, ProgressBar progressBar) {
            this.fragment = fragment;
            this.progressBar = progressBar;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A link to one of the app's screens (a deep link) opens it instead of a page.
            Uri uri = Uri.parse(url);
            // A URL without a host is never taken over. Otherwise the WebView's own load is
            // stopped only when the activity is HomeScreenActivity and handleDeepLink returns
            // true; any false lets the WebView load the URL itself.
            return uri.getHost() != null && fragment.getActivity() instanceof HomeScreenActivity
                    && ((HomeScreenActivity) fragment.getActivity()).handleDeepLink(uri, view);
        }
    }
}
