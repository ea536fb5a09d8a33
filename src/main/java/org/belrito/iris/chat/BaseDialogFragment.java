/*
 * Gives dialogs an empty network hook and helpers that wire a toolbar's menu and navigation icon;
 * the default back action walks the dialog's own child back stack before closing the dialog.
 */
package org.belrito.iris.chat;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

/**
 * Base class of the app's dialogs: the menu and navigation icon of a toolbar shown in a dialog, and
 * the network state the activity pushes to them.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Connectivity change pushed from the activity to every attached dialog; the screens shown
     * inside a dialog get it themselves, so a dialog with nothing of its own to refresh ignores it.
     */
    public void onNetworkStateChanged(boolean connected) {
    }

    /** Inflates a menu into the toolbar, replacing its items, with its click listener. */
    public void inflateMenu(Toolbar toolbar, int menuRes, Toolbar.OnMenuItemClickListener listener) {
        // Cleared first, so a second call swaps the menu rather than adding its items to the old
        // ones.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(menuRes);
        toolbar.setOnMenuItemClickListener(listener);
    }

    /**
     * Sets the toolbar's navigation icon; without a listener it goes back one screen inside the
     * dialog, or closes the dialog when there is none.
     */
    public void setNavigationIcon(Toolbar toolbar, int drawableRes, View.OnClickListener listener) {
        toolbar.setNavigationIcon(drawableRes);
        toolbar.setNavigationOnClickListener(listener != null ? listener : v -> {
            // popBackStackImmediate returns false when the child back stack is empty, and only
            // then is the dialog dismissed.
            if (!getChildFragmentManager().popBackStackImmediate()) {
                dismiss();
            }
        });
    }
}
