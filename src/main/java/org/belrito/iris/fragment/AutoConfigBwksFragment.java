/*
 * A dialog that asks for a phone number and, on Save, sends it through XSI as the active mobility
 * number, with the mobile phone set to ring. The request runs on an io thread, and its result is
 * handled on the main thread. Only on success is the number stored in the preferences and the call
 * settings. When the dialog was opened with onLogin true, success also runs the sign-out manager's
 * pending tasks and requests the app's permissions, and a HomeScreenActivity then refreshes its
 * menu and checks for updates. On failure a toast is shown and nothing is changed.
 */
package org.belrito.iris.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.MobilitySettings;
import com.belrito.android.xsilibrary.xml.XsiXmlBuilder;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.manager.PermissionRequester;
import org.belrito.iris.manager.SignOutManager;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;

/**
 * Sets this phone's number up in BroadWorks: it becomes the user's BroadWorks Mobility number,
 * saved through XSI, and the user's own phone number. Shown after login ("onLogin" argument
 * true), it then finishes the login steps.
 */
public class AutoConfigBwksFragment extends DialogFragment {

    private static final String TAG = "AutoConfigBwksFragment";
    /**
     * The service path passed to XsiClient.putService for the mobility settings.
     */
    private static final String MOBILITY = "services/BroadWorksMobility";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = requireActivity().getLayoutInflater().inflate(R.layout.dialog_phone_number, null);
        final EditText input = content.findViewById(R.id.phone_number_input);
        // The prefill comes from getMobileNumber, which is passed the stored phone number, or an
        // empty string when none is stored.
        input.setText(AppPreferences.getMobileNumber(AppPreferences.getPhoneNumber("")));
        // Missing arguments count as false, so the login steps run only when onLogin was passed as
        // true.
        final boolean onLogin = getArguments() != null && getArguments().getBoolean("onLogin", false);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.auto_config_bwks_title)
                .setMessage(R.string.auto_config_bwks_text)
                .setView(content)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = input.getText().toString().trim();
                        // The positive button dismisses the dialog in any case, so a blank entry
                        // just closes it without a request.
                        if (!TextUtils.isEmpty(number)) {
                            // requireActivity is called here, while the fragment is still
                            // attached; configure keeps only the activity, so its callbacks do not
                            // use the dismissed fragment.
                            configure(requireActivity(), number, onLogin);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /** Saves the number as the Mobility number; on success keeps it and goes on with the login. */
    private static void configure(final FragmentActivity activity, final String number, final boolean onLogin) {
        final MobilitySettings settings = new MobilitySettings();
        settings.setActive(true);
        settings.setMobilePhoneNumber(number);
        settings.setPhonesToRing("Mobile");
        final UserSession session = UserSession.getInstance();
        // fromCallable delays the blocking XSI request until subscribe. subscribeOn moves it to an
        // io thread, and observeOn returns both callbacks to the main thread, where the toast and
        // the activity's views can be used.
        Single.fromCallable(() -> XsiClient.putService(session.getServer(), session.getDefaultUser(), session.getToken(),
                MOBILITY, new XsiXmlBuilder().mobilityXml(settings, false)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(answer -> {
                    Logger2.d(TAG, "Mobility number set up");
                    // The number is stored only after the server has accepted it, so a failed
                    // request keeps the previous number.
                    AppPreferences.putString("phoneNumber", number);
                    CallSettings.getInstance().setOwnPhoneNumber(number);
                    if (onLogin) {
                        // The call option update is scheduled only when no task is pending; the
                        // pending tasks are then run either way.
                        if (!SignOutManager.getInstance().hasPendingTask()) {
                            SignOutManager.getInstance().scheduleTask("update_call_option");
                        }
                        SignOutManager.getInstance().runPendingTasks();
                        PermissionRequester.requestAll(activity);
                    }
                    // Only a HomeScreenActivity is refreshed; for other activities the number is
                    // still saved, but no view is updated.
                    if (activity instanceof HomeScreenActivity) {
                        ((HomeScreenActivity) activity).refreshMenuFragment();
                        ((HomeScreenActivity) activity).checkAutomaticUpdate();
                    }
                }, error -> {
                    Logger2.error(TAG, "Mobility number not set up", error);
                    Toast.makeText(activity, R.string.auto_config_bwks_failed, Toast.LENGTH_LONG).show();
                });
    }
}
