/*
 * Checks AppUtils helpers: layout flags for a tablet screen, contact display names and dial
 * numbers, user services from the downloaded config, and the background and dialog state. AppUtils
 * keeps static state, so tearDown resets the contact sort, the server client and ConfigManager
 * after each test.
 */
package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.http.ServerClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @After
    public void tearDown() {
        AppUtils.resetContactSort();
        ServerClient.getInstance().shutdown();
        ConfigManager.reset();
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletsKeepTheListBesideTheContent() {
        // The sw600dp-land qualifier selects the tablet resources, and all three flags come out
        // true with them.
        assertTrue(AppUtils.isDualPane() && AppUtils.keepsHomeInBackStack() && AppUtils.hasDetailPane());
    }

    @Test
    public void contactNamesAndLinkNumbers() {
        ContactBean contact = new ContactBean();
        contact.setFirstName("Anna");
        contact.setLastName("Rossi");
        contact.setMobileNumber("+39 347 123-4567");
        contact.setExtension("2001");
        assertEquals("Anna Rossi", AppUtils.getDisplayName(contact));
        // This static flag changes the name order. tearDown resets it through resetContactSort.
        AppUtils.displayFirstNameFirst = false;
        assertEquals("Rossi, Anna", AppUtils.getDisplayName(contact));
        contact.setFirstName("民");
        contact.setLastName("金");
        // Names in these characters are joined last name first, with no comma or space, even
        // though the flag is still false.
        assertEquals("金民", AppUtils.getDisplayName(contact));
        // No work number: the mobile number is dialled; the link fields give each number.
        assertEquals("+39 347 123-4567", AppUtils.getContactNumber(contact));
        // When true is passed, the spaces and dashes are removed: "+39 347 123-4567" becomes
        // "+393471234567".
        assertEquals("+393471234567", AppUtils.getContactField(contact, AppUtils.FIELD_MOBILE_NUMBER, true));
        assertEquals("2001", AppUtils.getContactField(contact, AppUtils.FIELD_EXTENSION, false));
        // A field that was never set gives null, not an empty string.
        assertNull(AppUtils.getContactField(contact, AppUtils.FIELD_WORK_NUMBER, false));
    }

    @Test
    public void userServicesComeFromTheDownloadedConfig() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            AppPreferences.putString("uServerAdd", server.getUrl());
            AppPreferences.putString("uToken", server.issueToken("anna.rossi@belrito.com", 3600));
            // These are the defaults before any config has been downloaded.
            assertTrue(AppUtils.useLocalWebCallSettingsUrl() && !AppUtils.shouldRefreshMenu() && !AppUtils.isAnyWhereEnabled());
            ServerClient.getInstance().prepareFastLogin();
            // Waits for up to 10 s and drains the main looper between checks, because the download
            // completes through work posted there.
            for (long end = System.currentTimeMillis() + 10000; !ServerClient.getInstance().isFastLoginReady()
                    && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Anna's config shows Anywhere and hides Remote Office.
            assertTrue(AppUtils.isAnyWhereEnabled() && AppUtils.shouldLaunchCallFrom() && !AppUtils.isCallFromEnabled());
            assertFalse(AppUtils.useLocalWebCallSettingsUrl());
            assertTrue(AppUtils.shouldRefreshMenu());
        } finally {
            server.stop();
        }
    }

    @Test
    public void backgroundAndDialogs() {
        // needsRefresh is false while no background start time is stored, and it becomes true once
        // one is stored.
        assertFalse(AppUtils.needsRefresh());
        AppPreferences.putLong("BACKGROUND_START_TIME", System.currentTimeMillis());
        assertTrue(AppUtils.needsRefresh());

        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppUtils.showProgress(activity, "");
        assertTrue(AppUtils.isProgressShowing());
        // Going to the background also dismisses the progress dialog.
        AppUtils.onBackground();
        assertFalse(AppUtils.isProgressShowing());

        // The password warning is recorded for the user, so the home screen waits a day to repeat it.
        AppPreferences.putString("uName", "anna.rossi@belrito.com");
        // The dialog is shown, and the time it was shown is stored under this user's name.
        AppUtils.showPasswordExpiryDialog(activity, 3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppPreferences.getInstance().getPasswordExpiryDialogTime("anna.rossi@belrito.com") > 0);
    }
}
