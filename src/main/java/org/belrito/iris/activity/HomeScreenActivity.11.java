package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.activity.ActivityEventListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.XsiResponseListener;
import com.belrito.android.xsilibrary.session.ChatSession;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.adapter.SlideMenuAdapter;
import org.belrito.iris.call.CallController2;
import org.belrito.iris.chat.BaseDialogFragment;
import org.belrito.iris.chat.CallFragment;
import org.belrito.iris.chat.CallsFragment;
import org.belrito.iris.chat.ChatBaseFragment;
import org.belrito.iris.chat.ConversationListFragment;
import org.belrito.iris.chat.NetworkAwareFragment;
import org.belrito.iris.chat.PrimaryWebFragment;
import org.belrito.iris.chat.VoiceMailFragment;
import org.belrito.iris.datamodel.SlideMenuItem;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.listener.UiEventListener;
import org.belrito.iris.manager.ConnectionManager;
import org.belrito.iris.manager.ConnectivityChecker;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.IntentRouter;
import org.belrito.iris.manager.RoomTypeResolver;
import org.belrito.iris.manager.SignOutManager;
import org.belrito.iris.manager.UpdateCheckScheduler;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingUtils;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, UiEventListener {

    private ArrayList<SlideMenuItem> menuItems;
    private SlideMenuAdapter menuAdapter;
    private ContactObserver contentObserver;
    private boolean isActive;
    private View contentView;
    MenuItem menuItem;
    private RelativeLayout offlineBanner;

    private Timer timer;
    private long lastUpdateTime = 0;
    private boolean clipboardWatching = false;
    private AccessibilityManager accessibilityManager;
    private TextView joinRoomButton, callRoomButton;
    private RelativeLayout bannerLayout;
    private Toolbar toolbar;

    /**
     * Walks every fragment and then recurses into its child manager, so nested fragments get the
     * new state too. Only the first matching type is notified, so a fragment that is more than one
     * of these types gets a single call.
     */
    private void propagateNetworkState(FragmentManager manager, boolean state){
        List<Fragment> fragmentList=manager.getFragments();
        if(fragmentList==null){
            return;
        }
        for(Fragment fragment:fragmentList){
            if(fragment!=null){
                // Detached fragments are not notified, but their children are still walked.
                if(fragment.getActivity()!=null) {
                    if (fragment instanceof BaseDialogFragment) {
                        BaseDialogFragment dialogFragment = (BaseDialogFragment) fragment;
                        dialogFragment.onNetworkStateChanged(state);
                    } else if (fragment instanceof ChatBaseFragment) {
                        ChatBaseFragment dialogFragment = (ChatBaseFragment) fragment;
                        dialogFragment.onNetworkStateChanged(state);
                    } else if(fragment instanceof NetworkAwareFragment){
                        NetworkAwareFragment dialogFragment = (NetworkAwareFragment) fragment;
                        dialogFragment.onNetworkStateChanged(state);
                    }
                }
                FragmentManager nfm=fragment.getChildFragmentManager();
                if(nfm!=null) {
                    propagateNetworkState(nfm, state);
                }
            }
        }
    }

    public class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// Runs on every connectivity broadcast. isActive always ends up holding the latest
        	// state before it is passed to the fragments.
        	Logger2.debug("HomeScreenActivity", "Received message during network state change");
            ConnectivityChecker.getInstance();
            NetworkInfo network = ConnectivityChecker.getActiveNetworkInfo(context);
            if(network!=null && network.isConnected())
            {
                isActive = true;
                // A stored login status of 101 triggers a fast login with the saved user name,
                // token and token type once a network is back.
                if (AppPreferences.getInt("LOGIN_STATUS", -1) == 101) {
                    String userData = AppPreferences.getString("uName",null);
                    String tokenKeyData = AppPreferences.getToken();
                    int tokenType = AppPreferences.getStoredInt("uTokenType", -1);
                    doFastLogin2(userData, tokenKeyData, tokenType);
                }
            	
            	offlineBanner.setVisibility(View.GONE);
            }
            else{
                isActive = false;
            	offlineBanner.setVisibility(View.VISIBLE);
            }
            // Fragments are told after the banner is updated. The menu is redrawn afterwards
            // because its rows may depend on isActive.
            propagateNetworkState(getSupportFragmentManager(), isActive);
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
		} 
    }
    
    private Handler handler = new Handler();
    
    /**
     * Watches several URIs and branches on the URI text. Any exception is logged and swallowed, so
     * one bad update does not stop later notifications.
     */
    class ContactObserver extends ContentObserver
    {
        public ContactObserver(Handler handler)
        {
            super(handler);
        }
        
        @Override
        public void onChange(boolean selfUpdate, Uri uri)
        {
        	try
        	{
        		super.onChange(selfUpdate, uri);
        		// Call settings finished loading: the progress started elsewhere is dismissed, the
        		// pending intent is handled, and the observer is unregistered so this branch runs
        		// once per registration.
        		if (uri.toString().equalsIgnoreCase("observer:callsettingsCompleted"))
        		{
        			AppUtils.dismissProgress();
        			handleIntent(getIntent());
    				SignOutManager.getInstance().unregisterObserver(contentObserver);
        			// Finds the VOIP row by its menu id. pos is -1 when the row is not listed, and
        			// nothing is changed then.
        			int pos = menuItems.indexOf(new SlideMenuItem(getResources()
                            .getInteger(R.integer.menu_use_voip), 0, 0));
                    if (pos != -1) {
                        SlideMenuItem entry = menuItems.get(pos);
                        // The row is checked only when VOIP is registered and the outgoing option
                        // is 3. The adapter is refreshed only if that state actually changed.
                        boolean enabled = (CallController2.getInstance().isVoipRegistered() && CallSettings
                                .getInstance().getOutgoingCallOption() == 3);
                        if (entry.isChecked() != enabled) {
                            entry.setChecked(enabled);
                            menuAdapter.notifyDataSetChanged();
                        }
                    }
        		} else if (uri.toString().equalsIgnoreCase("content://com.android.contacts"))
        		{
        			ContactsManager.getInstance().refreshContacts();
        		}
                else if (uri.toString().equals(getString(R.string.vcardupdate)) || uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))){
                    if(menuAdapter!=null) {
                        updateRoomButtons();
                        menuAdapter.notifyDataSetChanged();
                    }
                }
        	}
        	catch(Exception ex)
        	{
        		Logger2.error("HomeScreenActivity", ex.getMessage(), ex);
        	}
        }
    }

    public void refreshVoiceMailFragment() {
        FragmentManager fragmentManager;
        // On tablets the voicemail fragment lives in the common dialog manager, not the activity's
        // manager.
        if (getResources().getBoolean(R.bool.isTablet)) {
            fragmentManager = getCommonDialogFragmentManager();
        } else {
            fragmentManager = getSupportFragmentManager();
        }
        if (fragmentManager != null) {
            VoiceMailFragment fragment = (VoiceMailFragment) fragmentManager.findFragmentByTag(VoiceMailFragment.TAG);
            if (fragment != null) {
                fragment.refresh();
            }
        }
    }

    /*
 * updates xsi call notification
 */
    private void updateXsiWidget(Context context) {
        // The widget component is turned on or off together with the call notification.
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        if (AppUtils.isCallControlEnabled()
                && getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
            Logger2
                    .debug("HomeScreenActivity", "update XSI Widget");
            ComponentName widget = new ComponentName(context,
                    CallFeatureWidgetProvider.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(widget,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            // The notification key depends on whether call-from or call-from-anywhere is enabled.
            AppUtils
                    .updateCallNotification(
                            this,
                            ((AppUtils
                                    .isCallFromEnabled() || AppUtils.isCallFromAnywhereEnabled()) ? "notification_signin_call_from"
                                    : "notification_signin"));
        } else {
            AppPreferences.putBoolean("call_control_notification", false);
            AppUtils.updateCallNotification(context, "notification_signout");
            ComponentName widget = new ComponentName(context,
                    CallFeatureWidgetProvider.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(widget,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    public void enableOverlayAccessibility() {
        // Does nothing unless an accessibility service is on. NO_HIDE_DESCENDANTS, used below,
        // hides the whole list subtree from those services, not just its root.
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            ConversationListFragment fragment = (ConversationListFragment) getSupportFragmentManager().findFragmentByTag(ConversationListFragment.TAG);
            if (fragment != null && fragment.getView() != null) {
                fragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
    }

    public void disableOverlayAccessibility() {
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            ConversationListFragment fragment = (ConversationListFragment) getSupportFragmentManager().findFragmentByTag(ConversationListFragment.TAG);
            if (fragment != null && fragment.getView() != null) {
                fragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * Room type 2 shows only the join button. Type 1 shows join and call as the resolver allows,
     * labelled by joined state and join mode. Any other type hides join.
     */
    private void updateRoomButtons() {
        ChatSession connectionState = ConnectionManager.getInstance().getCurrentSession();
        int roomType = RoomTypeResolver.getInstance().getRoomType(connectionState);
        UserProfileData profile = UserSession.getInstance().getUserProfile();
        if (roomType == 2) {
            joinRoomButton.setVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);
            callRoomButton.setVisibility(View.GONE);
            if (bannerLayout.getVisibility() == View.GONE) {
                bannerLayout.setVisibility(View.VISIBLE);
            }
        } else if (roomType == 1) {
            joinRoomButton.setVisibility((RoomTypeResolver.getInstance().canJoinRoom()) ? View.VISIBLE : View.GONE);
            callRoomButton.setVisibility((RoomTypeResolver.getInstance().canCallRoom(connectionState)) ? View.VISIBLE : View.GONE);
            callRoomButton.setText(AppUtils.isJoinRoomMode() ? R.string.join_room : R.string.call_room);
            if (profile != null) {
                String roomJid = RoomTypeResolver.getInstance().getRoomJid(profile.getUserId(), profile.getImpId());
                if (IntentRouter.getInstance().isJoined(roomJid)) {
                    joinRoomButton.setText(R.string.menu_leave_room);
                } else {
                    joinRoomButton.setText(R.string.join_room);
                }
            }

            if (!RoomTypeResolver.getInstance().canJoinRoom() && !RoomTypeResolver.getInstance().canCallRoom(connectionState)) {
                bannerLayout.setVisibility(View.GONE);
            }
        } else {
            joinRoomButton.setVisibility(View.GONE);
        }
        ChatSession state = ConnectionManager.getInstance().getCurrentSession();
        // For every type except 2 this recomputes the call button and overrides the choice made
        // above. It is hidden when call-room is disabled and the session does not allow room
        // calls.
        if (roomType != 2) {
            callRoomButton.setVisibility((RoomTypeResolver.getInstance().canCallRoom(connectionState)) ? View.VISIBLE : View.GONE);
            if (state != null && !AppUtils.isCallRoomEnabled() && !RoomTypeResolver.getInstance().isRoomCallAllowed(state)) {
                callRoomButton.setVisibility(View.GONE);
            }
        }
        // Final banner state comes only from the two buttons, overriding any earlier banner change
        // in this method.
        if(callRoomButton.getVisibility()==View.GONE && joinRoomButton.getVisibility()==View.GONE){
            bannerLayout.setVisibility(View.GONE);
        }else{
            bannerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null when there is no call fragment or it has no current message.
     */
    public String currentWindowId() {
        CallFragment fragment = (CallFragment) getSupportFragmentManager().findFragmentByTag(CallFragment.TAG);
        if (fragment != null) {
            MessageBean bean = fragment.getCurrentMessage();
            if (bean != null) {
                return bean.getWindowId();
            }
        }
        return null;
    }

    public boolean isCurrentWindow(String windowId) {
        // Compared case-insensitively. A null or empty id never counts as current.
        if (!TextUtils.isEmpty(windowId)) {
            return windowId.equalsIgnoreCase(currentWindowId());
        }
        return false;
    }

	public void onCallEnded() {
		Logger2.debug("HomeScreenActivity", "ended");
		Logger2.debug("AutomaticUpdateCheck", "From - onCallended");
		// An update check held back during the call runs once here, and the flag is cleared so it
		// does not repeat.
		if (clipboardWatching) {
			checkAutomaticUpdate();
			clipboardWatching = false;
		}
		// Waits 1000 ms before refreshing presence and the calls list. min is 0, so any elapsed
		// time passes the throttle.
		handler.postDelayed(new Runnable() {
				public void run() {
					refreshPresence(0, true);
					Fragment fragment = null;
	                // Where the calls list lives depends on deployment: the menu frame for
	                // RECENT_CALLS, the common dialog manager on tablets, else the content frame.
	                if(getTargetType()==DeploymentModel.TargetType.RECENT_CALLS){
	                      fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
	                }else{
	                    if(getResources().getBoolean(R.bool.isTablet)) {
	                        FragmentManager manager = getCommonDialogFragmentManager();
	                        if (manager != null) {
	                            fragment = manager.findFragmentByTag(CallsFragment.TAG);
	                        }
	                    }else {
	                        fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
	                    }
	                }
	                if(fragment!=null && fragment instanceof CallsFragment) {
	                    ((CallsFragment)fragment).onRefresh();
	                }				
			}
		}, 1000);

	}

	/**
	 * Throttled: a request is sent only if none was sent yet (lastUpdateTime 0) or more than min
	 * ms have passed. With min 5000 and the last send 3000 ms ago, nothing is sent.
	 */
	private void refreshPresence(long min, final boolean updateUI) {
		if (AppUtils.isPresenceEnabled()) {
			if (lastUpdateTime == 0
					|| (System.currentTimeMillis() - lastUpdateTime) > min) {
                Callback<PresenceInfoResponse> callBack = null;
                // Without updateUI the callback stays null, so no UI work follows the response.
                if(updateUI) {
                    callBack = new Callback<PresenceInfoResponse>() {
                        @Override
                        public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                            updatePresenceStatus();
                            if(getTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
                                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                                if (fragment != null && fragment instanceof PrimaryWebFragment) {
                                    ((PrimaryWebFragment) fragment).refresh();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {

                        }
                    };
                }

                ServerClient.getInstance().getPresenceInfo(callBack);
				// The timestamp is taken when the request is sent, not on response, so a failed
				// request still counts toward the throttle.
				lastUpdateTime = System.currentTimeMillis();
			}
		}
	}

    public void refreshVoipMenuIfMissing(final boolean forceRefresh) {
        // Posted to the content view so it runs on the UI thread after pending layout. The null
        // check covers a view cleared before the post runs.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                if(contentView==null){
                    return;
                }
                // Skipped when the activity was launched for login. The menu is rebuilt only when
                // the VOIP row is absent or a refresh is forced.
                if (!getIntent().getBooleanExtra("launch_login", false)) {
                    if (menuAdapter != null && (menuAdapter
                            .getItemById(getResources().getInteger(R.integer.menu_use_voip)) == null || forceRefresh)) {
                        Logger2.debug("HomeScreenActivity", "VOIP option not listed, update slider menu list");
                        updateSlideMenu();
                    }
                }
            }
        });
    }
	public class OutgoingCallSwitchListener implements
	android.widget.CompoundButton.OnCheckedChangeListener {


    public void onSwitchOn(View view) {
        // The adapter position is stored as a tag on the switch view, and this indexes menuItems
        // with it.
        int position = (Integer) view.getTag(R.id.preference_slideswitch);
        SlideMenuItem entry = menuItems.get(position);
        applyOutgoingCallOption(entry, true);

    }

    public void onSwitchOff(View view) {
        int position = (Integer) view.getTag(R.id.preference_slideswitch);
        SlideMenuItem entry = menuItems.get(position);
        applyOutgoingCallOption(entry, false);
    }


    /**
     * Runs the settings change off the UI thread and shows a progress indicator until the UI
     * update below dismisses it.
     */
    private void applyOutgoingCallOption(final SlideMenuItem entry, final boolean enable) {
        AppUtils.showProgress(HomeScreenActivity.this, "");
        new Thread(new Runnable() {

            @Override
            public void run() {
                int outgoingOption;
                if (enable) {
                    // Enabling saves the current option first, so disabling can restore it. With
                    // no saved value, the sign-out manager's default is used.
                    AppPreferences.putInt(
                            "lastOutgoingCallOption",
                            CallSettings.getInstance()
                                    .getOutgoingCallOption());
                    outgoingOption = 3;
                } else {
                    outgoingOption = AppPreferences
                            .getInt("lastOutgoingCallOption",
                                    SignOutManager.getInstance().getDefaultOutgoingCallOption());
                }
                AppUtils.setOutgoingCallOption(outgoingOption);
    			CallController2.getInstance().reloadSettings();
                SignOutManager.Request task = SignOutManager
                        .getInstance().createRequest(207);

                SignOutManager.getInstance().sendRequest(task);

                // On disable, option 3 is also reset after the request is sent.
                if(!enable){
                    SignOutManager.getInstance().resetOption(3);
                }

                // The checked state comes from the real registration result, so the switch can end
                // unchecked even after enabling.
                boolean enabled = (CallController2
                        .getInstance().isVoipRegistered() && CallSettings
                        .getInstance()
                        .getOutgoingCallOption() == 3);

                Logger2
                        .debug("HomeScreenActivity", "Outgoing Call Option :" + enabled);
                entry.setChecked(enabled);
                // The adapter must be touched on the UI thread, so the row refresh and progress
                // dismissal are posted there.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        int pos = menuAdapter
                                .getPositionById(getResources()
                                        .getInteger(R.integer.menu_use_voip));
                        menuAdapter.notifyItemChanged(pos);
                        AppUtils.dismissProgress();
                    }
                });

            }
        }).start();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        if (isChecked)
            onSwitchOn(buttonView);
        else
            onSwitchOff(buttonView);
    }
    }

    /**
     * Schedules automatic update check if auto update check is enabled.
     * @see AppUtils#isAutomaticUpdateCheckEnabled()
     */
    public void checkAutomaticUpdate() {
        if (!AppUtils.isAutomaticUpdateCheckEnabled()) {
            // automatic update check is disabled
            return;
        }
        long lastCheck = AppPreferences.getLastUpdateCheckTime();
        if (lastCheck == 0L) {
            // Default value: no check yet
            return;
        }
        long deltaT = System.currentTimeMillis() - lastCheck; // [msec]
        // 86400000 ms is 24 hours. A gap of exactly 24 hours still schedules rather than checks.
        if (deltaT > 86400000L) {
            // Time to trigger a server request
            ServerClient.getInstance().checkForUpdate((XsiResponseListener) null, (String) null, true);
        } else {
            // schedule the next server request
            UpdateCheckScheduler.getInstance().scheduleNextCheck(this);
        }
    }

    @Override
   public void onListenerStarted() { }
   
   @Override
   public void onListenerStopped() { }

    private void noOpHook() {}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }

    public void styleOverflowButton() {
        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        final ViewTreeObserver observer = decorView.getViewTreeObserver();
        // Re-runs on every layout pass until the overflow view is found. An empty search or an
        // exception keeps the listener for the next pass.
        observer.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                try {
                    final ArrayList<View> outViews = new ArrayList<>();
                    // The overflow button is located by its content description matching the
                    // "more" string.
                    decorView.findViewsWithText (
                            outViews,
                            getResources().getString(R.string.more),
                            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                    if (outViews.isEmpty() || outViews.get(0) == null) {
                        return;
                    }
                    if (outViews.get(0) instanceof AppCompatImageView) {
                        final AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                        overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0, (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                        overflow.setColorFilter(BrandingUtils.getColor(HomeScreenActivity.this, R.color.ContentBackground), PorterDuff.Mode.SRC_ATOP);
                    } else  if (outViews.get(0) instanceof AppCompatImageButton) {
                        final AppCompatImageButton overflow = (AppCompatImageButton) outViews.get(0);
                        overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0, (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                        overflow.setColorFilter(BrandingUtils.getColor(HomeScreenActivity.this, R.color.ContentBackground), PorterDuff.Mode.SRC_ATOP);
                    }
                    // Removed after any non-empty match, even if the view is neither expected
                    // type, so styling is tried once per found view.
                    decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } catch (Exception e) {
                    Logger2.error("HomeScreenActivity", "Error while setting OverflowButtonColor", e);
                }
            }
        });

    }

    public void joinRecentRoomIfNeeded(){
        if(getTargetType() != DeploymentModel.TargetType.MESSAGING && AppUtils.isRecentRoomEnabled()){
            String windowId = IntentRouter.getInstance().getRecentRoomId();
            // If the recent room is already on screen, its id is cleared so it is not reopened.
            if(isCurrentWindow(windowId)){
                IntentRouter.getInstance().setRecentRoomId((String)null);
            }
            FragmentManager manager=null;
            // On tablets the conversation list lives in the split view manager. If it is already
            // shown, nothing is launched.
            if(getResources().getBoolean(R.bool.isTablet)){
                manager=getSplitViewFragmentManager();
            }else{
                manager=getSupportFragmentManager();
            }
            if(manager!=null && manager.findFragmentByTag(ConversationListFragment.TAG) != null){
                return;
            }
            Logger2.debug("HomeScreenActivity", "launch recent joined room");
            showMessages();
        }
    }

}
