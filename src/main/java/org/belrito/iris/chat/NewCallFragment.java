/*
 * Screen with one number field and one button whose label comes from the new_call_actions array by
 * the "type" argument. start dials the trimmed number through CallManager, marks the resulting
 * current call as a conference for type 3, and pops itself off the back stack.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.manager.CallManager;

/**
 * The number of a new call ("type" 1), of a transfer (2) or of a call added to a conference (3),
 * dialled through CallManager; the screen closes once the number is dialled.
 */
public class NewCallFragment extends ChatBaseFragment {

    public static final String TAG = "NewCallFragment";

    private EditText numberView;
    private int type;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_call, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing Bundle or missing key means type 1.
        type = (getArguments() != null) ? getArguments().getInt("type", 1) : 1;
        String[] actions = getResources().getStringArray(R.array.new_call_actions);
        // The array is indexed from type 1; a type outside 1..length uses the first label, e.g.
        // type 5 with three actions shows actions[0]. The type field itself keeps the value
        // passed.
        String action = actions[(type >= 1 && type <= actions.length) ? type - 1 : 0];
        numberView = view.findViewById(R.id.new_call_number);
        Button startView = view.findViewById(R.id.new_call_start);
        startView.setText(action);
        startView.setOnClickListener(v -> start());
        initToolbar();
        setupToolbar(action, null, null, null, null);
    }

    private void start() {
        String number = numberView.getText().toString().trim();
        // An empty or whitespace-only entry does nothing and the screen stays open.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        CallManager.getInstance().makeCall(requireActivity(), number, 1);
        // The call added to a conference joins it.
        Call call = CallController.getInstance().getCurrentCall();
        // The current call is read after makeCall returns, so it is whichever call CallController
        // reports as current at that moment.
        if (type == 3 && call != null) {
            call.setConference(true);
        }
        getParentFragmentManager().popBackStack();
    }
}
