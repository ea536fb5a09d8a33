package org.belrito.iris.activity;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.compat.CompatUtils;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.Timer;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.adapter.HomeScreenAdapter;
import org.belrito.iris.call.CallController2;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.Notification;
import org.belrito.iris.chat.ActivityFragment;
import org.belrito.iris.chat.CallFragment;
import org.belrito.iris.chat.CallsFragment;
import org.belrito.iris.chat.ContactProfileFragment;
import org.belrito.iris.chat.ConversationListFragment;
import org.belrito.iris.chat.DialPadFragment;
import org.belrito.iris.chat.NativeContactFragment;
import org.belrito.iris.chat.PrimaryWebFragment;
import org.belrito.iris.chat.SplitViewFragment;
import org.belrito.iris.fragment.WebLinkFragment;
import org.belrito.iris.listener.NavigationListener;
import org.belrito.iris.manager.CallManager;
import org.belrito.iris.manager.ChatWindowManager;
import org.belrito.iris.manager.ConnectivityChecker;
import org.belrito.iris.manager.NotificationStore;
import org.belrito.iris.manager.SharedContentManager;
import org.belrito.iris.manager.SignOutManager;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.CacheUtils;

public class HomeScreenActivity extends BaseActivity implements
        MenuItem.OnMenuItemClickListener,
        View.OnClickListener,
        View.OnLongClickListener,
        SearchView.OnQueryTextListener,
        ActivityCallbacks,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        NavigationListener {

    private static final String TAG = "HomeScreenActivity";
    private static final int DEFAULT_CACHE_REFRESH_INTERVAL_MILLS = 20000;

    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private Toolbar toolbar;
    private Toolbar navToolbar;
    private Drawable defaultIcon;
    private RelativeLayout offlineBanner;
    private RelativeLayout bannerLayout;
    private View contentView;
    private ViewGroup contentContainer;
    private TextView joinRoomButton;
    private boolean forceClose;
    private DrawerLayout drawerLayout;
    private SlidingLayer slidingLayer;
    private HomeScreenAdapter menuAdapter;
    private RecyclerView.LayoutManager layoutManager;
    MenuItem menuItem;
    private boolean flagEnabled = false;
    private Handler handler = new Handler();
    private boolean clipboardWatching = false;
    private Timer timer;
    private ContactObserver contentObserver;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    private View.OnClickListener clickListener;

    private boolean isResumed;

        /**
         * Only acts on the root screen. Badge priority is fixed: pending notifications, then
         * voicemail count, then unread messages (web view target with messages enabled only), then
         * unread voicemail, else the plain menu icon.
         */
        private void updateNavigationIcon() {
        if (isOnRootScreen()) {
            Drawable navigationIcon = null;
            LayerDrawable navigationDrawable;
            if (NotificationStore.getInstance().getCount() > 0) {
                Logger2.e(TAG, "Updating the Hamburger Icon");
                navigationDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_notification);
                navigationIcon = navigationDrawable;
                if (navigationIcon != null) {
                    // Layers 3, 1 and 0 of the notification drawable are tinted separately, so the
                    // layer order in that resource must stay as indexed here.
                    AppUtils.tintDrawable(navigationDrawable.getDrawable(3), R.color.AppNotification);
                    AppUtils.tintDrawable(navigationDrawable.getDrawable(1), R.color.PrimaryBackground);
                    AppUtils.tintDrawable(navigationDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (CallController2.getInstance().getVoicemailCount() > 0) {
                Logger2.e(TAG, "Updating the VM Hamburger Icon");
                navigationDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_vm_count);
                navigationIcon = navigationDrawable;
                if (navigationIcon != null) {
                    AppUtils.tintDrawable(navigationDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (getTargetType() == DeploymentModel.TargetType.WEB_VIEW && AppUtils.isMessagesEnabled() && ChatWindowManager.getInstance().getUnreadCount() > 0) {
                Logger2.e(TAG, "Updating the Messages Hamburger Icon");
                navigationDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_vm_count);
                navigationIcon = navigationDrawable;
                if (navigationIcon != null) {
                    AppUtils.tintDrawable(navigationDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (CallController2.getInstance().getUnreadVoicemailCount() > 0) {
                Logger2.e(TAG, "Updating the VM Hamburger Icon");
                navigationDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.drawer_with_vm_count);
                navigationIcon = navigationDrawable;
                if (navigationIcon != null) {
                    AppUtils.tintDrawable(navigationDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else {
                // The plain icon is built and tinted once, then reused on later calls.
                if (defaultIcon == null) {
                    defaultIcon = ContextCompat.getDrawable(this, R.drawable.action_menu);
                    AppUtils.tintDrawable(defaultIcon, R.color.PrimaryText);
                }
            }

            // If a badged drawable failed to load, this falls back to the cached plain icon.
            navToolbar.setNavigationIcon(navigationIcon == null ? defaultIcon : navigationIcon);
            navToolbar.setNavigationContentDescription(R.string.side_menu_icon);
        }
    }

    /**
     * If the adapter has no listener, the notification is dropped.
     */
    public void dispatchUpdate(Notification notification) {
        if (menuAdapter.getListener() != null) {
            menuAdapter.getListener().onNotification(this, notification);
        }
    }

    public void toggleSlidingLayer() {
        // Runs on the UI thread, so callers on any thread may use it. Open and close are both
        // animated.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (slidingLayer.isOpened()) {
                    slidingLayer.closeLayer(true);
                } else {
                    slidingLayer.openLayer(true);
                }
            }
        });
    }

    @Override
    public void initialize() {

        // Restore the saved contact sort and display order
        if (AppPreferences.getBoolean("contactDisplaySortSettings", false)) {
            AppUtils.displayFirstNameFirst = AppPreferences.getBoolean("displayFirstNameFirst", true);
            AppUtils.sortByFirstName = AppPreferences.getBoolean("sortByFirstName", true);
        } else {
            AppUtils.resetContactSort();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                Fragment fragment = (Fragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // In two-pane mode the toolbar follows the menu pane. In single-pane mode it
                // follows the content pane and also refreshes the titles.
                if (isTwoPane()) {
                    Fragment menuFragment = (Fragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                    updateToolbarForFragment(menuFragment);
                } else {
                    updateToolbarForFragment(fragment);
                    TextView subTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
                    TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
                    updateToolbarTitles(subTitle, title);
                }
                Logger2.d(TAG, "onBackStackChange " + fragment);
                onBackStackUpdated();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the menu key stops the hardware key from opening the options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Consume the menu key
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        setupSearchMenu(menu);
        return true;
    }

    public void setupSearchMenu(Menu menu) {
        SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        AppUtils.tintDrawable(searchItem.getIcon(), R.color.ContentBackground);
        AppUtils.tintDrawableResource(R.drawable.action_top_nav_arrow, R.color.ContentBackground);
        MenuItemCompat.setContentDescription(searchItem, getString(R.string.ctd_searchButton));
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Logger2.e(TAG, "Setting visibility of FAB button to invisible based on search option expansion");
                SearchView searchView1 = (SearchView) item.getActionView();
                searchView1.setOnQueryTextListener(HomeScreenActivity.this);

                // The fragment manager is looked up in this order: common dialog, then split view,
                // then the activity's own manager.
                FragmentManager fm = getCommonDialogFragmentManager();
                if (fm == null) {
                    fm = getSplitViewFragmentManager();
                }
                if (fm == null) {
                    fm = getSupportFragmentManager();
                }
                Fragment menuFragment = (Fragment) fm.findFragmentById(R.id.menu_frame);
                // While search is expanded, the conversation list in the menu pane is marked
                // inactive. On collapse it is set active again.
                if (menuFragment != null && menuFragment instanceof ConversationListFragment) {
                    ((ConversationListFragment) menuFragment).setSearchActive(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Logger2.e(TAG, "Setting visibility of FAB button to visible based on search option expansion");
                SearchView searchView1 = (SearchView) item.getActionView();

                FragmentManager fm = getCommonDialogFragmentManager();
                if (fm == null) {
                    fm = getSplitViewFragmentManager();
                }
                if (fm == null) {
                    fm = getSupportFragmentManager();
                }
                Fragment contentFragment = (Fragment) fm.findFragmentById(R.id.content_frame);
                if (contentFragment instanceof ActivityFragment) {
                    // On tablets the pop also changes with the isTablet resource.
                    popBackStack2(getResources().getBoolean(R.bool.isTablet));
                } else if (contentFragment instanceof ConversationListFragment) {
                    ((ConversationListFragment) contentFragment).setSearchActive(true);
                    Handler handler = new Handler();
                    // The collapse is posted so it runs after this collapse callback has returned,
                    // not from inside it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            toolbar.collapseActionView();
                        }
                    });
                }

                Fragment menuFragment = (Fragment) fm.findFragmentById(R.id.menu_frame);
                if (menuFragment instanceof ConversationListFragment) {
                    ((ConversationListFragment) menuFragment).setSearchActive(true);

                    // Resets the navigation toolbar before its search view is collapsed.
                    configureNavigation(false, null, -1);
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            navToolbar.collapseActionView();
                            navToolbar.findViewById(R.id.toolbar_cancel)
                                    .setVisibility(View.GONE);
                        }
                    });
                }
                return true;
            }
        });

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Unlike the expand and collapse handlers, this lookup skips the split view
                // manager.
                FragmentManager fm = getCommonDialogFragmentManager();
                if (fm == null) {
                    fm = getSupportFragmentManager();
                }
                Fragment contentFragment = fm.findFragmentById(R.id.content_frame);
                if (contentFragment instanceof ActivityFragment) {
                    ((ActivityFragment) contentFragment).setSearchFocused(hasFocus);
                }
            }
        });
        searchView.setSearchableInfo(sm.getSearchableInfo(getComponentName()));
        // Keeps the search field expanded instead of showing only the icon when the action view is
        // shown.
        searchView.setIconifiedByDefault(false);

        // menuItem is cached here and refreshed in onPrepareOptionsMenu. onBackPressed uses it to
        // collapse an expanded search.
        menuItem = menu.findItem(R.id.action_search);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menuItem = menu.findItem(R.id.action_search);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While flagEnabled is set, option items are reported as not handled and are not passed to
        // super.
        if (flagEnabled) {
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    
    @Override
    public void onBackPressed() {
        // Dismiss the split view dialog if it is showing
        SplitViewFragment splitView = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        if (splitView != null && splitView.isAdded()) {
            // Without a detail pane, the detail is cleared before dismissing.
            if (!AppUtils.hasDetailPane()) {
                splitView.clearDetail();
            }
            splitView.dismiss();
            return;
        }
        if (drawerLayout.isDrawerOpen(Gravity.START)) {

            Logger2.e(TAG, "Closing the Navigation Drawer");
            drawerLayout.closeDrawer(Gravity.START);
        } else if (menuItem != null && menuItem.isActionViewExpanded()) {
            Logger2.e(TAG, "Closing the Expanded SearchView");
            menuItem.collapseActionView();
        } else {
            Fragment menuFragment = (Fragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            // In two-pane mode, back on one of these root list screens sends the task to the
            // background instead of popping the stack.
            if (isTwoPane()) {
                if (menuFragment instanceof ConversationListFragment || menuFragment instanceof PrimaryWebFragment ||
                        menuFragment instanceof CallsFragment || menuFragment instanceof DialPadFragment) {

                    if (menuFragment instanceof PrimaryWebFragment) {
                        // On the web landing page, back is consumed and does nothing.
                        if (((PrimaryWebFragment) menuFragment).isLandingPage()) {
                            Logger2.d(TAG, "handel landing web page back navigation");
                            return;
                        }
                    }
                    Logger2.e(TAG, " Move the task containing this activity to the back of the activity stack");
                    moveTaskToBack(true);
                    return;
                }
            } else {
                Fragment contentFragment = (Fragment) getSupportFragmentManager()
                        .findFragmentById(R.id.content_frame);

                if (contentFragment != null) {
                    // Leaving a call screen re-expands the conversation list search.
                    if (contentFragment instanceof CallFragment) {
                        if (menuFragment instanceof ConversationListFragment) {
                            ((ConversationListFragment) menuFragment).setSearchExpanded(true);
                        }
                    } else if (contentFragment instanceof ContactProfileFragment || contentFragment instanceof NativeContactFragment) {
                        if (menuFragment instanceof CallsFragment) {
                            ((CallsFragment) menuFragment).resetSearch();
                            ((CallsFragment) menuFragment).setEditMode(true);
                        }
                    } else if (contentFragment instanceof WebLinkFragment) {
                        ((WebLinkFragment) contentFragment).closeWebLink();
                        return;
                    }
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if ("action_voice_call".equalsIgnoreCase(getIntent().getAction())) {
            clipboardWatching = true;
            Logger2.d("AutomaticUpdateCheck", "From - onResume()");
        }

        // isResumed is set only in onPause. The first onResume after creation takes the startup
        // branch below, and every later resume takes this branch. It is cleared at once so each
        // pause gives exactly one return pass.
        if (isResumed) {

            isResumed = false;

            // Automatic update checks are skipped while the activity was opened for a voice call.
            if (!"action_voice_call".equalsIgnoreCase(getIntent().getAction())) {
                checkAutomaticUpdate();
                Logger2.d("AutomaticUpdateCheck", "From - onResume()");
            }

                // In two-pane mode the navigation is re-applied on each return to the foreground.
                if (isTwoPane()) {
                    applyNavigation(true, null, -1);
                }

            CallController2.getInstance().refreshCalls();

            // The service manager is started here on every return, and paused again in onPause.
            if (CallController2.isActive()) {
                if (CallController2.getInstance().hasOutgoingCallOption()) {
                    CallSettings.getInstance().getOutgoingCallOption();
                }
                CallController2.getInstance().getServiceManager().start();
            }

            // Restarts the periodic cache refresh, every 20000 ms (20 s).
            scheduleTask(cacheRefresher, DEFAULT_CACHE_REFRESH_INTERVAL_MILLS);
            SharedContentManager.getInstance().refresh();

            Fragment webFrag = getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
            // A visible web link page is popped on return unless a call is still active.
            if (webFrag != null && webFrag.isVisible() && !CallController2.getInstance().hasActiveCall()) {
                popBackStack2(false);
            }
            if (getAppState().isUpdatePending()) {
                handlePendingUpdate();
            }
            if (AppUtils.needsRefresh()) {
                refreshData(false);
            }
        } else {
            // First resume only. The work is posted so it runs after onResume returns, and it is
            // skipped if the activity is already finishing.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(HomeScreenActivity.this!= null && !HomeScreenActivity.this.isFinishing()) {
                        if (CallController2.isActive()) {
                            if (CallController2.getInstance().hasOutgoingCallOption()) {
                                CallSettings.getInstance().getOutgoingCallOption();
                            }
                            CallController2.getInstance().getServiceManager().start();
                        }
                        CallController2.getInstance().refreshServices();

                        onUiReady();
                    }
                }
            });
        }

        // Toggle the offline banner based on the connection state.
        if (ConnectivityChecker.getInstance().isConnected(this)) {
            offlineBanner.setVisibility(View.GONE);
        } else {
            offlineBanner.setVisibility(View.VISIBLE);
        }
    }

    private void onUiReady() {
        // Posted to the content view so the startup work waits until the view can run queued
        // tasks, after the first layout pass.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                Logger2.d(TAG, "After UI get loaded");

                if (AppUtils.needsRefresh()) {
                    refreshData(false);
                }
                subscribePullCall(true);
                updateXsiWidget(HomeScreenActivity.this);
                new org.belrito.iris.util.StartupTask(HomeScreenActivity.this).start();

                // The first cache refresh runs 20 s after the UI is ready, not immediately.
                handler.postDelayed(cacheRefresher, DEFAULT_CACHE_REFRESH_INTERVAL_MILLS);
            }
        });
    }

    @Override
    protected void onPause() {

        // The service manager is paused before super.onPause. onPostResume resumes it.
        if (CallController2.isActive()) {
            CallController2.getInstance().getServiceManager().pause();
        }

        super.onPause();

        CallManager.getInstance().stopMonitoring();

        // Marks that the next onResume is a return, not the first start.
        isResumed = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Posted so the resume, the emergency calling check and the token check run after the
        // resume cycle completes. Skipped while finishing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(HomeScreenActivity.this!= null && !HomeScreenActivity.this.isFinishing()) {
                    if (CallController2.isActive()) {
                        CallController2.getInstance().getServiceManager().resume();
                    }
                    Call911Manager.checkEmergencyCalling(HomeScreenActivity.this);
                    checkTokenExpiry();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException if the receiver is not currently
        // registered. That failure is logged and does not stop the rest of onStop.
        try {
                unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
        AppUtils.onBackground();
        AppPreferences.commit();
        // Records when the app went to the background.
        AppPreferences.putLong("BACKGROUND_START_TIME", System.currentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        Logger2.d(TAG, "HomeScreenActivity onDestroy Started");
        // Call cleanup runs before super.onDestroy, and forceClose decides how it runs.
        if (CallController2.isActive()) {
            CallController2.getInstance().cleanup(forceClose);
        }
        super.onDestroy();
        // Stops the periodic cache refresh so cacheRefresher does not run after destroy.
        cancelTask(cacheRefresher);
        
        Logger2.d(TAG, "HomeScreenActivity onDestroy Completed");

        // Unregistering the observer may fail. The error is logged so destroy continues.
        try {
            if (CompatUtils.isContentObserverSupported()) {
                getContentResolver().unregisterContentObserver(contentObserver);
            }
            SignOutManager.getInstance().unregisterObserver(contentObserver);
        } catch (Exception e) {
            Logger2.logException(TAG, "Error while unregister observer", e);
        }

        if(clipChangedListener != null) {
            final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.removePrimaryClipChangedListener(clipChangedListener);
        }

    }

    private Runnable cacheRefresher = new Runnable() {
        @Override
        public void run() {
            // The cache token is read each time the task runs, so a refresh always uses the
            // current session's token.
            CacheUtils.refresh(UserSession.getInstance().getCacheToken());
        }
    };
}
