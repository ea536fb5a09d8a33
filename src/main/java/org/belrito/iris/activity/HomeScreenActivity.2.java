package org.belrito.iris.activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.xsilibrary.contact.XsiContact;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import it.vodafone.android.smart.business.communication.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.CallController2;
import org.belrito.iris.call.dialog.CallDialogFragment;
import org.belrito.iris.chat.ActivityFragment;
import org.belrito.iris.chat.AddLocationFragment;
import org.belrito.iris.chat.CallForwardFragment;
import org.belrito.iris.chat.CallsFragment;
import org.belrito.iris.chat.ConversationListFragment;
import org.belrito.iris.chat.DefaultFragment;
import org.belrito.iris.chat.DialPadFragment;
import org.belrito.iris.chat.InCallFragment;
import org.belrito.iris.chat.MeetingFragment;
import org.belrito.iris.chat.PrimaryWebFragment;
import org.belrito.iris.chat.SettingsEditFragment;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.RoomBean;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.listener.LocationSettingsListener;
import org.belrito.iris.listener.NavigationListener;
import org.belrito.iris.manager.CallManager;
import org.belrito.iris.manager.ConnectionManager;
import org.belrito.iris.manager.ConnectivityChecker;
import org.belrito.iris.manager.PermissionRequester;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.UpdatePasswordLauncher;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Home screen activity that routes deep links and share intents, watches password and token
 * expiry, shows the in-call banner and resumes services on start.
 */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
		View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityCallbacks,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, NavigationListener {
	
	private ViewGroup contentContainer;
	private AccessibilityManager accessibilityManager;
	private TextView noItemView;
	private TextView statusTextView;
	private Timer timer;
	
	MenuItem menuItem;
	private Toolbar toolbar;
	private GoogleApiClient googleApiClient;
	private Status locationStatus;
	private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

	/**
	 * A null intent is ignored.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String deepLinkMsgId = intent.getStringExtra("msgId");
		String launchType = null;

		// Order of precedence: a message id wins, then launch-action "message", then any launch
		// type. Only when none of these applies does the action go to CallController2.
		if (!TextUtils.isEmpty(deepLinkMsgId)) {
			Logger2.e("DeepLink", "Launching the ChatWindowFragment by using Message Id");
			loadMessageAndShow(deepLinkMsgId);
		} else {

			final ArrayList<String> deepLinkRecipients = intent.getStringArrayListExtra("recipients");

			launchType = intent.getStringExtra("launch-type");
			String launchAction = intent.getStringExtra("launch-action");

			if ("message".equalsIgnoreCase(launchAction) ) {
				if (AppUtils.isImEnabled()) {
					String threadId = intent.getStringExtra("threadId");
					if (threadId != null) {
						Logger2.e("DeepLink", "Launching the ChatWindowFragment by using Thread Id");
						openThreadChat(threadId, deepLinkRecipients, launchType);
					}
				}
			} else if (!TextUtils.isEmpty(launchType)) {
				// A launch type without at least one recipient is ignored, and only the first
				// recipient is used.
				if (deepLinkRecipients != null && deepLinkRecipients.size() > 0) {
					String deepLinkTarget = deepLinkRecipients.get(0);

					if ("number".equalsIgnoreCase(launchType)) {
						Logger2.d("DeepLink", "Calling Number thru deep link : number="+deepLinkTarget);
						// Spaces are removed from the number before it is normalized.
						handleDeepLinkCall(AppUtils.normalizeNumber(deepLinkTarget.replace(" ", "")));
					} else {
						Logger2.d("DeepLink", "Calling Room thru deep link : type="+launchType+", recipient="+deepLinkTarget);

						ContactBean contact = ((IrisApp) getApplicationContext()).getDbHelper().findContact(deepLinkTarget);
						String deepLinkBridgeDetails = null;
						if (contact != null) {
							if ("contact".equalsIgnoreCase(launchType)) {
								final String contactNumber = AppUtils.getContactNumber(contact);
								Logger2.d("DeepLink", "Calling Number thru deep link : number="+deepLinkTarget);
								handleDeepLinkCall(contactNumber);
								// This return also skips the share-intent handling at the end of
								// the method.
								return;
							}

							List<RoomBean> roomList = contact.getRooms();

							if (roomList != null) {
								for (RoomBean room : roomList) {
									// type 3 marks the conference bridge room
									if (room.getType().intValue() == 3) {
										deepLinkBridgeDetails = UserSession.getBridgeDetails(room.getBridge());
										Logger2.d("DeepLink", "Deep link invocation. Found bridge details in DB for " + deepLinkTarget + "\t" + "Bridge: "+ deepLinkBridgeDetails+", roomId: "+room.getRoomId());
										break;
									}
								}
							}
						}

						// When there is no local contact or no bridge room, the contact is
						// searched on a background thread behind a progress dialog. Otherwise the
						// call starts straight from the stored contact.
						if (deepLinkBridgeDetails == null) {
							AppUtils.showProgressDialog(this, "");

							// launchType is reassigned earlier in this method, so it is not
							// effectively final; the lambda needs this final copy.
							final String finalLaunchType = launchType;
							new Thread(() -> requestDeepLinkContact(deepLinkTarget,
									finalLaunchType)).start();
						} else {
							Analytics.getInstance().setCallOrigin(null);
							CallManager.getInstance().callContact(this, contact, 1);
						}
					}
				}
			} else {
				CallController2.getInstance().handleDeepLinkAction(launchAction, deepLinkRecipients);
			}
		}

		if (!handleShareIntent(intent)) {
			Logger2.e("HomeScreenActivity", "Displaying progress bar only when activity is not launched by SEND intent");

			if (!AppUtils.isProgressShowing()) {
				if (ServerClient.getInstance().isLoggedIn() && !TextUtils.isEmpty(launchType)) {
					if (launchType.equalsIgnoreCase("GcJoin")) {
						return;
					}
				}
			}
		}
	}

	private void requestDeepLinkContact(String recipient, String launchType) {
		Logger2.d("DeepLink", "Deep link Requesting contact details for " + recipient);

		// This runs on the worker thread started by handleIntent, and UI work is posted back with
		// runOnUiThread. A failed search is only logged.
		XsiContact contact = UserSession.getInstance().searchContact(recipient);

		if (contact != null) {
			if ("contact".equalsIgnoreCase(launchType)) {
				final String contactNumber = AppUtils.getContactNumber(ConnectionManager.getInstance().toContactBean(contact));
				runOnUiThread(
						() -> openContactDetails(contactNumber));
			} else {
				Analytics.getInstance().setCallOrigin(null);
				runOnUiThread(() -> openContactDialog(contact));
			}
		} else {
			Logger2.d("DeepLink", "Deep link invocation failed for type " + launchType + " for " + recipient);
		}
	}

	private void openContactDetails(String contactNumber) {
		CallManager.getInstance().callNumber(this, contactNumber, 1);
	}

	private void openContactDialog(XsiContact contact) {
		CallManager.getInstance().callXsiContact(this, contact, 1);
	}

	@Override
	public boolean canLaunchActivity() {
		// A share intent is only logged here, and launching is always allowed.
		if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
			Logger2.e("HomeScreenActivity", "canLaunchActivity(): Called this activity via Share Intent");
		}

		return true;
	}
	
	// receiving the intent from other app for IM share
	private boolean handleShareIntent(Intent intent) {
		String action = getIntent().getAction();
		String type = getIntent().getType();

		// Only a SEND intent of type text/plain with IM enabled is handled. Any other share
		// returns false, and handleIntent then runs its progress branch.
		if (AppUtils.isImEnabled() && Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				startChatWithText(true, null, 2,
						getIntent().getStringExtra(Intent.EXTRA_TEXT));
				return true;
			}
		}
		
		return false;
	}

	private void loadMessageAndShow(final String deepLinkMsgId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The database read runs off the main thread, and an unknown message id is
				// silently ignored.
				final MessageBean msgBean = ((IrisApp) getApplication()).getDbHelper().getMessageById(deepLinkMsgId);
				if (msgBean == null) {
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openMessage(msgBean);
					}
				});
			}
		}).start();
	}
	
	private void openThreadChat(String threadId, List<String> recipients, String launchType) {
		new Thread(() -> {
			loadRoomMessages(threadId, launchType, recipients);
			
		}).start();
	}
	
	private void loadRoomMessages(String thread, String launchType, List recipients) {
		// If the thread already has stored messages, the first one is opened. Otherwise a chat is
		// started with placeholder contacts built from the recipient ids, and with no recipients
		// nothing happens.
		ArrayList messagesList = ((IrisApp) getApplication()).getDbHelper().getMessagesForThread(thread, 1, launchType);
		
		if(messagesList != null && messagesList.size() != 0) {
			runOnUiThread(() -> showMessage(messagesList));
		} else if(recipients != null && recipients.size() != 0) {
			List<XsiContact> allRecipients = new ArrayList<>();
			
			for(Object presence: recipients) {
				XsiContact contact = new XsiContact();
				// Each recipient must be a String. The id doubles as the display name, and the
				// other fields are set to empty strings rather than left null.
				contact.setUserId((String) presence);
				contact.setDisplayName((String) presence);
				contact.setFirstName("");
				contact.setLastName("");
				contact.setEmail("");
				contact.setMobileNumber("");
				contact.setWorkNumber("");
				contact.setExtension("");
				allRecipients.add(contact);
			}
			
			runOnUiThread(() -> openChatWindow(allRecipients, launchType));
		}
	}
	
	/**
	 * "chat" maps to 2 and every other launch type maps to 4. The progress dialog is dismissed
	 * once the chat is started.
	 */
	private void openChatWindow(List recipients, String launchType) {
		startChat(false, recipients, 
				("chat".equalsIgnoreCase(launchType)) ? 2 : 4);
		AppUtils.dismissProgressDialog();
	}
	
	private void showMessage(ArrayList messagesList) {
		openMessage((MessageBean) messagesList.get(0));
	}
	
	/**
	 * Return the days when the user should be warned of the password
	 * expiration.
	 */
	private int getPasswordExpiryWarnDays() {
		ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
		if (configDetailsBean != null) {
			// The resource value is passed as the fallback to the config lookup, and it is used
			// directly when there are no config details.
			return configDetailsBean.getPasswordExpiryWarnBeforeDays(getResources().getInteger(
					R.integer.passwordExpiryWarnBeforeDays));
		} else {
			return getResources().getInteger(
					R.integer.passwordExpiryWarnBeforeDays);
		}
	}
	
	private void checkPasswordExpiry() {
		if (!AppUtils.isPasswordExpiryCheckEnabled()) {
			return;
		}
		
		final UserProfileData userProfileData = UserSession.getInstance().getUserProfile();
		if (userProfileData != null) {
			
			String passwordExpiresInString = userProfileData.getPasswordExpiresDays();
			
			if (!TextUtils.isEmpty(passwordExpiresInString)) {

				long passwordExpiresInDays = AppUtils.toLong(passwordExpiresInString);
				// A count in 1..warnDays warns, and zero or less opens the update page. A count
				// above warnDays does nothing. Example with warnDays 7: 5 warns, 0 opens the
				// update page, 10 does nothing.
				final long warnDays = getPasswordExpiryWarnDays();
				Logger2.d("HomeScreenActivity", "Checking the Password expiry to show the dialog asking the user to update the password. [ExpiryDays:" + passwordExpiresInString + "]");
				
				// If the password is expiring within the configured time span.
				if (passwordExpiresInDays > 0 && passwordExpiresInDays <= warnDays) {
					final long lastDialogDisplayMillis = AppPreferences
							.getInstance().getPasswordExpiryDialogTime(
									ServerClient.getInstance().getUserId());
					// Warns at most once per 24 hours per user: 24*60*60*1000 = 86,400,000 ms
					// after the display time stored for this user id.
					if (System.currentTimeMillis() >= lastDialogDisplayMillis + 24*60*60*1000) {
						Logger2.d("HomeScreenActivity", "Displaying Password Expiry dialog");
						AppUtils.showPasswordExpiryDialog(this, passwordExpiresInDays);
					}
				} else if (passwordExpiresInDays <= 0) {
					Logger2.d("HomeScreenActivity", "Launching the Update Password page since the password was already expired."
							+ "[ExpiryDays:" + passwordExpiresInString + "]");
					UpdatePasswordLauncher.launch(this);
				}
				
			}
		} else {
			Logger2.d("HomeScreenActivity", "User profile Data is null, skipping expiry check");
		}
	}

	private void checkTokenExpiry() {
		int daysLeft = Integer.MAX_VALUE;
		
		Long expirationMillis = AppPreferences.getTokenExpiration();

		// -1 means no token expiration is stored
		if (expirationMillis.longValue() != -1L) {
			// The stored expiration is in seconds, so it is scaled to milliseconds before the
			// current time is subtracted.
			long tokenExpiryTimeMillis = expirationMillis * 1000L;
			// Hours are truncated toward zero, and a token already past expiry gives a negative
			// count that lands in the last bucket. Example: 80 hours left gives 3 days, 30 hours
			// gives 1, and 23.9 hours truncates to 23 and gives 0.
			long timeToExpiry = TimeUnit.MILLISECONDS.toHours((tokenExpiryTimeMillis - System.currentTimeMillis()));

			Logger2.d("HomeScreenActivity", "Checking the token expiration to show the dialog asking the user to relogin. [ExpiryDays:" + tokenExpiryTimeMillis + "]");

			if (timeToExpiry>72L && timeToExpiry<=96L) {
				daysLeft = 3;
			} else if (timeToExpiry>48L && timeToExpiry<=72L) {
				daysLeft = 2;
			} else if (timeToExpiry>24L && timeToExpiry<=48L) {
				daysLeft = 1;
			} else if (timeToExpiry<=24L) {
				daysLeft = 0;
			}
		}
		
		// Only expiries within 96 hours show the dialog. More than 96 hours left, or a stored -1,
		// keeps daysLeft at Integer.MAX_VALUE and shows nothing.
		if (daysLeft <= 3) {
			AppUtils.showTokenExpiryDialog(this, Integer.valueOf(daysLeft));
		}
	}

	public void checkContentFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		
		if (fragment != null && !(fragment instanceof ActivityFragment)) {
			updateToolbarForFragment(fragment);
		}
	}
	
	public void updateToolbarForFragment(Fragment fragment) {

		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				HomeScreenActivity.this.invalidateOptionsMenu();
			}
		});
		
		//visibility
		if (fragment instanceof CallDialogFragment) {
			toolbar.setVisibility(View.GONE);
		} else {
			updateToolbarVisibility();
		}
		
		if (fragment instanceof AddLocationFragment || fragment instanceof DefaultFragment || fragment instanceof SettingsEditFragment 
				|| fragment instanceof CallForwardFragment || fragment instanceof MeetingFragment) {
			// Editing screens reuse the toolbar_cancel view as a Save button. Every other fragment
			// resets it to Cancel, hides it and lets the custom toolbar wrap its content.
			TextView toolbarSave = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
			toolbarSave.setText(R.string.save);
			toolbarSave.setVisibility(View.VISIBLE);
			
			// Measuring with unspecified specs (0, 0) gives the button's natural width for the
			// "Save" text before the next layout pass.
			toolbarSave.measure(0, 0);
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			
			Point screenSize = new Point();
			wm.getDefaultDisplay().getSize(screenSize);
			int cancelWidth = toolbarSave.getMeasuredWidth();
			int navIconWidth = (int) getResources().getDimensionPixelSize(R.dimen.toolbar_nav_icon_width);
			int customMarginPx = 100;
			// This is the width left for the custom toolbar: the screen width less the Save
			// button, the nav icon and a fixed 100 px margin. Example: 1080 - 180 - 144 - 100 =
			// 656 px.
			int toolbarComponentsWidth = screenSize.x-cancelWidth-navIconWidth-customMarginPx;
			
			View customToolbar = toolbar.findViewById(R.id.customToolbarRoot);
			if (customToolbar != null) {
				ViewGroup.LayoutParams lp = customToolbar.getLayoutParams();
				lp.width=toolbarComponentsWidth;
				customToolbar.setLayoutParams(lp);
			}
		} else {
			
			TextView toolbarCancel = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
			if (toolbarCancel != null) {
				toolbarCancel.setText(R.string.cancel);
				toolbarCancel.setVisibility(View.GONE);
			}
			
			View customToolbar = toolbar.findViewById(R.id.customToolbarRoot);
            if (customToolbar != null) {
            	ViewGroup.LayoutParams lp = customToolbar.getLayoutParams();
				lp.width=WindowManager.LayoutParams.WRAP_CONTENT;
				customToolbar.setLayoutParams(lp);
            }
		}
		
		if ((getTargetType() == DeploymentModel.TargetType.MESSAGING && fragment instanceof ConversationListFragment) || 
				(getTargetType() == DeploymentModel.TargetType.WEB_VIEW && fragment instanceof PrimaryWebFragment) ||
				(getTargetType() == DeploymentModel.TargetType.RECENT_CALLS && fragment instanceof CallsFragment) ||
				(getTargetType() == DeploymentModel.TargetType.DIAL_PAD && fragment instanceof DialPadFragment)) {
			applyNavigation(true, null, -1);	
		}
		if (getSupportFragmentManager().getBackStackEntryCount() == 1 && 
				getTargetType() == DeploymentModel.TargetType.WEB_VIEW &&
				fragment != null && 
				fragment instanceof PrimaryWebFragment) {
			((PrimaryWebFragment) fragment).onScreenSwitch(101);
		}
		
		if(getTargetType() == DeploymentModel.TargetType.RECENT_CALLS && 
				(getSupportFragmentManager().getBackStackEntryCount() == 1 || 
				(getSupportFragmentManager().getBackStackEntryCount() == 2 && AppUtils.isDualPane()))) {
			Fragment callMenuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if(callMenuFragment != null && callMenuFragment instanceof CallsFragment) {
				((CallsFragment) callMenuFragment).refreshCalls();
			}
		}
		
		updateCallProgressVisibility();
	}

	public void updateCallProgressVisibility() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		
		// Fullscreen is used only while a call is active and the call dialog fills the content
		// frame.
		if (CallController2.getInstance().isCallActive() && fragment instanceof CallDialogFragment) {
			enableFullscreen();
		} else {
			disableFullscreen();
		}
		
		// While a call is active the banner is shown on tablets and multi-pane layouts, and on
		// phones whenever the content is not one of the call screens.
		if (CallController2.getInstance().isCallActive() && (getResources()
				.getBoolean(R.bool.isTablet) || isMultiPaneLayout() || (!(fragment instanceof CallDialogFragment)
				&& !(fragment instanceof InCallFragment)
				&& !(fragment instanceof DialPadFragment)))) {
			setStatusBarColor(R.color.SymbolicRed);
			contentContainer.setVisibility(View.VISIBLE);
		} else {
			//Clear text
			final TextView callProgressText = (TextView) contentContainer
					.findViewById(R.id.callProgressText);
			
			callProgressText.setText("");
				
			setStatusBarColor(R.color.PrimaryBackground);
			contentContainer.setVisibility(View.GONE);

			// new Handler() binds to the calling thread's Looper, so this method must run on a
			// thread that has one. The navigation icon update runs 200 ms after the banner is
			// hidden.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateNavigationIcon();
				}
			}, 200);
		}
	}

	public void setCallProgressText(String text) {
		// Text set while the banner is hidden is dropped.
		if (contentContainer.getVisibility() == View.VISIBLE) {
			final TextView callProgressText = (TextView) contentContainer
					.findViewById(R.id.callProgressText);

			callProgressText.setText(text);
		}
	}
	
	private void enableFullscreen() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
	}
	
	private void disableFullscreen() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}
	
	private boolean isResumed;
	private LocationSettingsListener locationCallback;
	private LocationRequest locationRequest = null;
	private Handler handler = new Handler();

	@Override
	public void onStart() {
		super.onStart();
		
		// On a first start the work is posted to run after onStart returns, and the web fragment
		// is not refreshed.
		if (isResumed) {
			resumeServices(true);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {

					resumeServices(false);
				}
			});
		}
	}
	
	private void resumeServices(boolean refresh) {
		if (googleApiClient != null) {
			if (googleApiClient.isConnected()) {
				PresenceManager.getInstance().setGoogleApiClient(googleApiClient);
			} else {
				googleApiClient.connect();
			}
		}
		
		//network connectivity
		try {
			registerReceiver(connectivityReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (Exception e) {
			Logger2.logException("HomeScreenActivity", e.getMessage(), e);
		}

		if (ConnectivityChecker.getInstance().isNetworkAvailable(this)) {
			if ((AppPreferences.getBoolean("FORCE_MH", false)) ||
					(AppUtils.isMessageHistoryRequired()) ||
					(AppUtils.isPresenceEnabled())) {
				// The force flag is cleared before the request is sent, so one set flag triggers
				// at most one fetch.
				AppPreferences.putBoolean("FORCE_MH", false);
				Logger2.d("HomeScreenActivity", "Request for get messages");
				ServerClient.getInstance().getMessages(AppPreferences.getLastMessageTimestamp(),
						new retrofit2.Callback<MessageResponse>() {
							@Override
							public void onResponse(Call<MessageResponse> call,
										   Response<MessageResponse> response) {
								// The response body is not read here. A response only refreshes
								// presence when it is enabled, and failures are ignored.
								if ((AppUtils.isPresenceEnabled())) {
									Logger2.d("HomeScreenActivity", "Get Presence");
									refreshData(false);

									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											updatePresenceView(false);
										}
									});
								}
							}

							@Override
							public void onFailure(Call<MessageResponse> call,
										  Throwable t) {
							}
						});
			}
		}
		
		AppPreferences aPref = AppPreferences.getInstance();
		// The background start time is reset to 0 every time services resume.
		aPref.putLong("BACKGROUND_START_TIME", 0L);
		
		runOnMainThread(new Runnable() {

			@Override
			public void run() {
				checkPasswordExpiry();
			}
		});

		stopService(new Intent(this, IMHeadService.class));

		if(refresh) {
			if(getTargetType() == DeploymentModel.TargetType.WEB_VIEW) {
				Fragment primaryFrag = getSupportFragmentManager().findFragmentByTag(PrimaryWebFragment.TAG);
				if (primaryFrag != null) {
					((PrimaryWebFragment) primaryFrag).onScreenSwitch(100);
				}
			}
		}
	}
	
	public void requestLocationUpdates(LocationSettingsListener locationCallback) {
		// The settings check is passed as the follow-up action of the permission request.
		PermissionRequester.requestLocationPermission(this,
				() -> checkLocationSettings(locationCallback));
	}
	
	private void checkLocationSettings(LocationSettingsListener locationCallback) {
		// The listener is kept in a field so the settings result, which arrives later, can reach
		// it.
		this.locationCallback = locationCallback;
		
		locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // 60000 ms is one minute and 3600000 ms is one hour.
        locationRequest.setInterval(60000L);
        locationRequest.setFastestInterval(3600000L);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(LocationSettingsResult result) {
				handleSettingsResult(result);
			}

			public void handleSettingsResult(LocationSettingsResult settingsResult) {
				locationStatus = settingsResult.getStatus();

				switch (locationStatus.getStatusCode()) {
				case LocationSettingsStatusCodes.SUCCESS:
					Logger2.d("HomeScreenActivity",
						"Location::log Device Location service is already enabled.");

					LocationSettingsStates locSettingsStates = settingsResult.getLocationSettingsStates();
					// device location service enabled
					if (HomeScreenActivity.this.locationCallback != null) {
						HomeScreenActivity.this.locationCallback.onLocationSettingsResult(locationStatus.getStatusCode() == LocationSettingsStatusCodes.SUCCESS);
					}
					break;

				case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
					try {
						// Show the dialog by calling startResolutionForResult().
						Logger2.d("HomeScreenActivity",
							"Location::log Requesting for user action to enabled the Device Location service for balanced power accuracy.");
						// The user's choice comes back through onActivityResult with request code
						// 10010, and the listener is not called from this branch.
						locationStatus.startResolutionForResult(HomeScreenActivity.this, 10010);
					} catch (IntentSender.SendIntentException e) {
						Logger2.logException("HomeScreenActivity", e.getMessage(), e);
					}
					break;

				case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
					// When the settings cannot be changed, the listener is never notified.
					break;
				}
			}
		});
	}

}
