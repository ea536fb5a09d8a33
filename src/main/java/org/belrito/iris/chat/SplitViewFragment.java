/*
 * Keeps the conversation list and one conversation side by side in child panes. updateArguments
 * stores a new Bundle when the state allows and hands it to showScreen, which decides from
 * fragmentId what each pane gets. Each new conversation replaces the previous CallFragment in the
 * content pane, tagged CallFragment.TAG on the child back stack.
 */
package org.belrito.iris.chat;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The tablet split view of the messages: the conversation list in the menu pane and a
 * conversation in the content pane. "fragmentId" 2008 shows the list, with the conversation of a
 * "details" Bundle when there is one; 2009 shows the conversation of the Bundle itself.
 */
public class SplitViewFragment extends CommonDialogFragment {

    /** Shows what a new Bundle asks for in the split view already showing. */
    @Override
    public void updateArguments(Bundle arguments) {
        // Once the state is saved setArguments would throw, so the Bundle is then only shown, not
        // stored.
        if (!isStateSaved()) {
            setArguments(arguments);
        }
        showScreen(arguments);
    }

    /** Empties the content pane. */
    public void clearDetail() {
        Fragment detail = getChildFragmentManager().findFragmentById(R.id.content_frame);
        if (detail != null) {
            // Committed now, allowing state loss, so the pane is empty when the method returns
            // even after the state was saved.
            getChildFragmentManager().beginTransaction().remove(detail).commitNowAllowingStateLoss();
        }
    }

    /** Whether a pane shows the fragment with that tag. */
    public boolean isShowing(String tag) {
        // Before the fragment is added the child manager is not touched and the answer is false.
        Fragment fragment = isAdded() ? getChildFragmentManager().findFragmentByTag(tag) : null;
        return fragment != null && fragment.isVisible();
    }

    /** Whether the fragment with that tag is not shown in a pane. */
    public boolean isFragmentHidden(String tag) {
        return !isShowing(tag);
    }

    /** Shows the conversation list, the conversation the Bundle asks for, or both. */
    @Override
    void showScreen(Bundle arguments) {
        // For 2008 the conversation is the nested "details" Bundle, possibly null; for any other
        // id, 2009 included, the Bundle itself is the conversation.
        Bundle conversation = (arguments.getInt("fragmentId", -1) == 2008) ? arguments.getBundle("details") : arguments;
        // The list is shown when 2008 asked for it, or when no list is there yet, e.g. a first
        // 2009 call also creates the list from an empty Bundle.
        if (conversation != arguments || getChildFragmentManager().findFragmentByTag(ConversationListFragment.TAG) == null) {
            Bundle list = (conversation != arguments) ? arguments : new Bundle();
            // When the caller's Bundle is the 2008 one, this writes into that same Bundle.
            list.putInt("fragmentId", 2008);
            ((HomeScreenActivity) requireActivity()).showMessagesFragment(list, getChildFragmentManager());
        }
        if (conversation != null) {
            FragmentManager panes = getChildFragmentManager();
            // The earlier conversation and anything above it are popped first, so the back stack
            // keeps a single conversation entry.
            panes.popBackStack(CallFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            CallFragment fragment = new CallFragment();
            fragment.setArguments(conversation);
            panes.beginTransaction()
                    .replace(R.id.content_frame, fragment, CallFragment.TAG)
                    .addToBackStack(CallFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }
}
