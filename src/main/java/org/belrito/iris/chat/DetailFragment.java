/*
 * Lists the preference entries and adds, under the first two rows, a line with the state of
 * mobility and of always-forwarding as read from the XSI server. refresh() cancels any pending
 * reads and starts both again, and each callback rewrites its own row through showState(). It runs
 * when the view is created and whenever the network comes back. A tap maps the row position to a
 * HomeScreenActivity screen in open(), so the order of preference_entries must match that switch.
 * The two Disposable fields are the only handles on the reads and are disposed when the view goes.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.xsilibrary.ServiceNodes;

import io.reactivex.disposables.Disposable;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The preferences: the user's settings screens, with the state of BroadWorks Mobility and of
 * call forwarding as the XSI server holds them. "KEY_BUNDLE_LAUNCH_CALL_FROM" opens the call-from
 * setting straight away.
 */
public class DetailFragment extends ChatBaseFragment {

    public static final String TAG = "DetailFragment";
    /**
     * Built from the node name the library gives for CALL_FORWARDING_ALWAYS; the same name is the
     * root element parsed in refresh().
     */
    private static final String FORWARDING = "services/" + ServiceNodes.nodeNameFor(ServiceNodes.CALL_FORWARDING_ALWAYS);

    private ArrayAdapter<String> adapter;
    /**
     * The bare row labels; showState() always builds a row from these, so a state line never
     * stacks on an older one.
     */
    private String[] entries;
    private TextView statusView;
    private Disposable mobilityRequest;
    private Disposable forwardingRequest;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusView = view.findViewById(R.id.settings_status);
        ListView listView = view.findViewById(R.id.settings_list);
        entries = getResources().getStringArray(R.array.preference_entries);
        // The adapter gets its own ArrayList because showState() removes and inserts items, and a
        // list from Arrays.asList alone is fixed-size and would throw.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList(entries)));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, item, position, id) -> open(position));
        initToolbar();
        setupToolbar(getString(R.string.preferences_title), null, null, null, null);
        // The flag is removed after use so that recreating the view, which reads the same
        // arguments, does not open the call-from screen a second time.
        if (getArguments() != null && getArguments().getBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", false)) {
            getArguments().remove("KEY_BUNDLE_LAUNCH_CALL_FROM");
            // Position 3 is the call-from entry in open().
            open(3);
        }
        refresh();
    }

    @Override
    public void onDestroyView() {
        // Stops pending reads so that their callbacks do not reach a view that is gone.
        dispose();
        super.onDestroyView();
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        if (connected) {
            refresh();
        }
    }

    /** Reads the states shown on the screen again. */
    public void refresh() {
        // Skipped while there is no view, for example on a network change before onViewCreated or
        // after onDestroyView.
        if (getView() == null) {
            return;
        }
        // Dropping earlier reads keeps two callbacks for the same row from racing each other.
        dispose();
        statusView.setText(R.string.settings_loading);
        mobilityRequest = XsiSettings.read(DefaultFragment.MOBILITY, (xml, error) -> {
            Map<String, String> fields = XsiSettings.fields(xml, "BroadWorksMobility");
            // Row 0 gets the mobility state with its mobile number.
            showState(0, error, fields.get("active"), fields.get("mobilePhoneNumber"));
        });
        forwardingRequest = XsiSettings.read(FORWARDING, (xml, error) -> {
            Map<String, String> fields = XsiSettings.fields(xml, ServiceNodes.nodeNameFor(ServiceNodes.CALL_FORWARDING_ALWAYS));
            // Row 1 gets the always-forwarding state with the number calls go to.
            showState(1, error, fields.get("active"), fields.get("forwardToPhoneNumber"));
        });
    }

    private void showState(int position, Throwable error, String active, String number) {
        // Guards callbacks that arrive when there is no view.
        if (getView() == null) {
            return;
        }
        // Each callback sets the status line, so whichever arrives last decides it; an error shown
        // by the first is cleared if the second succeeds.
        statusView.setText(error != null ? getString(R.string.settings_error) : null);
        // On error the row falls back to its bare label. Otherwise a second line says on, with the
        // number, or off; for example, active "true" and number "123" gives the label, "\n", and
        // preference_on formatted with "123".
        String state = (error != null) ? "" : "\n" + (Boolean.parseBoolean(active) ? getString(R.string.preference_on, number)
                : getString(R.string.preference_off));
        String row = entries[position] + state;
        // Removing and then inserting at the same index replaces the row and makes the adapter
        // redraw it.
        adapter.remove(adapter.getItem(position));
        adapter.insert(row, position);
    }

    /** Opens the settings screen of a row. */
    private void open(int position) {
        HomeScreenActivity home = (HomeScreenActivity) requireActivity();
        FragmentManager screens = getParentFragmentManager();
        // Positions follow the order of preference_entries; any position past 6 opens the
        // auto-download screen.
        switch (position) {
            case 0:
                home.showSettingsScreen(screens);
                break;
            case 1:
                // call forwarding: the type to set, in the order of call_forward_titles
                new AlertDialog.Builder(requireContext())
                        .setItems(R.array.call_forward_titles, (dialog, which) -> home
                                .showCallForwardSettingsScreen(ServiceNodes.DO_NOT_DISTURB + which, screens))
                        .show();
                break;
            case 2:
                home.showAnyWhereScreen(screens);
                break;
            case 3:
                home.showCallFromScreen(screens);
                break;
            case 4:
                home.showMeetingScreen(screens);
                break;
            case 5:
                home.showDialingServiceScreen(screens);
                break;
            case 6:
                home.showHubScreen(screens);
                break;
            default:
                home.showAutoDownloadScreen(screens);
                break;
        }
    }

    /**
     * Disposing an already finished or disposed request has no effect; the fields are not cleared,
     * so later calls dispose them again.
     */
    private void dispose() {
        if (mobilityRequest != null) {
            mobilityRequest.dispose();
        }
        if (forwardingRequest != null) {
            forwardingRequest.dispose();
        }
    }
}
