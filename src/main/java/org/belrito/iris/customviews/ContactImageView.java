/*
 * Sets a contact picture on a given ImageView. loadImage looks the key up in ImageCache first. For
 * local contacts it decodes a miss from a file path or a content or file URI and stores the
 * result; remote contacts rely on the cache alone. Whenever no bitmap results, loadDefaultImage
 * falls back to showPlaceholder, which draws the initials in an InitialsDrawable using the
 * branding colours. The mode decides only the shape: MODE_ROUND gives a circle, and any other
 * value the full square or the image as it is.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.belrito.android.logging.Logger2;
import com.belrito.android.xsilibrary.contacts.ContactInfo;

import it.vodafone.android.smart.business.communication.R;

import java.io.InputStream;
import java.util.Locale;

import org.belrito.iris.image.ImageCache;
import org.belrito.iris.util.BrandingUtils;

/**
 * Fills an ImageView with a contact's picture: from a local file or contacts-provider URI, from the
 * image cache under a remote key (IM&P id, e-mail address or number), or a placeholder with the
 * contact's initials. Mode 0 shows the image as a circle, other modes as it is.
 */
public class ContactImageView {

    private static final String TAG = "ContactImageView";

    /** Mode in which images are cut to a circle. */
    public static final int MODE_ROUND = 0;

    /**
     * Used for resources, branding colours, the image cache and the content resolver.
     */
    private final Context context;

    public ContactImageView(Context context) {
        this.context = context;
    }

    /**
     * Shows a placeholder: the fallback drawable when given, else the initials of the contact's
     * name, or of imageName when there is no contact.
     */
    public void showPlaceholder(ContactInfo contact, ImageView target, String imageName, Drawable fallback, int mode) {
        // A given fallback drawable wins over any name.
        if (fallback != null) {
            target.setImageDrawable(fallback);
            return;
        }
        // The contact's display name is preferred; imageName is used only when the contact is null
        // or has no display name.
        String name = (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) ? contact.getDisplayName() : imageName;
        target.setImageDrawable(new InitialsDrawable(initials(name),
                BrandingUtils.getColor(context, R.color.AvatarBackground),
                BrandingUtils.getColor(context, R.color.PrimaryButtonReverse), mode == MODE_ROUND));
    }

    /**
     * Shows the contact's picture: a local contact's from its file or URI, a remote one's from the
     * image cache under the key; the default image when there is none.
     */
    public void loadImage(String pathOrKey, ImageView target, ContactInfo contact, int mode) {
        ImageCache cache = ImageCache.getInstance(context);
        // The cache is checked first for every contact, so a cached image shows even for a contact
        // that is not local.
        BitmapDrawable cached = cache.getBitmapDrawable(pathOrKey);
        Bitmap bitmap = cached != null ? cached.getBitmap() : null;
        if (bitmap == null && contact != null && contact.isLocalContact()) {
            // A cache miss for a local contact is decoded from its file or URI and stored under
            // the same key, so the next call finds it in the cache.
            bitmap = decode(pathOrKey);
            cache.put(pathOrKey, bitmap);
        }
        if (bitmap == null) {
            loadDefaultImage(contact, target, mode);
        } else if (mode == MODE_ROUND) {
            // RoundedBitmapDrawable clips the bitmap to a circle when drawn; the other branch
            // shows the bitmap uncut.
            RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            round.setCircular(true);
            target.setImageDrawable(round);
        } else {
            target.setImageBitmap(bitmap);
        }
    }

    /** Shows the contact's default image, its initials. */
    public void loadDefaultImage(ContactInfo contact, ImageView target, int mode) {
        String name = null;
        if (contact != null) {
            // Without a display name, the number gives the initials, and its first character is
            // taken as the letter.
            name = !TextUtils.isEmpty(contact.getDisplayName()) ? contact.getDisplayName() : contact.getNumber();
        }
        // Passing a null contact makes showPlaceholder use the name worked out here.
        showPlaceholder(null, target, name, null, mode);
    }

    private Bitmap decode(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // Strings starting with content: or file: are opened as URIs through the content resolver;
        // any other string is treated as a plain file path.
        if (path.startsWith("content:") || path.startsWith("file:")) {
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(path))) {
                // openInputStream can return null, which is handled here; decodeStream returns
                // null for data that is no image.
                return in != null ? BitmapFactory.decodeStream(in) : null;
            } catch (Exception e) {
                // Any failure to open or read is logged and counts as no image.
                Logger2.error(TAG, "Contact image not readable: " + path, e);
                return null;
            }
        }
        return BitmapFactory.decodeFile(path);
    }

    /** Up to two letters: the first of the first and of the last word, "?" for an empty name. */
    static String initials(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "?";
        }
        // Splitting on runs of whitespace after trimming means the first word is never empty.
        String[] words = name.trim().split("\\s+");
        String letters = words[0].substring(0, 1);
        if (words.length > 1) {
            // Example: "blue green sky" gives "bs", upper-cased to "BS"; the single word "blue"
            // gives "B". Middle words are ignored.
            letters += words[words.length - 1].substring(0, 1);
        }
        // Upper-casing uses the device's default locale.
        return letters.toUpperCase(Locale.getDefault());
    }

    /** A filled circle or square with centred text. */
    private static class InitialsDrawable extends Drawable {

        private final String text;
        private final boolean round;
        private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        InitialsDrawable(String text, int backgroundColor, int textColor, boolean round) {
            this.text = text;
            this.round = round;
            background.setColor(backgroundColor);
            textPaint.setColor(textColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            if (round) {
                // In the round form the circle's diameter is the shorter side and it is centred,
                // so a wide view shows a centred circle.
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, background);
            } else {
                canvas.drawRect(bounds, background);
            }
            // The text size is 40 percent of the shorter side, for example 40 for a 100 by 120
            // pixel box.
            textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) * 0.4f);
            // ascent is negative and descent positive, so subtracting their mean centres the
            // glyphs vertically: with ascent -30 and descent 8, the baseline is 11 pixels below
            // the centre.
            float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            background.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Only the background takes the colour filter; the text keeps its own colour.
            background.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent, because the round form leaves the corners unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
