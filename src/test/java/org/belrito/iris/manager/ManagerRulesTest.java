/*
 * Checks rules kept by the manager singletons: merging and running pending call-option tasks,
 * cached network state, room type and room id resolution, and asking for each permission only
 * once. Before each test, setUp starts a test server and writes its URL, the user name and a fresh
 * token into AppPreferences, which the managers read from there. tearDown stops the server and
 * clears the client, the call settings and the user session. Without that, singleton state would
 * carry over into the next test.
 */
package org.belrito.iris.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.session.ChatSession;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.http.ServerClient;
import org.belrito.iris.util.AppPreferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/** Rules of the managers: pending tasks, network state, room types, update checks, permissions. */
@RunWith(RobolectricTestRunner.class)
public class ManagerRulesTest {

    private static final String ANNA = "anna.rossi@belrito.com";

    private final Application context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private String token;

    @Before
    public void setUp() throws IOException {
        server = StandInServer.start(0);
        token = server.issueToken(ANNA, 3600);
        AppPreferences.putString("uServerAdd", server.getUrl());
        AppPreferences.putString("uName", ANNA);
        AppPreferences.putString("uToken", token);
    }

    @After
    public void tearDown() {
        server.stop();
        ServerClient.getInstance().shutdown();
        CallSettings.clear();
        UserSession.getInstance().reset();
    }

    @Test
    public void pendingTaskPushesTheCallOption() throws Exception {
        SignOutManager manager = SignOutManager.getInstance();
        // The same task is scheduled twice, and cancelling the single task with id 200 leaves
        // nothing pending. So the two requests merge into one task.
        manager.scheduleTask("update_call_option");
        manager.scheduleTask("update_call_option");
        SignOutManager.PendingTask task = manager.findTask(200);
        manager.cancelTask(task);
        assertFalse(manager.hasPendingTask());
        assertNull(manager.findTask(200));

        final CountDownLatch completed = new CountDownLatch(1);
        // The observer has no handler, so onChange runs on whichever thread sends the
        // notification. The latch lets the test thread wait for it.
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Only the completion URI counts. Any other notification leaves the latch
                // untouched.
                if (uri.toString().equals("observer:callsettingsCompleted")) {
                    completed.countDown();
                }
            }
        };
        manager.registerObserver(observer);
        // The option must be set before the task is scheduled, because running the task pushes the
        // current value to the server.
        CallSettings.getInstance().setOutgoingCallOption(3);
        manager.scheduleTask("update_call_option");
        manager.runPendingTasks();
        assertTrue(completed.await(10, TimeUnit.SECONDS));
        manager.unregisterObserver(observer);
        assertFalse(manager.hasPendingTask());
        // The value is read back from the server to prove the push really arrived, not just that
        // the task finished.
        assertTrue(XsiClient.getService(server.getUrl(), ANNA, token, "services/OutgoingCallOption").contains("<option>3</option>"));

        AppPreferences.putInt("lastOutgoingCallOption", 1);
        // The stored option is removed only when it equals the argument. With 1 stored and 3 given
        // it stays, and with 3 stored it is removed, so the read returns the default -1.
        manager.resetOption(3);
        assertEquals(1, AppPreferences.getInt("lastOutgoingCallOption", -1));
        AppPreferences.putInt("lastOutgoingCallOption", 3);
        manager.resetOption(3);
        assertEquals(-1, AppPreferences.getInt("lastOutgoingCallOption", -1));
    }

    @Test
    public void connectivityFollowsTheNetwork() {
        ConnectivityChecker checker = ConnectivityChecker.getInstance();
        checker.stop();
        // After stop, isConnected reports true until a connectivity change is delivered to it.
        assertTrue(checker.isConnected(context));
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // isNetworkAvailable reads the current network at once, while isConnected keeps its last
        // known state. That is why the two results differ here.
        assertFalse(checker.isNetworkAvailable(context));
        assertTrue(checker.isConnected(context));
        // The cached state changes only after CONNECTIVITY_ACTION is broadcast and the main looper
        // is drained to deliver it.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(checker.isConnected(context));
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network the static getter returns null, not a disconnected info.
        assertNull(ConnectivityChecker.getActiveNetworkInfo(context));
        checker.stop();
    }

    @Test
    public void roomTypes() {
        RoomTypeResolver resolver = RoomTypeResolver.getInstance();
        ConfigDetailsBean web = new Gson().fromJson("{\"webexUrl\":\"https://meet.belrito.com/%(BWUserID)\"}", ConfigDetailsBean.class);
        // A config with a meeting URL template gives type 2. The placeholder in the URL is
        // replaced by the signed-in user name taken from the uName preference.
        assertEquals(2, resolver.getRoomType(web));
        assertEquals("https://meet.belrito.com/" + ANNA, resolver.getWebexUrl(null, web));
        // An empty config gives type 1 and an empty URL string, not null.
        assertEquals(1, resolver.getRoomType(new ConfigDetailsBean()));
        assertEquals("", resolver.getWebexUrl(null, new ConfigDetailsBean()));
        // A session whose address is the user's own gives 1, another address gives 2, a false flag
        // gives 0, and a null session also gives 0.
        assertEquals(1, resolver.getRoomType(new ChatSession(ANNA, true)));
        assertEquals(2, resolver.getRoomType(new ChatSession("marco.bianchi@belrito.com", true)));
        assertEquals(0, resolver.getRoomType(new ChatSession("marco.bianchi@belrito.com", false)));
        assertEquals(0, resolver.getRoomType((ChatSession) null));
        // The room id is the part of the address before "@". A null address gives null.
        assertEquals("anna.rossi-room", resolver.getRoomId("anna.rossi-room@rooms.belrito.com", ANNA));
        assertNull(resolver.getRoomId(null, ANNA));
        assertFalse(resolver.canCallRoom(null));
    }

    @Test
    public void permissionsAskedOnce() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        final int[] runs = {0};
        // The callback runs once, after the grant reaches onRequestPermissionsResult.
        PermissionRequester.requestLocationPermission(activity, () -> runs[0]++);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest location = shadow.getLastRequestedPermission();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(location.requestCode, location.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, runs[0]);

        // requestAll leaves out permissions that were already granted, so location is missing from
        // this request.
        PermissionRequester.requestAll(activity);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest all = shadow.getLastRequestedPermission();
        assertTrue(Arrays.asList(all.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
        assertFalse(Arrays.asList(all.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        int[] denied = new int[all.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Every permission in the request is answered as denied.
        activity.onRequestPermissionsResult(all.requestCode, all.requestedPermissions, denied);

        // Denied: neither asked again nor run; once granted it runs at once.
        PermissionRequester.requestAll(activity);
        // After the denial, runWithContactsPermission does not run the callback, and requestAll
        // asks nothing new: the last request is still the same object.
        PermissionRequester.runWithContactsPermission(activity, null, () -> runs[0]++);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(all, shadow.getLastRequestedPermission());
        assertEquals(1, runs[0]);
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Once the permission is granted, the callback runs inside the call itself. No looper idle
        // is needed before the count reaches 2.
        PermissionRequester.runWithContactsPermission(activity, null, () -> runs[0]++);
        assertEquals(2, runs[0]);
    }
}
