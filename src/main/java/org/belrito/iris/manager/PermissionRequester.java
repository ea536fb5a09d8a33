/*
 * Asks for runtime permissions at most once each, remembering every name asked as a
 * comma-separated list in the app preferences. The public entry points check the grant first, then
 * markAsked, then request. request goes through a RequestFragment without a view when the activity
 * is a FragmentActivity, so a callback can run on the result, and through plain ActivityCompat
 * otherwise. A permission that was asked before and is still not granted is never asked again; a
 * caller waiting on it gets a toast and, when given a view, an accessibility announcement.
 */
package org.belrito.iris.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.belrito.iris.util.AppPreferences;

/**
 * Asks the user for the app's runtime permissions. Each permission (and the background data
 * setting) is asked once: a permission the user has denied is not asked again, and a callback
 * waiting for it is told so on screen instead.
 */
public class PermissionRequester {

    /**
     * Preference key of the comma-separated list of everything asked so far, covering permissions
     * and the background data setting alike.
     */
    private static final String ASKED = "asked_permissions";
    private static final String RESTRICT_BACKGROUND = "restrict_background";

    private PermissionRequester() {
    }

    /** Opens the setting that lets the app use background data while Data Saver restricts it. */
    public static void requestRestrictBackgroundPermission(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getRestrictBackgroundStatus exists only from API 24. markAsked comes last in the chain,
        // so the setting is recorded as asked only when the settings screen is actually opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && manager != null
                && manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
                && markAsked(RESTRICT_BACKGROUND)) {
            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }

    /** Asks for the runtime permissions that are neither granted nor asked before. */
    public static void requestAll(Activity activity) {
        // A mutable copy is made because POST_NOTIFICATIONS is appended on API 33 and up.
        List<String> all = new ArrayList<>(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            all.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> ask = new ArrayList<>();
        for (String permission : all) {
            // isGranted is tested first, so a permission that is already granted is never marked
            // as asked; a denied permission that is already on the list is skipped.
            if (!isGranted(activity, permission) && markAsked(permission)) {
                ask.add(permission);
            }
        }
        if (!ask.isEmpty()) {
            request(activity, ask.toArray(new String[0]), null);
        }
    }

    /** Runs onGranted once location may be used. */
    public static void requestLocationPermission(Activity activity, Runnable onGranted) {
        runWithPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, null, onGranted);
    }

    /** Runs onGranted once the contacts may be read; a refusal is told on the fragment's root view. */
    public static void runWithContactsPermission(Activity activity, ViewGroup root, Runnable onGranted) {
        runWithPermission(activity, Manifest.permission.READ_CONTACTS, root, onGranted);
    }

    private static void runWithPermission(Activity activity, String permission, ViewGroup root, Runnable onGranted) {
        if (isGranted(activity, permission)) {
            onGranted.run();
        } else if (markAsked(permission)) {
            request(activity, new String[] {permission}, onGranted);
        } else {
            String message = activity.getString(R.string.permission_denied);
            if (root != null) {
                root.announceForAccessibility(message);
            }
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Records that permission is asked; false when it was asked before. */
    private static synchronized boolean markAsked(String permission) {
        // The method is static and synchronized, so two concurrent callers cannot both read the
        // old list and both return true for the same name. Splitting an empty string gives one
        // empty element, which matches no permission name.
        String asked = AppPreferences.getString(ASKED, "");
        if (Arrays.asList(asked.split(",")).contains(permission)) {
            return false;
        }
        // Example: a stored list of "a" and the permission "b" give "a,b".
        AppPreferences.putString(ASKED, asked.isEmpty() ? permission : asked + "," + permission);
        return true;
    }

    private static void request(Activity activity, String[] permissions, Runnable onGranted) {
        // Without a FragmentActivity, the request goes through ActivityCompat with request code 0,
        // and onGranted is never run.
        if (activity instanceof FragmentActivity) {
            // The fields are set directly on the new instance and are not saved in arguments, so a
            // fragment that the system re-creates has null permissions and removes itself in
            // onCreate.
            RequestFragment fragment = new RequestFragment();
            fragment.permissions = permissions;
            fragment.onGranted = onGranted;
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, 0);
        }
    }

    /** A fragment without a view that asks for permissions and runs onGranted when all are granted. */
    public static class RequestFragment extends Fragment {

        private String[] permissions;
        private Runnable onGranted;
        /**
         * registerForActivityResult is called while the object is constructed, which the activity
         * result API requires to happen before the fragment is created.
         */
        private final ActivityResultLauncher<String[]> launcher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions != null) {
                launcher.launch(permissions);
            } else {
                // A fragment restored without its permissions cannot ask for anything, so it only
                // detaches.
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }

        private void onResult(Map<String, Boolean> results) {
            // The callback runs only when every requested permission came back granted; an empty
            // map, as when the request is cancelled, counts as not granted.
            if (onGranted != null && !results.isEmpty() && !results.containsValue(false)) {
                onGranted.run();
            }
            // The fragment removes itself after every result, so such fragments do not pile up in
            // the activity.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
