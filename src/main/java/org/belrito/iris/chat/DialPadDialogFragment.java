/*
 * Hosts DialPadFragment as a child inside a dialog layout; the child dismisses this dialog once it
 * has dialled.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import it.vodafone.android.smart.business.communication.R;

/**
 * The dial pad shown as a dialog during a call or from the call screens; it closes once a number
 * is dialled.
 */
public class DialPadDialogFragment extends BaseDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_dialpad, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child fragment manager restores its fragments after recreation, so the lookup by tag
        // stops a second dial pad from being added on top of the restored one.
        if (getChildFragmentManager().findFragmentByTag(DialPadFragment.TAG) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.dialpad_container, new DialPadFragment(), DialPadFragment.TAG)
                    .commit();
        }
    }
}
