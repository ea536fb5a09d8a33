/*
 * Shows one Anywhere location and saves its four flags back to the XSI server whenever a switch is
 * tapped. load settles the number first: with an argument it reads that location; otherwise it
 * reads the service's location list, takes the first entry's number and calls itself again, so two
 * reads happen. Every read and write ends in show, which replaces the held location and redraws
 * all fields, and only a loaded location can be saved or opened for editing. The static
 * locationPath and toLocation are shared with the add-location screen, so both address and parse a
 * location the same way.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.xml.XsiXmlBuilder;

import it.vodafone.android.smart.business.communication.R;

import java.util.List;
import java.util.Map;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * One BroadWorks Anywhere location from the XSI server ("telephonenumber"; without it the user's
 * first location): its number and description, which open the editing screen, and its flags,
 * saved on each change.
 */
public class AnyWhereDetailFragment extends XsiFragment {

    public static final String TAG = "AnyWhereDetailFragment";

    /**
     * Null until the argument or the location list supplies it; once set, later loads read that
     * location directly.
     */
    private String number;
    /**
     * Null until a read succeeds; save and the number click do nothing while it is null, so taps
     * before loading send no write.
     */
    private AnywhereLocation location;
    private TextView numberView;
    private TextView descriptionView;
    private SwitchCompat activeView;
    private SwitchCompat callControlView;
    private SwitchCompat diversionInhibitorView;
    private SwitchCompat answerConfirmationView;

    /** The XSI path of the location with that number. */
    static String locationPath(String number) {
        // For example, number 123 gives PATH followed by "/Location/123".
        return AnyWhereFragment.PATH + "/Location/" + number;
    }

    /** The location a BroadWorksAnywhereLocation document describes. */
    static AnywhereLocation toLocation(String xml) {
        Map<String, String> fields = XsiSettings.fields(xml, "BroadWorksAnywhereLocation");
        AnywhereLocation location = new AnywhereLocation();
        location.setPhoneNumber(fields.get("phoneNumber"));
        location.setDescription(fields.get("description"));
        // Boolean.parseBoolean gives false for a missing field or any text other than "true", so
        // absent flags read as off.
        location.setActive(Boolean.parseBoolean(fields.get("active")));
        location.setBroadworksCallControl(Boolean.parseBoolean(fields.get("broadworksCallControl")));
        location.setUseDiversionInhibitor(Boolean.parseBoolean(fields.get("useDiversionInhibitor")));
        location.setAnswerConfirmationRequired(Boolean.parseBoolean(fields.get("answerConfirmationRequired")));
        return location;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_anywhere_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        number = (getArguments() != null) ? getArguments().getString("telephonenumber") : null;
        numberView = view.findViewById(R.id.location_number);
        descriptionView = view.findViewById(R.id.location_description);
        statusView = view.findViewById(R.id.location_status);
        activeView = view.findViewById(R.id.location_active);
        callControlView = view.findViewById(R.id.location_call_control);
        diversionInhibitorView = view.findViewById(R.id.location_diversion_inhibitor);
        answerConfirmationView = view.findViewById(R.id.location_answer_confirmation);
        for (SwitchCompat flag : new SwitchCompat[] {activeView, callControlView, diversionInhibitorView, answerConfirmationView}) {
            // Click listeners rather than checked-change listeners, so the setChecked calls in
            // show do not trigger a save.
            flag.setOnClickListener(v -> save());
        }
        numberView.setOnClickListener(v -> {
            if (location != null) {
                ((HomeScreenActivity) requireActivity()).showAddLocationScreen(location.getPhoneNumber(), getParentFragmentManager());
            }
        });

        initToolbar();
        setupToolbar(getString(R.string.anywhere_location_title), null, null, null, null);
        load();
    }

    /** Reads the location; without a number, the list first, for its first location. */
    @Override
    void load() {
        if (number != null) {
            read(locationPath(number), this::show);
            return;
        }
        read(AnyWhereFragment.PATH, (xml, error) -> {
            List<Map<String, String>> locations = XsiSettings.entries(xml, "location");
            // An error or an empty list hands show a null document, so without an error the
            // no-locations status appears.
            if (error != null || locations.isEmpty()) {
                show(null, error);
            } else {
                number = locations.get(0).get("phoneNumber");
                // Runs the direct read this time, because number is now set.
                load();
            }
        });
    }

    private void save() {
        if (location == null) {
            return;
        }
        location.setActive(activeView.isChecked());
        location.setBroadworksCallControl(callControlView.isChecked());
        location.setUseDiversionInhibitor(diversionInhibitorView.isChecked());
        location.setAnswerConfirmationRequired(answerConfirmationView.isChecked());
        // The write's reply goes through show just like a read's.
        write(locationPath(number), new XsiXmlBuilder().anywhereLocationXml(location, false), this::show);
    }

    private void show(String xml, Throwable error) {
        if (!canShow(error)) {
            return;
        }
        // load passes a null document when the list gave no location; the fields then keep
        // whatever they showed before.
        if (xml == null) {
            statusView.setText(R.string.anywhere_no_locations);
            return;
        }
        // Replacing the held location means a later save sends the server's current number and
        // description along with the switch states.
        location = toLocation(xml);
        numberView.setText(location.getPhoneNumber());
        descriptionView.setText(location.getDescription());
        activeView.setChecked(location.getActive());
        callControlView.setChecked(location.getBroadworksCallControl());
        diversionInhibitorView.setChecked(location.getUseDiversionInhibitor());
        answerConfirmationView.setChecked(location.getAnswerConfirmationRequired());
    }
}
