/*
 * Shows a dialog with one text field, prefilled with the number kept before, and on Save stores
 * the trimmed entry in the app preferences and in the call library's settings. Whatever was
 * entered, Save then tells a hosting HomeScreenActivity to refresh its menu and run its automatic
 * update check, so that check waits on this dialog's Save. Cancel does neither.
 */
package org.belrito.iris.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger2;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppPreferences;

/**
 * Asks for the phone's own number and keeps it as the user's phone number.
 */
public class PhoneNumberFragment extends DialogFragment {

    private static final String TAG = "PhoneNumberFragment";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = requireActivity().getLayoutInflater().inflate(R.layout.dialog_phone_number, null);
        final EditText input = content.findViewById(R.id.phone_number_input);
        // Prefills the field so that reopening the dialog shows the number kept before, which the
        // user can edit or keep.
        input.setText(AppPreferences.getMobileNumber(AppPreferences.getPhoneNumber("")));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.phone_number_title)
                .setMessage(R.string.phone_number_text)
                .setView(content)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed so that an entry of only spaces counts as empty and nothing is
                        // saved.
                        save(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Keeps a number that was entered, then lets the home screen show it ("calling from") and go on
     * with its start-up checks.
     */
    private void save(String number) {
        // An empty entry keeps the old number but still falls through to the home screen steps
        // below, so the start-up checks go on.
        if (!TextUtils.isEmpty(number)) {
            Logger2.d(TAG, "Own phone number set");
            AppPreferences.putString("phoneNumber", number);
            CallSettings.getInstance().setOwnPhoneNumber(number);
        }
        // getActivity is null once the fragment is detached, and instanceof is then false, so a
        // late click touches no activity.
        if (getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).refreshMenuFragment();
            ((HomeScreenActivity) getActivity()).checkAutomaticUpdate();
        }
    }
}
