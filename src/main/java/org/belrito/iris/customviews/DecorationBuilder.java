/*
 * Collects the adapter, the list and the header adapter through setters and hands them to a new
 * SectionDecoration in build. build needs the RecyclerView to be set first, since it takes the
 * context from it. The two adapters are passed on as they are, even when null.
 */
package org.belrito.iris.customviews;

import androidx.recyclerview.widget.RecyclerView;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.adapters.SearchHeaderAdapter;

/**
 * Builds the section-header decoration of a result list.
 */
public class DecorationBuilder {

    private ContactListAdapter adapter;
    private RecyclerView recyclerView;
    private SearchHeaderAdapter headerAdapter;

    /** The adapter whose rows get section headers. */
    public void setAdapter(ContactListAdapter adapter) {
        this.adapter = adapter;
    }

    /** The list the decoration draws on. */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /** Where the sections of the rows come from. */
    public void setHeaderAdapter(SearchHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
    }

    public SectionDecoration build() {
        // Each call makes a new decoration with its own cache of titles.
        return new SectionDecoration(recyclerView.getContext(), adapter, headerAdapter);
    }
}
