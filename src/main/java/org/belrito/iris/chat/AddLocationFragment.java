/*
 * Edits one Anywhere location and writes it to the XSI server. onViewCreated binds the fields and,
 * when a number arrives in the arguments, locks the number field and fills the description and
 * active flag from the server's reply; otherwise the screen starts blank with the location active.
 * save, run for the toolbar's Save button, copies the fields into the held location, writes it to
 * the path built from the typed number, and goes back on success. Because the held location is
 * replaced by the read result, flags this screen does not show go back unchanged when an existing
 * location is edited.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.xml.XsiXmlBuilder;

import it.vodafone.android.smart.business.communication.R;

/**
 * Editing screen of a BroadWorks Anywhere location: a new one when "telephonenumber" is null,
 * else the location with that number, read from the XSI server. The toolbar's Save button saves
 * it under its number and goes back.
 */
public class AddLocationFragment extends XsiSettingsFragment {

    public static final String TAG = "AddLocationFragment";

    /**
     * Starts empty so save works for a new location; for an existing one the read replaces it, and
     * its call control, diversion inhibitor and answer confirmation flags then ride along
     * unchanged into the write.
     */
    private AnywhereLocation location = new AnywhereLocation();
    private EditText numberView;
    private EditText descriptionView;
    private SwitchCompat activeView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_location, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        numberView = view.findViewById(R.id.location_number_input);
        descriptionView = view.findViewById(R.id.location_description_input);
        activeView = view.findViewById(R.id.location_active_input);
        statusView = view.findViewById(R.id.location_status);

        initToolbar();
        setupToolbar(getString(R.string.anywhere_location_title), null, null, null, null);

        String number = (getArguments() != null) ? getArguments().getString("telephonenumber") : null;
        if (number != null) {
            // The number is the location's address on the server, so an existing one keeps it.
            numberView.setText(number);
            numberView.setEnabled(false);
            read(AnyWhereDetailFragment.locationPath(number), (xml, error) -> {
                if (canShow(error)) {
                    location = AnyWhereDetailFragment.toLocation(xml);
                    descriptionView.setText(location.getDescription());
                    activeView.setChecked(location.getActive());
                }
            });
        } else {
            // A new location defaults to active.
            activeView.setChecked(true);
        }
    }

    @Override
    void save() {
        String number = numberView.getText().toString().trim();
        // The text is trimmed first, so a number of only spaces counts as empty and nothing is
        // written.
        if (TextUtils.isEmpty(number)) {
            statusView.setText(R.string.anywhere_number_required);
            return;
        }
        location.setPhoneNumber(number);
        location.setDescription(descriptionView.getText().toString().trim());
        location.setActive(activeView.isChecked());
        // The path comes from the typed number, which for an existing location is the locked
        // number it was read from.
        write(AnyWhereDetailFragment.locationPath(number),
                new XsiXmlBuilder().anywhereLocationXml(location, false), (xml, error) -> {
                    if (error != null) {
                        statusView.setText(R.string.settings_error);
                    } else {
                        getParentFragmentManager().popBackStack();
                    }
                });
    }
}
