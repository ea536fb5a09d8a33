/*
 * Lists the outgoing-call options from a string array as a single-choice list and checks the
 * stored option. On a tap it stores the new option, has the call controller reload its settings
 * and refreshes the home screen's side menu. Stored options count from 1 while list positions
 * count from 0, so the code always converts between them by one.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.belrito.android.common.calls.CallSettings;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.call.CallController2;
import org.belrito.iris.util.AppUtils;

/**
 * How outgoing calls are placed (1 mobile network, 2 call back, 3 VoIP): the user's call setting,
 * stored and handed to the call controller when another is picked, and followed by the home
 * screen's side menu.
 */
public class CallFromFragment extends ChatBaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The shared settings layout has a status line that this screen does not use, so it is
        // hidden.
        view.findViewById(R.id.settings_status).setVisibility(View.GONE);
        ListView listView = view.findViewById(R.id.settings_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.call_from_options)));
        int option = CallSettings.getInstance().getOutgoingCallOption();
        // A stored option outside 1..count leaves every row unchecked; for example, 0 or any value
        // above the row count does. Option 3 checks row 2.
        if (option > 0 && option <= listView.getCount()) {
            listView.setItemChecked(option - 1, true);
        }
        listView.setOnItemClickListener((parent, item, position, id) -> {
            // Row 0 is saved as option 1. The controller reload must come after the save, so that
            // it reads the new value.
            AppUtils.setOutgoingCallOption(position + 1);
            CallController2.getInstance().reloadSettings();
            // the side menu's VoIP switch and dial pad row follow the choice
            HomeScreenActivity home = (HomeScreenActivity) requireActivity();
            home.updateOutgoingCallMenu();
            home.updateDialpadMenu();
        });
        initToolbar();
        setupToolbar(getString(R.string.call_from_title), null, null, null, null);
    }
}
