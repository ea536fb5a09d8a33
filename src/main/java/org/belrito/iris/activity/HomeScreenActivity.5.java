package org.belrito.iris.activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.CommonActivityListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel.TargetType;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.model.ConferenceInfo;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.Timer;
import it.vodafone.android.smart.business.communication.R;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.call.CallController2;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.chat.AboutFragment;
import org.belrito.iris.chat.ActivityFragment;
import org.belrito.iris.chat.CallForwardFragment;
import org.belrito.iris.chat.CallsFragment;
import org.belrito.iris.chat.ConversationListFragment;
import org.belrito.iris.chat.DetailFragment;
import org.belrito.iris.chat.DialPadFragment;
import org.belrito.iris.chat.FavoritesFragment;
import org.belrito.iris.chat.GroupsFragment;
import org.belrito.iris.chat.PersonalAssistantFragment;
import org.belrito.iris.chat.PrimaryWebFragment;
import org.belrito.iris.chat.SplitViewFragment;
import org.belrito.iris.chat.SupportLinksFragment;
import org.belrito.iris.chat.UpdatePasswordFragment;
import org.belrito.iris.chat.VoiceMailFragment;
import org.belrito.iris.chat.WebCallSettingsFragment;
import org.belrito.iris.listener.NavigationListener;
import org.belrito.iris.manager.CallManager;
import org.belrito.iris.manager.ConnectionManager;
import org.belrito.iris.manager.ConnectivityChecker;
import org.belrito.iris.manager.SignOutManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

/**
 * Main screen holding the navigation drawer, the menu_frame and content_frame fragment containers
 * and, on tablets, split-view dialogs; it routes drawer, shortcut and context-menu choices to
 * fragments, dialogs or calls.
 */
