/*
 * Shows a call-settings web page in a WebView after logging the user in by POSTing a JSON body to
 * the page URL. onViewCreated calls setupViews, which configures the WebView and calls
 * loadCallSettingsPage; that picks the URL and hands it to loadAuthenticatedPage, which fetches a
 * login token, builds the body with buildParamsJson, posts it with OkHttp off the main thread and
 * loads the returned HTML into the WebView. Same-host redirects are followed through
 * resolveRedirect, and one re-login is allowed through authRetryCount. Failures from the POST or
 * from the WebView client callbacks end in showErrorMessage, which replaces the page with a short
 * HTML message.
 */
package org.belrito.iris.chat;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.model.CallSettingParameter;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ServiceSettings;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import it.vodafone.android.smart.business.communication.R;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.ConnectivityChecker;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosting the call-settings page; it owns the WebView and its progress bar, and it keeps
 * the login state the web callbacks and the OkHttp request share.
 */
public class WebCallSettingsFragment extends ChatBaseFragment {
    public static final String TAG = "WebCallSettingsFragment";
    private View rootView;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * URL of the last page whose load started, set in onPageStarted; the error callbacks compare
     * the failing URL to it, ignoring case, so only failures of the page itself lead to a retry or
     * an error page.
     */
    private String currentUrl;
    /**
     * JSON body for the login POST, rebuilt from each new token inside the flatMap;
     * performAuthRequest sends it, and loadHtmlData loads HTML only while it is non-null.
     */
    private String loginParams;
    /**
     * Counts re-login attempts; every retry path checks for 0 before it increments, and it is only
     * ever incremented, so each fragment instance reloads for authentication at most once and
     * every later auth failure shows the error page.
     */
    private AtomicInteger authRetryCount=new AtomicInteger();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.getInstance().trackScreen("Web Call Settings");
        // The options menu is enabled only on phones; the tablet flag turns it off.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout_* attributes are not resolved
        // against a container.
        rootView = inflater.inflate(R.layout.fragment_uc_one_hub, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupViews already starts the page load; the three init hooks that follow have empty
        // bodies.
        setupViews(view);
        initDefaults();
        initObservers();
        initAnalytics();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setupViews(View view){
        initToolbar();
        setupToolbar(getString(R.string.call_settings), null,null, null, null);
        progressBar = view.findViewById(R.id.progressBar);
        webView = view.findViewById(R.id.webview);
        // The clients must be installed before loadCallSettingsPage, or the first onPageStarted
        // would not set currentUrl.
        configureWebView();
        loadCallSettingsPage();
    }


    private void configureWebView(){
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // File and content URLs are not reachable from the page, while JavaScript and DOM storage
        // stay enabled for the settings app.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // With multiple windows enabled, window.open and target links go through onCreateWindow
        // below instead of replacing this page.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);
        // Hardware layers are used from KitKat on and software layers on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }else{
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks the message as handled, so the WebView does not log it a
                // second time.
                Logger2.debug(TAG, "Webview->Console sourceId:"+consoleMessage.sourceId()+"\nmsg:"+consoleMessage.message()+"\n line:"+consoleMessage.lineNumber());
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // A popup's content goes into a fresh WebView made from the application context
                // and passed back through the transport; this method adds it to no layout.
                WebView newWebView = new WebView(AppUtils.getAppContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger2.debug(TAG, "onPageFinished, URL : " + url);
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger2.debug(TAG, "onPageStarted : " + url);
                // The reference URL for the error callbacks; it changes on every page start,
                // including the error and loaded-HTML pages.
                currentUrl=url;
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Logger2.debug(TAG, "onReceivedSslError");
                // The default WebViewClient behaviour cancels the load, so a page with a
                // certificate error is not shown.
                super.onReceivedSslError(view, handler, error);

            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Logger2.debug(TAG, "onReceivedHttpAuthRequest");
                String currentViewUrl=view.getUrl();
                // Rather than supplying credentials, the whole token-and-POST login is redone
                // once. Example: on the first challenge for the current page the count goes 0→1
                // and the page reloads; a second challenge shows the authentication-failed
                // message.
                if (authRetryCount.get()==0 && currentViewUrl!=null && currentViewUrl.equalsIgnoreCase(currentUrl)) { //request authentication only once on a page
                    authRetryCount.incrementAndGet();
                    loadCallSettingsPage();
                }else{
                    String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed), AppUtils.getAppContext().getString(R.string.call_settings));
                    showErrorMessage(errorMessage);
                }
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
                Logger2.debug(TAG, "onReceivedLoginRequest");
                // Only logged; the default behaviour is kept.
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            // Callback used by releases before M. It checks the WebView's current URL rather than
            // the failing URL, and error codes other than the two groups below cause no action.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger2.debug(TAG, "onReceivedError");
                Logger2.debug(TAG, "Error Code: " + errorCode + " Description: " + description);
                String currentViewUrl=view.getUrl();
                if (currentViewUrl!=null && currentViewUrl.equalsIgnoreCase(currentUrl)) {
                    if (errorCode == WebViewClient.ERROR_AUTHENTICATION || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                        if (authRetryCount.get()==0){
                            authRetryCount.incrementAndGet();
                            loadCallSettingsPage();
                        }else{
                            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed), AppUtils.getAppContext().getString(R.string.call_settings));
                            showErrorMessage(errorMessage);
                        }
                    }else if (errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT) {
                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), AppUtils.getAppContext().getString(R.string.call_settings));
                        showErrorMessage(errorMessage);
                    }
                }else{
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            // HTTP status errors, Lollipop and later. Only a failure of the page itself is
            // handled; failures of its images or scripts go to the default handler.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Logger2.debug(TAG, "onReceivedHttpError");
                if (errorResponse!=null) {
                    Logger2.debug(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
                }
                Uri uri=request.getUrl();
                // Falls back to the WebView's current URL when the request has no URL.
                String errorRequestUrl=(uri!=null)?uri.toString():view.getUrl();
                // A missing response gives 0, which matches no branch below, so nothing is shown.
                int errorCode=(errorResponse!=null)?errorResponse.getStatusCode():0;
                if (errorRequestUrl!=null && errorRequestUrl.equalsIgnoreCase(currentUrl)) {
                    // 401 and 403 take the same single-retry path as the other authentication
                    // callbacks.
                    if (errorCode == 401 || errorCode == 403) {
                        if (authRetryCount.get()==0){ //request authentication only once
                            authRetryCount.incrementAndGet();
                            loadCallSettingsPage();
                        }else{
                            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed), AppUtils.getAppContext().getString(R.string.call_settings));
                            showErrorMessage(errorMessage);
                        }
                    }else if ((errorCode>=500 && errorCode<=599) || errorCode==404) {
                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), AppUtils.getAppContext().getString(R.string.call_settings));
                        showErrorMessage(errorMessage);
                    }
                }else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger2.debug(TAG, "onReceivedError M");
                if (error!=null) {
                    Logger2.debug(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                }
                // The failing request is compared, so a failed image or script of the page does not
                // replace the page.
                String errorRequestUrl=(request.getUrl()!=null)?request.getUrl().toString():view.getUrl();
                // 0 stands for a null error; the WebViewClient error constants are negative, so it
                // matches neither branch and nothing is shown.
                int errorCode=(error!=null)?error.getErrorCode():0;
                if (errorRequestUrl!=null && errorRequestUrl.equalsIgnoreCase(currentUrl)) {
                    if (errorCode == WebViewClient.ERROR_AUTHENTICATION || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                        if (authRetryCount.get()==0){ //request authentication only once
                            authRetryCount.incrementAndGet();
                            loadCallSettingsPage();
                        }else{
                            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed), AppUtils.getAppContext().getString(R.string.call_settings));
                            showErrorMessage(errorMessage);
                        }
                    }else if (errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT) {
                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), AppUtils.getAppContext().getString(R.string.call_settings));
                        showErrorMessage(errorMessage);
                    }
                }else {
                    super.onReceivedError(view, request, error);
                }
            }
        });
    }

    /**
     * Replaces the WebView content with a minimal white page holding the message in one paragraph.
     * Callers include the WebView callbacks, the offline check and showLoadError.
     */
    public void showErrorMessage(String errorMessage) {
        Logger2.debug(TAG, "Hub::log Loading error view with errorMessage (" + errorMessage + " )");
        StringBuilder sb = new StringBuilder();
        sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
        sb.append("\n");
        sb.append("<head>\n");
        sb.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>\n");
        sb.append("<style>\n");
        sb.append("    body { background-color: #FFFFFF; font-family: sans-serif; color:black;}\n");
        sb.append("</style>\n");
        sb.append("</head>\n");
        sb.append("<body>");
        sb.append("<div style=\"text-align:center;margin-top:2px;text-align:left;\">");
        sb.append("<div><p>");
        // The message is inserted as it is; the string resources give it its wording.
        sb.append(errorMessage);
        sb.append("</p>");
        sb.append("</div>");
        // Loaded with no base URL rather than as a data: URL, in which '#' would end the page.
        webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
    }


    /**
     * Shown when a load starts and hidden when a page finishes or a load error is shown.
     */
    private void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    protected void setupToolbarMenu(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener onItemSelectedListener) {
        // The toolbar gets the main menu, then onPrepareOptionsMenu is run on it so item state is
        // applied at once, then the back-arrow icon is set.
        fragment.inflateMenu(toolbar, R.menu.main_menu, onItemSelectedListener);
        onPrepareOptionsMenu(toolbar.getMenu());
        fragment.setNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        // Toolbar clicks are routed through the fragment's normal options-menu handling.
        return onOptionsItemSelected(item);
    }

    @Override
    protected void setNavigationButton(boolean visible, int type, View.OnClickListener navigationListener) {
        // The host activity must be a HomeScreenActivity; any other host fails this cast.
        HomeScreenActivity activity=(HomeScreenActivity) getActivity();
        activity.configureNavigation(visible, navigationListener, R.drawable.action_top_nav_arrow);
    }

    private void loadCallSettingsPage(){
        String callSettingsUrl;
        // A build-time URL from resources is used when AppUtils selects it; otherwise the URL
        // comes from the server configuration.
        if (AppUtils.useLocalWebCallSettingsUrl()) {
            callSettingsUrl = getString(R.string.webCallSettingsUrl);
        } else {
            callSettingsUrl = ServerClient.getInstance().getConfigDetails().getWebCallSettingsUrl();
        }
        loadAuthenticatedPage(callSettingsUrl);
    }

    private void loadAuthenticatedPage(String url){
        // Offline is detected before any token fetch, and the not-reachable page is shown at once.
        if (!ConnectivityChecker.getInstance().isNetworkAvailable(AppUtils.getAppContext())) { // no internet
            Logger2.debug(TAG, "no internet connection");
            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), AppUtils.getAppContext().getString(R.string.call_settings));
            showErrorMessage(errorMessage);
        } else {
            Logger2.debug(TAG, "fetch login token");
            // Shown before the token fetch; it is hidden by onPageFinished or by showLoadError.
            setProgressVisibility(View.VISIBLE);
            // The login token is turned into the POST. An empty token becomes an error carrying
            // the authentication-failed text, which showLoadError then shows as the page.
            Observable<String> authObservable=UserSession.getInstance().fetchLoginToken().flatMap(new Function<String, Observable<String>>() {
                @Override
                public Observable<String> apply(String token) throws Exception {
                    if (!TextUtils.isEmpty(token)) {
                        Logger2.debug(TAG, "Hub::log authenticateHubUser token received");
                        loginParams = buildParamsJson(token);
                        // Observable.create defers the request until the inner stream is
                        // subscribed; an exception thrown inside performAuthRequest reaches
                        // onError through RxJava.
                        return Observable.create(emitter -> performAuthRequest(url,emitter));
                    }else{
                        return Observable.error(new Exception(String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed), AppUtils.getAppContext().getString(R.string.call_settings))));
                    }
                }

                // Posts the login parameters to the page and emits the returned html
                private void performAuthRequest(String pageUrl, ObservableEmitter<String> emitter) throws Exception {
                    // Cookies from the POST go to a cookie jar stored in shared preferences under
                    // the WebView's context.
                    PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(webView.getContext()));
                    // Redirects are not followed automatically, so a 3xx reaches the code below;
                    // there its target is checked by resolveRedirect and the JSON body is posted
                    // again.
                    OkHttpClient okHttpClient = AppUtils.createHttpClientBuilder(ServerClient.getInstance().getHttpConfig())
                            .cookieJar(cookieJar)
                            .followRedirects(false)
                            .build();
                    // The body is loginParams, sent as UTF-8 JSON, with the protocol-version and
                    // user-agent headers taken from resources and AppUtils.
                    Request request = new Request.Builder()
                            .url(pageUrl)
                            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), loginParams))
                            .header("X-BELRITO-PROTOCOL-VERSION", getString(R.string.x_belrito_protocol_version))
                            .header("User-Agent", AppUtils.getUserAgent())
                            .build();
                    try{
                        // A blocking call, which is why the stream is subscribed on a background
                        // looper.
                        Response response = okHttpClient.newCall(request).execute();
                        if (response.isSuccessful()){
                            // The body can be read only once; the HTML is emitted as one value and
                            // the stream completes.
                            emitter.onNext(response.body().string());
                            emitter.onComplete();
                        }else{ //ERROR
                            // Only the status line and headers are read from here on.
                            response.close();
                            String error=response.message();
                            // On the first 401 a new load is started and this stream returns
                            // without emitting, so only the new load's stream shows a page or an
                            // error; a second 401 reports the server's status message.
                            if (response.code()==401){
                                if (authRetryCount.get()==0) { //request authentication only once on a page
                                    authRetryCount.incrementAndGet();
                                    loadCallSettingsPage();
                                    return;
                                } else{
                                    emitter.onError(new Exception(error));
                                    return;
                                }
                            } else if (response.code()==301 || response.code()==302 || response.code()==307 ) { //FOLLOW REDIRECT IF ANY
                                String newLocation=response.header("Location");
                                Logger2.debug(TAG, "URL Redirect "+response.code()+" new location "+newLocation);
                                String redirectUrl=(newLocation!=null)?resolveRedirect(pageUrl, newLocation):null;
                                if (redirectUrl!=null && !redirectUrl.equalsIgnoreCase(pageUrl)) {
                                    loadAuthenticatedPage(redirectUrl);
                                    return;
                                }
                            }else if ((response.code()>=500 && response.code()<=599) || response.code()==404) {
                                error = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error), AppUtils.getAppContext().getString(R.string.call_settings));
                            }
                            emitter.onError(new Exception(error));
                        }
                    }catch (IOException e){
                        Logger2.error(TAG, e.getMessage(), e);
                        emitter.onError(e);
                    }
                }
            });
            // The subscription is made on the looper from AppUtils.getBackgroundLooper rather than
            // on the main thread.
            authObservable = authObservable.subscribeOn(AndroidSchedulers.from(AppUtils.getBackgroundLooper()));
            // The HTML and errors arrive on the main thread, where the WebView must be touched.
            authObservable = authObservable.observeOn(AndroidSchedulers.mainThread());
            authObservable.subscribe(html -> loadHtmlData(url,html), error -> handleLoadError(error));
        }
    }

    // Resolves a redirect location against the requested page; only locations on the same host are followed
    private static String resolveRedirect(String base, String location) {
        // Returns null on any rejection, which the caller treats as "do not follow".
        try {
            URI baseUri = new URI(base);
            // A relative location such as "../x" or "/x" is resolved against the requested page
            // after trimming spaces.
            URI target = baseUri.resolve(location.trim());
            String scheme = target.getScheme();
            String host = target.getHost();
            // The host must match the requested page's host, ignoring case; a location like
            // "//otherhost/x" resolves to another host and is rejected.
            if (scheme == null || host == null || !host.equalsIgnoreCase(baseUri.getHost())) {
                return null;
            }
            // The scheme must equal the original one or be https. Example: http→https is allowed,
            // while an https page redirected to an http location returns null.
            if (!scheme.equalsIgnoreCase(baseUri.getScheme()) && !"https".equalsIgnoreCase(scheme)) {
                return null;
            }
            return target.toString();
        } catch (URISyntaxException | IllegalArgumentException e) {
            // A malformed base URL or location gives null instead of throwing.
            return null;
        }
    }

    /**
     * The page URL is used as both base and history URL, so relative links in the returned HTML
     * resolve against the settings page.
     */
    private void  loadHtmlData(String url, String data) throws Exception{
        runOnUiThread(
                new Runnable(){

                    @Override
                    public void run() {
                        // The HTML is loaded only while login parameters exist.
                        if (loginParams!=null){
                            webView.loadDataWithBaseURL(url, data, "text/html", "UTF-8", url);
                        }
                    }
                }
        );
    }

    /**
     * Every failure of the load stream ends here, including a token error, a status error and an
     * IOException.
     */
    private void handleLoadError(Throwable error) throws Exception{
        runOnUiThread(
                () -> showLoadError(error)
        );
    }

    private void showLoadError(Throwable error) {
        // The throwable's message becomes the page text; a null message is shown as "null" because
        // StringBuilder appends it that way.
        Logger2.error(TAG,error.getMessage(),error);
        setProgressVisibility(View.GONE);
        showErrorMessage(error.getMessage());
    }


    /**
     * Builds the login body: user and device fields, the enabled services, theme branding and
     * server-defined parameters. A JSONException is logged and the fields added before it are
     * still returned.
     */
    private String buildParamsJson(String token) {
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("userId", UserSession.getInstance().getCurrentUser().getUserId());
            // The token is sent after a fixed scheme label and a space.
            paramsJson.put("authorization", "BroadWorksSSO "+token);
            paramsJson.put("appName", getString(R.string.internal_app_name) );
            paramsJson.put("appVersion", getString(R.string.internal_app_version) );
            // An empty string is the default when no mobile number is stored.
            paramsJson.put("deviceMobileNo", AppPreferences.getMobileNumber(""));
            // The locale is in Java's toString form, for example "en_US".
            paramsJson.put("language", Locale.getDefault().toString());
            paramsJson.put("platform", getResources().getBoolean(R.bool.isTablet) ? "android_Tab" : "android_Mob");
            addServices(paramsJson);
            JSONObject branding = new JSONObject();
            //FONT STYLE
            TypedArray ta = getActivity().obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.fontFamily});
            String style=ta.getString(0);
            ta.recycle();
            branding.put("fontStyle", style);
            //FONT SIZE
            JSONObject fontSize = new JSONObject();
            // Pixel sizes are divided by scaledDensity to give sp values. Example: a 16sp
            // dimension at scaledDensity 2.0 reads as 32px and is sent as 16.0.
            fontSize.put("RestrictiveButtonStyle", getResources().getDimension(R.dimen.RestrictiveButtonStyle)/getResources().getDisplayMetrics().scaledDensity);
            fontSize.put("RestrictiveLabelStyle", getResources().getDimension(R.dimen.RestrictiveLabelStyle)/getResources().getDisplayMetrics().scaledDensity);
            fontSize.put("RestrictiveSmallLabelStyle", getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle)/getResources().getDisplayMetrics().scaledDensity);
            branding.put("fontSize", fontSize);
            //COLORS
            JSONObject colors = new JSONObject();
            colors.put("PrimaryButton", AppUtils.getColorString(R.color.PrimaryButton));
            colors.put("ContentBackground", AppUtils.getColorString(R.color.ContentBackground));
            colors.put("ControlBackground", AppUtils.getColorString(R.color.ControlBackground));
            colors.put("PrimaryBackground", AppUtils.getColorString(R.color.PrimaryBackground));
            colors.put("PrimaryText", AppUtils.getColorString(R.color.PrimaryText));
            colors.put("PrimaryContentText", AppUtils.getColorString(R.color.PrimaryContentText));
            colors.put("SecondaryContentText", AppUtils.getColorString(R.color.SecondaryContentText));
            colors.put("TertiaryContentText", AppUtils.getColorString(R.color.TertiaryContentText));
            colors.put("DimmedText", AppUtils.getColorString(R.color.DimmedText));
            colors.put("Separators", AppUtils.getColorString(R.color.Separators));
            colors.put("SymbolicGreen", AppUtils.getColorString(R.color.SymbolicGreen));
            colors.put("SymbolicRed", AppUtils.getColorString(R.color.SymbolicRed));
            branding.put("color", colors);
            paramsJson.put("branding", branding);
            // Added last and at the top level, so a parameter whose key matches an earlier field,
            // such as "language", overwrites it.
            addCallSettingParameters(paramsJson);
        } catch (JSONException e) {
            Logger2.error(TAG, "Error while create call settings param", e);
        }
        return paramsJson.toString();
    }

    /**
     * Adds a "services" array of {name, visible} entries only when the configuration has at least
     * one service; a JSONException on one entry skips only that entry.
     */
    private void addServices(JSONObject paramsJson){
        ConfigDetailsBean configDetailsBean=ServerClient.getInstance().getConfigDetails();
        if (configDetailsBean!=null){
            List<ServiceSettings> services=configDetailsBean.getServices();
            if (services!=null && services.size()>0){
                try {
                    JSONArray servicesJson = new JSONArray();
                    for (ServiceSettings service : services) {
                        try {
                            String name = service.getName();
                            boolean visible = service.isVisible();
                            JSONObject serviceJson = new JSONObject();
                            serviceJson.put("name", name);
                            serviceJson.put("visible", visible);
                            servicesJson.put(serviceJson);
                        } catch (JSONException e) {
                            Logger2.error(TAG, e.getMessage(), e);
                        }
                    }
                    paramsJson.put("services", servicesJson);
                }catch (JSONException e) {
                    Logger2.error(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Copies each server parameter to the top level of the body, converting its value by type;
     * entries with a null value or type are skipped.
     */
    private void addCallSettingParameters(JSONObject paramsJson){
        ConfigDetailsBean configDetailsBean=ServerClient.getInstance().getConfigDetails();
        if (configDetailsBean!=null){
            List<CallSettingParameter> parameters=configDetailsBean.getParameters();
            if (parameters!=null && parameters.size()>0){
                for (CallSettingParameter parameter : parameters) {
                    try {
                        String key = parameter.getKey();
                        String value = parameter.getValue();
                        String type = parameter.getType();
                        if (value==null || type==null){
                            continue;
                        }
                        // The type is matched ignoring case, so "Boolean" and "boolean" both
                        // convert. Any type not listed below keeps the value as a string.
                        switch (type.toLowerCase()) {
                            case "boolean":
                                // Boolean.parseBoolean gives true only for "true", ignoring case;
                                // any other value becomes false.
                                paramsJson.put(key, Boolean.parseBoolean(value));
                                break;
                            case "integer":
                                // A value that is not a number throws NumberFormatException, which
                                // neither catch here nor in buildParamsJson handles, so it reaches
                                // the stream's onError; a NaN or infinite decimal makes put throw
                                // JSONException, which is logged and that parameter skipped.
                                paramsJson.put(key, Long.parseLong(value));
                                break;
                            case "decimal":
                                paramsJson.put(key, Double.parseDouble(value));
                                break;
                            default:
                                paramsJson.put(key, value);
                                break;
                        }
                    }catch (JSONException e) {
                        Logger2.error(TAG, e.getMessage(), e);
                    }
                }
            }
        }

    }

    /**
     * This hook and the two below are called from onViewCreated after setupViews and have empty
     * bodies.
     */
    public void initDefaults() {
    }

    public void initObservers() {

    }

    public void initAnalytics() {

    }
}
