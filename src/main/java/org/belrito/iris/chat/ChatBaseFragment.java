/*
 * Gives every screen a shared onViewCreated that brands all switches in its view tree. It also
 * offers toolbar helpers that a subclass calls in order: initToolbar() first, to find the host
 * dialog's toolbar, then setupToolbar() to fill it. When the screen is not a child of a
 * BaseDialogFragment, or that dialog has no dialog_toolbar, the toolbar stays null and the title
 * goes to the activity instead. showScreen swaps screens through the parent fragment manager,
 * adding a back-stack entry each time; the navigation button pops that entry.
 */
package org.belrito.iris.chat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.util.BrandingUtils;

/**
 * Base of the app's screens. A screen shown inside one of the app's dialogs uses the dialog's
 * toolbar; a screen shown in the activity uses the activity's title and navigation button. The
 * switches of a screen are branded.
 */
public abstract class ChatBaseFragment extends Fragment {

    /**
     * Set only by initToolbar(). Null means the title goes to the activity.
     */
    private Toolbar toolbar;

    /** The screen's switches take the app's branding. */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        brandSwitches(view);
    }

    /**
     * Walks the whole view tree depth first. It does not descend into a SwitchCompat, and it
     * ignores other leaf views.
     */
    private static void brandSwitches(View view) {
        if (view instanceof SwitchCompat) {
            BrandingUtils.applySwitchBranding((SwitchCompat) view, BrandingUtils.getColor(view.getContext(), R.color.PrimaryButton));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                brandSwitches(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Prepares the toolbar: the host dialog's toolbar gets the screen's menu and navigation icon,
     * otherwise the activity's navigation button is offered to go back one screen.
     */
    public void initToolbar() {
        Fragment parent = getParentFragment();
        // A parent that is not a BaseDialogFragment, or that has no view yet, counts as no dialog.
        View parentView = (parent instanceof BaseDialogFragment) ? parent.getView() : null;
        toolbar = (parentView != null) ? (Toolbar) parentView.findViewById(R.id.dialog_toolbar) : null;

        if (toolbar != null) {
            setupToolbarMenu(toolbar, (BaseDialogFragment) parent, this::onMenuItemSelected);
        } else {
            // Back pops the latest entry of the manager that holds this screen, which is the
            // manager showScreen adds entries to.
            setNavigationButton(true, 0, v -> getParentFragmentManager().popBackStack());
        }
    }

    /** Shows the title, and what else is given, in the toolbar, or the title in the activity. */
    public void setupToolbar(String title, String subtitle, Drawable navigationIcon,
            View.OnClickListener navigationListener, Toolbar.OnMenuItemClickListener menuListener) {
        // Without a dialog toolbar only the title is used; the subtitle, icon and listeners are
        // dropped.
        if (toolbar == null) {
            if (getActivity() != null) {
                getActivity().setTitle(title);
            }
            return;
        }
        toolbar.setTitle(title);
        toolbar.setSubtitle(subtitle);
        // A null subtitle clears the subtitle, but a null icon or listener leaves the toolbar's
        // current one in place.
        if (navigationIcon != null) {
            toolbar.setNavigationIcon(navigationIcon);
        }
        if (navigationListener != null) {
            toolbar.setNavigationOnClickListener(navigationListener);
        }
        if (menuListener != null) {
            toolbar.setOnMenuItemClickListener(menuListener);
        }
    }

    /** Runs the action on the main thread while the screen is attached. */
    public void runOnUiThread(Runnable action) {
        // A detached fragment has no activity, so the action is dropped rather than run later.
        if (getActivity() != null) {
            getActivity().runOnUiThread(action);
        }
    }

    /** Connectivity change pushed from the activity; screens that load from a server reload on it. */
    public void onNetworkStateChanged(boolean connected) {
    }

    /** Fills the host dialog's toolbar; by default only its back icon. */
    protected void setupToolbarMenu(Toolbar toolbar, BaseDialogFragment fragment,
            Toolbar.OnMenuItemClickListener listener) {
        fragment.setNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    /** Toolbar menu clicks; none handled by default. */
    protected boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Hook for the activity's navigation button; the activity keeps its own button unless a screen
     * overrides this.
     */
    protected void setNavigationButton(boolean visible, int type, View.OnClickListener navigationListener) {
    }

    /**
     * Shows another screen with its own back-stack entry: in place of this one, or beside it when
     * this one is the menu pane's.
     */
    protected void showScreen(Fragment screen, String tag) {
        // A screen in menu_frame opens its target in content_frame, so the menu stays visible; any
        // other screen is replaced in its own container. commitAllowingStateLoss lets this run
        // after state is saved, for example from a network callback, but the change is lost if the
        // activity is then recreated.
        getParentFragmentManager().beginTransaction()
                .replace(getId() == R.id.menu_frame ? R.id.content_frame : getId(), screen, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /** Shows another screen as showScreen does, with one text argument. */
    protected void showScreen(Fragment screen, String tag, String key, String value) {
        // Replaces any arguments the screen already had.
        Bundle args = new Bundle();
        args.putString(key, value);
        screen.setArguments(args);
        showScreen(screen, tag);
    }
}