public class HomeScreenActivity extends BaseActivity implements
        MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener,

        CommonActivityListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        NavigationListener {

    /**
     * Request code for SystemNotificationsActivity, so its result can be told apart in
     * onActivityResult.
     */
    private static final int SYSTEM_NOTIFICATION = 10020;

    private Timer timer;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;

    /**
     * When false, showPrimaryWebFragment empties the whole back stack before showing the landing
     * page.
     */
    private boolean isResumed;

    /**
     * Used as the screen name reported to Analytics.
     */
    private String currentFragmentTag = null;

    private View.OnClickListener clickListener;

    /**
     * Collapsed by navigateToMenuItem before committing, so an expanded action view does not stay
     * open over the new screen.
     */
    MenuItem menuItem;
    private ArrayList<MenuEntry> menuItems;
    private ViewGroup contentContainer;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();

        // The meeting-invite entries are added only for the "more" shortcut, and only when that
        // feature is enabled.
        UCConfiguration ucConfiguration = CallController.getInstance().getUCConfiguration();

        if (ucConfiguration.isMeetingInviteEnabled() && (v.getId() == R.id.shortcut_more_layout)) {
            inflater.inflate(R.menu.send_meeting_invite_menu, menu);

            // The guest-join entry is shown only when a link exists, so it can never copy an empty
            // link.
            if (!TextUtils.isEmpty(ucConfiguration.getGuestJoinLink())) {
                MenuItem menuItem = menu.findItem(R.id.copyGuestJoinLink);
                menuItem.setVisible(true);
            } else {
                MenuItem menuItem = menu.findItem(R.id.copyGuestJoinLink);
                menuItem.setVisible(false);
            }
        }

        if (v.getId() == R.id.callRoomId || v instanceof WebView || v.getId() == R.id.slider) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
        }


        // Only the slider carries a number, stored as a view tag under R.id.data; for other views
        // no intent is attached.
        String callingNumber = null;
        if (v.getId() == R.id.slider) {
            callingNumber = (String) v.getTag(R.id.data);
        }


        int menuSize = menu.size();

        // Every item, including any added by the superclass, gets this activity as listener. When
        // there is a number, each item gets its own intent carrying it as "callingNumber", so the
        // click handler can read which number was chosen.
        for (int i = 0; i < menuSize; i++) {
            menu.getItem(i).setOnMenuItemClickListener(this);
            if (!TextUtils.isEmpty(callingNumber)) {
                Intent intent = new Intent();
                intent.putExtra("callingNumber", callingNumber);
                menu.getItem(i).setIntent(intent);
            }
        }


    }


    /**
     * Prefers the split view's fragment manager, because on tablets the conversation list may live
     * inside that dialog; otherwise falls back to the activity's manager. Does nothing if
     * menu_frame holds anything else.
     */
    public void setMessagesFlag(boolean enable) {
        FragmentManager fm = getSplitViewFragmentManager();
        if (fm == null) {
            fm = getSupportFragmentManager();
        }

        Fragment fragment = fm.findFragmentById(R.id.menu_frame);

        if (fragment != null && fragment instanceof ConversationListFragment) {
            ((ConversationListFragment) fragment).updateMessagesFlag(enable);
        }
    }

    public void showMessages() {
        showMessagesFragment(null, null);
    }

    /**
     * A null bundle or manager falls back to an empty bundle and the activity's manager. A
     * "fragmentId" of -1 or absent means a plain call; any other value means the call comes from
     * inside the split view.
     */
    public void showMessagesFragment(Bundle bundle, FragmentManager fragmentManager) {

        if (bundle == null) {
            bundle = new Bundle();
        }

        // When messaging is the landing target and already shown in menu_frame, the back stack is
        // emptied so the list is not stacked on top of itself.
        if (getTargetType() == TargetType.MESSAGING) {
            popBackStackToTag(ConversationListFragment.TAG);
        }


        // on tablets the conversation summary opens in the split view
        if ((getTargetType() != TargetType.MESSAGING) && getResources().getBoolean(R.bool.isTablet) && bundle.getInt("fragmentId", -1) == -1) {
            // The id is set before handing over, so when the split view calls back here the check
            // above fails and the list goes into menu_frame instead of recursing.
            bundle.putInt("fragmentId", 2008);
            showSplitView(bundle);
            return;
        }

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        int targetFrameId;
        // As the landing target or inside the split view the list replaces the root frame with no
        // animation; otherwise it slides into content_frame over the current screen.
        if ((getTargetType() == TargetType.MESSAGING) || bundle.getInt("fragmentId", -1) != -1) {
            dismissProgress();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            targetFrameId = R.id.menu_frame;
        } else {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            targetFrameId = R.id.content_frame;
        }

        currentFragmentTag = "Conversation Summary";

        // An existing list is reused and gets no new back stack entry, so repeated calls do not
        // grow the stack.
        Fragment frag = fragmentManager.findFragmentByTag(ConversationListFragment.TAG);
        if (frag == null) {
            Logger2.d("HomeScreenActivity", "MessagesFragment not found");
            frag = new ConversationListFragment();
            transaction.addToBackStack(ConversationListFragment.TAG);
        } else {
            Logger2.d("HomeScreenActivity", "MessagesFragment found");
        }

        frag.setArguments(bundle);

        transaction.replace(targetFrameId, frag, ConversationListFragment.TAG);

        Analytics.getInstance().trackScreen(currentFragmentTag);

        // Commits even after state has been saved, at the price of losing this transaction if the
        // activity is recreated.
        transaction.commitAllowingStateLoss();
        invalidateOptionsMenu();
        return;
    }


    /**
     * Shows the landing web page in menu_frame. On tablets the content pane and its toolbar are
     * hidden so the page fills the screen.
     */
    private void showPrimaryWebFragment(final boolean showHome) {
        popBackStackToTag(PrimaryWebFragment.TAG);

        if (getResources().getBoolean(R.bool.isTablet)) {
            View contentFrame = findViewById(R.id.content_frame);
            contentFrame.setVisibility(View.GONE);

            View toolBar = findViewById(R.id.content_tool_bar);
            toolBar.setVisibility(View.GONE);
        }


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);


        if (!isResumed) {
            // not resumed: clear the whole back stack
            while (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }
        }

        Fragment frag = fragmentManager.findFragmentByTag(PrimaryWebFragment.TAG);


        if (frag == null) {
            Logger2.d("HomeScreenActivity", "PrimaryWebFragment not found");
            frag = new PrimaryWebFragment();

            LinkBean.Link linkBean = null;

            // Without loaded config, a saved landing URL is used, or "about:blank" if none was
            // saved, so the fragment always has a link.
            if (getConfigDetails() != null && getConfigDetails().getDeploymentModel() != null) {
                linkBean = getConfigDetails().getDeploymentModel().getLandingPageLink();
            } else {
                Logger2.d("HomeScreenActivity", "Config not loadded sending blank");

                linkBean = new LinkBean.Link();
                linkBean.setUrl(AppPreferences.getString("landing_page_url", "about:blank"));
            }

            ((PrimaryWebFragment) frag).setLandingPageLink(linkBean);
            ((PrimaryWebFragment) frag).setShowHome(showHome);

            transaction.addToBackStack(PrimaryWebFragment.TAG);
        } else {
            Logger2.d("HomeScreenActivity", "PrimaryWebFragment found");
        }

        transaction.replace(R.id.menu_frame, frag, PrimaryWebFragment.TAG);

        transaction.commitAllowingStateLoss();
        invalidateOptionsMenu();
        return;


    }

    /**
     * Empties the whole back stack, but only when menu_frame already shows the fragment with this
     * tag (case ignored). An empty or missing tag never matches.
     */
    private void popBackStackToTag(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        if (fragment != null && !TextUtils.isEmpty(fragment.getTag()) && fragment.getTag().equalsIgnoreCase(tag)) {
            while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }

    /**
     * A split view that is already showing only gets new arguments. Otherwise a new one is added
     * under the tag "SplitViewFragment", which is the tag looked up here.
     */
    public void showSplitView(Bundle bundle) {
        SplitViewFragment dialog = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
            dialog.updateArguments(bundle);
        } else {
            Logger2.e("HomeScreenActivity", "Launching SplitViewFragment");
            dialog = new SplitViewFragment();
            dialog.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(dialog, "SplitViewFragment");
            ft.commitAllowingStateLoss();
        }
    }


    public void showCallsFragment(Bundle bundle, FragmentManager fragmentManager) {

        popBackStackToTag(CallsFragment.TAG);

        dismissProgress();

        if (bundle == null) {
            bundle = new Bundle();
        }

        // On tablets, unless recent calls is the landing target or the call comes with a
        // "fragmentId", the history opens in the common dialog with id 2004.
        if ((getTargetType() != TargetType.RECENT_CALLS) && getResources().getBoolean(R.bool.isTablet) && bundle.getInt("fragmentId", -1) == -1) {
            bundle.putInt("fragmentId", 2004);
            showCommonDialog(bundle);
            return;
        }


        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();


        currentFragmentTag = "Conversation Summary";
        Analytics.getInstance().trackScreen(currentFragmentTag);

        int targetFrameId;
        if (getTargetType() == TargetType.RECENT_CALLS) {
            dismissProgress();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            targetFrameId = R.id.menu_frame;
        } else {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            targetFrameId = R.id.content_frame;
        }


        // Arguments are set only on a new fragment, so a reused one keeps its first bundle. Unlike
        // the messages list, a back stack entry is added every time.
        Fragment frag = fragmentManager.findFragmentByTag(CallsFragment.TAG);
        if (frag == null) {
            Logger2.d("HomeScreenActivity", "CallsFragment not found");
            frag = new CallsFragment();
            frag.setArguments(bundle);
        } else {
            Logger2.d("HomeScreenActivity", "CallsFragment found");
        }


        transaction.addToBackStack(CallsFragment.TAG);
        transaction.replace(targetFrameId, frag, CallsFragment.TAG);
        transaction.commitAllowingStateLoss();


        invalidateOptionsMenu();
        return;
    }


    /**
     * Handles a drawer or menu choice by its itemId; position is used only to look up the chosen
     * entry in menuItems for support links. Choices that return early leave the transaction begun
     * here uncommitted.
     */
    public void navigateToMenuItem(int position, int itemId, FragmentManager fragmentManager, View view) {
        Logger2.e("HomeScreenActivity", "Launching Support Links fragment");

        String fragmentTag = null;

        FragmentTransaction transaction;


        // With no manager given, the main stack is trimmed to one entry, or two when home is kept,
        // so drawer choices replace each other instead of stacking. The trim is skipped while
        // content_frame shows ActivityFragment.
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

            if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ActivityFragment)) {
                int backStackEntriesLimit = 1;

                if (AppUtils.keepsHomeInBackStack()) {
                    backStackEntriesLimit = 2;
                }
                while (getSupportFragmentManager().getBackStackEntryCount() > backStackEntriesLimit) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }

        } else {
            transaction = fragmentManager.beginTransaction();

        }

        switch (itemId) {
            case 1001:
                Logger2.e("HomeScreenActivity", "Launching Messages fragment");

                showMessages();

                return;
            case 1002:
                Logger2.e("HomeScreenActivity", "Launching Call My Room fragment");

                // With dialing-service options, the choice is offered through the context menu
                // built in onCreateContextMenu; otherwise the room conference is called directly.
                if (CallManager.getInstance().hasDialingServiceOptions()) {
                    registerForContextMenu(view);
                    openContextMenu(view);
                    unregisterForContextMenu(view);
                } else {
                    ConferenceInfo conferenceInfo = ConnectionManager.getInstance().getConferenceInfo();
                    CallManager.getInstance().callConference(this, conferenceInfo, 1);
                }

                break;
            case 1005:
                Logger2.e("HomeScreenActivity", "Launching Favories fragment");
                fragmentTag = FavoritesFragment.TAG;

                transaction.replace(R.id.content_frame, new FavoritesFragment(), fragmentTag);

                disableOverlayAccessibility();
                break;
            case 1006:
                Logger2.e("HomeScreenActivity", "Launching Groups fragment");

                fragmentTag = GroupsFragment.TAG;

                transaction.replace(R.id.content_frame, new GroupsFragment(), fragmentTag);

                disableOverlayAccessibility();
                break;
            case 1007:
                Logger2.e("HomeScreenActivity", "Launching Directory fragment");

                fragmentTag = ActivityFragment.TAG;

                transaction.replace(R.id.content_frame, new ActivityFragment(), fragmentTag);

                disableOverlayAccessibility();
                break;
            case 1009:
                Logger2.e("HomeScreenActivity", "Launching DialPad fragment");

                fragmentTag = DialPadFragment.TAG;

                transaction.replace(R.id.content_frame, new DialPadFragment(), fragmentTag);

                disableOverlayAccessibility();
                break;
            case 1010:
                Logger2.e("HomeScreenActivity", "Launching Call History fragment");

                showCallsFragment(null, null);

                disableOverlayAccessibility();
                return;

            case 1013:
                Logger2.e("HomeScreenActivity", "Launching Call Forward fragment");

                CallForwardFragment cfwd = new CallForwardFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("call_fwd_id", 201);
                cfwd.setArguments(bundle);

                transaction.replace(R.id.content_frame, cfwd, CallForwardFragment.TAG);
                fragmentTag = CallForwardFragment.TAG;

                break;

            case 1014:

                Logger2.e("HomeScreenActivity", "Launching Personal Assistant fragment");
                fragmentTag = PersonalAssistantFragment.TAG;

                transaction.replace(R.id.content_frame, new PersonalAssistantFragment(), fragmentTag);
                break;

            case 1015:

                Logger2.e("HomeScreenActivity", "Launching Preferences fragment");
                fragmentTag = DetailFragment.TAG;

                transaction.replace(R.id.content_frame, new DetailFragment(), fragmentTag);

                disableOverlayAccessibility();
                break;
            case 1017:
                Logger2.e("HomeScreenActivity", "Launching Update Password fragment");

                showUpdatePasswordFragment(null);
                break;

            case 1018:
                Logger2.e("HomeScreenActivity", "Launching Support Links fragment");

                ConfigDetailsBean cBean = getConfigDetails();

                if (cBean != null) {
                    LinkBean lBean = cBean.getLinkBean();
                    // "direct" links open the chosen entry at once instead of the list: target
                    // "main" opens it in the app, any other target goes through
                    // fetchContactForLink. Nothing is committed in that case.
                    if (lBean != null && lBean.getType().equals("direct")) {
                        LinkBean.Link link = menuItems.get(position).getLink();

                        if (link != null && link.getUrl() != null) {
                            if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
                                launchWebLinkFragment(link);

                            } else {
                                fetchContactForLink(link, true, true);
                            }
                        }

                        return;
                    } else {
                        fragmentTag = SupportLinksFragment.TAG;

                        transaction.replace(R.id.content_frame, new SupportLinksFragment(), fragmentTag);
                    }
                }

                break;

            case 1019:
                Logger2.e("HomeScreenActivity", "Launching About fragment");

                AboutFragment about = new AboutFragment();

                getDialogHelper().show(about, AboutFragment.TAG);
                fragmentTag = AboutFragment.TAG;

                break;
            case 1020:
                Logger2.e("HomeScreenActivity", "Launching Help WebPage");

                AppUtils.openHelpPage();
                break;

            case 1021:
                Logger2.e("HomeScreenActivity", "Clicked on Signout option");


                SignOutManager.getInstance().signOut(this);

                break;

            case 1025:
                Logger2.e("HomeScreenActivity", "Clicked on voice mail option");

                // Visual voicemail opens its screen; otherwise the voicemail number is dialed if
                // there is one. Otherwise nothing happens.
                if (CallController2.getInstance().isVisualVoiceMailEnabled()) {
                    transaction.replace(R.id.content_frame, new VoiceMailFragment(), VoiceMailFragment.TAG);
                    fragmentTag = VoiceMailFragment.TAG;
                } else if (CallController2.hasVoiceMailNumber()) {
                    String voiceNumber = CallController2.getInstance().getVoiceMailNumber();

                    CallManager.getInstance().callNumber(this, voiceNumber, 1);

                }

                disableOverlayAccessibility();
                break;

            case 1029:
                Logger2.e("HomeScreenActivity", "Clicked on call pull option");

                subscribePullCall(false);
                break;

            case 1031:
                showPresenceStatus();
                break;

            case 1032:
                if (drawerLayout.isDrawerOpen(8388611)) {
                    drawerLayout.closeDrawer(8388611);
                }
                openUserProfile();
                break;

            case 1033:
                showSystemDialPad();
                break;
            case 1034:
                Logger2.e("HomeScreenActivity", "Launching Call Settings fragment");

                transaction.replace(R.id.content_frame, new WebCallSettingsFragment(), WebCallSettingsFragment.TAG);
                fragmentTag = ActivityFragment.TAG;

                break;
            default:
                break;
        }

        // Only choices that set a tag get a back stack entry, so Back returns from them.
        if (fragmentTag != null) {
            transaction.addToBackStack(fragmentTag);
        }

        if (menuItem != null && menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
        }


        transaction.commitAllowingStateLoss();

    }

    public void showUpdatePasswordFragment(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            getSupportFragmentManager();
        }
        UpdatePasswordFragment frag = new UpdatePasswordFragment();

        getDialogHelper().show(frag, UpdatePasswordFragment.TAG);
    }

    @Override
    public void onClick(View v) {
        // The notification entries close the sliding layer or drawer before opening the
        // notifications screen, so it is not still open on return.
        switch (v.getId()) {

            case R.id.presence_container:
                // Presence can be changed only while connected; otherwise the tap is ignored.
                if (ConnectivityChecker.getInstance().isConnected(this)) {
                    showPresenceStatus();
                }
                break;
            case R.id.slider_header:
                if (drawerLayout.isDrawerOpen(8388611)) {
                    drawerLayout.closeDrawer(8388611);
                }
                openUserProfile();
                break;
            case R.id.cancel:
                toggleSlidingLayer();
                break;
            case R.id.more:
                toggleSlidingLayer();
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), SYSTEM_NOTIFICATION);
                break;
            case R.id.sliderNotificationPanel:
                if (drawerLayout.isDrawerOpen(8388611)) {
                    drawerLayout.closeDrawer(8388611);
                }
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), SYSTEM_NOTIFICATION);
                break;
            case R.id.shortcut_more_layout:
                Logger2.d("HomeScreenActivity", "Onclick of More");
                drawerLayout.closeDrawers();
                // The view is registered only for the length of this call, so a long press on it
                // does not also open the menu.
                registerForContextMenu(v);
                openContextMenu(v);
                unregisterForContextMenu(v);
                break;
            case R.id.joinRoomId:
                drawerLayout.closeDrawers();
                // Pending requests are cancelled before joining or calling the room, so an older
                // request does not finish after the new action.
                cancelPendingRequests();
                joinRoomFromSideMenu();
                break;
            case R.id.callRoomId:
                drawerLayout.closeDrawers();
                cancelPendingRequests();
                if (CallManager.getInstance().hasDialingServiceOptions()) {
                    registerForContextMenu(v);
                    openContextMenu(v);
                    unregisterForContextMenu(v);
                } else {
                    ConferenceInfo conferenceInfo = ConnectionManager.getInstance().getConferenceInfo();
                    CallManager.getInstance().callConference(this, conferenceInfo, 1);
                }
                break;
            case R.id.shortcut_pull_call_layout:
                drawerLayout.closeDrawers();
                subscribePullCall(false);
                break;
            case R.id.notificationPanel:
                toggleSlidingLayer();
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), SYSTEM_NOTIFICATION);
                break;
            case R.id.call_progress_bar:
                if (CallController2.getInstance().hasActiveCall()) {
                    CallController2.getInstance().showActiveCall();
                }
                break;
            case R.id.toolbar_cancel:
                popBackStack2(false);
                break;
            default:
                break;
        }
    }

}
