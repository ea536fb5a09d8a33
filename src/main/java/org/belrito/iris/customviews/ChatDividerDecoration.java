/*
 * getItemOffsets reserves room under rows, and onDraw then draws the divider into that room; both
 * skip the last row and rows without an adapter position. The first row can also get top space for
 * a header that another decoration draws.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider under every row but the last. The colour form insets the divider by a margin
 * on both sides and leaves room above the first row (for a pinned section header).
 */
public class ChatDividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int dividerHeight;
    private final int inset;
    private final int firstRowOffset;

    /** A divider drawn with the drawable, full width. */
    public ChatDividerDecoration(Context context, int drawableRes) {
        this.divider = ContextCompat.getDrawable(context, drawableRes);
        // Drawables without an intrinsic height, such as a ColorDrawable, report -1, so the height
        // is held to at least one pixel.
        this.dividerHeight = Math.max(1, divider.getIntrinsicHeight());
        this.inset = 0;
        this.firstRowOffset = 0;
    }

    /** A one-pixel divider of the colour, inset by the dimension, the first row offset by headerHeight. */
    public ChatDividerDecoration(Context context, int colorRes, int dimenRes, int headerHeight) {
        this.divider = new ColorDrawable(ContextCompat.getColor(context, colorRes));
        this.dividerHeight = 1;
        this.inset = context.getResources().getDimensionPixelSize(dimenRes);
        this.firstRowOffset = headerHeight;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Only the first row gets the top offset; with the drawable constructor it is zero.
        if (position == 0) {
            outRect.top = firstRowOffset;
        }
        // Example: with five items, positions 0 to 3 get a divider and position 4 does not.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.bottom = dividerHeight;
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The inset narrows both ends: with a 16-pixel inset on a 400-pixel list without padding,
        // the divider runs from 16 to 384.
        int left = parent.getPaddingLeft() + inset;
        int right = parent.getWidth() - parent.getPaddingRight() - inset;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
                continue;
            }
            // The divider fills the bottom offset reserved for the row, starting at the row's
            // bottom edge.
            int top = child.getBottom();
            divider.setBounds(left, top, right, top + dividerHeight);
            divider.draw(canvas);
        }
    }
}
