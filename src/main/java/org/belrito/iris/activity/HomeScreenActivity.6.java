package org.belrito.iris.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.model.XsiUser;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

import it.vodafone.android.smart.business.communication.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.attachments.AttachmentDownloader;
import org.belrito.iris.attachments.AttachmentManager;
import org.belrito.iris.call.CallController2;
import org.belrito.iris.chat.AnyWhereFragment;
import org.belrito.iris.chat.CallFragment;
import org.belrito.iris.chat.CallsFragment;
import org.belrito.iris.chat.ChatFragment;
import org.belrito.iris.chat.CommonDialogFragment;
import org.belrito.iris.chat.ConversationListFragment;
import org.belrito.iris.chat.DialPadFragment;
import org.belrito.iris.chat.HelpFragment;
import org.belrito.iris.chat.PrimaryWebFragment;
import org.belrito.iris.chat.SplitViewFragment;
import org.belrito.iris.chat.UserProfileFragment;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpUtils;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.images.ImageCache;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.ChatWindowManager;
import org.belrito.iris.managers.ConnectionManager;
import org.belrito.iris.managers.ConnectivityChecker;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.FeatureFlags;
import org.belrito.iris.managers.MeetingManager;
import org.belrito.iris.managers.NotificationStore;
import org.belrito.iris.managers.PresenceManager;
import org.belrito.iris.managers.SubscriptionManager;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.navigation.NavigationListener;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppState;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ConfigManager;
import org.belrito.iris.util.LocalCache;

