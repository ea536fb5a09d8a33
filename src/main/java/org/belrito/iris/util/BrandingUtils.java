/*
 * Keeps app-wide branding in static fields: the fetched branding response, a map from color
 * resource id to override color, and a map from text id to per-language strings. applyBranding
 * turns the stored response into those two maps and then sets the logo base URL, which starts a
 * logo load. getColor, getString and getText read the maps and fall back to app resources, and
 * most helpers build or recolor drawables and ColorStateLists from getColor. The logo is read from
 * a cached PNG under logoDir plus imagesPath, or else fetched with Glide and written back to that
 * path on a background thread. setBranding must run before applyBranding, and applyBranding before
 * views are styled, or views keep resource colors.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.logging.Logger2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import it.vodafone.android.smart.business.communication.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class BrandingUtils {

    private static final String TAG = "BrandingUtils";

    /**
     * Stored by setBranding and read by applyBranding and the two endpoint getters; null makes
     * those getters read stored preferences instead.
     */
    private static DynamicBrandingResponse branding;
    /**
     * Keyed by color resource id, valued by ARGB int. It starts empty, so getColor returns plain
     * resource colors until overrides are set.
     */
    private static Map<Integer, Integer> colorOverrides = new HashMap<>();
    /**
     * Text id mapped to a map from language code to string, as built by applyBranding.
     */
    private static Map<String, Map<String, String>> textOverrides = new HashMap<>();
    /**
     * Base storage directory for cached logos, set lazily by loadLogo and deleteLogoFile and read
     * again by the download writer thread.
     */
    public static String logoDir;
    /**
     * Prefix for logo download URLs; null or empty makes loadLogo and loadInfoPage use the bundled
     * resources.
     */
    public static String logoBaseUrl;
    /**
     * Subdirectory joined under logoDir for every cached logo path.
     */
    public static String imagesPath = "/Images/";

    /**
     * Keeps the caller's map object itself, so later changes the caller makes to it show up in
     * getColor at once.
     */
    public static void setColorOverrides(Map<Integer, Integer> colorOverrides) {
        BrandingUtils.colorOverrides = colorOverrides;
    }

    /**
     * Empties the current map in place, which also empties the map last passed to
     * setColorOverrides, since they are the same object.
     */
    public static void clearColorOverrides() {
        if (colorOverrides != null) {
            colorOverrides.clear();
        }
    }

    /**
     * Drops the first character (the leading '#') and parses the rest as hex. Six digits get
     * opaque alpha added: "#336699" gives 0x336699 + 0xFF000000 = 0xFF336699. Eight digits keep
     * their own alpha: "#80336699" gives 0x80336699. Null or empty input gives Color.WHITE.
     */
    public static int parseColor(String color) {
        if (!TextUtils.isEmpty(color)) {
            color = color.substring(1);
            // Colors without an alpha component are made fully opaque
            final int alpha = color.length() > 6 ? 0 : 0xFF000000;
            // The long-to-int cast keeps the low 32 bits, so an eight-digit value above 0x7FFFFFFF
            // becomes a negative int with the same ARGB bit pattern.
            return alpha + (int) Long.parseLong(color, 16);
        }
        return Color.WHITE;
    }

    /**
     * An override for the resource id wins; otherwise the color comes from resources through
     * ContextCompat.
     */
    public static int getColor(Context context, int resId) {
        if (colorOverrides.containsKey(resId)) {
            return colorOverrides.get(resId);
        } else {
            return ContextCompat.getColor(context, resId);
        }
    }

    public static void setTextOverrides(Map<String, Map<String, String>> textOverrides) {
        BrandingUtils.textOverrides = textOverrides;
    }

    /**
     * Only one string resource id checks textOverrides, under one fixed key. It tries the current
     * app language, then "en", and skips empty values at both steps. Every other id, or a miss at
     * both steps, falls back to the resource string.
     */
    public static String getString(Context context, int resId) {
        if (resId == R.string.broadworks_anywhere && textOverrides.containsKey("BroadWorks Anywhere")) {
            String result = textOverrides.get("BroadWorks Anywhere").get(AppUtils.getLanguage());
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
            result = textOverrides.get("BroadWorks Anywhere").get("en");
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        }
        return context.getResources().getString(resId);
    }

    /**
     * The thumb gets the given color and the active track is that color lightened 70% toward
     * white. Inactive colors start from SymbolicGray, which can be overridden, and the disabled
     * thumb is the inactive thumb at 30% of its alpha. Example: thumb 0xFF0066CC gives an active
     * track of about (178, 209, 239), since each channel becomes c*0.3 + 178.5.
     */
    public static void applySwitchBranding(SwitchCompat switchView, int activeThumbColor) {
        final int activeTrackColor = lighten(activeThumbColor, 0.7f);
        final int inactiveTrackColor = getColor(AppUtils.getAppContext(), R.color.SymbolicGray);
        final int inactiveThumbColor = lighten(inactiveTrackColor, 0.9f);
        final int disabledTrackColor = lighten(inactiveTrackColor, 0.7f);
        final int disabledThumbColor = adjustAlpha(inactiveThumbColor, 0.3f);

        // ColorStateList takes the first row that matches. The disabled row comes first so a
        // disabled, checked switch still shows disabled colors, and the empty catch-all row must
        // stay last.
        final ColorStateList thumbTintList = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},   // disabled
                new int[]{android.R.attr.state_checked},    // enabled and checked
                new int[]{}                                 // everything else
        }, new int[]{
                disabledThumbColor,
                activeThumbColor,
                inactiveThumbColor
        });

        final ColorStateList trackTintList = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},   // disabled
                new int[]{android.R.attr.state_checked},    // enabled and checked
                new int[]{}                                 // everything else
        }, new int[]{
                disabledTrackColor,
                activeTrackColor,
                inactiveTrackColor
        });

        switchView.setThumbTintList(thumbTintList);
        switchView.setTrackTintList(trackTintList);
    }

    /**
     * Scales only the alpha, with rounding, and keeps RGB. Example: alpha 255 with factor 0.5
     * gives 127.5, rounded to 128 (0x80).
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Reads an integer resource as a percent, capped at 100, and maps it to 0–255 with 2.55 and
     * truncation: 50 gives 127.5 → 127 and 100 gives 255. The alpha of rgbColor is dropped; only
     * its RGB is kept.
     */
    private static int getColorWithOpacity(Context context, int opacityId, int rgbColor) {
        final int opacity = Math.min(context.getResources().getInteger(opacityId), 100);
        final float normalizedAlpha = 2.55f * opacity;
        final int alpha = (int) normalizedAlpha;
        final int red = Color.red(rgbColor);
        final int green = Color.green(rgbColor);
        final int blue = Color.blue(rgbColor);

        return Color.argb(alpha, red, green, blue);
    }


	/**
	 * Moves each channel toward 255 by factor, since the formula reduces to c*(1-f) + 255*f, and
	 * keeps alpha. Factor 0 leaves the color as is and 1 gives white. Example: red 100 with 0.5
	 * gives 50 + 127.5 = 177.5, truncated to 177.
	 */
	public static int lighten(int color, float factor) {
		int r = (int) ((Color.red(color) * (1 - factor) / 255 + factor) * 255);
		int g = (int) ((Color.green(color) * (1 - factor) / 255 + factor) * 255);
		int b = (int) ((Color.blue(color) * (1 - factor) / 255 + factor) * 255);
		return Color.argb(Color.alpha(color), r, g, b);
	}

    /**
     * Scales each channel by fraction with rounding and keeps alpha. The cap at 255 only matters
     * when fraction is above 1. Example: 200 * 0.85 = 170.
     */
    public static int darken(final int color, final float fraction) {
        int red   = Color.red(color);
        int green = Color.green(color);
        int blue  = Color.blue(color);
        red = Math.round(red * fraction);
        green = Math.round(green * fraction);
        blue = Math.round(blue * fraction);

        return Color.argb(Color.alpha(color),
                Math.min(red,255),
                Math.min(green,255),
                Math.min(blue,255));
    }

    /**
     * The background must be a StateListDrawable whose children are GradientDrawables, or the
     * casts in applyStateDrawableColors throw ClassCastException. Its children get selector_color,
     * and the last child gets AvatarBackground, with no stroke.
     */
    public static void applyViewBackgroundBranding(Context context, View view) {
        applyDrawableColors(context, view.getBackground(),
                R.color.selector_color,
                R.color.AvatarBackground
        );
    }

    public static void applyButtonBranding(Context context, Button button) {
        Drawable selectorDrawable = button.getBackground();
        // mutate() gives this button's background its own state before its children are recolored,
        // so other views inflated from the same resource keep their colors.
        selectorDrawable.mutate();
        // Children get ContentBackground, the child at index 1 gets selector_color, and the last
        // gets AvatarBackground. Every child also gets a 1dp AvatarBackground stroke.
        applyStateDrawableColors(context, selectorDrawable,
                R.color.ContentBackground,
                R.color.AvatarBackground,
                R.color.AvatarBackground,
                R.color.selector_color);
    }
    /**
     * All children but the last get PrimaryButtonReverse, and the last gets PrimaryButton, with no
     * stroke.
     */
    public static void applyPrimaryButtonBranding(Context context, Button button) {
        Drawable selectorDrawable = button.getBackground();

        applyDrawableColors(context, selectorDrawable, R.color.PrimaryButtonReverse, R.color.PrimaryButton);
    }
    /**
     * Apply a single shape color based on {@link #getColor(Context, int)} onto the given
     * {@link View}'s background.
     * <p>
     * Note that this is intended to work with {@link GradientDrawable} background resources.
     * </p>
     *
     * @param context The {@link Context} that will be used to retrieve the appropriate color
     *                values.
     * @param view The {@link View} whose background shape color will be changed.
     * @param resId The resource id of the color that shall be applied to this View's background.
     */
    public static void setViewBackgroundColor(Context context, View view, int resId) {
        // A null background passes the cast and is skipped. Any background that is not a
        // GradientDrawable makes the cast throw.
        final GradientDrawable background = (GradientDrawable) view.getBackground();
        if (background != null) {
            background.setColor(getColor(context, resId));
        }
    }

    /**
     * Apply the appropriate shape colors to the {@link GradientDrawable} children of the given
     * {@link StateListDrawable}.
     *
     * @param context The {@link Context} that will be used to retrieve the appropriate color
     *                values.
     * @param drawable The {@link Drawable} whose shape colors will be changed.
     * @param primaryToAccentId The fill color resource id for all children but the last one.
     * @param accentToBackgroundId The fill color resource id for the last child.
     */
    public static void applyDrawableColors(Context context, Drawable drawable, int primaryToAccentId, int accentToBackgroundId) {
        // Passing -1 for both trailing arguments means no stroke and no separate color for the
        // second child.
        applyStateDrawableColors(context, drawable, primaryToAccentId, accentToBackgroundId, -1, -1);
    }
    /**
     * Only a GradientDrawable background is filled with PrimaryButton. A null button and any other
     * background type are left untouched.
     */
    public static void applyButtonBackgroundColor(Context context, Button button) {
        if (button != null) {
            Drawable background = button.getBackground();
            if (background instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) background;
                gradientDrawable.setColor(getColor(context, R.color.PrimaryButton));
            }
        }
    }

    /**
     * Applies the given color resource ids to the {@link GradientDrawable} children of the given
     * {@link StateListDrawable}.
     *
     * @param context The {@link Context} that will be used to retrieve the appropriate color
     *                values.
     * @param drawable The {@link Drawable} whose shape colors will be changed.
     * @param primaryToAccentId The fill color resource id for all children but the last one.
     * @param accentToBackgroundId The fill color resource id for the last child.
     * @param strokeColorId The stroke color resource id for all children, or -1 for no stroke.
     * @param overrideSecondColor The fill color resource id for the second child, or -1 to use
     *                            primaryToAccentId.
     */
    public static void applyStateDrawableColors(Context context, Drawable drawable, int primaryToAccentId, int accentToBackgroundId, int strokeColorId, int overrideSecondColor) {
        // The children are read from the drawable's constant state, so each child shape is
        // recolored directly instead of only the one currently drawn.
        final StateListDrawable selectorDrawable = (StateListDrawable) drawable;
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) selectorDrawable.getConstantState();
        final int childrenCount = drawableContainerState.getChildCount();
        final Drawable[] children = drawableContainerState.getChildren();
        for (int i = 0; i < childrenCount; i++) {
            // Null child slots are skipped; a child of any other drawable type makes the cast
            // throw.
            final GradientDrawable gradientDrawable = (GradientDrawable) children[i];
            if (gradientDrawable == null) {
                continue;
            }

            // Every child but the last gets primaryToAccentId, or overrideSecondColor for index 1
            // when it is not -1. The last child is filled from accentToBackgroundId. A single
            // child counts as the last one.
            if (i != childrenCount - 1) {
                if (overrideSecondColor != -1 && i == 1) {
                    gradientDrawable.setColor(getColor(context, overrideSecondColor));
                } else {
                    gradientDrawable.setColor(getColor(context, primaryToAccentId));
                }
            } else {
                gradientDrawable.setColor(getColor(context, accentToBackgroundId));
            }

            // The stroke width is 1dp truncated to whole pixels, e.g. density 2.0 gives 2px and
            // density 1.5 gives 1px.
            if (strokeColorId != -1) {
                final int strokePx = (int) (1.0f * Resources.getSystem().getDisplayMetrics().density);
                gradientDrawable.setStroke(strokePx, getColor(context, strokeColorId));
            }
        }
    }

    /**
     * Tints whatever drawable the view shows now; AppUtils.tintDrawable does the work.
     */
    public static void tintImageView(ImageView imageView, int color) {
        Drawable drawableUp = imageView.getDrawable();
        AppUtils.tintDrawable(drawableUp, color);
    }

    /**
     * Same coloring scheme as applyDrawableColors, but the children must be ColorDrawables, and
     * there is no stroke or second-child override.
     */
    public static void applyColorDrawableColors(Context context, Drawable drawable, int primaryToAccentId, int accentToBackgroundId) {
        final StateListDrawable selectorDrawable = (StateListDrawable) drawable;
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) selectorDrawable.getConstantState();
        final int childrenCount = drawableContainerState.getChildCount();
        final Drawable[] children = drawableContainerState.getChildren();
        for (int i = 0; i < childrenCount; i++) {
            final ColorDrawable colorDrawable = (ColorDrawable) children[i];
            if (colorDrawable == null) {
                continue;
            }

            if (i != childrenCount - 1) {
                colorDrawable.setColor(getColor(context, primaryToAccentId));
            } else {
                colorDrawable.setColor(getColor(context, accentToBackgroundId));
            }
        }
    }


    public static void loadLogo(Context context, ImageView imageView, int resId) {
        // logoDir is set and the images directory ensured only on the first call; later calls
        // reuse both.
        if (logoDir == null) {
            logoDir = AppUtils.getStoragePath();
            AppUtils.ensureDirectory(logoDir, imagesPath);
        }
        // This early return checks imageView for null because setLogoBrandingUrl calls in with no
        // view, only to fill the cache.
        if (TextUtils.isEmpty(logoBaseUrl)) {
            if (imageView != null) {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
            }
            return;
        }
        // Only logo_top has a remote name; any other id shows its bundled drawable.
        final String logoToDownload = getLogoName(resId);
        if (logoToDownload == null) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
            return;
        }
        // Same path that the download thread writes and deleteLogoFile removes.
        final File dir = new File(logoDir, imagesPath);
        File file = new File(dir, logoToDownload);

        // A file that cannot be decoded, or whose decoding throws, falls through to a fresh
        // download. A file that decodes ends the call here.
        if (file.exists()) {
            // The logo is cached locally, load it.
            try {
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                    return;
                }
            } catch (Exception e) {
                Logger2.logException(TAG, e.getMessage(), e);
            }
        }

        // Branding file doesn't exist or can't be read, download it.
        loadLogoUrl(context, logoToDownload, imageView, resId);
    }

    /**
     * Starts a download with no completion callback.
     */
    public static void loadLogoUrl(Context context, String logoName, ImageView imageView, int resId) {
        downloadLogo(context, logoName, imageView, resId, null);
    }

    /**
     * Glide loads the density-specific PNG into the target. On failure, the bundled drawable for
     * resId is shown and the callback runs. On success, the bitmap is shown at once and written as
     * PNG on a new thread, and the callback is posted back through a Handler when writing ends.
     */
    public static void downloadLogo(final Context context, final String logoName, final ImageView imageView, final int resId, final Runnable callback) {
        final SimpleTarget<BitmapDrawable> target = new SimpleTarget<BitmapDrawable>(){
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                Logger2.error(TAG, "onLoadFailed: Glide error");
                if (imageView != null) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
                }
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onResourceReady(@NonNull final BitmapDrawable bitmapDrawable, @Nullable Transition<? super BitmapDrawable> transition) {
                Logger2.debug(TAG, "onResource ready");

                final Bitmap bitmap = bitmapDrawable.getBitmap();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
                // Built on the thread that runs onResourceReady, so the callback runs on that
                // thread's looper and not on the writer thread.
                final Handler mainHandler = new Handler();
                // Create a thread to store logo to the local app folder
                Thread thread = new Thread (new Runnable() {
                    @Override
                    public void run() {
                        // logoDir is read when the thread runs and forms the same path loadLogo
                        // reads, so a later loadLogo finds this file.
                        final File dir = new File(logoDir, imagesPath);
                        final File file = new File(dir, logoName);

                        // Check if we need to delete existing file
                        if (file.exists()) {
                            // Any earlier cached logo is removed so the new bitmap fully replaces
                            // it.
                            file.delete();
                        }

                        try {
                            final FileOutputStream out = new FileOutputStream(file);
                            // Write the new file to local folder
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            Logger2.logException(TAG, e.getMessage(), e);
                        } finally {
                            // Runs in finally, so the callback fires whether the write succeeded
                            // or threw.
                            if (callback != null) {
                                // Run callback
                                mainHandler.post(callback);
                            }
                        }
                    }
                });
                thread.start();
            }
         };

        final String downloadUrl = logoBaseUrl + logoName + "-" + getDensityBucket(context) + ".png?timestamp" + System.currentTimeMillis();
        Logger2.debug(TAG, "Downloading logo image " + downloadUrl);

        // If starting the load throws, the error is only logged: the view keeps its current image
        // and the callback never runs.
        try {
            Glide.with(context).as(BitmapDrawable.class).load(downloadUrl).into(target);
        } catch(Exception e) {
            Logger2.debug(TAG, "Glide Exception(Activity might be destroyed)");
            Logger2.logException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Loads with a null view only to fetch and cache logo_top. A null or empty URL makes loadLogo
     * return right away. A cached file that decodes is reused as is, so a new logo at the same
     * name needs deleteLogoFile first.
     */
    public static void setLogoBrandingUrl(String url) {
        BrandingUtils.logoBaseUrl = url;
        loadLogo(AppUtils.getAppContext(), null, R.drawable.logo_top);
    }

    public static void loadInfoPage(WebView mWebView, Context context) {
        if (TextUtils.isEmpty(logoBaseUrl)) {
            mWebView.loadDataWithBaseURL("file:///android_res/raw/", readRawResource(R.raw.info, context), "text/html", null, null);
        } else {
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            mWebView.getSettings().setAllowContentAccess(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            final String base = AppUtils.getStoragePath();
            File dir = new File(base, imagesPath);
            // Uses the storage path directly rather than logoDir, with the same "logo-top" name
            // that getLogoName gives logo_top.
            File file = new File(dir, "logo-top");
            String data = readRawResource(R.raw.info, context);
            if (file.exists()) {
                data += "<script>document.getElementsByTagName('img')[0].src = 'file://" + file.getAbsolutePath() + "';</script>";
            }
            mWebView.loadDataWithBaseURL("file:///android_res/raw/", data, null, null, null);
        }
    }

    /**
     * Reads the whole raw resource through AppUtils.readBytes and decodes it with the platform
     * default charset.
     */
    public static String readRawResource(final int res, final Context context) {
        final InputStream is = context.getResources().openRawResource(res);
        if (is != null) {
            final byte[] data = AppUtils.readBytes(is);
            return new String(data);
        }
        return null;
    }

    /**
     * Picks the highest bucket whose lower bound the density reaches. Example: 2.625 gives
     * "xhdpi", 1.5 gives "hdpi", and 0.75 gives "ldpi".
     */
    public static String getDensityBucket(final Context context) {
        final double density = context.getResources().getDisplayMetrics().density;
        if(density >= 4) {
            return "xxxhdpi";
        }
        if(density >= 3) {
            return "xxhdpi";
        }
        if(density >= 2) {
            return "xhdpi";
        }
        if(density >= 1.5) {
            return "hdpi";
        }
        if(density >= 1) {
            return "mdpi";
        }
        return "ldpi";
    }

    /**
     * Maps a drawable id to its remote and cache file name. Only logo_top has one; every other id
     * gives null.
     */
    public static String getLogoName(final int resId) {
        String logoToDownload;
        if (resId == R.drawable.logo_top) {
            logoToDownload = "logo-top";
        } else {
            logoToDownload = null;
        }
        return logoToDownload;
    }

    /**
     * Deletes cached logo files so the next loadLogo downloads them again. The id-to-name mapping
     * here repeats getLogoName's.
     */
    public static void deleteLogoFile(final Context context) {
        if (logoDir == null) {
            logoDir = AppUtils.getStoragePath();
        }
        int[] resIds = new int[] {R.drawable.logo_top};
        for (int i = 0; i < resIds.length; i++) {
            String logoToDownload = null;
            if (resIds[i] == R.drawable.logo_top) {
                logoToDownload = "logo-top";
            }
            final File dir = new File(logoDir, imagesPath);
            final File file = new File(dir, logoToDownload);

            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Does nothing unless both the response and its branding section are present. Otherwise it
     * rebuilds the color and text maps from scratch, stores a preference flag, and finally sets
     * the logo URL.
     */
    public static void applyBranding(Context context) {
        DynamicBrandingResponse branding = BrandingUtils.getBranding();
        if (branding == null || branding.getBranding() == null) {
            return;
        }

        Map<Integer, Integer> colorOverrides = new HashMap<Integer, Integer>();
        Map<String, Map<String, String>> textOverrides = new HashMap<String, Map<String, String>>();

        for (DynamicBrandingResponse.Color color : branding.getBranding().getColors()) {
            // Branding colors are matched to color resources by name; a name with no such resource
            // gives 0 and is skipped.
            int resId = context.getResources().getIdentifier(color.getName(), "color", context.getPackageName());
            if (resId == 0) continue;

            // An empty hex would parse to white, but the check below keeps it out of the map, so
            // that color stays at its resource value.
            int value = BrandingUtils.parseColor(color.getHex());
            if (!TextUtils.isEmpty(color.getHex())) {
                colorOverrides.put(resId, value);
            }
        }

        // Derived defaults: PrimaryBackground also fills ChatPrimaryText and SecondaryGradient,
        // and PrimaryButton also fills AccentText and MenuIcon, unless the response set those
        // itself. Example: PrimaryButton 0xFF336699 alone makes AccentText and MenuIcon 0xFF336699
        // too.
        if (colorOverrides.containsKey(R.color.PrimaryBackground)) {
            if (!colorOverrides.containsKey(R.color.ChatPrimaryText)) {
                colorOverrides.put(R.color.ChatPrimaryText, colorOverrides.get(R.color.PrimaryBackground));
            }
            if (!colorOverrides.containsKey(R.color.SecondaryGradient)) {
                colorOverrides.put(R.color.SecondaryGradient, colorOverrides.get(R.color.PrimaryBackground));
            }
        }

        if (colorOverrides.containsKey(R.color.PrimaryButton)) {
            if (!colorOverrides.containsKey(R.color.AccentText)) {
                colorOverrides.put(R.color.AccentText, colorOverrides.get(R.color.PrimaryButton));
            }
            if (!colorOverrides.containsKey(R.color.MenuIcon)) {
                colorOverrides.put(R.color.MenuIcon, colorOverrides.get(R.color.PrimaryButton));
            }
        }

        // Replaces the whole map, so a color overridden by an earlier branding but missing from
        // this one goes back to its resource value.
        BrandingUtils.setColorOverrides(colorOverrides);

        // Entries are grouped by name and then by language; a repeated name and language pair
        // keeps the last string.
        for (DynamicBrandingResponse.Text textOverride : branding.getBranding().getText()) {
            Map<String, String> lang = textOverrides.get(textOverride.getName());
            if (lang == null) {
                lang = new HashMap<String, String>();
                textOverrides.put(textOverride.getName(), lang);
            }
            lang.put(textOverride.getLanguage(), textOverride.getString());
        }
        BrandingUtils.setTextOverrides(textOverrides);

        // A missing image section makes logo null, which clears logoBaseUrl below and brings back
        // the bundled logo.
        DynamicBrandingResponse.Image image = branding.getBranding().getImages();
        String logo = image != null ? image.getSrc() : null;

        // The resource boolean is handed to the response, and the result is stored under
        // "secureInputText".
        boolean hasSecureText = branding.getBranding().isUsernameAndPasswordPasteEditActionEnabled(context
                .getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled));
        AppPreferences.putBoolean("secureInputText", hasSecureText);

        BrandingUtils.setLogoBrandingUrl(logo);

    }

    /**
     * Only stores the response; colors, texts and logo change when applyBranding runs.
     */
    public static void setBranding(DynamicBrandingResponse branding) {
        BrandingUtils.branding = branding;
    }

    public static DynamicBrandingResponse getBranding() {
        return branding;
    }

    /**
     * The "uServerAdd" preference is read only when no response is stored; with a response, its
     * endpoint is returned even when null.
     */
    public static String getEndpointUrl() {
        DynamicBrandingResponse branding = BrandingUtils.getBranding();
        String endpointUrl;
        if (branding == null) {
            endpointUrl = AppPreferences.getString("uServerAdd", null);
        } else {
            endpointUrl = branding.getXsiEndpointUrl();
        }

        return endpointUrl;
    }

    /**
     * The "uAction" preference is read only when no response is stored; with a response, its
     * actions path is returned even when null.
     */
    public static String getActionsPath() {
        DynamicBrandingResponse branding = BrandingUtils.getBranding();
        String actionsPath;
        if (branding == null) {
            actionsPath = AppPreferences.getString("uAction", null);
        } else {
            actionsPath = branding.getXsiActionsPath();
        }

        return actionsPath;
    }

    /**
     * Returns null when the id has no override. Unlike getString, an empty string is returned as
     * it is, and only null triggers the "en" fallback.
     */
    public static String getText(Context context, String id) {
        Map<String, String> textOverride = textOverrides.get(id);
        String text = null;
        if (textOverride != null) {
            text = textOverride.get(AppUtils.getLanguage());
            if (text == null) {
                text = textOverride.get("en");
            }
        }
        return text;
    }

    /**
     * CellSelectedBackground's RGB, with alpha taken from the vm_normal percent resource.
     */
    public static int getSelectedCellColor(Context context) {
        final int colorBase = getColor(context, R.color.CellSelectedBackground);
        return getColorWithOpacity(context, R.integer.vm_normal, colorBase);
    }

    /**
     * Each call builds new drawables, so callers never share drawable state. The fill uses the
     * vm_selected percent as alpha, and the stroke uses SecondaryBackground.
     */
    public static LayerDrawable createSelectedCellDrawable(Context context) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.vm_selected_corner_radius));
        background.setColor(getColorWithOpacity(context, R.integer.vm_selected, getColor(context, R.color.CellSelectedBackground)));
        background.setStroke(
                context.getResources().getDimensionPixelSize(R.dimen.vm_selected_stroke_width),
                getColor(context, R.color.SecondaryBackground)
        );
        return new LayerDrawable(new Drawable[]{background});
    }

    /**
     * One rounded rectangle, wrapped in a single-layer LayerDrawable.
     */
    private static LayerDrawable createRoundedDrawable(int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(radius);
        shape.setColor(color);
        return new LayerDrawable(new Drawable[]{shape});
    }

    /**
     * Both the focused and the normal drawable use PrimaryContentText at alpha 20 of 255 (about
     * 8%), so the field looks the same in every state.
     */
    private static StateListDrawable createFocusStateDrawable(Context context, int cornerRadius) {
        StateListDrawable stateDrawable = new StateListDrawable();
        int baseColor = getColor(context, R.color.PrimaryContentText);
        int colorWithAlpha = Color.argb(20, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        LayerDrawable focusedDrawable = createRoundedDrawable(colorWithAlpha, cornerRadius);
        LayerDrawable normalDrawable = createRoundedDrawable(colorWithAlpha, cornerRadius);
        stateDrawable.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
        stateDrawable.addState(new int[]{-android.R.attr.state_focused}, normalDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, focusedDrawable);
        stateDrawable.addState(new int[]{android.R.attr.enabled}, normalDrawable);
        stateDrawable.addState(new int[]{-android.R.attr.enabled}, normalDrawable);
        stateDrawable.addState(StateSet.WILD_CARD, normalDrawable);
        return stateDrawable;
    }

    public static void applyEditTextBranding(final EditText pEditText) {
        Context context = pEditText.getContext();

        // measure(0, 0) asks for an unspecified size in both directions, so the natural height is
        // known before layout.
        pEditText.measure(0, 0);
        int height = pEditText.getMeasuredHeight();
        // Half the height gives fully round ends. Example: 96px gives a radius of 48; a height of
        // 0 stays 0.
        int cornerRadius = height > 0 ? (height >> 1) : height;

        // Aplicar bordes redondeados al fondo usando un StateListDrawable
        pEditText.setBackground(createFocusStateDrawable(context, cornerRadius));

        // The cursor is recolored through reflection on private TextView and editor fields. Two
        // tinted copies of the cursor drawable replace the editor's array. Any exception, such as
        // NoSuchFieldException when a field is absent, is logged, and since the field is only set
        // at the end, the cursor keeps its old look.
        final int cursorColor = getColor(context, R.color.PrimaryBackground);
        try {
            final Field cursorResField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorResField.setAccessible(true);
            final int cursorResId = cursorResField.getInt(pEditText);

            final Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            final Object editor = editorField.get(pEditText);

            final Field drawableField = editor.getClass().getDeclaredField("mCursorDrawable");
            drawableField.setAccessible(true);
            final Drawable[] cursorDrawables = new Drawable[2];

            for (int ii = 0; ii < cursorDrawables.length; ++ii) {
                cursorDrawables[ii] = ContextCompat.getDrawable(context, cursorResId);
                cursorDrawables[ii].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
            }
            drawableField.set(editor, cursorDrawables);
        } catch (Exception e) {
            Logger2.logException("DynamicBranding", "applyEditTextBranding() failed", e);
        }
    }

    /**
     * Enabled buttons use PrimaryButton and disabled ones use it at half alpha. Example:
     * 0xFF336699 gives 0x80336699 when disabled.
     */
    public static ColorStateList createPrimaryButtonColors(final Context context) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // no enabled
                new int[]{} // else
        };
        int[] colors = new int[]{
            getColor(context, R.color.PrimaryButton),
            adjustAlpha(getColor(context, R.color.PrimaryButton), 0.5f),
            getColor(context, android.R.color.transparent)
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Same layout as createPrimaryButtonColors, but based on PrimaryButtonReverse.
     */
    public static ColorStateList createPrimaryReverseButtonColors(final Context context) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // no enabled
                new int[]{} // else
        };
        int[] colors = new int[]{
                getColor(context, R.color.PrimaryButtonReverse),
                adjustAlpha(getColor(context, R.color.PrimaryButtonReverse), 0.5f),
                getColor(context, android.R.color.transparent)
        };
        return new ColorStateList(states, colors);
    }

    /**
     * The corner radius is half the button_height dimension, e.g. 48px gives 24, for pill ends.
     * The background is SymbolicGreen when enabled, darkened when pressed, and SymbolicBlack at a
     * resource opacity when disabled. Text colors also switch on the enabled state.
     */
    public static void applyLoginButtonStyle(Context context, Button button) {
        int height = context.getResources().getDimensionPixelSize(R.dimen.button_height);
        int cornerRadius = height / 2;

        // Base Color
        int primaryColor = getColor(context, R.color.SymbolicGreen);

        // Disable Color
        int disabledColor = getColor(context, R.color.SymbolicBlack);

        int disabledTextColor = getColor(context, R.color.SecondaryContentText);
        int enabledTextColor = getColor(context, R.color.PrimaryButtonReverse);

        // Both disabled colors take their alpha from percent resources; see getColorWithOpacity.
        int disabledTextOpacity = getColorWithOpacity(context, R.integer.loginbutton_disabled_text_opacity, disabledTextColor);
        int disabledBackgroundOpacity = getColorWithOpacity(context, R.integer.loginbutton_disabled_background_opacity, disabledColor);

        // Generate text color
        button.setTextColor(createTextColorList(disabledTextOpacity, enabledTextColor));

        // Generate background and style
        button.setBackground(createButtonDrawable(primaryColor, disabledBackgroundOpacity, cornerRadius));
    }

    /**
     * Rows are matched in order, so disabled comes first and a pressed, disabled button still
     * shows the disabled color. The empty catch-all row must stay last. Example: pressed
     * 0xFF40A060 darkened by 0.85 gives (54, 136, 82).
     */
    private static StateListDrawable createButtonDrawable(int enabledColor, int disabledColor, int cornerRadius) {
        StateListDrawable stateDrawable = new StateListDrawable();

        // Disabled state
        stateDrawable.addState(new int[]{-android.R.attr.state_enabled},
                createSolidRoundedDrawable(disabledColor, cornerRadius));

        // Pressed state (darken enabled color)
        stateDrawable.addState(new int[]{android.R.attr.state_pressed},
                createSolidRoundedDrawable(darken(enabledColor, 0.85f), cornerRadius));

        // Default/enabled state
        stateDrawable.addState(new int[]{},
                createSolidRoundedDrawable(enabledColor, cornerRadius));

        return stateDrawable;
    }

    /**
     * A plain filled rounded rectangle with no stroke.
     */
    private static GradientDrawable createSolidRoundedDrawable(int color, float cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /**
     * The empty row is the catch-all, so any enabled state gets enabledColor.
     */
    private static ColorStateList createTextColorList(int disabledColor, int enabledColor) {
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{
                        disabledColor,
                        enabledColor
                });
    }


}
