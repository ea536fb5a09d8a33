/*
 * Shows the password update dialog fragment over an activity, with never more than one copy open
 * at a time.
 */
package org.belrito.iris.util;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.belrito.iris.chat.UpdatePasswordFragment;

/**
 * Opens the Update Password page.
 */
public class UpdatePasswordLauncher {

    private UpdatePasswordLauncher() {
    }

    /** Shows the Update Password dialog over the activity, once. */
    public static void launch(Activity activity) {
        // Only a FragmentActivity has a support fragment manager, and an activity that is
        // finishing gets no dialog.
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            return;
        }
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        // The tag lookup stops repeated calls from stacking dialogs. The saved-state check skips
        // showing once state is saved, because committing then would throw IllegalStateException.
        if (manager.findFragmentByTag(UpdatePasswordFragment.TAG) == null && !manager.isStateSaved()) {
            new UpdatePasswordFragment().show(manager, UpdatePasswordFragment.TAG);
        }
    }
}
