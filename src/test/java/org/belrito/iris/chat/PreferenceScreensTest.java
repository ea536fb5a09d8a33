/*
 * Shows each preference or call screen in a ScreenHost backed by the test server, edits its views,
 * and checks what was written through XSI or what the call library dialled. Saving and loading are
 * asynchronous, so reads go through ScreenHost.await or status. tearDown releases CallManager and
 * clears CallSettings, since both are process-wide.
 */
package org.belrito.iris.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.util.DeviceUtils;
import com.belrito.android.xsilibrary.XsiClient;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.manager.CallManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The preference screens and the call screens with Anna's data in the stand-in: settings read and
 * saved through XSI, voicemail and the dial pad.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceScreensTest {

    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        // Calls go through VoIP, so they become the call library's current call.
        CallSettings.getInstance().setOutgoingCallOption(3);
    }

    @After
    public void tearDown() {
        // Releases CallManager first, so no call outlives the settings and the host it used.
        CallManager.getInstance().release();
        CallSettings.clear();
        host.close();
    }

    private void save() {
        // Clicking the toolbar_cancel view is what saves on these screens, as the XSI checks after
        // each call show.
        host.activity.findViewById(R.id.toolbar_cancel).performClick();
    }

    private String status(int id) {
        // Waits until the status no longer shows the loading text; an empty result means the load
        // or save succeeded.
        ScreenHost.await(() -> !host.text(id).equals(host.activity.getString(R.string.settings_loading)));
        return host.text(id);
    }

    @Test
    public void mobilityAndItsIdentityAreSavedAndReadBack() {
        host.show(new DefaultFragment(), null);
        assertEquals("", status(R.id.mobility_status));
        assertEquals("3471234567", host.text(R.id.mobility_number));
        assertEquals("Mobile", ((Spinner) host.view(R.id.mobility_ring)).getSelectedItem());
        ((SwitchCompat) host.view(R.id.mobility_active)).setChecked(false);
        ((Spinner) host.view(R.id.mobility_ring)).setSelection(2);
        save();
        assertEquals("", status(R.id.mobility_status));
        assertTrue(host.xsi(DefaultFragment.MOBILITY).contains("<active>false</active><phonesToRing>Both</phonesToRing><mobilePhoneNumber>3471234567<"));

        host.view(R.id.mobility_identity).performClick();
        assertEquals("", status(R.id.identity_status));
        SwitchCompat callingLineId = host.view(R.id.identity_calling_line_id);
        assertFalse(callingLineId.isChecked());
        callingLineId.setChecked(true);
        ((SwitchCompat) host.view(R.id.identity_alerting)).setChecked(true);
        save();
        // The identity save is asynchronous and is stored under the mobility path plus the mobile
        // number, so the test waits for it before the second check.
        ScreenHost.await(() -> host.xsi(DefaultFragment.MOBILITY + "/MobileIdentity/3471234567").contains("<enableAlerting>true<"));
        assertTrue(host.xsi(DefaultFragment.MOBILITY + "/MobileIdentity/3471234567").contains("<useMobilityCallingLineID>true<"));
    }

    @Test
    public void meetingIsSavedOnlyWithTitleAndStart() {
        host.show(new MeetingFragment(), null);
        assertEquals("", status(R.id.meeting_status));
        ((EditText) host.view(R.id.meeting_name)).setText("Weekly review");
        save();
        // With a title but no start, the screen rejects the save itself, so the message is set at
        // once and no wait is needed.
        assertEquals(host.activity.getString(R.string.meeting_incomplete), host.text(R.id.meeting_status));
        ((EditText) host.view(R.id.meeting_start)).setText("2026-03-02T10:00:00");
        save();
        assertEquals("", status(R.id.meeting_status));
        assertTrue(host.xsi(MeetingFragment.CONFERENCE).contains("<conferenceTitle>Weekly review</conferenceTitle>"));

        // A fresh screen must read the saved start time back from the server.
        host.show(new MeetingFragment(), null);
        ScreenHost.await(() -> host.text(R.id.meeting_start).equals("2026-03-02T10:00:00"));
    }

    @Test
    public void passwordChangesOnlyWithTheCurrentOne() throws Exception {
        UpdatePasswordFragment dialog = new UpdatePasswordFragment();
        dialog.show(host.activity.getSupportFragmentManager(), UpdatePasswordFragment.TAG);
        host.activity.getSupportFragmentManager().executePendingTransactions();
        EditText[] fields = {dialog.requireView().findViewById(R.id.password_old), dialog.requireView().findViewById(R.id.password_new),
                dialog.requireView().findViewById(R.id.password_confirm)};
        // Each row holds the old, new and confirm values and the name of the expected message. The
        // first row fails on the mismatch and the second on a wrong current password.
        for (String[] attempt : new String[][] {{"Anna-2026", "Spring-1", "Spring-2", "password_mismatch"}, {"wrong", "Spring-1", "Spring-1", "password_failed"}}) {
            for (int i = 0; i < 3; i++) {
                fields[i].setText(attempt[i]);
            }
            dialog.requireView().findViewById(R.id.password_update).performClick();
            // Resolves the message name to a string id at run time, because the row stores only
            // the name.
            int message = host.activity.getResources().getIdentifier(attempt[3], "string", host.activity.getPackageName());
            ScreenHost.await(() -> host.activity.getString(message).contentEquals(((TextView) dialog.requireView().findViewById(R.id.password_message)).getText()));
        }
        // The new and confirm fields still match from the second attempt, so only the current
        // password is corrected.
        fields[0].setText("Anna-2026");
        dialog.requireView().findViewById(R.id.password_update).performClick();
        // The dialog removes itself only when the change succeeds.
        ScreenHost.await(() -> !dialog.isAdded());
        XsiClient.login(DeviceUtils.getDeviceInfo(host.activity), ScreenHost.ANNA, host.server.getUrl(), "Spring-1");
    }

    @Test
    public void voicemailListsTheMessagesAndCallsBack() {
        host.show(new VoiceMailFragment(), null);
        ListView messages = host.view(R.id.settings_list);
        // The list is filled after the server replies; only then can both entries be read.
        ScreenHost.await(() -> messages.getCount() == 2);
        assertEquals("● Marco Bianchi 2026-01-03T08:06:00.000+01:00", messages.getItemAtPosition(0));
        assertEquals("Studio Verdi 2026-01-02T17:30:00.000+01:00", messages.getItemAtPosition(1));
        // Tapping a message calls the sender back through VoIP, so the call becomes the library's
        // current call.
        messages.performItemClick(null, 0, 0);
        assertEquals("+390612340002", CallController.getInstance().getCurrentCall().getOriginalDialedNumber());
    }

    @Test
    public void dialPadDialsThroughCallManager() {
        Bundle args = new Bundle();
        args.putString("NUMBER_TO_DIAL", "0612");
        host.show(new DialPadFragment(), args);
        // A prefilled number without AUTO_DIAL is shown but not dialled.
        assertNull(CallController.getInstance().getCurrentCall());
        // Keys at child indices 2 and 10 append to the prefilled digits, turning "0612" into the
        // "061230" checked below.
        for (int key : new int[] {2, 10}) {
            ((GridLayout) host.view(R.id.dialpad_keys)).getChildAt(key).performClick();
        }
        host.view(R.id.dialpad_call).performClick();
        assertEquals("061230", CallController.getInstance().getCurrentCall().getOriginalDialedNumber());

        // With AUTO_DIAL the prefilled number is dialled as soon as the screen is shown, with no
        // key presses.
        args.putBoolean("AUTO_DIAL", true);
        host.show(new DialPadFragment(), args);
        assertEquals("0612", CallController.getInstance().getCurrentCall().getOriginalDialedNumber());
    }
}
