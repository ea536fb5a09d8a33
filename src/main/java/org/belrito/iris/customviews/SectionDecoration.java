/*
 * getItemOffsets adds header height above each section start, and onDrawOver draws the headers
 * over the rows. Section membership and the query come from SearchHeaderAdapter. Whether headers
 * show at all depends on ContactListAdapter's section type and item count. Titles are built once
 * per position and cached until reset, so reset has to be called when the results change.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.adapters.SearchHeaderAdapter;
import org.belrito.iris.util.BrandingUtils;

/**
 * Draws the section headers of the directory results: above the first row of each section, and
 * pinned at the top for the section of the first visible row, pushed up by the next header. The
 * first row's room is left by a spacer decoration of getHeaderHeight.
 */
public class SectionDecoration extends RecyclerView.ItemDecoration {

    private final Context context;
    private final ContactListAdapter adapter;
    private final SearchHeaderAdapter headerAdapter;
    private final int headerHeight;
    private final int textPadding;
    private final Paint background = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Titles keyed by adapter position; reset clears them for new results.
     */
    private final SparseArray<String> titles = new SparseArray<>();

    SectionDecoration(Context context, ContactListAdapter adapter, SearchHeaderAdapter headerAdapter) {
        this.context = context;
        this.adapter = adapter;
        this.headerAdapter = headerAdapter;
        this.headerHeight = context.getResources().getDimensionPixelSize(R.dimen.section_header_height);
        // 16 density-independent pixels, which is 32 pixels at density 2.
        this.textPadding = (int) (16 * context.getResources().getDisplayMetrics().density);
        background.setColor(BrandingUtils.getColor(context, R.color.SecondaryBackground));
        textPaint.setColor(BrandingUtils.getColor(context, R.color.SecondaryContentText));
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.section_header_text));
    }

    /** Height of a section header in pixels. */
    public int getHeaderHeight() {
        return headerHeight;
    }

    /** Forgets the header titles, for a new query. */
    public void reset() {
        titles.clear();
    }

    private boolean showsHeaders() {
        // A section type of 0 or an empty adapter turns headers off, both for the offsets and for
        // drawing.
        return adapter.getSectionType() != 0 && adapter.getItemCount() > 0;
    }

    /** The header title of the row's section. */
    String getTitle(int position) {
        String title = titles.get(position);
        if (title == null) {
            int section = headerAdapter.getSection(position);
            // The query is used only in the directory section's title; a blank query gives the
            // plain directory title.
            String query = headerAdapter.getQuery() != null ? headerAdapter.getQuery().trim() : "";
            if (section == SearchHeaderAdapter.SECTION_CONTACTS) {
                title = context.getString(R.string.section_contacts);
            } else if (section == SearchHeaderAdapter.SECTION_PHONE) {
                title = context.getString(R.string.section_phone_contacts);
            } else if (TextUtils.isEmpty(query)) {
                title = context.getString(R.string.section_directory);
            } else {
                title = context.getString(R.string.section_directory_query, query);
            }
            // Cached under the position, so a title stays until reset even if the section behind
            // that position changes.
            titles.put(position, title);
        }
        return title;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Position 0 is skipped: its room comes from the spacer decoration, and its header is the
        // pinned one.
        if (position > 0 && position < adapter.getItemCount() && showsHeaders() && headerAdapter.isSectionStart(position)) {
            outRect.top = headerHeight;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Nothing is drawn while headers are off or no row is laid out.
        if (!showsHeaders() || parent.getChildCount() == 0) {
            return;
        }
        // pinnedTop starts at the top padding and can only move up.
        int pinnedTop = parent.getPaddingTop();
        int firstPosition = RecyclerView.NO_POSITION;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Rows without an adapter position, or beyond the adapter's count, are ignored.
            if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount()) {
                continue;
            }
            // The first valid child gets only the pinned header, even when it starts a section, so
            // no inline header is drawn for it.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = position;
            } else if (headerAdapter.isSectionStart(position)) {
                // An inline header sits in the gap that getItemOffsets reserved above the row.
                int top = child.getTop() - headerHeight;
                drawHeader(canvas, parent, top, getTitle(position));
                // the next header pushes the pinned one up
                pinnedTop = Math.min(pinnedTop, top - headerHeight);
            }
        }
        if (firstPosition != RecyclerView.NO_POSITION) {
            // Example: with a header height of 48, no top padding and the next section's row top
            // at 70, that header starts at 22 and the pinned one is drawn from -26 to 22, just
            // above it.
            drawHeader(canvas, parent, Math.min(parent.getPaddingTop(), pinnedTop), getTitle(firstPosition));
        }
    }

    private void drawHeader(Canvas canvas, RecyclerView parent, int top, String title) {
        // The header spans the width between the list's left and right padding.
        canvas.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + headerHeight, background);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative, so this centres the text in the header: with height 48, ascent -20
        // and descent 5, the baseline is 31.5 below the top.
        float baseline = top + (headerHeight - metrics.ascent - metrics.descent) / 2f;
        canvas.drawText(title, parent.getPaddingLeft() + textPadding, baseline, textPaint);
    }
}
