package org.belrito.iris.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.PullCallDetails;
import com.belrito.android.xsilibrary.core.PullCallResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.Timer;

import it.vodafone.android.smart.business.communication.R;
import org.belrito.iris.adapter.HomeScreenAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.controller.CallController;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.Notification;
import org.belrito.iris.chat.ActivityFragment;
import org.belrito.iris.fragment.AutoConfigBwksFragment;
import org.belrito.iris.chat.CallFragment;
import org.belrito.iris.fragment.CommonDialogFragment;
import org.belrito.iris.chat.ConversationListFragment;
import org.belrito.iris.chat.DetailFragment;
import org.belrito.iris.fragment.PhoneNumberFragment;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.listener.LocationCallback;
import org.belrito.iris.listener.NavigationListener;
import org.belrito.iris.manager.CallManager;
import org.belrito.iris.manager.ConnectionManager;
import org.belrito.iris.manager.IntentRouter;
import org.belrito.iris.manager.PermissionRequester;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.manager.RoomTypeResolver;
import org.belrito.iris.manager.SignOutManager;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

public class HomeScreenActivity extends BaseActivity implements
	    MenuItem.OnMenuItemClickListener, View.OnClickListener,
	    View.OnLongClickListener, SearchView.OnQueryTextListener,
	    ActivityCallbacks, GoogleApiClient.ConnectionCallbacks,
	    GoogleApiClient.OnConnectionFailedListener, NavigationListener {

	private ViewGroup contentContainer;
	private View contentView;
	private LocationCallback locationCallback;
	private boolean flagEnabled = false;
	private SlidingLayer slidingLayer;
	private ContactObserver contentObserver;
	private Dialog dialog;
	private Handler handler = new Handler();
	
	
	private View.OnClickListener clickListener;

	private Toolbar toolbar;
	private String currentTag;
	
	private GoogleApiClient googleApiClient;
	private HomeScreenController controller;
    MenuItem menuItem;


	private Timer timer;
	
	private HomeScreenAdapter menuAdapter;
	private ArrayList<MenuEntry> menuItems;

	private long lastUpdateTime = 0L;


	public void showAutoConfigBwksScreen(boolean onLogin) {
		
		Logger.e("HomeScreenActivity","Launching Auto config bwks Screen");
		AutoConfigBwksFragment fragment = new AutoConfigBwksFragment();
		
		Bundle args = new Bundle();
		args.putBoolean("onLogin", onLogin);
		fragment.setArguments(args);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Added without a container and found by tag. commitAllowingStateLoss lets this run after
		// state is saved, at the cost of the fragment possibly being lost on restore.
		ft.add(fragment, "AutoConfigBwkSFragment");
		ft.commitAllowingStateLoss();
	}
	
	public void showPhoneNumberScreen() {
		
		Logger.e("HomeScreenActivity", "Launching phone number screen");
		PhoneNumberFragment fragment = new PhoneNumberFragment();
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(fragment,"PhoneNumberFragment");
		ft.commitAllowingStateLoss();
	}

	private void checkPhoneNumberSetup() {
		
			String phoneNumber =  AppPreferences.getPhoneNumber(null);
		// The prompt appears only when no number is stored and the prompt is not disabled. A
		// missing config counts as the phone-number screen being off.
		if (TextUtils.isEmpty(phoneNumber)) {
			
			if(!AppUtils.isPhoneNumberPromptDisabled())
			{
				ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
				boolean isPhNumberEnabled= configDetailsBean!=null?configDetailsBean.isPhoneNumberEnabled():false;
				if(isPhNumberEnabled)
					showPhoneNumberScreen();
				else {
					
					// The automatic update check runs only when the phone-number screen is not
					// shown.
					checkAutomaticUpdate();
					
					Logger.d("AutomaticUpdateCheck", "From - no phonenumber enabled");
					
				}
			}			
		}
	}
	private void handleLaunchIntent(Bundle savedInstanceState) {
		boolean isLaunch = getIntent().getBooleanExtra("launch_login", false);
		// A normal start, not coming from login, only checks whether a phone number still needs to
		// be set up.
		if (!isLaunch) {
			checkPhoneNumberSetup();
			return;
		}
		
		CallController.getInstance().onLogin();
		
		// A null savedInstanceState keeps recreation from repeating the launch screens. Removing
		// the extra afterwards stops a later re-read of the same intent from showing them again.
		if ((savedInstanceState == null) && getIntent().hasExtra("launch_bwks")) {
			String value = getIntent().getStringExtra("launch_bwks");
			
			if ("auto_config_bwks_number".equals(value))
			{
				showAutoConfigBwksScreen(true);
			}
			else if ("phone_number".equals(value))
			{
				showPhoneNumberScreen();
			}
			else
			{
			
				// the number is already registered, keep using it
				String phoneNumber = AppPreferences.getPhoneNumber(null);
				CallSettings.getInstance().setOwnPhoneNumber(phoneNumber);
				
				// The task is scheduled only when nothing is pending. Whatever is pending then
				// runs, whether or not it was scheduled here.
				if(!SignOutManager.getInstance().hasPendingTask())
					SignOutManager.getInstance().scheduleTask("update_call_option");
				
				SignOutManager.getInstance().runPendingTasks();
				
				PermissionRequester.requestAll(this);

				Logger.d("AutomaticUpdateCheck", "From - login - number already added to bwks");
				
				checkAutomaticUpdate();
			
			}
			
			getIntent().removeExtra("launch_bwks");
			
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		Logger.e("HomeScreenActivity", "Google API Client On Connected");
		PresenceManager.getInstance().setGoogleApiClient(googleApiClient);
	}

	@Override
	public void onConnectionSuspended(int i) {
		Logger.e("HomeScreenActivity", "Google API Client On Suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Logger.e("HomeScreenActivity", "Google API Client On Failed");
		// No error dialog is shown on a finishing activity, since its window is being torn down.
		// The dialog uses request code 0.
		if (!isFinishing()) {
			GoogleApiAvailability.getInstance()
					.getErrorDialog(this, connectionResult.getErrorCode(), 0)
					.show();
		}
	}

	/**
	 * Updates the header with user profile information
	 */
	public boolean updateProfileHeader() {
		UserProfileData profile = UserSession.getInstance().getUserProfile();

		if (profile != null) {
			try {
				
				// The name is saved even when one part is empty. Only the header display needs
				// both parts.
				AppUtils.saveUserName(profile.getFirstName(),profile.getLastName());
				
				if(!TextUtils.isEmpty(profile.getFirstName()) && !TextUtils.isEmpty(profile.getLastName()))
				{							
					// East Asian order puts the last name first with no separator, e.g. "Kim" +
					// "Min" gives "KimMin".
					if (AppUtils.isEastAsianName(profile.getFirstName(),profile.getLastName())) {
						menuAdapter.getHeader().setName(profile.getLastName() + profile.getFirstName());
					} else {

						// E.g. "Anna Rossi" when the first name is preferred, otherwise "Rossi,
						// Anna".
						if(AppUtils.preferFirstName)
						{
							menuAdapter.getHeader().setName(profile.getFirstName() + " " + profile.getLastName());
							
						}
						else
						{
							menuAdapter.getHeader().setName(profile.getLastName() + ", " + profile.getFirstName());
						}
					}
				}	
				menuAdapter.getHeader().refresh(getApplicationContext());
				
			} catch (Exception e) {
				
				Logger.logException("HomeScreenActivity", e.getMessage(), e);
			}
		}
		// Reports only whether a profile exists. It is still true when updating the header threw.
		return profile != null;
	}

	private void applySearchQuery(String query) {
		// pass the query to the respective fragment
		currentTag = query;
		// The search goes to the topmost fragment host: the common dialog first, then split view,
		// then the activity's own manager.
		FragmentManager fragmentManager = getCommonDialogFragmentManager();

		if(null == fragmentManager) {
			fragmentManager = getSplitViewFragmentManager();
		}
		
		if(null == fragmentManager) {
			fragmentManager = getSupportFragmentManager();
		}
		
		Fragment currentFragment = fragmentManager
				.findFragmentById(R.id.content_frame);
		// A fragment in content_frame takes the query first. menu_frame is searched only when
		// content_frame holds neither searchable type.
		if (currentFragment != null
				&& currentFragment instanceof ActivityFragment) {
			ActivityFragment fragment = (ActivityFragment) currentFragment;
			fragment.setQuery(query);
		} else if (currentFragment != null
				&& currentFragment instanceof ConversationListFragment) {
			((ConversationListFragment) currentFragment).applySearch(query);
		} else {

			// secondary menu search
			Fragment theFragment = fragmentManager
					.findFragmentById(R.id.menu_frame);

			if (theFragment != null
					&& theFragment instanceof ConversationListFragment) {

				((ConversationListFragment) theFragment).applySearch(query);

			}

		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Logger.d("HomeScreenActivity","[onQueryTextSubmit]Searching from the Toolbar search [SearchQuery:"
				+ query + "]");
		applySearchQuery(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		Logger.d("HomeScreenActivity","[onQueryTextChange]Searching from the Toolbar search [SearchQuery:"
				+ newText + "]");

		applySearchQuery(newText);

       // This lookup skips the split-view manager and falls back straight to the activity's
       // manager. An ActivityFragment found here gets applySearch in addition to setQuery.
       FragmentManager fragmentManager = getCommonDialogFragmentManager();

       if(null == fragmentManager) {
           fragmentManager = getSupportFragmentManager();
       }
       
       Fragment currentFragment = fragmentManager
               .findFragmentById(R.id.content_frame);
       if (currentFragment instanceof ActivityFragment) {
           ActivityFragment fragment = (ActivityFragment) currentFragment;
           fragment.applySearch(newText);
       }
		return true;
	}

	public void dismissProgress() {
       AppUtils.dismissProgressDialog();
	}

	@Override
	public void showNotificationSnackbar(final Notification notification) {
		// A null notification closes the sliding layer and restores the navigation icon. A
		// non-null one opens the layer if it is closed.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Logger.e("HomeScreenActivity", "Opening the Notification in the Snackbar");
				if (notification != null) {
					if (!slidingLayer.isOpened()) {
						toggleSlidingLayer();
					}
					updateNotification(notification);
				} else {
					if (slidingLayer.isOpened()) {
						toggleSlidingLayer();
					}
					updateNavigationIcon();
				}
			}
		});
	}

	public void refreshPresence() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (menuAdapter != null)
				{
					Logger.e("HomeScreenActivity", "Updating the presence");
					menuAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void requestPresenceRefresh() {
		refreshPresence();
	}

	public void configureNavigation(boolean showHam, View.OnClickListener listener, int drawaleId) {
		// flagEnabled stores the caller's value, while applyNavigation receives its inverse. So
		// showHam true takes the custom-icon branch there.
		flagEnabled = showHam;
		applyNavigation(!showHam, listener, drawaleId);
	}

	public void applyNavigation(boolean showHam, View.OnClickListener listener, int drawableId) {
		if (showHam) {
			updateNavigationIcon();
		} else {
			// -1 means no icon. The click listener below is still installed.
			if (drawableId != -1 ) {
				Drawable icon = AppUtils.getTintedDrawable(drawableId,
						R.color.ContentBackground);
				toolbar.setNavigationIcon(icon);
			} else {
				toolbar.setNavigationIcon(null);
			}

			toolbar.setNavigationOnClickListener(listener);
		}
		// This runs after the icon is set, so in dual-pane mode the icon just applied is cleared
		// again.
		updateToolbarVisibility();
	}

	private void updateToolbarVisibility() {

		// A tablet in web-view mode hides the toolbar before any dual-pane rule is checked.
		if(getResources().getBoolean(R.bool.isTablet) && getTargetType() == DeploymentModel.TargetType.WEB_VIEW)
		{
			toolbar.setVisibility(View.GONE);
			return;
		}	

		if (this.isDualPaneMode()) {

			// do not show navigation icon
			toolbar.setNavigationIcon(null);

			// In landscape dual-pane on a tablet, the toolbar stays visible with its title,
			// subtitle, unread count and cancel views hidden. Every other dual-pane case hides the
			// toolbar.
			if (getResources().getBoolean(R.bool.isTablet)
					&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

				// hide child views and show the parent toolbar
				setToolbarViewVisibility(R.id.unreadcount, View.GONE);
				setToolbarViewVisibility(R.id.toolbar_title, View.GONE);
				setToolbarViewVisibility(R.id.toolbar_subtitle, View.GONE);
				setToolbarViewVisibility(R.id.toolbar_cancel, View.GONE);

				toolbar.setVisibility(View.VISIBLE);
			} else {
				// hide the parent toolbar
				toolbar.setVisibility(View.GONE);
			}
		} else {
			toolbar.setVisibility(View.VISIBLE);
		}

	}

    private void setToolbarViewVisibility(int id, int visibility) {
        if(toolbar != null) {
            View view = toolbar.findViewById(id);

            if(view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    public void popFragmentBackStack(boolean isSplitViewManager) {
        if (isSplitViewManager) {
            FragmentManager fragmentManager = getCommonDialogFragmentManager();

            if(null != fragmentManager) {
                if(fragmentManager.getBackStackEntryCount() > 0) {
                    // the last entry closes the whole dialog
                    if (fragmentManager.getBackStackEntryCount() == 1) {
                        dismissCommonDialog();
                    } else {
                        fragmentManager.popBackStackImmediate();
                    }
                }
            }   
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();

            // At least one entry is always kept, so the root fragment is never popped here.
            if(fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStackImmediate();
            }
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.e("HomeScreenActivity", "[onActivityResult] requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + (data!=null?data.toString():""));  
		
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1020) {
			DetailFragment fragment = (DetailFragment) getSupportFragmentManager().findFragmentByTag(DetailFragment.TAG);

			if (fragment != null) {
				fragment.refresh();
			}

		}else if (requestCode == 10010) { 
			// A cancelled request is only logged. The location callback hears only about
			// acceptance.
			if (resultCode == Activity.RESULT_OK) {
				if(locationCallback != null) {
			        Logger.d("HomeScreenActivity","Location::log Device Location service is accepted");
					locationCallback.onLocationServiceResult(true);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Logger.d("HomeScreenActivity","Location::log Device Location service is rejected");
			}
		} else if (requestCode == 10020) {
			if (data != null) {

				// A missing extra yields -1, which matches no handled id.
				int id = data.getIntExtra("id", -1);

				if (id == 1012) {
					showDefaultAnyWhereScreen();
				}
			}
		}

	

		// Every result, whatever its request code, is forwarded after local handling, but only to
		// a visible CommonDialogFragment.
		DialogFragment commonDialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(CommonDialogFragment.TAG);

		if(null != commonDialogFragment && commonDialogFragment.isVisible()) {
			if(commonDialogFragment instanceof CommonDialogFragment) {
				commonDialogFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	public void cancelScheduledTask() {
		SignOutManager.PendingTask pendingTask = SignOutManager.getInstance().findTask(200);

		if (pendingTask != null) {
			SignOutManager.getInstance().cancelTask(pendingTask);
		}
	}

	public io.reactivex.f.b_2 createRequestObserver(final boolean retryOnTokenExpiry, final ContactInfo request) {

		return new io.reactivex.f.b_2() {

			@Override
			public void onComplete() {
				AppUtils.dismissProgressDialog();
			}

			@Override
			public void onError(Throwable e) {
				Logger.logException("HomeScreenActivity",e.getMessage(),e);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
								Toast.makeText(
										HomeScreenActivity.this,
										HomeScreenActivity.this
												.getString(R.string.room_info_not_available),
										Toast.LENGTH_LONG).show();
						AppUtils.dismissProgressDialog();
					}
				});
			}

			@Override
			public void onNext(Object arg0) {
				// retry once with a fresh observer after the token was refreshed
				if (retryOnTokenExpiry && arg0 instanceof String && ((String) arg0).equalsIgnoreCase("refresh token")) {
					// Passing false means the nested observer never retries, so a token refresh
					// leads to at most one extra room-info request.
					ServerClient.getInstance().requestRoomInfo(request, createRequestObserver(false, request));
				}
			}

		};

	}

	public void joinRoom(String conversationId, String ownerId) {

		if (TextUtils.isEmpty(conversationId)) {
			Logger.d("HomeScreenActivity", "joinRoom() - roomId is null");
			return;
		}
		
		
		
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (current instanceof CallFragment) {
			CallFragment callFragment = (CallFragment) current;
			
			MessageBean bean=callFragment.getMessage();
			
			// Matches by exact id ignoring case, or by a case-sensitive prefix, e.g. conversation
			// "abc" matches window "abc-1". A match rejoins instead of opening a new view.
			if (!(TextUtils.isEmpty(bean.getWindowId())) && (bean.getWindowId().startsWith(conversationId) || bean.getWindowId().equalsIgnoreCase(conversationId))) {
				
				((CallFragment) current).rejoin();
				
				return;
			}
		}

		ArrayList<MessageBean> list = ((IrisApp) getApplicationContext())
				.getMessageStore().getMessages(conversationId, ownerId, 1);
		// Only the first returned message is opened. An empty or null list leaves the screen
		// unchanged.
		if (list != null && list.size() > 0) {
			MessageBean item = list.get(0);
			
			// The recent-room join happens only on phones.
			if(!getResources().getBoolean(R.bool.isTablet))
            {
				joinRecentRoomIfNeeded();
            }
			
			
			
			openMessage(item, true, 0);
		}

	}
	
	private void  joinRoomFromSideMenu()
	{
		
		Logger.d("HomeScreenActivity", "Joing room from side menu");
		
	 // Room type 2 opens a URL in place of joining a room. An empty URL shows a toast.
	 if((RoomTypeResolver.getInstance().getRoomType(ServerClient.getInstance().getServerConfig())) == 2)
		{
			String webexUrl = RoomTypeResolver.getInstance().getWebexUrl(null,ServerClient.getInstance().getServerConfig());							
			
			if (!TextUtils.isEmpty(webexUrl))					
			{
				AppUtils.openUrl(webexUrl);
			}
			else
			{
				Logger.d("HomeScreenActivity", "Webex url is empty");
				Toast.makeText(HomeScreenActivity.this,
								HomeScreenActivity.this
										.getString(R.string.room_info_not_available),
								Toast.LENGTH_LONG).show();
		
			}
		}
		else
		{
			
			ContactInfo cInfo = ConnectionManager.getInstance().getOwnContactInfo();
			
			if(cInfo == null)
			{
				Logger.d("HomeScreenActivity", "ownContactInfo is null");
				return;
			}
			
			String roomId= RoomTypeResolver.getInstance().getRoomId(cInfo.getRoomAddress(), cInfo.getUserId());   				
			
			
			if(roomId!= null)
			{	
				// Acts as a toggle: an active room is left, an inactive one is joined.
				if(IntentRouter.getInstance().isRoomActive(roomId))
				{
					Logger.d("HomeScreenActivity", "Room is active called leaveRoom");
					IntentRouter.getInstance().leaveRoom(roomId,false);
				}
				else
				{
					Logger.d("HomeScreenActivity", "Room is not active called joinRoom");
					joinRoom(roomId, cInfo.getUserId());
				}
			}
			else
			{
				Logger.d("HomeScreenActivity", "joinRoom --- roomId is null");
			}
		}
		
		// The menu is refreshed to show the new room state. This is skipped when own contact info
		// is null.
		menuAdapter.notifyDataSetChanged();
	}
	
	
	 private void subscribePullCall(final boolean isActive) {
		 // Without a connection, nothing is fetched and the menu stays unchanged.
		 if(UserSession.getInstance().getConnection() == null) {
			 return;
		 }
		 // Menu and dialog changes are posted with runOnUiThread, because these callbacks are not
		 // assumed to run on the main thread.
		 UserSession.getInstance().fetchPullCallInfo().subscribe(new io.reactivex.f.b_2() {
			 @Override
			 public void onNext(Object obj) {
				 handleProfile((PullCallResponse)obj);
			 }
			 
			@Override
			public void onError(Throwable throwable) {
			}

			@Override
			public void onComplete() {
			}

			public void handleProfile(PullCallResponse profile) {
				if(profile == null) return;
				try {
					PullCallDetails pullCall = profile.getPullCallDetails();
					// This branch always returns, so the number lookup below runs only when
					// isActive is false.
					if(isActive) {   // pull call active: drop the menu entry when there is no call to pull
						if(pullCall == null) {
							runOnUiThread(()-> clearPullCall() );
							// contains and remove match entries by equals. The entry read from the
							// array must compare equal to the one held in menuItems.
							MenuEntry item = readSliderItem(getApplicationContext(), R.array.menu_pullcall);
							if(menuItems != null && menuItems.contains(item)) {
								menuItems.remove(item);
							}
						} else {
							runOnUiThread(()-> startPullCall(pullCall) );		
						}					
						return;
					}
					

					
					// if pull call is not active at start up. proceed further to check if the response has pull call number	
					String number = pullCall.getNumber();
					if( TextUtils.isEmpty(number)) {
						if(!isActive)
						{
							runOnUiThread(()-> showPullCallError() );
						}
					} else {
						Analytics.getInstance().trackPullCall(null);
						// stripSeparators removes formatting before dialing, e.g. "+39 06-1234"
						// becomes "+39061234".
						CallManager.getInstance().makeCall(HomeScreenActivity.this, PhoneNumberUtils.stripSeparators(number), 1);
					}
				} catch (Exception e) {
					Logger.logException("HomeScreenActivity",e.getMessage(),e);
					runOnUiThread(()-> showError() );
				}
			}
			
			private void clearPullCall() {
				if(menuAdapter != null) {
					menuAdapter.setPullCallHidden(true);
					menuAdapter.notifyDataSetChanged();
				}
			}
			
			private void startPullCall(PullCallDetails pullCall) {
				CallManager.getInstance().setPullCallNumber(PhoneNumberUtils.stripSeparators(pullCall.getNumber()));
				if(menuAdapter != null) {
					menuAdapter.setPullCallHidden(false);
					menuAdapter.notifyDataSetChanged();
				}									
			}
			
			private void showPullCallError() {
				HomeScreenActivity.this.showErrorDialog(getString(R.string.error), getString(R.string.pull_call_error));									
			}
			
			private void showError() {
				HomeScreenActivity.this.showErrorDialog(getString(R.string.error), getString(R.string.pull_call_error));
								
			}});			 
	 }
	 
	private void handleDeepLinkCall(String number)
	{
		Logger.d("DeepLink", "Calling Number "+number);
		
		final  ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
		// A missing config means no dial-pad preview.
		boolean previewUrlSchemeNumberToDialInDialPad  = (configDetailsBean != null) ? configDetailsBean.getPreviewUrlSchemeNumberToDialInDialPad() : false;
		if(previewUrlSchemeNumberToDialInDialPad)
		{
			Bundle args = new Bundle();
			args.putString("NUMBER_TO_DIAL", number);
			args.putBoolean("AUTO_DIAL", false);
			showDialpadFragment(args, null);
		}
		else if(CallManager.getInstance().hasCallOptions())
		{
			
			// let the user pick how to place the call from a context menu
			this.contentView.post(new Runnable() {
				
				@Override
				public void run() {
					
					HomeScreenActivity.this.contentView.setTag(R.id.data, number);	
					registerForContextMenu(HomeScreenActivity.this.contentView);				
			        openContextMenu(contentView);		
			        unregisterForContextMenu(HomeScreenActivity.this.contentView);
				}
			});
		}
		else
		{										
			// Dials directly when there is no preview and no call options to choose from.
			CallManager.getInstance().makeCall(HomeScreenActivity.this, number, 1);
		}
		
	}
	
}
