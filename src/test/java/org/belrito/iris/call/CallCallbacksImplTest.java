/*
 * Checks the ICallCallbacks that the call library receives from the app, against a StandInServer
 * and the app's MessageStore. setUp points the preferences at a freshly started server, signs in
 * with a token that server issued, and stores a contact who owns a bridge room. tearDown stops the
 * server, empties the store and the image cache, and marks the session cleared, so the next test
 * has to load its own profile.
 */
package org.belrito.iris.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.xsilibrary.contacts.ContactInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;

import java.io.IOException;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.MessageStore;
import org.belrito.iris.datamodel.db.RoomBean;
import org.belrito.iris.image.ImageCache;
import org.belrito.iris.manager.ConnectionManager;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.push.PushService;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CallCallbacksImplTest {

    private static final String ANNA = "anna.rossi@belrito.com";
    private static final String MARCO = "marco.bianchi@belrito.com";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The cast requires the running application to be an IrisApp subclass.
     */
    private final MessageStore store = ((IrisApp) context).getMessageStore();
    /** The app's answers, as IrisApp hands them to the call library. */
    private final ICallCallbacks callbacks = CallController.getInstance().getCallCallbacks();
    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the server pick a free port; getUrl then reports the address it actually
        // bound.
        server = StandInServer.start(0);
        AppPreferences.putString("uServerAdd", server.getUrl());
        AppPreferences.putString("uName", ANNA);
        AppPreferences.putString("uToken", server.issueToken(ANNA, 3600));
        // Marco is a stored contact with a meeting room; the stand-in knows his vCard by this IM&P id.
        ContactBean marco = new ContactBean();
        marco.setUserId(MARCO);
        marco.setImpId(MARCO);
        marco.setDisplayName("Marco Bianchi");
        marco.setWorkNumber("+390612340002");
        // The room number set here is the one the second room call below dials.
        marco.getRooms().add(new RoomBean("marco.bianchi-room", RoomBean.TYPE_BRIDGE, "+390612340200"));
        store.saveContact(marco);
    }

    @After
    public void tearDown() {
        server.stop();
        store.clear();
        ImageCache.getInstance(context).clear();
        UserSession.getInstance().setSessionCleared(true);
    }

    @Test
    public void answersFromTheSessionAndTheStore() {
        // The profile is fetched from the server; the room and phone lookups below depend on it
        // being loaded.
        assertTrue(UserSession.getInstance().loadUserProfile());
        UserProfileData profile = UserSession.getInstance().getUserProfile();
        ContactInfo own = ConnectionManager.getInstance().toContactInfo(store.findContact(profile.getUserId()));
        // Saves the user's own room, so a call to its number and room id resolves as the user's
        // room.
        ConnectionManager.getInstance().saveRoom(own, "anna.rossi-room", "+390612340100");

        // Room calls use the form number;roomid=id#. The user's own room gives "My room", a
        // contact's room gives the contact's name plus "'s room", and a plain number gives null.
        assertEquals("My room", callbacks.getRoomCallName(new Call("+390612340100;roomid=anna.rossi-room#", "", true)));
        assertEquals("Marco Bianchi's room", callbacks.getRoomCallName(new Call("+390612340200;roomid=marco.bianchi-room#", "", true)));
        assertNull(callbacks.getRoomCallName(new Call("+390612340002", "Marco Bianchi", true)));
        // The personal room number is derived from the user id through UserSession.toConferenceId.
        assertEquals(UserSession.toConferenceId(profile.getUserId()), callbacks.getMyRoomInfoData().getRoomNumber());
        // The business number comes from the profile the server returned, not from the stored
        // contact.
        assertEquals("+390612340001", callbacks.getBusinessPhoneNumber());

        assertEquals(0, callbacks.getMessageCount());
        MessageBean message = new MessageBean();
        message.setMessageId("m1");
        message.setWindowId(MARCO);
        store.saveMessage(message);
        // One saved message raises the count from 0 to 1.
        assertEquals(1, callbacks.getMessageCount());

        // Null until the push service has reported a token.
        assertNull(callbacks.getCallPushToken());
        // a new token from the push host
        Robolectric.buildService(PushService.class).create().get().onNewToken("push-1");
        // The token passed to onNewToken is the one later handed to the call library.
        assertEquals("push-1", callbacks.getCallPushToken());
    }

    /** The image the app shows for a call, in a view on screen (posted views run once attached). */
    private ImageView display(String name, String number) throws InterruptedException {
        // A fully set-up activity attaches the view, so work posted to the view actually runs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        activity.setContentView(view);
        callbacks.displayImage(name, number, view);
        // Polls for up to 10 seconds, idling the background looper and then the main looper on
        // every pass and sleeping 20 ms in between. It returns even if the drawable is still null,
        // which leaves the decision to the caller's assertions.
        for (long end = System.currentTimeMillis() + 10000; view.getDrawable() == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(AppUtils.getBackgroundLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view;
    }

    @Test
    public void contactImagesComeFromVCardsElseThePlaceholder() throws Exception {
        // The spaced number still finds the stored contact. The picture is rounded, and it is
        // cached under the contact's user id.
        ImageView marco = display("Marco Bianchi", "+39 06 1234 0002");
        assertTrue(marco.getDrawable() instanceof RoundedBitmapDrawable);
        assertNotNull(ImageCache.getInstance(context).getBitmapDrawable(MARCO));

        // An unknown caller still gets an image, but not a rounded one.
        ImageView unknown = display("Nobody Known", "+390699999999");
        assertNotNull(unknown.getDrawable());
        assertFalse(unknown.getDrawable() instanceof RoundedBitmapDrawable);
    }
}
