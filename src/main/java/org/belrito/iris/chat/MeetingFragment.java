/*
 * Edits the title and start of the conference at CONFERENCE through the inherited read() and
 * write(). load() sends the result to show(), which fills both fields from the parsed
 * MeetMeConferencingConference element. save() checks that both fields are filled, then writes and
 * shows the server's reply through the same show().
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.xml.XsiXmlBuilder;

import it.vodafone.android.smart.business.communication.R;

import java.util.Map;

/**
 * The user's meet-me conference: its title and start, read from the XSI server and saved, with
 * the toolbar's Save button, as the body XsiXmlBuilder.meetMeConferenceXml builds.
 */
public class MeetingFragment extends XsiSettingsFragment {

    public static final String TAG = "MeetingFragment";
    static final String CONFERENCE = "services/MeetMeConferencing/Conference";

    private EditText nameView;
    private EditText startView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meeting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameView = view.findViewById(R.id.meeting_name);
        startView = view.findViewById(R.id.meeting_start);
        // statusView is the parent's field; save() also writes its incomplete message here.
        statusView = view.findViewById(R.id.meeting_status);
        initToolbar();
        setupToolbar(getString(R.string.meeting_title), null, null, null, null);
        load();
    }

    /**
     * Any XsiException becomes a null error, so canShow() sees the read as a success and show()
     * parses whatever xml arrived; other errors are passed on.
     */
    @Override
    void load() {
        // The server has no conference until the first one is saved.
        read(CONFERENCE, (xml, error) -> show(xml, (error instanceof XsiException) ? null : error));
    }

    /** Saves the conference as shown; it needs a title and a start. */
    @Override
    void save() {
        String name = nameView.getText().toString().trim();
        String start = startView.getText().toString().trim();
        // A field that is blank after trimming stops the save and shows meeting_incomplete;
        // nothing is sent.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(start)) {
            statusView.setText(R.string.meeting_incomplete);
            return;
        }
        // The start is sent as the trimmed text typed; its format is not checked here.
        write(CONFERENCE, new XsiXmlBuilder().meetMeConferenceXml(name, start), this::show);
    }

    /** Shows the conference the server holds. */
    private void show(String xml, Throwable error) {
        // On a rejected result, the fields keep what the user typed.
        if (!canShow(error)) {
            return;
        }
        Map<String, String> fields = XsiSettings.fields(xml, "MeetMeConferencingConference");
        // A missing field leaves the view empty, since setText(null) shows no text.
        nameView.setText(fields.get("conferenceTitle"));
        startView.setText(fields.get("startTime"));
    }
}
