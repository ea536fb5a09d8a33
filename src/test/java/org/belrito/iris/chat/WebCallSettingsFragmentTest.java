/*
 * Opens WebCallSettingsFragment in a CommonDialogFragment's child frame and reads, through
 * Robolectric's ShadowWebView, the HTML the fragment loads with loadDataWithBaseURL. setUp signs
 * in through ScreenHost, loads the user profile and reinitializes ServerClient, then starts a
 * loopback HttpServer that answers with the status named by the request path. Each test either
 * lets the page load from the local server, or uses reflection to point the configured settings
 * URL at the status server, then checks the page for the expected text. tearDown stops the status
 * server before the host and resets ServerClient and UserSession, which are shared singletons.
 */
package org.belrito.iris.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.sun.net.httpserver.HttpServer;

import it.vodafone.android.smart.business.communication.R;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.UserSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web call settings page, shown in a dialog's pane for Anna: the stand-in's page after the
 * token POST and its redirect, and the error page for the answers and states that stop it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCallSettingsFragmentTest {

    private ScreenHost host;
    /** Answers any path "/<status>" with that status; 302 points to another host. */
    private HttpServer statusServer;
    /**
     * Counts requests per path, so a test can check how often a URL was fetched and that a
     * redirect target never was; it is concurrent because the handler runs on the server's own
     * thread.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /**
     * Set by open, so a test can pass the real WebView into the client's callbacks.
     */
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        // The profile and the client are loaded only after ScreenHost has stored the server URL
        // and token.
        UserSession.getInstance().loadUserProfile();
        ServerClient.getInstance().reinitialize();
        // Port 0 on the loopback address lets the system choose a free port, which is read back
        // through getAddress.
        statusServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        statusServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            // A path such as /404 is answered with status 404; a path that is not a number makes
            // parseInt throw inside the handler.
            int status = Integer.parseInt(path.substring(1));
            exchange.getResponseHeaders().set("Location", "http://localhost:" + statusServer.getAddress().getPort() + "/200");
            // A length of -1 means no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        statusServer.start();
    }

    @After
    public void tearDown() {
        statusServer.stop(0);
        host.close();
        ServerClient.getInstance().shutdown();
        UserSession.getInstance().reset();
    }

    private ShadowWebView open() {
        CommonDialogFragment dialog = host.show(new CommonDialogFragment(), null);
        WebCallSettingsFragment page = new WebCallSettingsFragment();
        // The page goes into the dialog's child fragment manager under content_frame, and
        // commitNow makes its view available at once.
        dialog.getChildFragmentManager().beginTransaction().add(R.id.content_frame, page).commitNow();
        webView = page.requireView().findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        // Waits for the first loadDataWithBaseURL, whether it loads the settings page or the error
        // page.
        ScreenHost.await(() -> web.getLastLoadDataWithBaseURL() != null);
        return web;
    }

    private String errorPage(String url) throws Exception {
        // The field on ServerClient's config object is overwritten by reflection, so the next open
        // requests this URL instead.
        Field field = ConfigDetailsBean.class.getDeclaredField("webCallSettingsUrl");
        field.setAccessible(true);
        field.set(ServerClient.getInstance().getConfigDetails(), url);
        return open().getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void pageLoadsAfterTheTokenPostAndTheRedirect() {
        ShadowWebView web = open();
        // The base URL is the page's address on the local server, reached after the token POST and
        // the redirect.
        assertEquals(host.server.getUrl() + "/ums/callsettings/page", web.getLastLoadDataWithBaseURL().baseUrl);
        String html = web.getLastLoadDataWithBaseURL().data;
        // The HTML is passed as the assertion message, so a failure prints the page.
        assertTrue(html, html.contains("<h1>Anna Rossi</h1>") && html.contains("<li>Anywhere</li>") && !html.contains("Remote Office"));

        // an image of the page that times out leaves the page
        web.getWebViewClient().onPageStarted(webView, webView.getUrl(), null);
        // isForMainFrame false marks this as a sub-resource request, with ERROR_TIMEOUT as the
        // error code; the data is then compared with the HTML captured before.
        web.getWebViewClient().onReceivedError(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(host.server.getUrl() + "/ums/callsettings/logo.png"); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
            @Override public CharSequence getDescription() { return "timeout"; }
        });
        assertEquals(html, web.getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void withoutNetworkTheErrorPageShows() {
        // A null active network makes the connectivity service report no connection before the
        // page opens.
        shadowOf((ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The token is read before opening and compared afterwards, so showing the offline error
        // must leave the session token unchanged.
        String token = UserSession.getInstance().getToken();
        assertTrue(open().getLastLoadDataWithBaseURL().data.contains(host.activity.getString(R.string.hub_not_reachable_error,
                host.activity.getString(R.string.call_settings))));
        assertEquals(token, UserSession.getInstance().getToken());
    }

    @Test
    public void refusalsAndFailuresShowTheErrorPage() throws Exception {
        String base = "http://127.0.0.1:" + statusServer.getAddress().getPort();
        String unreachable = host.activity.getString(R.string.hub_not_reachable_error, host.activity.getString(R.string.call_settings));
        assertTrue(errorPage(base + "/401").contains("Unauthorized"));
        // Besides showing Unauthorized, the 401 URL must reach the status server exactly twice.
        assertEquals(2, (int) requests.get("/401"));
        // Both 404 and 503 must show hub_not_reachable_error formatted with the call_settings
        // name.
        assertTrue(errorPage(base + "/404").contains(unreachable));
        assertTrue(errorPage(base + "/503").contains(unreachable));
        // A redirect to another host is not followed: the error page shows the redirect.
        String redirect = errorPage(base + "/302");
        assertTrue(redirect, redirect.contains("Redirect"));
        assertNull(requests.get("/200"));
    }
}
