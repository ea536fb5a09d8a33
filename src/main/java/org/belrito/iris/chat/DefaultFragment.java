/*
 * Edits the mobility settings held on the XSI server at the MOBILITY path. onViewCreated binds the
 * switch, number field and ring spinner, then load() asks the inherited read() for the XML, which
 * arrives in show(). show() copies every parsed field into the one MobilitySettings instance and
 * then into the views. save() overwrites only the three edited fields in that same instance before
 * write(), so the flags read last time go back unchanged. The server's reply is shown again
 * through show(), and load() must have run before save() for those flags to carry the server's
 * values.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.belrito.android.xsilibrary.core.MobilitySettings;
import com.belrito.android.xsilibrary.xml.XsiXmlBuilder;

import it.vodafone.android.smart.business.communication.R;

import java.util.Arrays;
import java.util.Map;

/**
 * The BroadWorks Mobility settings: read from the XSI server and saved, with the toolbar's Save
 * button, as the body XsiXmlBuilder.mobilityXml builds. The mobile number's identity settings
 * open from here.
 */
public class DefaultFragment extends XsiSettingsFragment {

    public static final String TAG = "DefaultFragment";
    /**
     * Package-private so that DetailFragment reads the same resource for its summary row.
     */
    static final String MOBILITY = "services/BroadWorksMobility";

    /**
     * Shared by show() and save(): the flags the screen does not show survive from a read to a
     * write only because they are kept here.
     */
    private final MobilitySettings settings = new MobilitySettings();
    private SwitchCompat activeView;
    private EditText numberView;
    private Spinner ringView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mobility, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activeView = view.findViewById(R.id.mobility_active);
        numberView = view.findViewById(R.id.mobility_number);
        ringView = view.findViewById(R.id.mobility_ring);
        // statusView is declared by the parent class; assigning it here, before load(), points it
        // at this layout's status line.
        statusView = view.findViewById(R.id.mobility_status);
        view.findViewById(R.id.mobility_identity).setOnClickListener(v -> {
            // This checks the number in settings, which is the one last read or saved, not what is
            // currently typed in numberView.
            if (!TextUtils.isEmpty(settings.getMobilePhoneNumber())) {
                showScreen(new SettingsEditFragment(), SettingsEditFragment.TAG, "mobileNumber", settings.getMobilePhoneNumber());
            }
        });
        initToolbar();
        setupToolbar(getString(R.string.mobility_title), null, null, null, null);
        load();
    }

    @Override
    void load() {
        read(MOBILITY, this::show);
    }

    /** Saves the settings as shown on the screen; the flags not shown keep the server's values. */
    @Override
    void save() {
        settings.setActive(activeView.isChecked());
        // Trimmed so that spaces typed before or after the number are not sent.
        settings.setMobilePhoneNumber(numberView.getText().toString().trim());
        // The selected spinner entry is sent as text; show() maps the reply back by looking that
        // text up in mobility_phones_to_ring.
        settings.setPhonesToRing((String) ringView.getSelectedItem());
        // The reply goes through show(), so after a save the screen shows what the server holds.
        write(MOBILITY, new XsiXmlBuilder().mobilityXml(settings, false), this::show);
    }

    /** Shows the settings the server holds. */
    private void show(String xml, Throwable error) {
        // When canShow() rejects the result, neither settings nor the views are changed.
        if (!canShow(error)) {
            return;
        }
        Map<String, String> fields = XsiSettings.fields(xml, "BroadWorksMobility");
        // Boolean.parseBoolean gives false for null, so a flag missing from the reply reads as
        // off.
        settings.setActive(Boolean.parseBoolean(fields.get("active")));
        settings.setMobilePhoneNumber(fields.get("mobilePhoneNumber"));
        settings.setPhonesToRing(fields.get("phonesToRing"));
        settings.setAlertClickToDialCalls(Boolean.parseBoolean(fields.get("alertClickToDialCalls")));
        settings.setAlertGroupPagingCalls(Boolean.parseBoolean(fields.get("alertGroupPagingCalls")));
        settings.setEnableDiversionInhibitor(Boolean.parseBoolean(fields.get("enableDiversionInhibitor")));
        settings.setRequireAnswerConfirmation(Boolean.parseBoolean(fields.get("requireAnswerConfirmation")));
        settings.setBroadworksCallControl(Boolean.parseBoolean(fields.get("broadworksCallControl")));
        activeView.setChecked(settings.getActive());
        numberView.setText(settings.getMobilePhoneNumber());
        // indexOf returns -1 for a value that is null or not in the array, and Math.max turns that
        // into 0; for example, an unknown value selects the first entry.
        int ring = Arrays.asList(getResources().getStringArray(R.array.mobility_phones_to_ring)).indexOf(settings.getPhonesToRing());
        ringView.setSelection(Math.max(ring, 0));
    }
}
