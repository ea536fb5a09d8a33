package org.belrito.iris.chat;

import android.view.View;

import io.reactivex.disposables.Disposable;

import it.vodafone.android.smart.business.communication.R;

/**
 * Base of the screens that edit a setting of the user's XSI profile: the toolbar's Save button
 * saves the screen while it is in front, and the request under way goes with the view.
 */
abstract class XsiSettingsFragment extends ChatBaseFragment {

    /** The read or save under way. */
    protected Disposable request;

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
        View save = requireActivity().findViewById(R.id.toolbar_cancel);
        if (save != null) {
            save.setOnClickListener(null);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (request != null) {
            request.dispose();
        }
        super.onDestroyView();
    }
}
