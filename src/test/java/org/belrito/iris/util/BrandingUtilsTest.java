/*
 * Checks BrandingUtils: colour and text overrides, endpoint, logo caching, the info page, and the
 * colour helpers behind button and switch styles. download stores a token for a user, asks
 * ServerClient to refresh, and waits for the "on_config_complete" local broadcast. After that,
 * BrandingUtils answers from the downloaded branding. Tests that skip the download use resources
 * and preferences instead. Branding, overrides, logo paths, Glide and the default locale are all
 * static, so tearDown puts each one back after every test.
 */
package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import it.vodafone.android.smart.business.communication.R;
import org.belrito.iris.http.ServerClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BrandingUtilsTest {

    private static final String ANNA = "anna.rossi@belrito.com";
    private static final String MARCO = "marco.bianchi@belrito.com";
    /**
     * A negative attribute in a state set means "not in that state", so DISABLED matches a view
     * that is not enabled.
     */
    private static final int[] ENABLED = {android.R.attr.state_enabled};
    private static final int[] DISABLED = {-android.R.attr.state_enabled};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Saved so that tests which change Locale.getDefault can be undone in tearDown.
     */
    private final Locale locale = Locale.getDefault();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        AppPreferences.putString("uServerAdd", server.getUrl());
    }

    /** BrandingUtils and the client keep static state across the tests of one sandbox. */
    @After
    public void tearDown() {
        ServerClient.getInstance().shutdown();
        // Glide keeps a static instance that holds threads and caches. It is torn down before the
        // server stops.
        Glide.tearDown();
        server.stop();
        Locale.setDefault(locale);
        // These overrides are cleared because every later test would otherwise read the branding
        // downloaded here.
        BrandingUtils.setBranding(null);
        BrandingUtils.setColorOverrides(new HashMap<>());
        BrandingUtils.setTextOverrides(new HashMap<>());
        BrandingUtils.logoBaseUrl = null;
        BrandingUtils.logoDir = null;
    }

    /** Signs the user in and waits until ServerClient has downloaded config and branding. */
    private void download(String user) {
        AppPreferences.putString("uToken", server.issueToken(user, 3600));
        AtomicBoolean complete = new AtomicBoolean();
        // The receiver is registered before refresh is called, so a completion broadcast that
        // arrives quickly is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                complete.set(true);
            }
        }, new IntentFilter("on_config_complete"));
        ServerClient.getInstance().refresh(null);
        waitFor(complete::get);
    }

    /**
     * Unlike the await in the session tests, this fails as soon as the 10 s deadline passes,
     * without checking the condition one last time.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private File cachedLogo() {
        // The cached logo file named "logo-top" lives under the app storage path plus the images
        // path.
        return new File(AppUtils.getStoragePath() + BrandingUtils.imagesPath, "logo-top");
    }

    private int resourceColor(int resId) {
        return ContextCompat.getColor(context, resId);
    }

    @Test
    public void brandingDownloadOverridesColoursTextsEndpointAndLogo() {
        download(ANNA);

        // Overrides by resource name; the defaults follow PrimaryBackground and PrimaryButton
        // unless set, and a branded white stays.
        assertEquals(0xFF102030, BrandingUtils.getColor(context, R.color.PrimaryBackground));
        // ChatPrimaryText has no override of its own, so it follows PrimaryBackground.
        assertEquals(0xFF102030, BrandingUtils.getColor(context, R.color.ChatPrimaryText));
        // A branded white is kept as it is, not replaced by a derived colour.
        assertEquals(Color.WHITE, BrandingUtils.getColor(context, R.color.SecondaryGradient));
        // MenuIcon has no override of its own, so it follows PrimaryButton.
        assertEquals(0xFF0055AA, BrandingUtils.getColor(context, R.color.MenuIcon));
        // The alpha of the override is kept: 0x80 is half opaque.
        assertEquals(0x80FF8000, BrandingUtils.getColor(context, R.color.AccentText));
        // A colour with no override and no rule to follow comes from the resource.
        assertEquals(resourceColor(R.color.PrimaryContentText), BrandingUtils.getColor(context, R.color.PrimaryContentText));

        Locale.setDefault(Locale.ITALIAN);
        // The Italian entry of the text override is used for an Italian locale.
        assertEquals("Belrito Ovunque", BrandingUtils.getString(context, R.string.broadworks_anywhere));
        Locale.setDefault(Locale.FRENCH);
        // A locale without its own entry still gets a branded text, not the resource string.
        assertEquals("Belrito Anywhere", BrandingUtils.getString(context, R.string.broadworks_anywhere));
        // The branding turns this preference off, even though the read passes true as its default.
        assertFalse(AppPreferences.getBoolean("secureInputText", true));

        assertEquals(server.getUrl(), BrandingUtils.getEndpointUrl());
        assertEquals("/com.belrito.xsi-actions/v2.0", BrandingUtils.getActionsPath());

        // Setting the logo URL fetches the logo into the cache; from there it is shown.
        assertEquals(server.getUrl() + "/ums/logo/" + ANNA + "/", BrandingUtils.logoBaseUrl);
        waitFor(() -> {
            try {
                // The file may still be partly written, so the size must be greater than zero and
                // the file must decode. A decoding error counts as not ready yet.
                return cachedLogo().length() > 0 && BitmapFactory.decodeFile(cachedLogo().getPath()) != null;
            } catch (RuntimeException halfWritten) {
                return false;
            }
        });
        ImageView logo = new ImageView(context);
        BrandingUtils.loadLogo(context, logo, R.drawable.logo_top);
        BitmapDrawable shown = (BitmapDrawable) logo.getDrawable();
        // The logo is scaled to 120 dp wide, which is 120 px at density 1 and 180 px at density
        // 1.5.
        int width = Math.round(120 * context.getResources().getDisplayMetrics().density);
        assertEquals(width, shown.getBitmap().getWidth());

        WebView webView = new WebView(context);
        BrandingUtils.loadInfoPage(webView, context);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The page gets a script appended that points the first img at the cached logo file, and
        // JavaScript is enabled so that the script runs.
        assertTrue(page.data.endsWith("<script>document.getElementsByTagName('img')[0].src = 'file://"
                + cachedLogo().getAbsolutePath() + "';</script>"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void userWithoutBrandingKeepsResourcesAndBundledLogo() {
        download(MARCO);

        // MARCO has no branding, so the resource colour, the resource text and the secureInputText
        // preference all apply.
        assertEquals(resourceColor(R.color.PrimaryButton), BrandingUtils.getColor(context, R.color.PrimaryButton));
        assertEquals("BroadWorks Anywhere", BrandingUtils.getString(context, R.string.broadworks_anywhere));
        assertTrue(AppPreferences.getBoolean("secureInputText", false));

        // The stand-in has no logo for this user: the bundled drawable is shown.
        ImageView logo = new ImageView(context);
        AtomicBoolean done = new AtomicBoolean();
        // The callback fires after the download attempt is over. Here the attempt fails.
        BrandingUtils.downloadLogo(context, "logo-top", logo, R.drawable.logo_top, () -> done.set(true));
        waitFor(done::get);
        // The placeholder drawable is shown instead, and no cache file is created.
        assertTrue(logo.getDrawable() instanceof GradientDrawable);
        assertFalse(cachedLogo().exists());
    }

    @Test
    public void withoutBrandingPreferencesAndResourcesApply() {
        // With no branding, the actions path comes from the uAction preference and the endpoint
        // comes from the server URL preference.
        AppPreferences.putString("uAction", "/xsi-actions");
        assertEquals(server.getUrl(), BrandingUtils.getEndpointUrl());
        assertEquals("/xsi-actions", BrandingUtils.getActionsPath());

        // An empty override counts as missing.
        BrandingUtils.setTextOverrides(Collections.singletonMap("BroadWorks Anywhere",
                Collections.singletonMap("en", "")));
        // The override for "en" is an empty string, so the resource text is used.
        assertEquals("BroadWorks Anywhere", BrandingUtils.getString(context, R.string.broadworks_anywhere));

        WebView webView = new WebView(context);
        BrandingUtils.loadInfoPage(webView, context);
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // Without a cached logo, the info page is the raw resource unchanged, with its own img tag
        // still in place.
        assertEquals(BrandingUtils.readRawResource(R.raw.info, context), page);
        assertTrue(page.contains("<img"));
    }

    @Test
    public void parseColor() {
        // A six-digit colour gets an opaque alpha of FF, and an eight-digit colour keeps its own
        // alpha (0x40 here).
        assertEquals(0xFF336699, BrandingUtils.parseColor("#336699"));
        assertEquals(0xFF336699, BrandingUtils.parseColor("#FF336699"));
        assertEquals(0x40336699, BrandingUtils.parseColor("#40336699"));
        // An empty or null string gives white.
        assertEquals(Color.WHITE, BrandingUtils.parseColor(""));
        assertEquals(Color.WHITE, BrandingUtils.parseColor(null));
    }

    @Test
    public void darkenLightenAdjustAlpha() {
        // Each channel is multiplied by the factor: 200 × 0.85 = 170, 100 × 0.85 = 85, 50 × 0.85 =
        // 42.5, which becomes 43. With 1.5 the value 300 is capped at 255.
        assertEquals(Color.argb(255, 170, 85, 43), BrandingUtils.darken(Color.rgb(200, 100, 50), 0.85f));
        assertEquals(Color.argb(255, 255, 150, 75), BrandingUtils.darken(Color.rgb(200, 100, 50), 1.5f));
        // lighten keeps the alpha of 128.
        assertEquals(Color.argb(128, 208, 208, 208), BrandingUtils.lighten(Color.argb(128, 100, 100, 100), 0.7f));
        // The alpha is scaled by 0.5: 255 × 0.5 = 127.5, which becomes 0x80. The RGB channels stay
        // the same.
        assertEquals(Color.argb(128, 0x33, 0x66, 0x99), BrandingUtils.adjustAlpha(0xFF336699, 0.5f));
    }

    @Test
    public void buttonAndSwitchStylesGiveTheirColourStateLists() {
        BrandingUtils.setColorOverrides(new HashMap<>(Collections.singletonMap(R.color.PrimaryButton, 0xFF0055AA)));
        ColorStateList primary = BrandingUtils.createPrimaryButtonColors(context);
        assertEquals(0xFF0055AA, primary.getColorForState(ENABLED, 0));
        // In the disabled state the primary colour gets alpha 0x80.
        assertEquals(0x800055AA, primary.getColorForState(DISABLED, 0));

        Context themed = new ContextThemeWrapper(context, R.style.AppTheme);
        Button login = new Button(themed);
        BrandingUtils.applyLoginButtonStyle(themed, login);
        // The disabled text is SecondaryContentText with its alpha set to 127, while the enabled
        // text is PrimaryButtonReverse.
        int disabledText = Color.argb(127, Color.red(resourceColor(R.color.SecondaryContentText)),
                Color.green(resourceColor(R.color.SecondaryContentText)), Color.blue(resourceColor(R.color.SecondaryContentText)));
        assertEquals(disabledText, login.getTextColors().getColorForState(DISABLED, 0));
        assertEquals(resourceColor(R.color.PrimaryButtonReverse), login.getTextColors().getColorForState(ENABLED, 0));

        SwitchCompat toggle = new SwitchCompat(themed);
        BrandingUtils.applySwitchBranding(toggle, 0xFF0055AA);
        int gray = resourceColor(R.color.SymbolicGray);
        ColorStateList thumb = toggle.getThumbTintList();
        // A disabled, checked thumb uses the lightened gray at 30 % alpha.
        assertEquals(BrandingUtils.adjustAlpha(BrandingUtils.lighten(gray, 0.9f), 0.3f),
                thumb.getColorForState(new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
        // An enabled, checked thumb uses the given colour, and an enabled, unchecked thumb uses
        // gray lightened by 0.9.
        assertEquals(0xFF0055AA, thumb.getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
        assertEquals(BrandingUtils.lighten(gray, 0.9f), thumb.getColorForState(ENABLED, 0));
        // The track for enabled and checked is the given colour lightened by 0.7.
        assertEquals(BrandingUtils.lighten(0xFF0055AA, 0.7f),
                toggle.getTrackTintList().getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
    }
}
