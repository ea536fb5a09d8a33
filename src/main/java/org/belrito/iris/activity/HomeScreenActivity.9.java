package org.belrito.iris.activity;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.logging.Logger2;
import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.LinkBean.Link;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.call.CallController2;
import org.belrito.iris.chat.ContactDetailDialogFragment;
import org.belrito.iris.chat.DialPadFragment;
import org.belrito.iris.chat.NewCallFragment;
import org.belrito.iris.chat.PrimaryWebFragment;
import org.belrito.iris.chat.WebLinkFragment;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.MessageStore;
import org.belrito.iris.listener.NavigationListener;
import org.belrito.iris.manager.ConnectionManager;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener,
        ActivityCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, NavigationListener {
    private ContactObserver contentObserver;
    MenuItem menuItem;
    private ViewGroup contentContainer;
    private View contentView;
    private Toolbar toolbar;
    private ArrayList<MenuEntry> menuItems;
    private RelativeLayout offlineBanner;
    private boolean isActive;
    private AccessibilityManager accessibilityManager;
    /**
     * Non-null while a login token fetch is pending.
     */
    private Timer timer;
    /**
     * When true, loadWebLink returns without loading.
     */
    private boolean forceClose;
    private String currentFragmentTag = null;

    public void showDialpadFragment(Bundle getWithDailog, FragmentManager fm) {
        popBackStackToTag(DialPadFragment.TAG);
        dismissProgress();
        if (getWithDailog == null) {
            getWithDailog = new Bundle();
        }

        // On tablets, unless the dial pad is the target, the first request opens it as dialog
        // 2002. A bundle that already carries a fragmentId skips the dialog and goes on to the
        // fragment path.
        if (getTargetType() != DeploymentModel.TargetType.DIAL_PAD && getResources().getBoolean(it.vodafone.android.smart.business.communication.R.bool.isTablet)) {
            if (getWithDailog.getInt("fragmentId", -1) == -1) {
                getWithDailog.putInt("fragmentId", 2002);
                showCommonDialog(getWithDailog);
                return;
            }

        }

        FragmentManager manager = fm == null ? getSupportFragmentManager() : fm;
        FragmentTransaction ft = manager.beginTransaction();
        int containerId;

        currentFragmentTag = "DialPad";
        Analytics.getInstance().trackScreen(currentFragmentTag);

        // When the dial pad is the target it lives in the menu frame with no animation. Otherwise
        // it slides into the content frame.
        if (getTargetType() == DeploymentModel.TargetType.DIAL_PAD) {
            dismissProgress();
            containerId = it.vodafone.android.smart.business.communication.R.id.menu_frame;
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        } else {
            ft.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right, it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left, it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
            containerId = it.vodafone.android.smart.business.communication.R.id.content_frame;
        }

        // Reuses an existing dial pad. A back stack entry is added only for a new instance, so
        // reuse adds no duplicate entry. A reused fragment keeps its old arguments.
        Fragment fr = manager.findFragmentByTag(DialPadFragment.TAG);
        if (fr == null) {
            Logger2.debug("HomeScreenActivity", "DialpadFragment not found");
            fr = new DialPadFragment();
            fr.setArguments(getWithDailog);
            ft.addToBackStack(DialPadFragment.TAG);
        } else
            Logger2.debug("HomeScreenActivity","DialpadFragment found");

        ft.replace(containerId, fr, DialPadFragment.TAG);
        // Committing with state loss allowed lets this run after state is saved. The transaction
        // is then lost if the activity is recreated.
        ft.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }



    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // Does nothing unless the navigator reports a real configuration change.
        if (!getNavigator().hasConfigurationChanged()) return;
        Logger2.debug("HomeScreenActivity", "{=} on configuration changed");
        if (getResources().getBoolean(it.vodafone.android.smart.business.communication.R.bool.isTablet)) {
            if (getNavigator().isLandingPageRequired()) {
                Logger2.debug("HomeScreenActivity", "configuration changed & updating landing page");

                // Empties the whole back stack first so the landing page starts from a bare stack.
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }

                getNavigator().setLandingPageRequired(false);
                setContentView(it.vodafone.android.smart.business.communication.R.layout.activity_home);

                this.getUiControls(getWindow().getDecorView().getRootView());

                this.initialize();

            } else {
                // Detaches both frames before the layout is inflated again.
                // executePendingTransactions applies the detach right away, before setContentView.
                // The second transaction then re-attaches the fragments so their views are built
                // inside the new containers.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                Fragment menuFragment = getSupportFragmentManager().findFragmentById(it.vodafone.android.smart.business.communication.R.id.menu_frame);
                Fragment contentFragment = getSupportFragmentManager().findFragmentById(it.vodafone.android.smart.business.communication.R.id.content_frame);

                if (null != menuFragment) ft.detach(menuFragment);

                if (null != contentFragment) ft.detach(contentFragment);

                ft.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();

                setContentView(it.vodafone.android.smart.business.communication.R.layout.activity_home);

                getUiControls(getWindow().getDecorView().getRootView());

                initialize();

                ft = getSupportFragmentManager().beginTransaction();

                if (null != menuFragment) ft.attach(menuFragment);
                if (null != contentFragment) ft.attach(contentFragment);

                ft.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();

                if (CallController2.getInstance().hasActiveCall()) {
                    updateCallProgressVisibility();
                }


                // Full-screen web view mode is applied again after the new inflate by hiding the
                // content frame and its toolbar.
                if (getTargetType() == DeploymentModel.TargetType.WEB_VIEW && AppUtils.isWebViewFullScreen()) {
                    findViewById(it.vodafone.android.smart.business.communication.R.id.content_frame).setVisibility(View.GONE);
                    findViewById(it.vodafone.android.smart.business.communication.R.id.content_tool_bar).setVisibility(View.GONE);
                }
            }

        } else {
            // On phones the content check waits until runWhenReady runs it.
            runWhenReady(new Runnable() {
                @Override
                public void run() {
                    checkContentFragment();
                }
            });
        }

        // Settings are forwarded only once the call controller is initialized.
        if (CallController2.isInitialized()) {
            CallController2.getInstance().getSettings().onConfigChanged(newConfig);
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean t = false;
        switch (keyCode) {
            // The menu key opens the toolbar overflow and consumes the event.
            case KeyEvent.KEYCODE_MENU:
                toolbar.showOverflowMenu();
                t = true;
                break;
            default:
                t = super.onKeyUp(keyCode, event);
                break;

        }
        return t;
    }

    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Any failure, such as no view holding focus, is logged and ignored.
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            Logger2.error("HomeScreenActivity", e.getMessage(), e);
        }
    }


    private void updateVoicemailMenu(boolean showDivider) {
        if (!CallController2.getInstance().isVoicemailDisabled()) {
            setMenuArray(it.vodafone.android.smart.business.communication.R.array.menu_voicemail, showDivider);
        }
    }

    private void updateCallPullMenu(boolean showDivider) {
        boolean isCallPullDisable = false;
        ConfigDetailsBean model = AppUtils.getConfigDetails();
        isCallPullDisable = getResources().getBoolean(it.vodafone.android.smart.business.communication.R.bool.callpulldisabled);
        // Call pull counts as off when either the resource flag or the server config says so. A
        // null config leaves the choice to the resource flag.
        if (isCallPullDisable || (model != null && !model.isCallPullEnabled())) {
            setMenuArray(it.vodafone.android.smart.business.communication.R.array.menu_pullcall, showDivider);
        } else
            setMenuArray(it.vodafone.android.smart.business.communication.R.array.menu_pullcall, it.vodafone.android.smart.business.communication.R.array.menu_divider_2, false);
    }

    private void createWebLinks() {
        Logger2.debug("HomeScreenActivity", "create Web link");
        Iterator<MenuEntry> iterator = menuItems.iterator();
        MenuEntry divider = null;
        int count = 0;
        List<Link> links = null;
        ArrayList<MenuEntry> webLinks = null;
        MenuEntry entry;

        while (iterator.hasNext()) {
            entry = iterator.next();
            // Clears web-link entries from earlier calls and keeps only the first divider with
            // this id. This keeps repeated calls from stacking links. For example [A, D1, L, D2,
            // B] becomes [A, D1, B].
            if (entry.getId() == getResources().getInteger(it.vodafone.android.smart.business.communication.R.integer.menu_support_link_id)) {
                iterator.remove();
            }
            if (entry.getId() == getResources().getInteger(it.vodafone.android.smart.business.communication.R.integer.menu_divider_id_3)) {
                if (count != 0) {
                    iterator.remove();
                }
                count++;
            }

        }
        if (getConfigDetails() != null) {
            LinkBean bean = getConfigDetails().getLinkBean();
            // Links are added only when the bean is enabled and holds at least one link.
            if (bean != null && bean.isEnabled() && bean.getLinkSize() > 0) {
                links = bean.getLinks();
                Logger2.debug("HomeScreenActivity", "Link type: " + bean.getType());
                // The "direct" type shows one entry per enabled link. Any other type collapses all
                // links into a single support-links entry.
                if (bean.getType().equals("direct")) {
                    if (links != null && links.size() > 0) {
                        webLinks = new ArrayList<MenuEntry>();
                        int[] drawables = {it.vodafone.android.smart.business.communication.R.drawable.weblink_1, it.vodafone.android.smart.business.communication.R.drawable.weblink_2, it.vodafone.android.smart.business.communication.R.drawable.weblink_3};
                        int i = 0;
                        for (Link link : links) {
                            if (link.isEnabled()) {
                                // Icons cycle through three drawables by position in the full link
                                // list. Disabled links still advance the counter. Links 0, 1, 2, 3
                                // get icons 1, 2, 3, 1.
                                int id = drawables[i % 3];
                                entry = new MenuEntry(getResources().getInteger(it.vodafone.android.smart.business.communication.R.integer.menu_support_link_id), 0, id);
                                entry.setLink(link);
                                webLinks.add(entry);
                            }
                            i++;
                        }
                    }
                } else {
                    if (links != null && links.size() > 0) {
                        webLinks = new ArrayList<MenuEntry>();
                        entry = new MenuEntry(getResources().getInteger(it.vodafone.android.smart.business.communication.R.integer.menu_support_link_id), it.vodafone.android.smart.business.communication.R.string.support_links, it.vodafone.android.smart.business.communication.R.drawable.link);
                        webLinks.add(entry);
                    }
                }

                if (webLinks != null && webLinks.size() > 0) {
                    Logger2.debug("HomeScreenActivity", "web button links size: " + webLinks.size());
                    if (AppUtils.shouldShowDividerLink()) {
                        divider = new MenuEntry(getResources().getInteger(it.vodafone.android.smart.business.communication.R.integer.menu_divider_id_3), 0, 0);
                    } else {
                        divider = new MenuEntry(getResources().getInteger(it.vodafone.android.smart.business.communication.R.integer.menu_divider_id_3), 0, 0);
                    }
                    // The new divider is found by MenuEntry equality with the divider already in
                    // the list. If that divider is missing, no links are added. The new block goes
                    // in front of it: [A, D, B] becomes [A, D', L1, L2, D, B].
                    int index = this.menuItems.indexOf(divider);
                    webLinks.add(0, divider);
                    if (index != -1) {
                        menuItems.addAll(index, webLinks);
                    }
                }
            }
        }

    }


    /**
     * Looks up the user's own contact in this order: by current user id, then in the message store
     * by IMP id, then by user id. The contact may stay null. The phone fields are then left empty.
     */
    public void fetchContactForLink(Link l, boolean showProgress, boolean isDone) {
        Logger2.debug("HomeScreenActivity", "Fetch contact details ");
        if (showProgress)
            AppUtils.showProgress(this, "");
        ContactBean contact = null;
        final String myUid = ConnectionManager.getInstance().getCurrentUserId();
        contact = ConnectionManager.getInstance().getContactByUserId(myUid);
        if (contact == null) {
            MessageStore messageStore = ((IrisApp) getApplicationContext()).getMessageStore();
            if (messageStore != null) {
                UserProfileData profile = UserSession.getInstance().getUserProfile();

                if (profile != null) {
                    String impid = profile.getImpId();
                    if (!TextUtils.isEmpty(impid)) contact = messageStore.findContact(impid);

                    String userid = profile.getUserId();
                    if (contact == null && !TextUtils.isEmpty(userid)) {
                        contact = messageStore.findContact(userid);
                    }
                }
            }

        }
        replaceLinkTags(contact, l, isDone);
    }

    private void replaceLinkTags(ContactBean contact, Link link, boolean isDone) {
        Logger2.debug("HomeScreenActivity", "web link replace tag with value");

        // While a login is in progress no link is built at all. Otherwise the login state is reset
        // before the placeholders are filled.
        if (UserSession.getInstance().isLoginInProgress()) return;
        else UserSession.getInstance().resetLoginState();

        // Needs login details, a link and a non-empty URL. If any of these is missing, nothing is
        // loaded.
        if (UserSession.getInstance().getLoginDetails() != null && link!=null && !TextUtils.isEmpty(link.getUrl())) {
            Logger2.debug("HomeScreenActivity", "login Details available");
            String duplicateUrl = link.getUrl();

            if (duplicateUrl.contains("OptionalBWToken")) {
                if ("ext".equalsIgnoreCase(link.getTarget()))
                    duplicateUrl.replaceAll("OptionalBWToken", "BWToken");
            }
			// Masks token values before the URL is logged. The key name and the value are both
			// replaced, up to the character just before the next '&'. For example
			// "a?token=abc&b=1" logs as "a?******&b=1".
			String regPattern="(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)";
            Logger2.debug("HomeScreenActivity", "Before replace url " + duplicateUrl.replaceAll(regPattern,"******&"));
            ConfigDetailsBean configBean = getConfigDetails();
            String sipUser = null;
            if (configBean != null) {
                sipUser = getConfigDetails().getSipUsername();
            }
            String workPhone = null;
            String mobile = null;
            String ext = null;
            if (contact != null) {
                workPhone = AppUtils.getContactField(contact, 2, false);
                mobile = AppUtils.getContactField(contact, 8, false);
                ext = AppUtils.getContactField(contact, 4, false);
            }
            boolean shouldEncode = link.isEncode();
            // Fills each %(Name) placeholder, where Name matches in any case. A null value becomes
            // an empty string. With encoding on, "Ann Lee" becomes "Ann%20Lee". %(OptionalBWToken)
            // always becomes "0". %(BWToken) is left in place so it can be filled after a token
            // fetch.
            final String updatedUrl = duplicateUrl.replaceAll("%(\\((?i)BWUserID\\))", encodeParam(UserSession.getInstance().getBwUserId(), shouldEncode))
                    .replaceAll("%(\\((?i)FirstName\\))", encodeParam(UserSession.getInstance().getUserProfile().getFirstName(), shouldEncode))
                    .replaceAll("%(\\((?i)LastName\\))", encodeParam(UserSession.getInstance().getUserProfile().getLastName(), shouldEncode))
                    .replaceAll("%(\\((?i)Username\\))", encodeParam(sipUser, shouldEncode))
                    .replaceAll("%(\\((?i)JID\\))", encodeParam(UserSession.getInstance().getUserProfile().getImpId(), shouldEncode))
                    .replaceAll("%(\\((?i)EMailAddress\\))", encodeParam(UserSession.getInstance().getUserProfile().getEmailAddress(), shouldEncode))
                    .replaceAll("%(\\((?i)WorkPhone\\))", encodeParam(workPhone, shouldEncode))
                    .replaceAll("%(\\((?i)MobilePhone\\))", encodeParam(mobile, shouldEncode))
                    .replaceAll("%(\\((?i)Extension\\))", encodeParam(ext, shouldEncode))
                    .replaceAll("%(\\((?i)Language\\))", encodeParam(Locale.getDefault().getLanguage(), shouldEncode))
                    .replaceAll("%(\\((?i)XSP\\))", encodeParam(UserSession.getInstance().getLoginDetails().getXsp(), shouldEncode))
                    .replaceAll("%(\\((?i)OptionalBWToken\\))", "0");
            Logger2.debug("HomeScreenActivity", "After replace url " + updatedUrl.replaceAll(regPattern,"******&"));

            // if BW token, fetch new token and call replace again with new tokens.

            if (updatedUrl.contains("%(BWToken)")) {
                // Only one token fetch runs at a time. While the timer is set, this request is
                // dropped and the link is not loaded. The timer is cleared on success, on error,
                // or after the 20 second timeout, so a later tap can try again.
                if (tryStartLoginTokenWait()) {
                    Logger2.debug("HomeScreenActivity", "Fetch LoginToken");
                    UserSession.getInstance().fetchLoginToken()
                            .subscribe(loginToken -> {
                                        Logger2.debug("HomeScreenActivity", "After replace LoginToken " + updatedUrl.replaceAll(regPattern,"******&"));
                                        // The fetched token replaces %(BWToken) in any case.
                                        // Cancelling the wait afterwards frees the slot for the
                                        // next fetch.
                                        loadWebLink(link, updatedUrl.replaceAll("%(\\((?i)BWToken\\))", loginToken), isDone);
                                        cancelAwaitLoginToken();
                                    },
                                    error -> {
                                        // On a failed fetch the progress dialog is dismissed and
                                        // nothing is loaded.
                                        AppUtils.dismissProgressDialog();
                                        Logger2.error("HomeScreenActivity", error.getMessage(), error);
                                        cancelAwaitLoginToken();
                                    });
                } else Logger2.debug("HomeScreenActivity", "Fetching LoginToken in progress");
            } else {
                loadWebLink(link, updatedUrl, isDone);
            }
        }
    }

    // Only one login token fetch at a time; the wait expires after 20 seconds.
    private boolean tryStartLoginTokenWait() {
        if (this.timer == null) {
            this.awaitLoginToken();
            return true;
        }
        return false;
    }

    public void awaitLoginToken() {
        Logger2.debug("HomeScreenActivity", "awaitLoginToken...");
        // Cancels any earlier timer so only one timeout is ever pending.
        cancelAwaitLoginToken();
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            public void run() {
                Logger2.debug("HomeScreenActivity", "LoginToken wait time out");
                // Runs on the Timer thread. It only clears the field and does not dismiss progress
                // or load anything.
                timer = null;
            }
        }, 20000L);
    }

    public void cancelAwaitLoginToken() {
        if (timer != null) {
            Logger2.debug("HomeScreenActivity", "cancelAwaitLoginToken...");
            timer.cancel();
            timer = null;
        }
    }

    /**
     * A null value becomes an empty string so placeholders vanish instead of showing "null". If
     * encoding fails, the raw value is returned.
     */
    private String encodeParam(String toEncode, boolean shouldEncode) {
        try {
            if (toEncode == null)
                return "";
            else if (shouldEncode)
                return Uri.encode(toEncode, "UTF-8");
            else return toEncode;
        } catch (Exception ex) {
            Logger2.error("HomeScreenActivity", ex.getMessage(), ex);
            return toEncode;
        }
    }

    private void loadWebLink(Link link, final String urlParams, boolean isDone) {
        try {
            // When forceClose is set, nothing loads and the progress dialog stays up.
            if (forceClose) return;
            else AppUtils.dismissProgressDialog();
			// Masks only the BWToken value and keeps the key, matching any case. For example
			// "x?BWToken=abc&y=1" logs as "x?BWToken=******&y=1".
			String regPattern="(?i)(\\s*BWToken\\s*=\\s*)[^&]*";
            Logger2.debug("HomeScreenActivity", "encoded url: " + urlParams.replaceAll(regPattern,"$1******"));
            if (urlParams != null) {
                final PrimaryWebFragment primaryWebFragment = (PrimaryWebFragment) getSupportFragmentManager().findFragmentByTag(PrimaryWebFragment.TAG);

                // When not done and a primary web fragment exists, the URL loads there. If the
                // link is that fragment's URL, the filled parameters are also saved as the landing
                // page parameters.
                if (!isDone && primaryWebFragment != null) {
                    if (link.getUrl().equalsIgnoreCase(primaryWebFragment.getUrl())) {
                        AppPreferences.setString("landing_page_url_params", urlParams);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            primaryWebFragment.loadUrlParams(urlParams);
                        }
                    });

                } else if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WebLinkFragment weblinkFragment = (WebLinkFragment) getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
                            if (weblinkFragment != null)
                                weblinkFragment.loadUrl(urlParams);
                        }
                    });
                } else {
                    Analytics.getInstance().trackScreen("Web Link");
                    // Every other target opens outside the app. If no activity can handle the URL,
                    // startActivity throws and the catch only logs it.
                    final Intent implicit = new Intent(Intent.ACTION_VIEW);
                    implicit.setData(Uri.parse(urlParams));
                    startActivity(implicit);
                }

            }
        } catch (Exception e) {
            Logger2.error("HomeScreenActivity", e.getMessage(), e);
        }
    }

    public void launchWebLinkFragment(Link link) {
        Logger2.info("HomeScreenActivity", "Launching Web Link View Fragment");

        final WebLinkFragment f = new WebLinkFragment();
        f.setLink(link);
        f.setListener(null);
        getNavigator().openFragment(f, WebLinkFragment.TAG);
    }

    public void dismissWebLink() {
        WebLinkFragment webLinkFragment = (WebLinkFragment) getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
        // Closes an open web link and refreshes navigation. Otherwise it pops the back stack.
        if (webLinkFragment != null) {
            webLinkFragment.dismiss();
            refreshNavigation(false);
        } else {
            popBackStack2(false);
        }
    }

    public void showFragmentOfType(int id) {
        Bundle getWithDailog = new Bundle();
        getWithDailog.putInt("type", id);
        // Tablets show the type as dialog 2003. Phones reset the call before opening the new-call
        // screen.
        if (getResources().getBoolean(it.vodafone.android.smart.business.communication.R.bool.isTablet)) {
            getWithDailog.putInt("fragmentId", 2003);
            showCommonDialog(getWithDailog);
        } else {
            CallController2.getInstance().resetCall();
            showNewCallFragment(getWithDailog, null);

        }
    }

    public void showNewCallFragment(Bundle getWithNumber, FragmentManager fm) {
        // Closes the contact detail dialog and collapses the toolbar's expanded view before
        // switching screens.
        ContactDetailDialogFragment _detailFragment = (ContactDetailDialogFragment) getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if (_detailFragment != null)
            _detailFragment.dismiss();
        if (this.toolbar != null) {
            toolbar.collapseActionView();
        }
        Logger2.info("HomeScreenActivity", "Launching New Call Fragment");
        Fragment f = new NewCallFragment();
        f.setArguments(getWithNumber);
        FragmentTransaction ft = fm == null ? this.getSupportFragmentManager().beginTransaction() : fm.beginTransaction();
        ft.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right, it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left, it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
        // Always creates a new instance and pushes a back stack entry, so repeated calls stack
        // entries.
        ft.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, f, NewCallFragment.TAG);
        ft.addToBackStack(NewCallFragment.TAG);
        ft.commitAllowingStateLoss();
    }
}