public class HomeScreenActivity extends BaseActivity implements
        MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityCallbacks,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, NavigationListener {
    private Timer timer;
    MenuItem menuItem;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private String currentTag;
    private View.OnClickListener clickListener;
    private Status locationStatus;
    private boolean forceClose;
    private HomeScreenController controller;
    private LocationRequest locationRequest = null;

    /**
     * Clears every notification this app has posted, not only the ones tied to the session.
     */
    private void cancelNotifications() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    public void signOut(boolean autoLogin) {
        // Set first so that isSigningOut() already reports true while the teardown below runs.
        forceClose = true;
        Logger2.debug("HomeScreenActivity", "Signing out...");
        // The session state changes before preferences and notifications are cleared.
        UserSession.getInstance().setState(1);
        AppPreferences.remove("landing_page_url");
        AppPreferences.remove("landing_page_url_params");
        AppPreferences.clear("RECOMENDED_UPDATE_IGNORED");
        cancelNotifications();
        AppPreferences.putBoolean("autoLogin", false);
        Analytics.getInstance().onSignOut();
        resetBadgeCount();
        // The stored push token is dropped so a later sign-in has to register a new one.
        AppPreferences.putString("KEY_GCM_TOKEN", null);

        // Credentials are cleared only for a manual sign-out (autoLogin false) when "remember
        // password" is off; otherwise they stay for the next login.
        if (!autoLogin) {
            if (!AppPreferences.getBoolean("rememberPwd", false)) {
                AppPreferences.getInstance().clearCredentials();
            }
        }

        // Guarded so release() is only called on a controller that has been initialized.
        if (CallController2.isInitialized()) {
            CallController2.getInstance().release();
        }

        ServerClient.getInstance().logout(this);

        AppUtils.sendLocalBroadcast(this, "notification_signout");

        // Opened last, after the logout request and the sign-out broadcast have gone out.
        AppUtils.openLoginScreen(this, true);

    }

    /**
     * Tears down all per-session state. Every step shares one try block, so an exception in any
     * step skips all the steps after it and is only logged.
     */
    public void cleanUpData() {
        Logger2.debug("HomeScreenActivity", "HomeScreenActivity cleanUpData Started");
        try {
            ConversationListFragment conversationListFragment = (ConversationListFragment) getSupportFragmentManager().findFragmentByTag(ConversationListFragment.TAG);
            if (conversationListFragment != null) {
                // Stops the conversation list directly so it stops working before the shared
                // caches under it are cleared.
                conversationListFragment.onStop();
            }

            // A WebView has to be created on the UI thread. clearCache(true) also deletes the disk
            // cache that all of the app's WebViews share.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView webView = new WebView(HomeScreenActivity.this);
                    webView.clearCache(true);
                }
            });

            LocalCache.getInstance().clear();
            AttachmentManager.getInstance().clear();
            clearCookies();

            AppUtils.clearSharedState();

            AppUtils.clearSession(this);

            UserSession.getInstance().setSessionCleared(true);

            LocalBroadcastManager.getInstance(this).unregisterReceiver(gcmReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(configCompleteReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(signOutReceiver);
            // Unlike the LocalBroadcastManager calls above, Context.unregisterReceiver throws
            // IllegalArgumentException for a receiver that isn't registered, which would skip the
            // rest of this cleanup.
            unregisterReceiver(restrictBackgroundReceiver);

            HttpUtils.cancelAllRequests();
            ConnectionManager.getInstance().disconnect();
            CallManager.getInstance().release();
            ChatWindowManager.getInstance().clear();
            ContactManager.getInstance().clear();
            ConnectivityChecker.getInstance().stop();
            PresenceManager.getInstance().stop();
            SubscriptionManager.getInstance().clear();
            NotificationStore.getInstance().clear();
            ServerClient.getInstance().shutdown();
            ImageCache.getInstance(this).clear();
            AttachmentManager.getInstance().reset();
            AttachmentDownloader.getInstance().cancelAll();
            ConfigManager.reset();
            FeatureFlags.getInstance().clear();
            MeetingManager.release();

            IrisApp irisApp = (IrisApp) getApplicationContext();
            irisApp.setLoggedIn(false);

            irisApp.getSessionManager().stop();

            irisApp.clearData();
            AppPreferences.putBoolean("app_loggedout", true);
            HttpUtils.reset();
            CallSettings.clear();
            // Cleared last, so the signed-in flag stays true until every manager above has been
            // released.
            AppState.signedIn.set(false);

        } catch (Exception e) {
            Logger2.error("HomeScreenActivity", e.getMessage(), e);
        }
        Logger2.debug("HomeScreenActivity", "HomeScreenActivity cleanUpData Completed");

    }

    /**
     * Failures are logged and not rethrown, so cleanUpData() always carries on past cookie
     * clearing.
     */
    private void clearCookies() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Logger2.debug("HomeScreenActivity", "clear cookies above lollipop");
                // From API 22 removeAllCookies runs asynchronously, and flush() writes the change
                // to storage.
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                Logger2.debug("HomeScreenActivity", "clear cookies below lollipop");
                // Older devices have to go through CookieSyncManager to get the removal persisted.
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        } catch (Exception e) {
            Logger2.error("HomeScreenActivity", "Error while clearing cookies", e);
        }
    }

    private void resetBadgeCount() {
        IrisApp application = (IrisApp) getApplication();
        application.setBadgeCount(0);
    }

    public boolean isSigningOut() {
        return forceClose;
    }

    /**
     * The number in the item's intent wins. With no number, the call goes to the connection's
     * current user. Media type 2 is used for the video path and 1 for voice.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent intent = item.getIntent();

        String callingNumber = null;

        if (intent != null && intent.hasExtra("callingNumber")) {
            callingNumber = intent.getStringExtra("callingNumber");
        }

        switch (item.getItemId()) {
            case R.id.copyGuestJoinLink: {
                Logger2.debug("HomeScreenActivity", "Onclick of Copy Guest Join Link");
                String copyLink = MeetingManager.getInstance().getGuestJoinLink();
                if (!TextUtils.isEmpty(copyLink)) {
                    AppUtils.copyToClipboard(this, copyLink);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.copyMyRoomInvitation: {
                Logger2.debug("HomeScreenActivity", "Onclick of Copy My Room Invitation");
                String myRoomLink = MeetingManager.getInstance().getMyRoomLink();
                if (!TextUtils.isEmpty(myRoomLink)) {
                    AppUtils.copyToClipboard(this, myRoomLink);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.emailMyRoomInvitation: {
                Logger2.debug("HomeScreenActivity", "Onclick of Email My Room Invitation");
                String myRoomLink = MeetingManager.getInstance().getMyRoomLink();
                if (!TextUtils.isEmpty(myRoomLink)) {
                    AppUtils.sendEmail(this, String.format(getString(R.string.myroom_invitation_subject), getString(R.string.app_full_name)), myRoomLink, null, null);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.video_call: {
                Logger2.debug("HomeScreenActivity", "Establishing video call");
                if (!TextUtils.isEmpty(callingNumber)) {
                    CallManager.getInstance().makeCall(this, callingNumber, 2);
                } else {
                    XsiUser user = ConnectionManager.getInstance().getUser();
                    CallManager.getInstance().makeCallToUser(this, user, 2);
                }
                break;
            }
            case R.id.voice_call: {
                Logger2.debug("HomeScreenActivity", "Establishing voice call");
                if (!TextUtils.isEmpty(callingNumber)) {
                    CallManager.getInstance().makeCall(this, callingNumber, 1);
                } else {
                    XsiUser user = ConnectionManager.getInstance().getUser();
                    CallManager.getInstance().makeCallToUser(this, user, 1);
                }
                break;
            }
            default:
                break;
        }

        // Always returns true, so the click is consumed even for ids this method doesn't handle.
        return true;
    }

    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.shortcut_call_room_layout: {
                drawerLayout.closeDrawers();
                XsiUser user = ConnectionManager.getInstance().getUser();
                CallManager.getInstance().makeCallToUser(HomeScreenActivity.this, user, 4097);
                break;
            }
            default:
                // Returning false lets other views fall back to their default long-click handling.
                return false;
        }
        return true;
    }

    /**
     * Builds the side menu from a typed array of item arrays. Items are added first and then
     * removed again if their feature is off, so only surviving items reach the group map. On an
     * exception, the entries built so far are returned without the leading entry, and the array is
     * still recycled.
     */
    private ArrayList<MenuEntry> loadSliderItems(Context context, int resourceId) {
        Resources res = context.getResources();
        TypedArray items = res.obtainTypedArray(resourceId);
        ArrayList<MenuEntry> menuItems = new ArrayList<>();
        try {

            HashMap<Integer, ArrayList<MenuEntry>> groupMap = new HashMap<>();
            for (int i = 0; i < items.length(); i++) {
                TypedValue tv = new TypedValue();
                items.getValue(i, tv);
                MenuEntry item = readSliderItem(context, tv.resourceId);
                if (AppUtils.isCombinedMenu()) {
                    // In combined-menu mode, every id up to the last index is skipped, except
                    // directory, dial pad and the second divider. The last index depends on
                    // whether the target is the web view.
                    int lastIndex = (getTargetType() == DeploymentModel.TargetType.WEB_VIEW) ? R.integer.menu_divider_id_2 : R.integer.menu_call_history_id;
                    if (item.getId() <= res.getInteger(lastIndex)
                            && item.getId() != res.getInteger(R.integer.menu_directory_id)
                            && item.getId() != res.getInteger(R.integer.menu_dialpad_id)
                            && item.getId() != res.getInteger(R.integer.menu_divider_id_2)) {
                        continue;
                    }
                }
                menuItems.add(item);
                if (item.getId() == getResources().getInteger(R.integer.menu_use_voip)) {
                    if (!AppUtils.isVoipEnabled()) {
                        Logger2.debug("HomeScreenActivity", "VOIP not enabled, removing VOIP option from side menu");
                        menuItems.remove(item);
                    } else {
                        boolean outGoingOption = (CallController2.getInstance().isVoipRegistered() && CallSettings.getInstance().getOutgoingCallOption() == 3);
                        Logger2.debug("HomeScreenActivity", "Outgoing Call Option :" + outGoingOption);
                        item.setSelected(outGoingOption);
                    }
                } else if (item.getId() == getResources().getInteger(R.integer.menu_dialpad_id)) {
                    if (CallController2.getInstance().isDialpadDisabled() || !isDialpadEnabled() || getTargetType() == DeploymentModel.TargetType.DIAL_PAD) {
                        menuItems.remove(item);
                    }
                } else if (item.getId() == getResources().getInteger(R.integer.menu_voicemail)) {
                    if (!CallController2.getInstance().isVoicemailEnabled()) {
                        menuItems.remove(item);
                    }
                } else if (item.getId() == getResources().getInteger(R.integer.menu_message_id)
                        || item.getId() == getResources().getInteger(R.integer.menu_divider_id_1)) {
                    if (!AppUtils.isMessagingEnabled() || getTargetType() == DeploymentModel.TargetType.MESSAGING) {
                        menuItems.remove(item);
                    }
                } else if (item.getId() == res.getInteger(R.integer.menu_call_history_id)) {
                    if (getTargetType() == DeploymentModel.TargetType.RECENT_CALLS || !AppUtils.isCallHistoryEnabled()) {
                        menuItems.remove(item);
                    }
                } else if (item.getId() == res.getInteger(R.integer.menu_help_id)) {
                    String helpURL = getString(R.string.helpURL);
                    if (TextUtils.isEmpty(helpURL)) {
                        menuItems.remove(item);
                    }
                }

                // Group 0 means the item is ungrouped. A group is still recorded even when its
                // item was removed, so the loop below can see that the group is empty.
                if (item.getGroup() != 0) {
                    ArrayList<MenuEntry> items1 = groupMap.get(item.getGroup());
                    if (items1 == null) {
                        items1 = new ArrayList<>();
                        if (menuItems.contains(item)) {
                            items1.add(item);
                        }

                        groupMap.put(item.getGroup(), items1);
                    } else {
                        if (menuItems.contains(item)) {
                            items1.add(item);
                        }
                    }
                }

            }
            Set<Integer> groups = groupMap.keySet();
            // If every member of a group was filtered out, the entry that matches MenuEntry(gId,
            // 0, 0) is removed, so no empty group stays in the menu.
            for (Integer gId : groups) {
                ArrayList<MenuEntry> groupItems = groupMap.get(gId);
                if (groupItems == null || groupItems.size() == 0) {
                    menuItems.remove(new MenuEntry(gId, 0, 0));
                }
            }

            // Added after all filtering, so index 0 always holds this entry whatever the feature
            // flags are.
            menuItems.add(0, new MenuEntry(0, 0, 0));

        } catch (Exception e) {
            Logger2.error("HomeScreenActivity", "Exception while getting slider items", e);
        } finally {
            if (items != null) {
                items.recycle();
            }
        }
        return menuItems;
    }

    /**
     * Each item array is read at positions given by integer resources. The action hint is read
     * only when the array has more than 3 elements, and the group only when it has more than 4.
     * Absent values stay 0.
     */
    private MenuEntry readSliderItem(Context context, int resId) {
        Resources res = context.getResources();
        TypedArray menu = res.obtainTypedArray(resId);
        MenuEntry item = new MenuEntry(menu.getInt(res.getInteger(R.integer.actionId), 0),
                menu.getResourceId(res.getInteger(R.integer.string), 0),
                menu.getResourceId(res.getInteger(R.integer.drawable), 0));

        if (menu.length() > 3) {
            item.setActionHint(menu.getResourceId(res.getInteger(R.integer.actionHint), 0));
        }

        if (menu.length() > 4) {
            // The group is stored as a resource reference and resolved to its integer value here.
            item.setGroup(res.getInteger(menu.getResourceId(res.getInteger(R.integer.groupId), 0)));
        }
        menu.recycle();
        return item;
    }

    //################# Navigation Details ######################

    public void showCallHistory(Bundle bundle, FragmentManager fragmentManager) {
        // On a tablet, unless the target is messaging, the request goes to the split view. If
        // there is no split view, or it shows the conversation list, the bundle is wrapped under
        // "details" with id 2008. If the bundle has no fragmentId, it gets 2009. Only a bundle
        // that already has a fragmentId falls through. On this path the bundle must not be null.
        if (getResources().getBoolean(R.bool.isTablet) && getTargetType() != DeploymentModel.TargetType.MESSAGING) {
            SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if (splitViewFragment == null || splitViewFragment.isShowing(ConversationListFragment.TAG)) {
                Bundle args = new Bundle();
                args.putBundle("details", bundle);
                args.putInt("fragmentId", 2008);
                showSplitView(args);
                return;

            }

            int id = bundle.getInt("fragmentId", -1);
            if (id == -1) {
                bundle.putInt("fragmentId", 2009);
                showSplitView(bundle);
                return;
            }

        }

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        ConversationListFragment chatListFragment = ((ConversationListFragment) fragmentManager.findFragmentByTag(ConversationListFragment.TAG));
        if (chatListFragment != null) {
            chatListFragment.setRefreshOnResume(true);
        }
        // Drops any earlier CallFragment, so the back stack holds at most one.
        fragmentManager.popBackStack(CallFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // collapse search view
        if (menuItem != null && menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        CallFragment fragment = new CallFragment();
        fragment.setArguments(bundle);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            popBackStackExceptCurrent();
        }
        fragmentTransaction.replace(R.id.content_frame, fragment, CallFragment.TAG);
        fragmentTransaction.addToBackStack(CallFragment.TAG);
        // Allows a commit after state has been saved. The transaction can then be lost if the
        // activity is restored.
        fragmentTransaction.commitAllowingStateLoss();

        if (getResources().getBoolean(R.bool.isTablet)) {
            boolean removeView = bundle.getBoolean("remove_view", false);
            if (removeView) {
                CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
                if (commonDialogFragment != null) {
                    commonDialogFragment.dismiss();
                }
            }
        }


    }

    /**
     * Keeps only the back stack entries for the target type's home fragment and the conversation
     * list. For any other target type the tag stays null, and only the conversation list is kept.
     */
    public void popBackStackExceptCurrent() {
        String fragmentTag = null;

        DeploymentModel.TargetType targetType = getTargetType();
        switch (targetType) {
            case WEB_VIEW:
                fragmentTag = PrimaryWebFragment.TAG;
                break;
            case MESSAGING:
                fragmentTag = ConversationListFragment.TAG;
                break;
            case RECENT_CALLS:
                fragmentTag = CallsFragment.TAG;
                break;
            case DIAL_PAD:
                fragmentTag = DialPadFragment.TAG;
                break;

        }

        // popBackStack only queues the pop. The entry count and the indices therefore don't change
        // while this loop runs.
        for (int entry = 0; entry < getSupportFragmentManager().getBackStackEntryCount(); entry++) {
            FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(entry);
            if (!backStackEntry.getName().equalsIgnoreCase(fragmentTag)
                    && !backStackEntry.getName().equalsIgnoreCase(ConversationListFragment.TAG)) {
                getSupportFragmentManager().popBackStack(backStackEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

        }
    }

    public void openMessage(MessageBean message) {
        openMessage(message, false, 0);
    }

    public void openMessage(MessageBean message, int launchMode) {
        openMessage(message, false, launchMode);

    }

    /**
     * remove_view is true only on tablets; showCallHistory then dismisses any open common dialog.
     * "join" is added only when join is requested.
     */
    public void openMessage(MessageBean message, boolean join, int launchMode) {

        Bundle args = new Bundle();
        args.putSerializable("message", message);
        args.putString("queryString", currentTag);
        args.putBoolean("remove_view", getResources().getBoolean(R.bool.isTablet));
        args.putInt("launch_mode", launchMode);

        if (join) {
            args.putString("actionString", "join");
        }

        showCallHistory(args, null);
    }

    /**
     * A FAB launch sets the FAB flag and never sets chat_type. Members are added only when the
     * list is non-empty. shared_text may be null.
     */
    public void startChatWithText(boolean fromFab, List<?> selectedContact, int chatType, String shared_text) {
        ChatFragment newFragment = new ChatFragment();
        Bundle args = new Bundle();
        if (fromFab) {
            args.putBoolean(getString(R.string.from_fab), fromFab);
        } else {
            args.putInt("chat_type", chatType);
        }
        if (selectedContact != null && selectedContact.size() > 0) {
            args.putSerializable("members", (Serializable) selectedContact);
        }

        args.putString("shared_text", shared_text);

        newFragment.setArguments(args);
        getNavigator().showFragment(newFragment, ChatFragment.TAG);
    }

    public void startChat(boolean isFromFab, List<?> selectedContact,
                          int chatType) {
        Logger2.info("HomeScreenActivity", "Launching new chat window without share text");
        // Collapses any expanded search before the chat opens.
        toolbar.collapseActionView();
        startChatWithText(isFromFab, selectedContact, chatType, null);

    }

    public void openUserProfile() {

        // Does nothing when there is no current user. The IMP id is used when present; otherwise
        // the user id is used.
        if (UserSession.getInstance().getCurrentUser() != null) {
            Logger2.info("HomeScreenActivity", "Launching User Profile Screen");
            UserProfileFragment profileFragment = new UserProfileFragment();
            Bundle bundle = new Bundle();
            String ipId = UserSession.getInstance().getCurrentUser().getImpId();
            bundle.putString("contactId", TextUtils.isEmpty(ipId) ? UserSession.getInstance().getCurrentUser().getUserId() : ipId);
            profileFragment.setArguments(bundle);
            getNavigator().showFragment(profileFragment, UserProfileFragment.TAG);
        }

    }

    private void openAnyWhere() {
        if (AppUtils.isAnyWhereEnabled()) {
            AnyWhereFragment anyWhereFragment = new AnyWhereFragment();
            getNavigator().showFragment(anyWhereFragment, AnyWhereFragment.TAG);
        }

    }

    private void openHelp() {
        HelpFragment helpFragment = new HelpFragment();
        getNavigator().showFragment(helpFragment, HelpFragment.TAG);
    }

    /**
     * A null bundle is ignored. The bundle is always marked as not a native contact before it is
     * routed.
     */
    public void openContentView(Bundle bundle) {
        if (bundle != null) {
            bundle.putBoolean("nativeContact", false);
            if (bundle.getBoolean("contentView", false)) {
                // A content view opens as a common dialog with id 2010, except for the
                // recent-calls target, which shows the full profile screen.
                if (getTargetType() != DeploymentModel.TargetType.RECENT_CALLS) {
                    bundle.putInt("fragmentId", 2010);
                    showCommonDialog(bundle);
                } else {
                    showContactProfileScreen(bundle, null);
                }
            } else {
                showContactProfileDialog(bundle);
            }
        }
    }
}
