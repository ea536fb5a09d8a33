package org.belrito.iris.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Timer;

import org.belrito.iris.chat.AddLocationFragment;
import org.belrito.iris.chat.AnyWhereDetailFragment;
import org.belrito.iris.chat.AnyWhereFragment;
import org.belrito.iris.chat.ActivityFragment;
import org.belrito.iris.chat.AutoDownloadFragment;
import org.belrito.iris.chat.CallForwardFragment;
import org.belrito.iris.chat.CallForwardRingFragment;
import org.belrito.iris.chat.CallFromFragment;
import org.belrito.iris.chat.CommonDialogFragment;
import org.belrito.iris.chat.ContactDetailDialogFragment;
import org.belrito.iris.chat.ContactProfileFragment;
import org.belrito.iris.chat.DefaultFragment;
import org.belrito.iris.chat.DetailFragment;
import org.belrito.iris.chat.DialingServiceFragment;
import org.belrito.iris.chat.GroupMemberFragment;
import org.belrito.iris.chat.HubFragment;
import org.belrito.iris.chat.MeetingFragment;
import org.belrito.iris.chat.NativeContactFragment;
import org.belrito.iris.chat.SplitViewFragment;
import org.belrito.iris.chat.WebCallSettingsFragment;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.GroupData;
import org.belrito.iris.listeners.NavigationListener;

