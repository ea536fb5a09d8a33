/*
 * Hosts content screens in a tablet dialog. The arguments' fragmentId goes to showScreen(Bundle),
 * which asks HomeScreenActivity to place the matching screen in this dialog's child fragment
 * manager. The first screen is shown only on a fresh create, because after recreation the child
 * manager restores it. updateArguments swaps the content by clearing the child back stack and then
 * showing the new request. On dismiss the home screen re-enables overlay accessibility, and
 * activity results are forwarded to the child screens.
 */
package org.belrito.iris.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The tablet dialog that hosts a content screen: "fragmentId" picks it (2002 dial pad, 2003 new
 * call, 2004 call history, 2005 Anywhere detail, 2006 settings, 2010 contact profile, 2011 device
 * contact, else the side-menu item with that id at "position"), and the home screen shows it in
 * the dialog's own frames.
 */
public class CommonDialogFragment extends BaseDialogFragment {

    public static final String TAG = "CommonDialogFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the window's title bar, and theme 0 keeps the default dialog
        // theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_common, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With a saved state, the child fragment manager restores the screens itself; showing
        // again would stack a duplicate.
        if (savedInstanceState == null && getArguments() != null) {
            showScreen(getArguments());
        }
    }

    /** Shows the screen of a new Bundle in place of the one showing. */
    public void updateArguments(Bundle arguments) {
        // setArguments throws once state is saved, so the new arguments are stored only when
        // allowed. The new screen is shown either way.
        if (!isStateSaved()) {
            setArguments(arguments);
        }
        // Pops every entry of the dialog's own back stack, so the new screen does not sit above
        // the old ones.
        getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showScreen(arguments);
    }

    /** Closed, the dialog lets the conversation list show to accessibility again. */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        ((HomeScreenActivity) requireActivity()).enableOverlayAccessibility();
    }

    /** Hands an activity result on to the screens in the dialog. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only direct children receive the result; nested children are not reached from here.
        for (Fragment screen : getChildFragmentManager().getFragments()) {
            screen.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Shows in the dialog's frames what the Bundle's "fragmentId" asks for. */
    void showScreen(Bundle arguments) {
        // The home screen places the screens; this dialog only picks which of its methods to call.
        HomeScreenActivity home = (HomeScreenActivity) getActivity();
        FragmentManager screens = getChildFragmentManager();
        // A missing fragmentId reads as -1 and falls to the side-menu branch. That branch also
        // gets -1 as the position when none is given.
        int fragmentId = arguments.getInt("fragmentId", -1);
        switch (fragmentId) {
            case 2002:
                home.showDialpadFragment(arguments, screens);
                break;
            case 2003:
                home.showNewCallFragment(arguments, screens);
                break;
            case 2004:
                home.showCallsFragment(arguments, screens);
                break;
            case 2005:
                home.showAnyWhereDetailScreen(arguments, screens);
                break;
            case 2006:
                home.showDetailScreen(arguments, screens);
                break;
            case 2010:
                home.showContactProfileScreen(arguments, screens);
                break;
            case 2011:
                home.showNativeContactScreen(arguments, screens);
                break;
            default:
                home.navigateToMenuItem(arguments.getInt("position", -1), fragmentId, screens, null);
                break;
        }
    }
}
