package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.session.CallFunctionManager;

import it.vodafone.android.smart.business.communication.R;

import java.util.Map;

import org.belrito.iris.call.CallController2;

/**
 * The current call: who it is with and the call functions CallFunctionManager gives it, the
 * status-bar ones first and then those that overflow. It follows the call events while shown.
 */
public class InCallFragment extends ChatBaseFragment implements CommunicationEventsListener {

    private TextView nameView;
    private LinearLayout functionsView;
    private LinearLayout moreView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_in_call, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameView = view.findViewById(R.id.incall_name);
        functionsView = view.findViewById(R.id.incall_functions);
        moreView = view.findViewById(R.id.incall_more);
        showCall();
    }

    @Override
    public void onStart() {
        super.onStart();
        CallController2.getInstance().registerCallListener(this);
        showCall();
    }

    @Override
    public void onStop() {
        CallController2.getInstance().unregisterCallListener(this);
        super.onStop();
    }

    @Override
    public void onCallEnded() {
        showCall();
    }

    @Override
    public void onCallsUpdated() {
        showCall();
    }

    /** Shows the current call and its functions, or that there is none. */
    private void showCall() {
        if (getView() == null) {
            return;
        }
        Call call = CallController.getInstance().getCurrentCall();
        functionsView.removeAllViews();
        moreView.removeAllViews();
        if (call == null) {
            nameView.setText(R.string.incall_none);
            return;
        }
        nameView.setText(TextUtils.isEmpty(call.getDisplayName()) ? call.getOriginalDialedNumber() : call.getDisplayName());
        CallFunctionManager functions = CallFunctionManager.getInstance();
        functions.updatePrimaryFunctions(call, false);
        addFunctions(functionsView, functions.getPrimaryFunctions());
        addFunctions(moreView, functions.getPrimaryOverflowFunctions());
    }

    private void addFunctions(LinearLayout into, Map<Integer, Integer> functions) {
        String[] names = getResources().getStringArray(R.array.call_functions);
        for (int code : functions.values()) {
            TextView function = new TextView(requireContext());
            function.setText((code >= 0 && code < names.length) ? names[code] : String.valueOf(code));
            into.addView(function);
        }
    }
}
