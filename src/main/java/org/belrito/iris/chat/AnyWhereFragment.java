/*
 * Lists the user's Anywhere locations and toggles the service-wide flag for alerting all locations
 * on click-to-dial calls. Reads and the flag's write both end in show, which rebuilds the flag,
 * the number list and the adapter from the server document. numbers and the adapter are filled in
 * the same loop, so a row's position indexes the number passed to the detail screen. The add
 * button opens the editing screen with no number, which makes it a new location.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.belrito.android.xsilibrary.core.AnywhereSettings;
import com.belrito.android.xsilibrary.xml.XsiXmlBuilder;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.BrandingUtils;

/**
 * The user's BroadWorks Anywhere service from the XSI server: whether click-to-dial calls alert
 * all locations (saved on each change) and the list of locations, which open their detail screen
 * or the screen that adds one.
 */
public class AnyWhereFragment extends XsiFragment {

    public static final String TAG = "AnyWhereFragment";

    /**
     * Relative XSI path of the service; the other Anywhere screens build location paths on it.
     */
    static final String PATH = "services/BroadWorksAnywhere";

    /**
     * Only the alert-all flag is set on it, from the last reply or from the switch, before each
     * write.
     */
    private final AnywhereSettings settings = new AnywhereSettings();
    /**
     * Raw numbers in the same order as the adapter's rows, which may also carry a description.
     */
    private final List<String> numbers = new ArrayList<>();
    private SwitchCompat alertAllView;
    private ArrayAdapter<String> adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_anywhere, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        alertAllView = view.findViewById(R.id.anywhere_alert_all);
        statusView = view.findViewById(R.id.anywhere_status);
        ListView listView = view.findViewById(R.id.anywhere_locations);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, item, position, id) -> {
            Bundle args = new Bundle();
            args.putString("telephonenumber", numbers.get(position));
            ((HomeScreenActivity) requireActivity()).showAnyWhereDetailScreen(args, getParentFragmentManager());
        });
        // A click listener, so the setChecked call in show does not write again.
        alertAllView.setOnClickListener(v -> {
            settings.setAlertAllLocationsForClickToDialCalls(alertAllView.isChecked());
            write(PATH, new XsiXmlBuilder().anywhereXml(settings), this::show);
        });
        view.findViewById(R.id.anywhere_add).setOnClickListener(v ->
                ((HomeScreenActivity) requireActivity()).showAddLocationScreen(null, getParentFragmentManager()));

        initToolbar();
        setupToolbar(BrandingUtils.getString(requireContext(), R.string.broadworks_anywhere), null, null, null, null);
        load();
    }

    @Override
    void load() {
        read(PATH, this::show);
    }

    /** Shows the flag and the locations the server holds, each as "number description". */
    private void show(String xml, Throwable error) {
        if (!canShow(error)) {
            return;
        }
        settings.setAlertAllLocationsForClickToDialCalls(Boolean.parseBoolean(
                XsiSettings.fields(xml, "BroadWorksAnywhere").get("alertAllLocationsForClickToDialCalls")));
        alertAllView.setChecked(settings.getAlertAllLocationsForClickToDialCalls());
        // Both are cleared before refilling so their positions stay aligned.
        numbers.clear();
        adapter.clear();
        for (Map<String, String> location : XsiSettings.entries(xml, "location")) {
            numbers.add(location.get("phoneNumber"));
            String description = location.get("description");
            // For example, number 100 with description Office shows "100 Office"; without a
            // description it shows just "100".
            adapter.add(TextUtils.isEmpty(description) ? location.get("phoneNumber")
                    : location.get("phoneNumber") + " " + description);
        }
        // A null text clears the status once locations exist.
        statusView.setText(numbers.isEmpty() ? getString(R.string.anywhere_no_locations) : null);
    }
}
