/*
 * Drives the forwarding, call history, message, chat, contact profile and local setting screens
 * inside a ScreenHost, and checks their results against the local server and the app's
 * MessageStore. setUp builds a fresh host for each test. tearDown closes it and clears the store,
 * the lastMessageTimestamp preference and CallSettings, so no state carries into the next test.
 * Results that arrive over the network are waited for with ScreenHost.await. Direct assertions
 * follow only actions that must take effect at once, such as filtering a list that has already
 * loaded.
 */
package org.belrito.iris.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.belrito.android.common.calls.CallSettings;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.MessageStore;
import org.belrito.iris.util.AppPreferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens with the stand-in's data: XSI settings read and saved, call history, messages,
 * directory contacts, and the settings kept on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final String MARCO = "marco.bianchi@belrito.com";

    private ScreenHost host;
    /**
     * The store comes from the application object, so the screens share it and it outlives each
     * host; tearDown clears it.
     */
    private final MessageStore store = ((IrisApp) RuntimeEnvironment.getApplication()).getMessageStore();

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.close();
        store.clear();
        AppPreferences.remove("lastMessageTimestamp");
        CallSettings.clear();
    }

    /**
     * Puts the forwarding type under call_fwd_id; the tests pass 201 for CallForwardFragment and
     * 202 for CallForwardRingFragment.
     */
    private static Bundle forward(int type) {
        Bundle args = new Bundle();
        args.putInt("call_fwd_id", type);
        return args;
    }

    private void save() {
        // The activity is searched, not the fragment, because ScreenHost placed this view outside
        // the content frame.
        host.activity.findViewById(R.id.toolbar_cancel).performClick();
    }

    @Test
    public void forwardingIsSavedAndReadBack() {
        host.show(new CallForwardFragment(), forward(201));
        // Waits for the status text to be empty before reading the switch, which must start
        // unchecked.
        ScreenHost.await(() -> host.text(R.id.forward_status).isEmpty());
        SwitchCompat active = host.view(R.id.forward_active);
        assertFalse(active.isChecked());
        active.setChecked(true);
        ((EditText) host.view(R.id.forward_number)).setText("0612345");
        save();
        // The second wait follows the save request, and the server's XML is then read directly to
        // check what the screen sent.
        ScreenHost.await(() -> host.text(R.id.forward_status).isEmpty());
        assertTrue(host.xsi("services/CallForwardingAlways").contains("<active>true</active><forwardToPhoneNumber>0612345<"));

        // A new fragment is added over the first and current now returns it, so the values it
        // shows come from reading the service back.
        host.show(new CallForwardFragment(), forward(201));
        ScreenHost.await(() -> host.text(R.id.forward_number).equals("0612345"));
        assertTrue(((SwitchCompat) host.view(R.id.forward_active)).isChecked());
    }

    @Test
    public void ringsOfNoAnswerForwardingArePickedAndSaved() {
        host.show(new CallForwardRingFragment(), forward(202));
        ScreenHost.await(() -> host.text(R.id.settings_status).isEmpty());
        ListView rings = host.view(R.id.settings_list);
        // Position 1 is checked on load; clicking position 3 must make the server document hold
        // numberOfRings 5, and the wait polls the server rather than the screen.
        assertEquals(1, rings.getCheckedItemPosition());
        rings.performItemClick(null, 3, 3);
        ScreenHost.await(() -> host.xsi("services/CallForwardingNoAnswer").contains("<numberOfRings>5</numberOfRings>"));
    }

    @Test
    public void callHistoryIsListedNewestFirstAndFiltered() {
        host.show(new CallsFragment(), null);
        ListView calls = host.view(R.id.calls_list);
        ScreenHost.await(() -> calls.getCount() == 3);
        // Once 3 entries have loaded, the first must be the newest call, shown with its marker,
        // name and time.
        assertTrue(String.valueOf(calls.getItemAtPosition(0)).startsWith("✕ Marco Bianchi 2026-01-03 08:05"));
        ((EditText) host.view(R.id.calls_search)).setText("studio");
        // Checked without waiting, so setting the search text must filter the loaded list at once;
        // "studio" leaves one entry.
        assertEquals(1, calls.getCount());
        ((CallsFragment) host.current()).resetSearch();
        assertEquals(3, calls.getCount());
    }

    @Test
    public void refusedRequestShowsTheError() {
        // Replacing the stored token before the screen opens makes its request fail, and the
        // status must then show settings_error.
        AppPreferences.putString("uToken", "expired");
        host.show(new CallsFragment(), null);
        ScreenHost.await(() -> host.text(R.id.calls_status).equals(host.activity.getString(R.string.settings_error)));
    }

    private ListView list(int id) {
        return host.view(id);
    }

    @Test
    public void conversationOpensIsReadAndAnswered() {
        host.show(new ConversationListFragment(), null);
        ScreenHost.await(() -> list(R.id.settings_list).getCount() == 1);
        // A row reads the sender, the unread count in parentheses and the last message on a second
        // line.
        assertEquals(MARCO + " (1)\nCall me back, please", list(R.id.settings_list).getItemAtPosition(0));
        ((ConversationListFragment) host.current()).applySearch("nothing like it");
        assertEquals(0, list(R.id.settings_list).getCount());
        ((ConversationListFragment) host.current()).setSearchActive(true);

        // After the search with no match and setSearchActive(true), a click on position 0 must
        // still open the conversation.
        list(R.id.settings_list).performItemClick(null, 0, 0);
        // Opening moves to a CallFragment in the same frame, so the wait checks both the fragment
        // type and the one loaded message.
        ScreenHost.await(() -> host.current() instanceof CallFragment && list(R.id.call_messages).getCount() == 1);
        assertEquals(MARCO, ((CallFragment) host.current()).getCurrentMessage().getWindowId());
        // Showing the conversation must bring the store's unread count for MARCO down to 0.
        ScreenHost.await(() -> store.getUnreadCount(MARCO) == 0);

        ((EditText) host.view(R.id.call_input)).setText("On my way");
        host.view(R.id.call_send).performClick();
        ScreenHost.await(() -> list(R.id.call_messages).getCount() == 2);
        // A sent message is listed after the received one as sender, colon and text.
        assertEquals(ScreenHost.ANNA + ": On my way", list(R.id.call_messages).getItemAtPosition(1));
    }

    @Test
    public void newChatSendsTheSharedTextToTheMember() {
        ContactBean marco = new ContactBean();
        marco.setUserId(MARCO);
        ArrayList<ContactBean> members = new ArrayList<>();
        members.add(marco);
        Bundle args = new Bundle();
        // The members go in as a Serializable ArrayList under "members", and the text to send
        // under "shared_text".
        args.putSerializable("members", members);
        args.putString("shared_text", "Minutes attached");
        host.show(new ChatFragment(), args);
        // Checked right after show, so the recipient field must be filled when the view is
        // created.
        assertEquals(MARCO, host.text(R.id.chat_to));
        host.view(R.id.chat_send).performClick();
        ScreenHost.await(() -> host.current() instanceof CallFragment && list(R.id.call_messages).getCount() == 2);
        assertEquals(ScreenHost.ANNA + ": Minutes attached", list(R.id.call_messages).getItemAtPosition(1));
    }

    @Test
    public void contactProfileComesFromTheDirectory() {
        Bundle args = new Bundle();
        args.putString("contactId", MARCO);
        host.show(new ContactProfileFragment(), args);
        ScreenHost.await(() -> host.text(R.id.contact_name).equals("Marco Bianchi"));
        assertTrue(host.text(R.id.contact_details).contains("+390612340002"));

        // The same Bundle is reused with an id the directory does not know, and the name must then
        // read contact_not_found.
        args.putString("contactId", "nobody@belrito.com");
        host.show(new ContactProfileFragment(), args);
        ScreenHost.await(() -> host.text(R.id.contact_name).equals(host.activity.getString(R.string.contact_not_found)));
    }

    @Test
    public void localSettingsAreStored() {
        host.show(new AutoDownloadFragment(), null);
        host.view(R.id.auto_download_mobile).performClick();
        // No wait is needed: the click must store the value under KEY_MOBILE at once, and false is
        // the default read back if nothing was written.
        assertTrue(AppPreferences.getBoolean(AutoDownloadFragment.KEY_MOBILE, false));
    }
}
