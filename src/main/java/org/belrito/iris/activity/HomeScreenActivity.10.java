package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.CallActivityListener;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.DeploymentModel.TargetType;
import com.belrito.android.umslibrary.model.LinkBean;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.Timer;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.adapter.HomeScreenAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.call.CallController2;
import org.belrito.iris.call.dialog.CallDialogFragment;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.chat.CallFragment;
import org.belrito.iris.chat.ConversationListFragment;
import org.belrito.iris.chat.DetailFragment;
import org.belrito.iris.chat.PrimaryWebFragment;
import org.belrito.iris.chat.SplitViewFragment;
import org.belrito.iris.chat.VoiceMailFragment;
import org.belrito.iris.chat.CallsFragment;
import org.belrito.iris.chat.DialPadFragment;
import org.belrito.iris.chat.ActivityFragment;
import org.belrito.iris.chat.BaseDialogFragment;
import org.belrito.iris.chat.ContactDetailDialogFragment;
import org.belrito.iris.chat.DialPadDialogFragment;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.listener.NavigationListener;
import org.belrito.iris.session.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.CacheHelper;

public class HomeScreenActivity extends BaseActivity implements
		MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, CallActivityListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, NavigationListener {

	private Dialog dialog;
	private AccessibilityManager accessibilityManager;
	private TextView titleView;
	private TextView subtitleView;
	private TextView noItemView;
	private RelativeLayout headerLayout;
	private TextView infoView;
	private ImageView iconView;
	private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
	private Timer timer;
	private Toolbar toolbar;
	private HomeScreenAdapter menuAdapter;
	private DrawerLayout mDrawerLayout;
	private Status apiStatus;
	private boolean clipboardWatching = false;
	private boolean isResumed;
	MenuItem menuItem;

	/**
	 * The current user is read each time this runs, not when the runnable is created.
	 */
	private Runnable cacheRefresher = new Runnable() {
		@Override
		public void run() {
			CacheHelper.refresh(UserSession.getInstance().getCurrentUser());
		}
	};

	public void showDialPadOfType(int type, int from,FragmentManager fm) {
		Logger2.info("HomeScreenActivity", "Launching Dialpad Fragment");
		Fragment fragment = new DialPadFragment();

		Bundle arguments = new Bundle();
		arguments.putInt("sip_type", type);
		arguments.putInt("type", from);
		fragment.setArguments(arguments);
		FragmentTransaction fragmentTransaction;
		// A null fm means the activity's own fragment manager. Committing allowing state loss lets
		// this run after state is saved, at the cost of the transaction possibly not surviving
		// recreation.
		if (fm == null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
		}
		else {
			fragmentTransaction = fm.beginTransaction();
		}
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		// Add the fragment to the activity, pushing this transaction
		// on to the back stack.
		fragmentTransaction.replace(R.id.content_frame, fragment, DialPadFragment.TAG);
		fragmentTransaction.addToBackStack(DialPadFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showVoiceMail() {
		Logger2.debug("HomeScreenActivity", "Voice mail action");
		mDrawerLayout.closeDrawers();
		FragmentManager fm;
		// On tablets, voicemail lives in the common dialog, so that manager is checked for an
		// existing voicemail screen. Returning early avoids stacking a second one.
		if (getResources().getBoolean(R.bool.isTablet)) {
			fm = getCommonDialogFragmentManager();
		}
		else {
			fm = getSupportFragmentManager();
		}
		if (fm != null) {
			Fragment fragment = fm.findFragmentById(R.id.content_frame);
			if (fragment != null && fragment instanceof VoiceMailFragment) {
				Logger2.debug("HomeScreenActivity", "Voice mail fragment is already in foreground");
				return;
			}
		}
		// remove contact detail fragment if open in full screen
		Fragment phoneDetailDialog = getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
		if (phoneDetailDialog instanceof ContactDetailDialogFragment) {
			((ContactDetailDialogFragment) phoneDetailDialog).dismissAllowingStateLoss();
		}

		Fragment callDialogFragment = getSupportFragmentManager().findFragmentByTag("calldialogfragment");
		if (callDialogFragment instanceof CallDialogFragment) {
			((CallDialogFragment) callDialogFragment).dismissAllowingStateLoss();
		}

		if (getResources().getBoolean(R.bool.isTablet)) {
			Bundle b = new Bundle();
			b.putInt("fragmentId", 1025);
			b.putInt("position", 0);
			showCommonDialog(b);
		}

		else {
			// start the voicemail action
			navigateToMenuItem(0, 1025, null, null);
		}
	}

	public void requestNewSipCall() {
		Logger2.info("HomeScreenActivity", "Request New Sip Call");
		showFragmentOfType(1);
	}

	public void requestSipTransfer() {
		Logger2.info("HomeScreenActivity", "Request Sip Transfer ");
		showFragmentOfType(2);
	}

	public void requestSipConference() {
		Logger2.info("HomeScreenActivity", "Request Sip Conference ");
		showFragmentOfType(3);
	}

	@Override
	public void onCallStateChanged(com.belrito.android.common.calls.Call call, boolean status) {
		if (CallController2.getInstance().hasPendingCallView()) {
			CallController2.getInstance().refreshCallView();
		}
	}

	@Override
	public void showXsiCall() {
		Logger2.info("HomeScreenActivity", "Show Xsi Call");
		// The handler is bound to the calling thread's looper, so the call view is shown after the
		// current message finishes rather than inside this callback.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				CallController2.getInstance().showXsiCall();
			}
		});
	}

	@Override
	public void showChatTab() {
		Logger2.info("HomeScreenActivity", "Show Chat Tab");
		CallController2.getInstance().minimizeCallView();
		dismissAllDialogs(getSupportFragmentManager());

		// With messaging as the landing page, one back stack entry is kept as the root. Other
		// landing types keep only the current entry.
		if (getSupportFragmentManager().findFragmentByTag(ConversationListFragment.TAG) == null) {
			showMessages();
		}
		else {
			if (getTargetType() != DeploymentModel.TargetType.MESSAGING) {
				popBackStackExceptCurrent();
			} else {
				FragmentManager manager = getSupportFragmentManager();
				while (manager.getBackStackEntryCount() > 1) {
					manager.popBackStackImmediate();
				}
			}
			updateCallProgressVisibility();
		}
	}

	@Override
	public void showDialpadTab() {
		Logger2.info("HomeScreenActivity", "Show Dialpad Tab");

		// Reuses the fragment already registered under this tag. Executing pending transactions
		// right away makes isAdded() true at once, so a quick second call does not add it twice.
		DialPadDialogFragment fragment = (DialPadDialogFragment) getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment");
		if (fragment == null) {
			fragment = new DialPadDialogFragment();
		}
		if (!fragment.isAdded()) {
			getScreenManager().showDialog(fragment, "DialPadDialogFragment");

			getSupportFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Method to show Dailpad or VoiceMail screen, based on VoiceMail availablity.
	 */
	@Override
	public void showVoiceMailOrDialpad() {
		runWhenReady(this::openLandingOrVoiceMail);
	}

	private void openLandingOrVoiceMail() {
		// When voicemail is available but no voicemail info has been loaded yet, nothing is shown.
		if (CallController2.getInstance().isVoiceMailAvailable()) {
			if (UserSession.getInstance().getVoiceMailInfo() != null) {
				showVoiceMail();
			}
		} else {
			Bundle b = new Bundle();
			b.putInt("type", 0);
			showDialpadFragment(b, null);

		}
	}

	@Override
	public void showCallLogTab() {
		if (AppUtils.isCallHistoryEnabled()) {
			Logger2.info("HomeScreenActivity", "Show call log Tab");
			CallController2.getInstance().minimizeCallView();
			showCallsFragment((Bundle) null, (FragmentManager) null);
		}
	}

	@Override
	public void updateCurrentCalls() {
		Logger2.info("HomeScreenActivity", "update current calls");
	}

	/**
	 * Recurses into child fragment managers so dialogs nested inside fragments are dismissed too.
	 * Only BaseDialogFragment instances are dismissed, but children of every fragment are visited.
	 */
	public void dismissAllDialogs(FragmentManager fm) {
		Logger2.info("HomeScreenActivity", "dismiss all dialogs");
		// get all the visible fragments and check for instance of BaseDialogfragment
		List<Fragment> fragments = fm.getFragments();
		if (fragments == null)
			return;
		FragmentManager childFm;
		for (Fragment fragment : fragments) {
			if (fragment != null) {
				if (fragment instanceof BaseDialogFragment) {
					DialogFragment dialogFragment = (DialogFragment) fragment;
					dialogFragment.dismissAllowingStateLoss();
				}
				childFm = fragment.getChildFragmentManager();
				if (childFm != null) {
					dismissAllDialogs(childFm);
				}

			}
		}
	}

	public void refreshVoiceMailCount() {
		Logger2.debug("HomeScreenActivity", "update vm count");
		if (menuAdapter != null) {
			menuAdapter.notifyDataSetChanged();
		}
		updateNavigationIcon();
	}

	public void refreshVoiceMailBadge() {
		Logger2.debug("HomeScreenActivity", "update vm count");
		if (menuAdapter != null) {
			menuAdapter.notifyDataSetChanged();
		}
		updateNavigationIcon();
	}

	public void updateOutgoingCallMenu() {
		// Unlike the refresh methods above, this assumes menuAdapter has already been created.
		MenuEntry entry = menuAdapter.findEntry(getResources().getInteger(R.integer.menu_use_voip));
		if (entry != null) {
			// The VoIP entry is checked only when VoIP is available and the outgoing call option
			// is 3.
			boolean available = CallController2.getInstance().isVoipAvailable() && CallSettings.getInstance().getOutgoingCallOption() == 3;
			Logger2.debug("HomeScreenActivity", "Outgoing Call Option :" + available);
			entry.setChecked(available);
			menuAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Uses the medium size when the count label is visible. The navigation size is used otherwise,
	 * including when countText is null.
	 */
	public void setLabelTextSize(TextView countText, TextView textView) {
		if (countText != null && textView != null) {
			if (countText.getVisibility() == View.VISIBLE) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedMediumStyle));
			} else  {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedNavigationStyle));
			}
		} else {
			if (textView != null) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedNavigationStyle));
			}
		}
	}

	public boolean isResumedState() {
		return isResumed;
	}

	/**
	 * Maps the deep link host to a screen. Returns false only for an unknown host; every known
	 * host returns true, even when nothing opens. The URI must have a host, since a switch on a
	 * null string throws.
	 */
	public boolean handleDeepLink(Uri deeplinkuri, View view) {
		int fragmentId;
		String uriString = deeplinkuri.getHost();
		String linkref = deeplinkuri.getQueryParameter("ref");
		String status = "unrecognized scheme";
		switch (uriString) {
			case "close":
				dismissWebLink();
				return true;
			case "messages":
				fragmentId = 1001;
				break;
			case "callhistory":
				if (AppUtils.isCallHistoryEnabled()) {
					fragmentId = 1010;
				} else {
					fragmentId = -1;
				}
				break;
			case "favorites":
				fragmentId = 1005;
				break;
			case "groups":
				fragmentId = 1006;
				break;
			case "directory":
				fragmentId = 1007;
				break;
			case "availability":
				fragmentId = 1031;
				break;
			case "dialpad":
				fragmentId = 1009;
				break;
			case "voicemail":
				fragmentId = 1025;
				break;
			case "about":
				fragmentId = 1019;
				break;
			case "callroom":
				fragmentId = 1002;
				break;
			case "settings":
				fragmentId = 1015;
				break;
			case "profile":
				fragmentId = 1032;
				break;
			case "location":
				fragmentId = 1033;
				break;
			case "callsettings":
				fragmentId = 1034;
				break;
			case "weblink":
				Logger2.info("HomeScreenActivity", "Launching Support Links fragment");
				ConfigDetailsBean configDetails = getLinkConfig();
				if (configDetails != null) {
					LinkBean linkBean = configDetails.getLinkBean();
					if (linkBean != null && linkBean.getType().equals("direct")) {
						// For "direct" links, opens the first link whose ref matches the "ref"
						// query parameter, ignoring case, and whose URL is non-null. A target of
						// "main" opens it in-app; any other target goes through
						// fetchContactForLink.
						for (int index = 0; index < (linkBean.getLinks() != null ? linkBean.getLinks().size() : 0); index++) {
							String ref = ((LinkBean.Link) linkBean.getLinks().get(index)).getRef();
							if (!TextUtils.isEmpty(ref) && !TextUtils.isEmpty(linkref) &&  ref.equalsIgnoreCase(linkref)) {
								LinkBean.Link link = (LinkBean.Link) linkBean.getLinks().get(index);
								if (link != null && link.getUrl() != null) {
									if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
										launchWebLinkFragment(link);
									} else {
										fetchContactForLink(link, true, true);
									}
									status = "OK";
									break;
								}
							}
						}
						// The weblink case handles its own navigation, so the shared navigation
						// below is skipped. Status stays "unrecognized scheme" unless a link
						// matched.
						fragmentId = -1;
					} else {
						fragmentId = 1018;
					}
				} else {
					fragmentId = -1;
				}
				break;
			default:
				Logger2.debug("DeepLink", "URL not supported");
				return false;
		}

		// -1 means there is no screen to open, for example when call history is disabled.
		// Analytics still records the attempt.
		if (fragmentId != -1) {
			status = "OK";
			if (getResources().getBoolean(R.bool.isTablet) && isTabletFragment(fragmentId)) {
				Bundle b = new Bundle();
				b.putInt("fragmentId", fragmentId);
				showCommonDialog(b);
			}
			else {
				navigateToMenuItem(-1, fragmentId, null, view);
			}
		}
		Analytics.getInstance().getTracker().trackDeepLink(deeplinkuri.toString(),status);
		return true;
	}

	public ConfigDetailsBean getLinkConfig() {
		return AppUtils.getConfigDetails();
	}

	/**
	 * Returns true when the shown fragment does not match the landing type. Landing types not
	 * listed here never trigger a reset. When the activity is not in the foreground, the reset is
	 * deferred through the pending flag instead of running now.
	 */
	private boolean resetIfWrongFragment(Fragment fragment) {
		if (fragment == null) {
			return false;
		}
		TargetType type = getTargetType();
		boolean shouldReset = (type == TargetType.MESSAGING && !(fragment instanceof ConversationListFragment)) ||
				(type == TargetType.RECENT_CALLS && !(fragment instanceof CallsFragment)) ||
				(type == TargetType.WEB_VIEW && !(fragment instanceof PrimaryWebFragment)) ||
				(type == TargetType.DIAL_PAD && !(fragment instanceof DialPadFragment));
		if (shouldReset) {
			if (getScreenManager().isInForeground()) {
				resetToLandingPage();
			}
			else {
				getScreenManager().setResetPending(true);
			}
		}
		return shouldReset;
	}

	private void updateNoItemText() {
		if (noItemView != null) {
			TargetType type = getTargetType();
			if (type == TargetType.MESSAGING) {
				noItemView.setText(R.string.no_message_selected);
			} else if (type == TargetType.RECENT_CALLS) {
				noItemView.setText(R.string.no_call_selected);
			} else {
				noItemView.setText("");
			}
		}
	}

	/**
	 * Pops the whole back stack synchronously before showing the landing fragment, so it is not
	 * stacked on top of old entries. It then clears the pending-reset flag that
	 * resetIfWrongFragment may have set.
	 */
	public void resetToLandingPage() {
		while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStackImmediate();
		}
		TargetType type = getTargetType();
		if (type == TargetType.WEB_VIEW) {
			showPrimaryWebFragment(getLinkConfig() == null);
		} else if(type == TargetType.RECENT_CALLS) {
			showCallsFragment((Bundle) null, (FragmentManager) null);
		} else if(type == TargetType.DIAL_PAD) {
			showDialpadFragment(null, null);
		}
		else {
			showMessagesFragment((Bundle) null, (FragmentManager) null);
		}
		updateNoItemText();
		getScreenManager().setResetPending(false);
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public void refreshMenuFragment() {
		if (isOnRootScreen()) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if (fragment instanceof ConversationListFragment) {
				((ConversationListFragment) fragment).refreshList();
			}
			else if (fragment instanceof CallsFragment) {
				((CallsFragment) fragment).refreshList();
			}
			else if (fragment instanceof DialPadFragment) {
				((DialPadFragment) fragment).refresh();
			}
		}
	}

	public boolean isContentFragmentMissing() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// A fragment found by id but not added counts as missing.
		return  fragment == null || (fragment != null && !fragment.isAdded());
	}

	public boolean isMessagesOrCallsShowing() {
		// On tablets, visibility comes from the split view's hidden state. On phones, the menu
		// frame is checked first, then the content frame.
		if (getResources().getBoolean(R.bool.isTablet)) {
			SplitViewFragment fragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
			if (fragment != null && (!fragment.isFragmentHidden(ConversationListFragment.TAG) || !fragment.isFragmentHidden(CallFragment.TAG))) {
				return true;
			}
		}
		else {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if (fragment instanceof ConversationListFragment) {
				return true;
			}
			fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (fragment instanceof ConversationListFragment || fragment instanceof CallFragment) {
				return true;
			}
		}
		return false;
	}

	public void refreshWebFragment(boolean isRefresh) {
		if (getTargetType() == TargetType.WEB_VIEW) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if (fragment != null && fragment instanceof PrimaryWebFragment) {
				// Reloads only when the web fragment is the single back stack entry, unless
				// isRefresh forces it.
				if (getSupportFragmentManager().getBackStackEntryCount() == 1 || isRefresh) {
					((PrimaryWebFragment) fragment).reload();
				}
			}
		}
	}

	public void refreshCallsFragment() {
		CallsFragment fragment = (CallsFragment) getSupportFragmentManager().findFragmentByTag(CallsFragment.TAG);
		if (fragment != null) {
			fragment.reloadCalls();
		}
	}

	/**
	 * Reads the landing page as a TargetType ordinal saved in preferences, with -1 meaning unset;
	 * for example, a stored 2 gives values()[2]. An out-of-range index throws, is logged, and
	 * falls back to the server's landing target.
	 */
	public TargetType getTargetType() {
		int type = AppPreferences.getInt("landing_page", -1);
		if (type != -1) {
			try {
				return DeploymentModel.TargetType.values()[type];
			}
			catch (Exception e) {
				Logger2.error("HomeScreenActivity", "Error while get landing page", e);
			}
		}
		return ServerClient.getInstance().getLandingPageTarget();
	}

	private void handleSettingsIntent(Intent intent){
		Logger2.debug("HomeScreenActivity", "handleSettingIntent");

		if(intent != null && !TextUtils.isEmpty(intent.getAction())) {
			if(intent.getAction().equalsIgnoreCase("notification_settings") ||
					intent.getAction().equalsIgnoreCase("widget_settings")) {

				if (intent.getAction().equalsIgnoreCase("notification_settings")) {
					Analytics.getInstance().trackEvent("Settings - Notification", "call control settings - notification");
				} else {
					Analytics.getInstance().trackEvent("Settings - Widget", "call control settings - widget");
				}

				if (getResources().getBoolean(R.bool.isTablet)) {
					Bundle b = new Bundle();
					b.putInt("fragmentId", 2006);
					b.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", AppUtils.shouldLaunchCallFrom());
					showCommonDialog(b);
				}

				else {
					FragmentManager fragmentManager = getSupportFragmentManager();
					// A settings screen already in the stack is not opened again.
					if (null != fragmentManager.findFragmentByTag(DetailFragment.TAG)) {
						return;
					}
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

					// Unless the activity screen is in the content frame, the back stack is
					// trimmed to its root entry so settings opens one level deep.
					if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ActivityFragment)) {
						while (fragmentManager.getBackStackEntryCount() > 1) {
							fragmentManager.popBackStackImmediate();
						}
					}
					DetailFragment fragment = new DetailFragment();

					Bundle bundle = new Bundle();
					bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", AppUtils.shouldLaunchCallFrom());
					fragment.setArguments(bundle);
					fragmentTransaction.replace(R.id.content_frame, fragment, DetailFragment.TAG);
					// Adding to the back stack lets Back return to the previous content. An
					// expanded search view is collapsed so it does not stay open over settings.
					fragmentTransaction.addToBackStack(null);
					if (null != menuItem && menuItem.isActionViewExpanded()) {
						menuItem.collapseActionView();
					}
					fragmentTransaction.commitAllowingStateLoss();
				}
			}
		}
	}
}
