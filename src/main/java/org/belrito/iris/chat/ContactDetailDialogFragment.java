/*
 * Builds a bare FrameLayout with the content_frame id as the dialog's view. On first creation it
 * adds either NativeContactFragment or ContactProfileFragment to that frame and passes the
 * dialog's own arguments through.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.vodafone.android.smart.business.communication.R;

/**
 * A contact's profile as a dialog: a device contact ("nativeContact" true) or a contact of the
 * app, shown by the matching profile screen inside the dialog with the dialog's arguments.
 */
public class ContactDetailDialogFragment extends BaseDialogFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The id lets the child transaction, and showScreen in the child (which replaces in its
        // own container), target this frame.
        frame.setId(R.id.content_frame);
        return frame;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child manager restores the profile, so adding it again would stack
        // a second one.
        if (savedInstanceState == null) {
            boolean nativeContact = getArguments() != null && getArguments().getBoolean("nativeContact", false);
            Fragment profile = nativeContact ? new NativeContactFragment() : new ContactProfileFragment();
            // The child receives the dialog's own Bundle, so it reads the same contactId and other
            // keys.
            profile.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.content_frame, profile).commit();
        }
    }
}
