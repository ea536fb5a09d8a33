/*
 * Edits two on/off identity settings of one mobility number through the read and write helpers of
 * XsiSettingsFragment. The resource path is built once in onViewCreated from the number argument
 * and used for both reading and writing. load reads it, save writes the two settings as two
 * requests in sequence, and show fills both switches from the fields of the identity element.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.xml.XsiXmlBuilder;

import it.vodafone.android.smart.business.communication.R;

import java.util.Map;

/**
 * The identity settings of the BroadWorks Mobility number ("mobileNumber"): whether calls show
 * the mobility calling line ID and whether the number is alerted. Read from the XSI server and
 * saved, with the toolbar's Save button, as the two bodies XsiXmlBuilder builds for them.
 */
public class SettingsEditFragment extends XsiSettingsFragment {

    public static final String TAG = "SettingsEditFragment";

    private String path;
    private SwitchCompat callingLineIdView;
    private SwitchCompat alertingView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mobile_identity, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String number = (getArguments() != null) ? getArguments().getString("mobileNumber") : null;
        // The path is fixed for the life of the view; load and both writes of save use it.
        path = DefaultFragment.MOBILITY + "/MobileIdentity/" + number;
        callingLineIdView = view.findViewById(R.id.identity_calling_line_id);
        alertingView = view.findViewById(R.id.identity_alerting);
        statusView = view.findViewById(R.id.identity_status);
        initToolbar();
        setupToolbar(getString(R.string.identity_title), number, null, null, null);
        load();
    }

    /**
     * An XsiException from the read counts as no settings: show gets a null error and null XML, so
     * both switches turn off; other errors reach show as failures.
     */
    @Override
    void load() {
        // The server has no identity for a number whose settings were never saved.
        read(path, (xml, error) -> show(xml, (error instanceof XsiException) ? null : error));
    }

    /** Saves both settings as shown, one body after the other. */
    @Override
    void save() {
        // The alerting choice is captured before the first write, so a change the user makes while
        // that write runs does not alter the second body.
        final boolean alerting = alertingView.isChecked();
        final XsiXmlBuilder builder = new XsiXmlBuilder();
        write(path, builder.mobilityCallingLineIdXml(callingLineIdView.isChecked()), (xml, error) -> {
            // A failure of the first write ends the chain; the alerting body is never sent.
            if (error != null) {
                show(null, error);
            } else if (getView() != null) {
                write(path, builder.enableAlertingXml(alerting), this::show);
            }
        });
    }

    /** Shows the settings the server holds; without any both are off. */
    private void show(String xml, Throwable error) {
        // When canShow refuses, the switches are left as they are.
        if (!canShow(error)) {
            return;
        }
        Map<String, String> fields = XsiSettings.fields(xml, "BroadWorksMobilityMobileIdentity");
        // Boolean.parseBoolean gives false for a missing field and true only for "true" in any
        // case, so absent XML turns both switches off.
        callingLineIdView.setChecked(Boolean.parseBoolean(fields.get("useMobilityCallingLineID")));
        alertingView.setChecked(Boolean.parseBoolean(fields.get("enableAlerting")));
    }
}
