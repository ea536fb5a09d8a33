/*
 * A FrameLayout that shows and hides itself by translating past the edge named by stickTo, either
 * sliding with the view's property animator or jumping straight there. openLayer and closeLayer
 * both cancel any running animation and set the opened flag before moving, so the flag always
 * matches the last request. The close animation's end action reads that flag, so an openLayer
 * during the slide keeps the layer visible. The hidden offsets are worked out on every call from
 * the current size, with the layout params as the fallback before the first layout.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layer that slides in from the side it sticks to and out again, e.g. the notification layer
 * pinned to the bottom of the home screen. It starts closed.
 */
public class SlidingLayer extends FrameLayout {

    /**
     * Only these four values move the layer: any other side gives zero offsets on both axes, so
     * the layer then shows and hides in place.
     */
    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_LEFT = -2;
    public static final int STICK_TO_TOP = -4;
    public static final int STICK_TO_BOTTOM = -5;

    private static final long DURATION_MS = 250;

    private int stickTo = STICK_TO_RIGHT;
    private boolean opened;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starting GONE matches opened being false: the layer takes no room until openLayer.
        setVisibility(View.GONE);
    }

    /** The side the layer sticks to and slides from: one of the STICK_TO values. */
    public void setStickTo(int side) {
        this.stickTo = side;
    }

    public boolean isOpened() {
        return opened;
    }

    /** Slides the layer in. */
    public void openLayer(boolean animate) {
        opened = true;
        animate().cancel();
        setVisibility(View.VISIBLE);
        if (animate) {
            // The layer jumps to the hidden offset first, so the slide always starts from the
            // edge, even when the layer was already showing.
            setTranslationX(hiddenX());
            setTranslationY(hiddenY());
            animate().translationX(0).translationY(0).setDuration(DURATION_MS);
        } else {
            setTranslationX(0);
            setTranslationY(0);
        }
    }

    /** Slides the layer out; it takes no room once closed. */
    public void closeLayer(boolean animate) {
        opened = false;
        animate().cancel();
        if (animate) {
            animate().translationX(hiddenX()).translationY(hiddenY()).setDuration(DURATION_MS)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is read here rather than captured, so an openLayer after
                            // this close was started keeps the layer visible.
                            if (!opened) {
                                setVisibility(View.GONE);
                            }
                        }
                    });
        } else {
            setTranslationX(hiddenX());
            setTranslationY(hiddenY());
            setVisibility(View.GONE);
        }
    }

    /** Horizontal offset at which the layer is out of sight. */
    private float hiddenX() {
        // Before the first layout getWidth() is 0 and the layout params width is used; e.g. width
        // 300 gives 300 for STICK_TO_RIGHT and -300 for STICK_TO_LEFT, while MATCH_PARENT (-1)
        // becomes 0 through Math.max, so the layer is not moved at all.
        int width = getWidth() > 0 ? getWidth() : getLayoutParams() != null ? getLayoutParams().width : 0;
        return stickTo == STICK_TO_RIGHT ? Math.max(width, 0) : stickTo == STICK_TO_LEFT ? -Math.max(width, 0) : 0;
    }

    /** Vertical offset at which the layer is out of sight. */
    private float hiddenY() {
        // The same fallback as hiddenX on the vertical axis; e.g. height 200 gives 200 for
        // STICK_TO_BOTTOM, -200 for STICK_TO_TOP and 0 for the other sides.
        int height = getHeight() > 0 ? getHeight() : getLayoutParams() != null ? getLayoutParams().height : 0;
        return stickTo == STICK_TO_BOTTOM ? Math.max(height, 0) : stickTo == STICK_TO_TOP ? -Math.max(height, 0) : 0;
    }
}