/**
 * Hosts the app's screens in content_frame. Each show method takes an optional FragmentManager,
 * such as the child manager of the common dialog, and falls back to the activity's own manager
 * when it is null. Every back stack entry is named with the same tag as its fragment, so
 * popBackStack can find it by that tag.
 */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
		View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityCallback,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, NavigationListener {

	private static final String TAG = "HomeScreenActivity";

    MenuItem menuItem;

    private HomeScreenController controller;

    private Toolbar toolbar;

    private Timer timer;

	public void showContactProfile(Bundle bundle) {
		Logger.log(TAG, "Launching Contact Profile Screen");

		// A null bundle shows nothing.
		if (null != bundle) {
			// The caller's bundle is modified in place. nativeContact is always set to true before
			// any screen is chosen.
			bundle.putBoolean("nativeContact", true);
			// Without contentView the profile opens as a standalone dialog. With it, RECENT_CALLS
			// targets push the native contact screen on the activity's manager, and all other
			// targets open the common dialog with fragmentId 2011.
			if (bundle.getBoolean("contentView", false)) {

				if (getTargetType() != DeploymentModel.TargetType.RECENT_CALLS) {
					bundle.putInt("fragmentId", 2011);
					showCommonDialog(bundle);

				} else {

					showNativeContactScreen(bundle, null);

				}
				return;
			}
			showContactProfileDialog(bundle);
		}
	}

	private void showContactProfileDialog(Bundle bundle) {
		Logger.log(TAG, "Launching Contact Profile Screen");
		ContactDetailDialogFragment contactDetailFragment = new ContactDetailDialogFragment();
		contactDetailFragment.setArguments(bundle);
		FragmentManager fragmentManager = null;
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.add(contactDetailFragment, "ContactDetailDialogFragment");
		// Added without a container because a dialog fragment draws in its own window. Allowing
		// state loss lets this commit after the activity has saved its state, but the transaction
		// is then not restored if the activity is recreated.
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showContactProfileScreen(Bundle bundle, FragmentManager fragmentManager) {
		// A null bundle shows nothing and leaves the back stack untouched.
		if (null != bundle) {

            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }
            // Both contact screen kinds are cleared before pushing, so the back stack holds at
            // most one ContactProfileFragment or NativeContactFragment entry. An inclusive pop
            // removes the named entry and every entry above it. The pops are queued ahead of the
            // replace, so they run first.
            fragmentManager.popBackStack(ContactProfileFragment.TAG,FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.popBackStack(NativeContactFragment.TAG,FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Logger.log(TAG, "Launching Contact Profile Screen");
            ContactProfileFragment contactDetailFragment = new ContactProfileFragment();
            contactDetailFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
                    it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
                    it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
            fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame,
                    contactDetailFragment, ContactProfileFragment.TAG);
            fragmentTransaction.addToBackStack(ContactProfileFragment.TAG);
            fragmentTransaction.commitAllowingStateLoss();
		}

	}

	public void showNativeContactScreen(Bundle bundle,
			FragmentManager fragmentManager) {

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        // Same clearing as in showContactProfileScreen but in the opposite order, so switching
        // between the native and profile contact screens replaces the entry instead of stacking
        // it.
        fragmentManager.popBackStack(NativeContactFragment.TAG,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.popBackStack(ContactProfileFragment.TAG,FragmentManager.POP_BACK_STACK_INCLUSIVE);

        Logger.log(TAG, "Launching Contact Details Screen for Native contacts");
        NativeContactFragment nativeContactFragment = new NativeContactFragment();
        nativeContactFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
                it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
                it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
        fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, nativeContactFragment,
                NativeContactFragment.TAG);
        fragmentTransaction.addToBackStack(NativeContactFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();

	}

	//-----------------------------Common Dialog Fragment
	/*
	 * If a common dialog is already showing, dismiss it and show the dialog again
	 * with the passed bundle; otherwise launch a new common dialog.
	 */
	public void showCommonDialog(Bundle bundle) {
		// Only one common dialog exists at a time, because it is always looked up and added under
		// the tag "CommonDialogFragment".
		CommonDialogFragment mainDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
		if (mainDialogFragment != null && mainDialogFragment.getDialog() != null && mainDialogFragment.getDialog().isShowing()) {
			// The recursive call only reaches the else branch if the dismissed dialog stops
			// reporting isShowing at once. If it still reports showing, the method calls itself
			// again with the same bundle.
			if (mainDialogFragment != null && mainDialogFragment.getDialog() != null && mainDialogFragment.getDialog().isShowing()) {
				mainDialogFragment.getDialog().dismiss();
				showCommonDialog(bundle);
			} else {
				mainDialogFragment.updateArguments(bundle);
			}
		} else {
			Logger.log(TAG, "Launching MainDialogFragment");
			CommonDialogFragment commonDialogFragment = new CommonDialogFragment();
			commonDialogFragment.setArguments(bundle);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The tag must match the lookups in this method, in dismissCommonDialog and in
			// getCommonDialogFragmentManager.
			fragmentTransaction.add(commonDialogFragment, "CommonDialogFragment");
			fragmentTransaction.commitAllowingStateLoss();
		}

	}

	public void dismissCommonDialog() {
		CommonDialogFragment mainDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
		// Does nothing when no common dialog is attached.
		if (null != mainDialogFragment) {
			mainDialogFragment.dismiss();
		}
	}

	/**
	 * Returns null when no common dialog is attached. Show methods given that null then use the
	 * activity's manager instead of the dialog's.
	 */
	public FragmentManager getCommonDialogFragmentManager() {
		CommonDialogFragment mainDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
		if (null != mainDialogFragment) {
			return mainDialogFragment.getChildFragmentManager();
		}
		return null;
	}

	/**
	 * Returns null on phones, for MESSAGING targets, or when no SplitViewFragment is attached
	 * under its tag.
	 */
	private FragmentManager getSplitViewFragmentManager() {
		FragmentManager fManager = null;
		if (getTargetType() != DeploymentModel.TargetType.MESSAGING && getResources().getBoolean(it.vodafone.android.smart.business.communication.R.bool.isTablet)) {
			SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
			// On tablets, use the split view fragment's child fragment manager
			if (null != splitViewFragment) {
				fManager = splitViewFragment.getChildFragmentManager();
			}
		}
		return fManager;
	}

	public void showGroupMemberFromData(FragmentManager fragmentManager, GroupData groupData) {
		Logger.log(TAG, "Launching Group Member from group data");
		GroupMemberFragment groupMemberFragment = new GroupMemberFragment();
		groupMemberFragment.setGroupData(groupData);
		FragmentTransaction fragmentTransaction = null;
		// Slide animations are set only when falling back to the activity's manager. A
		// caller-supplied manager gets a plain replace.
		if (null == fragmentManager) {
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
					it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
					it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
		} else {
			fragmentTransaction = fragmentManager.beginTransaction();
		}
		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, groupMemberFragment, GroupMemberFragment.TAG);
		fragmentTransaction.addToBackStack(GroupMemberFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showGroupMemberList(ArrayList<ContactBean> dBeans, FragmentManager fragmentManager) {
		Logger.log(TAG, "Launching Group Member from Member List");
		GroupMemberFragment groupMemberFragment = new GroupMemberFragment();
		groupMemberFragment.setContacts(dBeans);
		FragmentTransaction fragmentTransaction = null;
		if (null == fragmentManager) {
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();

		} else {
			fragmentTransaction = fragmentManager.beginTransaction();
		}
		// Unlike showGroupMemberFromData, the slide animations are applied whichever fragment
		// manager is used.
		fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, groupMemberFragment, GroupMemberFragment.TAG);
		fragmentTransaction.addToBackStack(GroupMemberFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showHubScreen(FragmentManager fragmentManager) {
		Logger.log(TAG, "Launching Hub Screen");
		HubFragment huFragment = new HubFragment();
		if (fragmentManager == null) {
			fragmentManager = getSupportFragmentManager();
		}
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame,
				huFragment, HubFragment.TAG);
		fragmentTransaction.addToBackStack(HubFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showDialingServiceScreen(FragmentManager fragmentManager) {
		Logger.log(TAG, "Launching Dialing Service Screen");
		DialingServiceFragment dialingServiceFragment = new DialingServiceFragment();
		if (fragmentManager == null) {
			fragmentManager = getSupportFragmentManager();
		}
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame,
				dialingServiceFragment, DialingServiceFragment.TAG);
		fragmentTransaction.addToBackStack(DialingServiceFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();

	}

	public void showMeetingScreen(FragmentManager fragmentManager) {
		Logger.log(TAG, "Launching Meeting Screen");
		MeetingFragment meeting = new MeetingFragment();

		if (null == fragmentManager) {
			fragmentManager = getSupportFragmentManager();
		}

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, meeting, MeetingFragment.TAG);
		fragmentTransaction.addToBackStack(MeetingFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showCallFromScreen(FragmentManager fragmentManager) {
		Logger.log(TAG, "Launching CallFrom Screen");
		CallFromFragment callFromFragment = new CallFromFragment();

		if (null == fragmentManager) {
			fragmentManager = getSupportFragmentManager();
		}

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
		// The literal tag is used for both the fragment and its back stack entry. Both must stay
		// equal so that a pop by this name finds the entry.
		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, callFromFragment, "CallFromFragment");
		fragmentTransaction.addToBackStack("CallFromFragment");
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showAnyWhereScreen(FragmentManager fragmentManager) {
		Logger.log(TAG, "Launching AnyWhere Screen");
		AnyWhereFragment anyWhereFragment = new AnyWhereFragment();

		if (null == fragmentManager) {
			fragmentManager = getSupportFragmentManager();
		}

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, anyWhereFragment, AnyWhereFragment.TAG);
		fragmentTransaction.addToBackStack(AnyWhereFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showDefaultAnyWhereScreen() {
		Bundle dialogBundle = new Bundle();

		// Tablets show the detail inside the common dialog with fragmentId 2005. Phones push it
		// full screen on the activity's manager with an empty bundle.
		if (getResources().getBoolean(it.vodafone.android.smart.business.communication.R.bool.isTablet)) {
			dialogBundle.putInt("fragmentId", 2005);
			showCommonDialog(dialogBundle);

		} else {

			showAnyWhereDetailScreen(dialogBundle, null);

		}
	}

	public void showAnyWhereDetailScreen(Bundle bundle, FragmentManager fragmentManager) {

		Logger.log(TAG, "Launching AnyWhere Screen");

		FragmentTransaction fragmentTransaction;

		if (null == fragmentManager) {
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
		} else {

			fragmentTransaction = fragmentManager.beginTransaction();
		}

		// The fragment manager was resolved above so this lookup and the transaction use the same
		// manager. When an instance already exists under this tag, the passed bundle is not
		// applied and no new back stack entry is added, so repeated calls do not stack entries.
		AnyWhereDetailFragment anyWhereDetailFragment = (AnyWhereDetailFragment) fragmentManager.findFragmentByTag(AnyWhereDetailFragment.TAG);

		if(anyWhereDetailFragment == null) {
			anyWhereDetailFragment = new AnyWhereDetailFragment();
			anyWhereDetailFragment.setArguments(bundle);

			// The back stack entry is added only for a newly created instance.
			fragmentTransaction.addToBackStack(AnyWhereDetailFragment.TAG);
		}
		// Custom animations apply only to operations added after this call, so they must come
		// before the replace below. The order is enter, exit, pop enter, pop exit.
		fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_right);

		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, anyWhereDetailFragment, AnyWhereDetailFragment.TAG);

		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showSettingsScreen(FragmentManager fragmentManager) {
		Logger.log(TAG, "Launching AnyWhere Screen");
		DefaultFragment defaultFragment = new DefaultFragment();

		if (null == fragmentManager) {
			fragmentManager = getSupportFragmentManager();
		}

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, defaultFragment, DefaultFragment.TAG);
		fragmentTransaction.addToBackStack(DefaultFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showAutoDownloadScreen(FragmentManager fragmentManager) {
		Logger.log(TAG, "Launching Auto Download Screen");
		AutoDownloadFragment autoDownloadFragment = new AutoDownloadFragment();

		if (null == fragmentManager) {
			fragmentManager = getSupportFragmentManager();
		}

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, autoDownloadFragment, AutoDownloadFragment.TAG);
		fragmentTransaction.addToBackStack(AutoDownloadFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showListScreen(FragmentManager fragmentManager) {
		ActivityFragment listFragment = new ActivityFragment();
		FragmentTransaction 	fragmentTransaction;

		// With a null manager the activity's manager is used directly, so no local needs
		// reassigning.
		if (null == fragmentManager) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
		} else {
			fragmentTransaction = fragmentManager.beginTransaction();
		}
		fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, listFragment, ActivityFragment.TAG);
		fragmentTransaction.addToBackStack(ActivityFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showDetailScreen(Bundle bundle, FragmentManager fragmentManager) {
		DetailFragment detailFragment = new DetailFragment();
		detailFragment.setArguments(bundle);
		FragmentTransaction fragmentTransaction;
		// A null bundle is set as the arguments unchanged.
		if (null == fragmentManager) {

			fragmentTransaction = getSupportFragmentManager().beginTransaction();

		} else {

			fragmentTransaction = fragmentManager.beginTransaction();
		}
		fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, detailFragment, DetailFragment.TAG);
		fragmentTransaction.addToBackStack(DetailFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showCallForwardSettingsScreen(int callForwardId, FragmentManager fragmentManager) {
		Logger.log(TAG, "Launching Call Forward Settings Screen");
		CallForwardFragment callForwardFragment = new CallForwardFragment();
		Bundle bundle = new Bundle();
		// The forward id is handed to the fragment under "call_fwd_id". Any int is passed through
		// unchecked.
		bundle.putInt("call_fwd_id", callForwardId);
		callForwardFragment.setArguments(bundle);

		if (null == fragmentManager) {
			fragmentManager = getSupportFragmentManager();
		}

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, callForwardFragment, CallForwardFragment.TAG);
		fragmentTransaction.addToBackStack(CallForwardFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
		// This runs right after commit, and commitAllowingStateLoss only schedules the
		// transaction, so the new fragment is not yet attached when this is called.
		disableOverlayAccessibility();
	}

	public void showCallForwardRingScreen(int callForwardId, FragmentManager fragmentManager) {
		Logger.log(TAG, "Launching Call Forward Ring Screen");
		CallForwardRingFragment callForwardRingFragment = new CallForwardRingFragment();
		Bundle bundle = new Bundle();
		// Same "call_fwd_id" key as the call forward settings screen.
		bundle.putInt("call_fwd_id", callForwardId);
		callForwardRingFragment.setArguments(bundle);

		if (null == fragmentManager) {
			fragmentManager = getSupportFragmentManager();
		}

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, callForwardRingFragment, CallForwardRingFragment.TAG);
		fragmentTransaction.addToBackStack(CallForwardRingFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showAddLocationScreen(String number, FragmentManager fragmentManager) {
		Logger.log(TAG, "Launching Add Location Screen");
		AddLocationFragment addLocationFragment = new AddLocationFragment();
		Bundle bundle = new Bundle();
		// A null number is stored as a null value under "telephonenumber".
		bundle.putString("telephonenumber", number);
		addLocationFragment.setArguments(bundle);

		if (null == fragmentManager) {
			fragmentManager = getSupportFragmentManager();
		}

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, addLocationFragment, AddLocationFragment.TAG);
		fragmentTransaction.addToBackStack(AddLocationFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showCallSettingsScreen(FragmentManager fragmentManager) {
		Logger.log(TAG, "Launching CallSettings Fragment");
		WebCallSettingsFragment webCallSettingsFragment = new WebCallSettingsFragment();
		if (null == fragmentManager) {
			fragmentManager = getSupportFragmentManager();
		}
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(it.vodafone.android.smart.business.communication.R.anim.slide_in_right,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_left, it.vodafone.android.smart.business.communication.R.anim.slide_in_left,
				it.vodafone.android.smart.business.communication.R.anim.slide_out_right);
		fragmentTransaction.replace(it.vodafone.android.smart.business.communication.R.id.content_frame, webCallSettingsFragment, WebCallSettingsFragment.TAG);
		fragmentTransaction.addToBackStack(WebCallSettingsFragment.TAG);
		fragmentTransaction.commitAllowingStateLoss();
	}
}
