/*
 * Shows the conference room known to ConnectionManager and offers the dialing_services entries as
 * ways to call it. The list is disabled when no room number is known. A tap passes the room to
 * CallManager.callConference with a media type chosen by position.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrito.android.xsilibrary.model.ConferenceInfo;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.manager.CallManager;
import org.belrito.iris.manager.ConnectionManager;

/**
 * The dialing services of the user's room: the room's number, called through VoIP or from the
 * device's phone.
 */
public class DialingServiceFragment extends ChatBaseFragment {

    public static final String TAG = "DialingServiceFragment";
    /** Media type flag that has CallManager dial with the device's phone. */
    private static final int FLAG_MOBILE = 0x1000;

    private ConferenceInfo room;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView statusView = view.findViewById(R.id.settings_status);
        ListView listView = view.findViewById(R.id.settings_list);
        // The room is read once here; a later change in ConnectionManager shows only when the view
        // is created again.
        room = ConnectionManager.getInstance().getConferenceInfo();
        boolean known = room != null && !TextUtils.isEmpty(room.getNumber());
        statusView.setText(known ? getString(R.string.dialing_service_room, room.getNumber())
                : getString(R.string.dialing_service_no_room));
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dialing_services)));
        // A disabled list takes no taps, so the listener only runs when room and its number are
        // known.
        listView.setEnabled(known);
        listView.setOnItemClickListener((parent, item, position, id) ->
                CallManager.getInstance().callConference(requireActivity(), room, position == 0 ? 1 : 1 | FLAG_MOBILE));
        initToolbar();
        setupToolbar(getString(R.string.dialing_service_title), null, null, null, null);
    }
}
