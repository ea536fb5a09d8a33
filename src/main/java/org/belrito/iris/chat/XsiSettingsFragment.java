/*
 * Subclasses implement save; while the screen is resumed, a click on the toolbar view with id
 * toolbar_cancel calls it.
 */
package org.belrito.iris.chat;

import android.view.View;

import it.vodafone.android.smart.business.communication.R;

/**
 * Base of the screens that edit a setting of the user's XSI profile: the toolbar's Save button
 * saves the screen while it is in front.
 */
abstract class XsiSettingsFragment extends XsiFragment {

    /** Saves the setting as shown on the screen. */
    abstract void save();

    @Override
    public void onResume() {
        super.onResume();
        View save = requireActivity().findViewById(R.id.toolbar_cancel);
        if (save != null) {
            save.setOnClickListener(v -> save());
        }
    }

    @Override
    public void onPause() {
        // The click listener is removed on pause, so a screen that is no longer in front cannot
        // save.
        View save = requireActivity().findViewById(R.id.toolbar_cancel);
        if (save != null) {
            save.setOnClickListener(null);
        }
        super.onPause();
    }
}
