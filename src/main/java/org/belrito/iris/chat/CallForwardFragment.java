/*
 * Edits one forwarding-style service, chosen by the call_fwd_id argument, on the XSI server.
 * onViewCreated derives the service path from the type, shows the number field only for types in
 * the always-forwarding to remote-office range and the rings row only for no-answer forwarding,
 * then loads. Reads and writes both end in show, which refreshes the held setting and the views.
 * save copies only the switch and the number into that setting, so the ring count and ring splash
 * read earlier go out unchanged. For Do Not Disturb, every shown reply is also broadcast locally.
 */
package org.belrito.iris.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.xsilibrary.ServiceNodes;
import com.belrito.android.xsilibrary.core.ForwardingSetting;
import com.belrito.android.xsilibrary.xml.XsiXmlBuilder;

import it.vodafone.android.smart.business.communication.R;

import java.util.Map;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * Editing screen of one call forwarding service ("call_fwd_id", a ServiceNodes type): reads the
 * setting from the XSI server and saves it, with the toolbar's Save button, as the body
 * XsiXmlBuilder builds for that type.
 */
public class CallForwardFragment extends XsiSettingsFragment {

    public static final String TAG = "CallForwardFragment";

    private int forwardType;
    private String path;
    /**
     * Kept across reads and writes so values without a view on this screen survive a save.
     */
    private final ForwardingSetting setting = new ForwardingSetting();
    private SwitchCompat activeView;
    private EditText numberView;
    private TextView ringsView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_forward, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments or a missing key fall back to always-forwarding.
        forwardType = (getArguments() != null) ? getArguments().getInt("call_fwd_id", ServiceNodes.CALL_FORWARDING_ALWAYS)
                : ServiceNodes.CALL_FORWARDING_ALWAYS;
        path = "services/" + ServiceNodes.nodeNameFor(forwardType);
        activeView = view.findViewById(R.id.forward_active);
        numberView = view.findViewById(R.id.forward_number);
        ringsView = view.findViewById(R.id.forward_rings);
        statusView = view.findViewById(R.id.forward_status);

        // Do Not Disturb and anonymous call rejection have no number; only no-answer forwarding
        // has rings, set on their own screen.
        boolean hasNumber = forwardType >= ServiceNodes.CALL_FORWARDING_ALWAYS && forwardType <= ServiceNodes.REMOTE_OFFICE;
        numberView.setVisibility(hasNumber ? View.VISIBLE : View.GONE);
        ringsView.setVisibility(forwardType == ServiceNodes.CALL_FORWARDING_NO_ANSWER ? View.VISIBLE : View.GONE);
        ringsView.setOnClickListener(v ->
                ((HomeScreenActivity) requireActivity()).showCallForwardRingScreen(forwardType, getParentFragmentManager()));

        initToolbar();
        String[] titles = getResources().getStringArray(R.array.call_forward_titles);
        // Titles are indexed from DO_NOT_DISTURB; a type outside the array gets an empty title
        // instead of throwing.
        int index = forwardType - ServiceNodes.DO_NOT_DISTURB;
        setupToolbar((index >= 0 && index < titles.length) ? titles[index] : "", null, null, null, null);
        load();
    }

    @Override
    void load() {
        read(path, this::show);
    }

    /** Saves the setting as shown on the screen. */
    @Override
    void save() {
        setting.setActive(activeView.isChecked());
        // An empty field is sent as an empty string, while show stores an empty server number as
        // null.
        setting.setPhoneNumber(numberView.getText().toString().trim());
        write(path, new XsiXmlBuilder().callForwardingXml(forwardType, setting), this::show);
    }

    /** Shows the setting the server holds. */
    private void show(String xml, Throwable error) {
        if (!canShow(error)) {
            return;
        }
        Map<String, String> fields = XsiSettings.fields(xml, ServiceNodes.nodeNameFor(forwardType));
        // Remote office keeps its number under a different element name from the forwarding
        // services.
        String number = (forwardType == ServiceNodes.REMOTE_OFFICE) ? fields.get("remoteOfficeNumber")
                : fields.get("forwardToPhoneNumber");
        setting.setActive(Boolean.parseBoolean(fields.get("active")));
        setting.setPhoneNumber(TextUtils.isEmpty(number) ? null : number);
        setting.setRingSplash(Boolean.parseBoolean(fields.get("ringSplash")));
        String rings = fields.get("numberOfRings");
        // A missing count leaves the previously held value, and the rings text shows that value.
        if (!TextUtils.isEmpty(rings)) {
            setting.setNumberOfRings(Integer.parseInt(rings));
        }
        activeView.setChecked(setting.getActive());
        numberView.setText(setting.getPhoneNumber());
        ringsView.setText(getString(R.string.call_forward_rings, setting.getNumberOfRings()));
        if (forwardType == ServiceNodes.DO_NOT_DISTURB) {
            // the side menu's call entry tells whether Do Not Disturb is on
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(new Intent(getString(R.string.call_fwd_donotdisturb))
                    .putExtra("donotdisturb_value", setting.getActive()));
        }
    }
}
