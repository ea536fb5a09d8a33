/*
 * Base for the app's main activity that ties its lifecycle to shared state. onResume, onPostResume
 * and onPause drive two flags. inForeground decides whether a landing-screen change resets now or
 * later. ready decides whether runWhenReady runs work at once or queues it for the next
 * onPostResume. A main-looper Handler carries runLater posts and self-reposting tasks, and
 * onDestroy drops them all. Subclasses call setContentLayout from onCreate, then
 * setupContentViews, which records the landing target that refreshAfterConfig compares against.
 */
package org.belrito.iris.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.adapter.HomeScreenAdapter;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.IntentRouter;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the app's main activity: sets up its layout, hands out the navigator, the dialog helper
 * and the screen manager, runs work later or once the screen is ready, keeps the periodic tasks,
 * and looks after the panes, the status bar, presence and a pending app update.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    /**
     * Bound to the main looper, so every post runs on the UI thread whichever thread posts it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * A plain list without a lock, filled by runWhenReady and drained by onPostResume, so
     * runWhenReady belongs on the main thread.
     */
    private final List<Runnable> readyActions = new ArrayList<>();
    /**
     * Maps each caller's task to the wrapper actually posted, since removeCallbacks needs the
     * posted object to stop it.
     */
    private final Map<Runnable, Runnable> scheduledTasks = new HashMap<>();
    /**
     * The inner helpers are non-static, so they use this activity's fragment manager and live as
     * long as it does.
     */
    private final Navigator navigator = new Navigator();
    private final DialogHelper dialogHelper = new DialogHelper();
    private final ScreenManager screenManager = new ScreenManager();
    private final UpdateState updateState = new UpdateState();

    /** True from onPostResume until onPause: the screen is shown and can take UI work. */
    private boolean ready;

    /** The landing screen the activity shows, to notice when a new config moves it. */
    private DeploymentModel.TargetType landingTarget;

    /** The landing screen the activity should show now. */
    public abstract DeploymentModel.TargetType getTargetType();

    /** Empties the back stack and shows the landing screen again. */
    public abstract void resetToLandingPage();

    /**
     * Creates the activity with the given layout. Subclasses call this from onCreate in place of
     * super.onCreate.
     */
    protected void setContentLayout(int layoutRes, Bundle savedInstanceState) {
        // AppCompatActivity.onCreate runs here, before setContentView, which is the order the
        // framework expects.
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        // A copy of the start-up configuration becomes the baseline for Navigator's first diff.
        navigator.configuration = new Configuration(getResources().getConfiguration());
    }

    /** Launch gate: a user with a saved login may use the activity. */
    public boolean canLaunchActivity() {
        // Needs a non-empty saved user name plus either a token or a saved password. A name with
        // no token but a saved password passes; a null or empty name fails whatever else is
        // stored.
        return !TextUtils.isEmpty(AppPreferences.getString("uName", null))
                && (AppPreferences.getToken() != null || AppPreferences.getSavedPassword() != null);
    }

    /** Whether the fragment is missing or hidden. */
    public boolean isFragmentHidden(Fragment fragment) {
        // Null-safe: a fragment that was never added, or was removed, counts as hidden.
        return fragment == null || !fragment.isAdded() || fragment.isHidden();
    }

    /** Messaging is switched off for this user. */
    public boolean isMessagingDisabled() {
        return !AppUtils.isMessagingEnabled();
    }

    /**
     * Runs after every config download: a config that moves the landing screen brings the new
     * one (now, or when the screen returns), the options and presence are refreshed.
     */
    public void refreshAfterConfig() {
        DeploymentModel.TargetType target = getTargetType();
        // landingTarget is null until setupContentViews or a first call here, so that first call
        // only records. Example: the target moves while the activity is in the background, so
        // resetPending is set, landingTarget takes the new value, and onPostResume runs the reset.
        if (landingTarget != null && target != landingTarget) {
            Logger2.d(TAG, "Landing screen moved from " + landingTarget + " to " + target);
            if (screenManager.isInForeground()) {
                resetToLandingPage();
            } else {
                screenManager.setResetPending(true);
            }
        }
        landingTarget = target;
        // The options menu and presence header are refreshed whether or not the target moved.
        invalidateOptionsMenu();
        updatePresenceStatus();
    }

    /** Hands the launch intent to the intent router once the setup has finished. */
    public void processLaunchIntent(Intent intent) {
        // A finishing activity routes nothing, so no screen is opened over a closing one.
        if (intent != null && !isFinishing()) {
            IntentRouter.getInstance().route(this, intent);
        }
    }

    /** Makes a calling intent the activity's current intent, so later reads see it. */
    public void dispatchIntent(Intent intent) {
        if (intent != null) {
            // A null intent is ignored, leaving the current one for later getIntent calls.
            setIntent(intent);
        }
    }

    /** Runs the action on the main thread after the current work. */
    public void runLater(Runnable action) {
        // Posting defers even on the main thread: the action runs after the current message
        // finishes.
        uiHandler.post(action);
    }

    /** Runs the action now if the screen is shown, otherwise once it is. */
    public void runWhenReady(Runnable action) {
        // A finishing activity queues instead of running; if it is destroyed before another
        // onPostResume, onDestroy drops the queue unrun.
        if (ready && !isFinishing()) {
            action.run();
        } else {
            readyActions.add(action);
        }
    }

    /** Whether call-UI updates should wait a moment, because the screen is not shown yet. */
    public boolean shouldDelayCallUi() {
        // ready is true only from onPostResume to onPause, so this answers true even between
        // onResume and onPostResume.
        return !ready;
    }

    /** (Re)starts a task that runs every periodMillis on the main thread. */
    public void scheduleTask(final Runnable task, final int periodMillis) {
        // Cancelling first makes a second schedule of the same task replace the first instead of
        // doubling it. The first run comes one period after this call, and each repeat is posted
        // after task.run returns, so with periodMillis 1000 and a 200 ms task the runs start about
        // 1.2 s apart.
        cancelTask(task);
        Runnable repeating = new Runnable() {
            @Override
            public void run() {
                task.run();
                uiHandler.postDelayed(this, periodMillis);
            }
        };
        scheduledTasks.put(task, repeating);
        uiHandler.postDelayed(repeating, periodMillis);
    }

    /** Stops a task started with scheduleTask. */
    public void cancelTask(Runnable task) {
        // Removes the map entry and the pending wrapper; a task never scheduled or already
        // cancelled is a no-op.
        Runnable repeating = scheduledTasks.remove(task);
        if (repeating != null) {
            uiHandler.removeCallbacks(repeating);
        }
    }

    /** Colours the status bar with a (branded) colour resource. */
    public void setStatusBarColor(int colorRes) {
        getWindow().setStatusBarColor(BrandingUtils.getColor(this, colorRes));
    }

    /** Sets up the panes once the views are bound. */
    public void setupContentViews() {
        // Sets the baseline that refreshAfterConfig compares each new target against.
        landingTarget = getTargetType();
        setStatusBarColor(R.color.PrimaryBackground);
        updatePanes();
    }

    /** Called after every back stack change. */
    public void onBackStackUpdated() {
        updatePanes();
    }

    /** The home screen shows: nothing is open over it in the content pane. */
    public boolean isHomeVisible() {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // An empty content frame, or one whose fragment is not visible, counts as home.
        return content == null || !content.isVisible();
    }

    /**
     * On a phone the content pane covers the menu pane while it holds a screen; on a tablet an
     * empty content pane says that nothing is selected.
     */
    private void updatePanes() {
        View menuFrame = findViewById(R.id.menu_frame);
        View noItem = findViewById(R.id.no_item_selected);
        // Layouts lacking either view have no panes to manage.
        if (menuFrame == null || noItem == null) {
            return;
        }
        boolean hasContent = getSupportFragmentManager().findFragmentById(R.id.content_frame) != null;
        boolean tablet = getResources().getBoolean(R.bool.isTablet);
        // Phone with content: the menu is INVISIBLE, keeping its space, and the placeholder GONE.
        // Phone without content: the menu shows and the placeholder is GONE. Tablet: the menu
        // always shows, and the placeholder shows only while the content frame is empty.
        menuFrame.setVisibility(tablet || !hasContent ? View.VISIBLE : View.INVISIBLE);
        noItem.setVisibility(tablet && !hasContent ? View.VISIBLE : View.GONE);
    }

    /** Shows the activity title (which screens set) and the subtitle only when it has text. */
    public void updateToolbarTitles(TextView subTitle, TextView title) {
        if (title != null) {
            title.setText(getTitle());
        }
        if (subTitle != null) {
            // A subtitle with no text is GONE, so it takes no space.
            subTitle.setVisibility(TextUtils.isEmpty(subTitle.getText()) ? View.GONE : View.VISIBLE);
        }
    }

    /** Brings the toolbar and panes up to date, after a screen closed outside the back stack. */
    public void refreshNavigation(boolean resetToLanding) {
        if (resetToLanding) {
            // The reset comes before the panes and menu are redrawn.
            resetToLandingPage();
        }
        updatePanes();
        invalidateOptionsMenu();
    }

    /** Refreshes the presence shown in the side menu's header. */
    public void updatePresenceStatus() {
        RecyclerView menu = findViewById(R.id.RecyclerView);
        // Only a menu backed by HomeScreenAdapter has the header; otherwise the call has no
        // effect.
        if (menu != null && menu.getAdapter() instanceof HomeScreenAdapter) {
            ((HomeScreenAdapter) menu.getAdapter()).getHeader().update(this);
        }
    }

    /** Offers the presence states (R.array.presence_states); the chosen one is saved on the server and shown. */
    public void showPresenceStatus() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.presence_title)
                .setItems(R.array.presence_states, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The clicked position indexes presence_state_values, so that array must
                        // list the server values in the same order as the labels in
                        // presence_states.
                        String state = getResources().getStringArray(R.array.presence_state_values)[which];
                        // Retrofit calls onResponse for any HTTP reply, error codes included, and
                        // onFailure only when no reply was read. On Android both arrive on the
                        // main thread, so they may touch views.
                        ServerClient.getInstance().updatePresence(state, null, new Callback<PresenceInfoResponse.Presence>() {
                            @Override
                            public void onResponse(Call<PresenceInfoResponse.Presence> call, Response<PresenceInfoResponse.Presence> response) {
                                // the header shows what the server keeps now
                                ServerClient.getInstance().getPresenceInfo(new Callback<PresenceInfoResponse>() {
                                    @Override
                                    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                                        updatePresenceStatus();
                                    }

                                    @Override
                                    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                                        Logger2.error(TAG, "Presence not read", t);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Call<PresenceInfoResponse.Presence> call, Throwable t) {
                                Logger2.error(TAG, "Presence not saved", t);
                                // showErrorDialog skips the dialog when the activity is closing.
                                showErrorDialog(getString(R.string.error), getString(R.string.unable_to_process));
                            }
                        });
                    }
                })
                .show();
    }

    /** Opens the system dial pad. */
    public void showSystemDialPad() {
        try {
            // ACTION_DIAL without data opens an empty dialer; a device without one gets a toast.
            startActivity(new Intent(Intent.ACTION_DIAL));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.unable_to_process, Toast.LENGTH_SHORT).show();
        }
    }

    /** Shows an error with an OK button. */
    public void showErrorDialog(String title, String message) {
        // Keeps a late reply from building a dialog on an activity that is going away.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** State of the app update. */
    public UpdateState getAppState() {
        return updateState;
    }

    /** Offers the pending update: Update opens the store page, Later puts this version off. */
    public void handlePendingUpdate() {
        // Read once and captured by both buttons, so Later records the same version the message
        // showed.
        final String version = AppPreferences.getString(UpdateState.KEY_VERSION, "");
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_available)
                .setMessage(getString(R.string.update_available_text, version))
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens the store page for this package; if no app handles it, the
                            // error is only logged.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            Logger2.error(TAG, "No store app", e);
                        }
                    }
                })
                .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marking the version ignored and removing the pending one makes
                        // isUpdatePending false.
                        AppPreferences.putString(UpdateState.KEY_IGNORED, version);
                        AppPreferences.remove(UpdateState.KEY_VERSION);
                    }
                })
                .show();
    }

    public Navigator getNavigator() {
        return navigator;
    }

    public DialogHelper getDialogHelper() {
        return dialogHelper;
    }

    public ScreenManager getScreenManager() {
        return screenManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground starts here, while ready waits for onPostResume.
        screenManager.inForeground = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // ready is set before the queue runs, so an action calling runWhenReady runs at once.
        ready = true;
        // A deferred landing reset runs before any queued action.
        if (screenManager.resetPending) {
            resetToLandingPage();
        }
        // Iterating a copy of a cleared list lets an action add to readyActions (a finishing
        // activity still queues) without a ConcurrentModificationException; those wait for the
        // next onPostResume.
        List<Runnable> actions = new ArrayList<>(readyActions);
        readyActions.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    @Override
    protected void onPause() {
        // The flags drop before super.onPause, so work asked for during the pause queues.
        ready = false;
        screenManager.inForeground = false;
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        navigator.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending post and scheduled repeat; the map and queue are
        // cleared because none of their entries can run any more.
        uiHandler.removeCallbacksAndMessages(null);
        scheduledTasks.clear();
        readyActions.clear();
        super.onDestroy();
    }

    /**
     * Shows screens in the content pane, and tells whether a configuration change needs the
     * layout rebuilt.
     */
    public class Navigator {

        /**
         * Bits that mean the layout geometry changed. A rotation's diff has CONFIG_ORIENTATION
         * set, so hasConfigurationChanged turns true; a diff with none of these bits gives false.
         */
        private static final int LAYOUT_CHANGES = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE
                | ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE | ActivityInfo.CONFIG_SCREEN_LAYOUT;

        private Configuration configuration;
        private boolean configurationChanged;
        private boolean landingPageRequired;

        /** Shows the fragment in the content pane, on the back stack under its tag. */
        public void showFragment(Fragment fragment, String tag) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Enter, exit, pop-enter and pop-exit in that order: moving forward slides left, going
            // back slides right.
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.content_frame, fragment, tag);
            transaction.addToBackStack(tag);
            // Works even after the activity saved its state, though such a transaction may be
            // missing after a restore; the commit runs asynchronously.
            transaction.commitAllowingStateLoss();
        }

        /** Whether the last configuration change altered the screen's size or orientation. */
        public boolean hasConfigurationChanged() {
            return configurationChanged;
        }

        /** Whether the landing screen has to be built again with the layout. */
        public boolean isLandingPageRequired() {
            return landingPageRequired;
        }

        public void setLandingPageRequired(boolean required) {
            landingPageRequired = required;
        }

        void onConfigurationChanged(Configuration newConfig) {
            // Without a baseline the change is treated as a layout change.
            int diff = configuration != null ? configuration.diff(newConfig) : LAYOUT_CHANGES;
            configurationChanged = (diff & LAYOUT_CHANGES) != 0;
            // Copied, so the next diff compares against this configuration.
            configuration = new Configuration(newConfig);
        }
    }

    /** Shows dialog fragments, also after the activity saved its state. */
    public class DialogHelper {

        public void show(DialogFragment fragment, String tag) {
            FragmentManager manager = getSupportFragmentManager();
            // DialogFragment.show commits normally and would throw once state is saved, so the
            // fragment is then added with a state-loss commit.
            if (manager.isStateSaved()) {
                manager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
            } else {
                fragment.show(manager, tag);
            }
        }
    }

    /** Whether the screen is in the foreground, and a reset to the landing screen it owes. */
    public class ScreenManager {

        /**
         * Written by onResume and onPause; resetPending is read in onPostResume.
         */
        private boolean inForeground;
        private boolean resetPending;

        public boolean isInForeground() {
            return inForeground;
        }

        /** Marks a reset to the landing screen to run when the screen returns. */
        public void setResetPending(boolean pending) {
            resetPending = pending;
        }
    }

    /**
     * An app update the update check found (ServerClient.checkForUpdate keeps the newer version,
     * leaving out the one the user put off).
     */
    public static class UpdateState {

        /**
         * KEY_VERSION holds the version offered; KEY_IGNORED holds the one put off through Later.
         */
        static final String KEY_VERSION = "update_available";
        static final String KEY_IGNORED = "RECOMENDED_UPDATE_IGNORED";

        public boolean isUpdatePending() {
            // A missing key reads as null and, like an empty string, means no pending update.
            return !TextUtils.isEmpty(AppPreferences.getString(KEY_VERSION, null));
        }
    }
}
