/*
 * Builds the keypad in code, with one button per character of KEYS, each appending its character
 * to the number field. The call button's label and behaviour come from "sip_type" in the
 * arguments. dial() hands the number to CallManager, marks the new current call as a conference
 * for type 3, and closes a parent dialog. refresh() reads the caller ID from AppPreferences, can
 * be called again from outside, and does nothing before the view exists.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.manager.CallManager;
import org.belrito.iris.util.AppPreferences;

/**
 * The dial pad: keys that enter a number and a call button that dials it through CallManager.
 * "NUMBER_TO_DIAL" fills the number in, and with "AUTO_DIAL" it is dialled at once. "sip_type"
 * names what the number is for: 1 a new call, 2 a transfer, 3 a call that joins the conference.
 */
public class DialPadFragment extends ChatBaseFragment {

    public static final String TAG = "DialPadFragment";
    /**
     * The keys in grid order, three per row: index i goes to row i / 3 and column i % 3.
     */
    private static final String KEYS = "123456789*0#";

    private EditText numberView;
    private TextView callerIdView;
    private int sipType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialpad, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        numberView = view.findViewById(R.id.dialpad_number);
        callerIdView = view.findViewById(R.id.dialpad_caller_id);
        GridLayout keys = view.findViewById(R.id.dialpad_keys);
        for (int i = 0; i < KEYS.length(); i++) {
            final String key = KEYS.substring(i, i + 1);
            Button button = new Button(requireContext());
            button.setText(key);
            button.setOnClickListener(v -> numberView.append(key));
            // For example, '*' at index 9 lands in row 3, column 0. A column weight of 1 with
            // width 0 makes the three columns share the row's width equally.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(i / 3), GridLayout.spec(i % 3, 1f));
            params.width = 0;
            keys.addView(button, params);
        }
        Button callView = view.findViewById(R.id.dialpad_call);
        // Missing arguments or a missing key fall back to 1, a new call.
        sipType = (getArguments() != null) ? getArguments().getInt("sip_type", 1) : 1;
        // Only 1 to 3 have labels, read from new_call_actions at index sipType - 1; any other
        // value keeps the layout's label.
        if (sipType >= 1 && sipType <= 3) {
            callView.setText(getResources().getStringArray(R.array.new_call_actions)[sipType - 1]);
        }
        callView.setOnClickListener(v -> dial());
        view.findViewById(R.id.dialpad_delete).setOnClickListener(v -> {
            int length = numberView.length();
            // Removes the last character; an empty field is left as it is.
            if (length > 0) {
                numberView.getText().delete(length - 1, length);
            }
        });
        // Only a standalone dial pad sets the activity title; inside the dialog it leaves the
        // title alone.
        if (getParentFragment() == null) {
            requireActivity().setTitle(R.string.dialpad_call);
        }
        refresh();
        Bundle args = getArguments();
        // savedInstanceState is null only on first creation, so the number is filled in, and
        // auto-dialled, once and not again after a configuration change.
        if (savedInstanceState == null && args != null && !TextUtils.isEmpty(args.getString("NUMBER_TO_DIAL"))) {
            numberView.setText(args.getString("NUMBER_TO_DIAL"));
            if (args.getBoolean("AUTO_DIAL", false)) {
                dial();
            }
        }
    }

    /** Shows the number the user calls from again. */
    public void refresh() {
        if (callerIdView == null) {
            return;
        }
        String ownNumber = AppPreferences.getPhoneNumber(null);
        // A missing or empty own number clears the caller-ID line.
        callerIdView.setText(TextUtils.isEmpty(ownNumber) ? null : getString(R.string.dialpad_calling_from, ownNumber));
    }

    /** Dials the number entered; a dial pad shown as a dialog then closes. */
    private void dial() {
        String number = numberView.getText().toString().trim();
        // A blank entry dials nothing.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        // The media type passed is always 1, whatever sipType is.
        CallManager.getInstance().makeCall(requireActivity(), number, 1);
        // The call just made is looked up as the current call; for type 3 it is flagged as a
        // conference, and a null current call skips that step.
        Call call = CallController.getInstance().getCurrentCall();
        if (sipType == 3 && call != null) {
            call.setConference(true);
        }
        // Cleared so that the next number starts from an empty field.
        numberView.setText(null);
        if (getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) getParentFragment()).dismiss();
        }
    }
}
