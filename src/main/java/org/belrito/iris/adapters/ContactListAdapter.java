/*
 * Binds directory search rows from a list that its owner fills and changes. Each row is either a
 * placeholder, recognised by one of four reserved ids and shown as a fixed text with no click, or
 * a contact. A contact's name is taken first from the stored contacts handed to updateItems, then
 * highlighted where it contains the query. The search mode decides whether a chat address line is
 * shown.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.xsilibrary.model.Contact;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.belrito.iris.datamodel.ContactItem;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.util.AppUtils;

/**
 * The rows of the directory search results: contacts, with the matched part of the name in bold,
 * and the placeholder rows (no matches, search failed, searching, loading more). A contact row's
 * tag is its contact, handed to the click listener.
 */
public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ViewHolder> {

    /** Search mode in which rows are chat partners and show their chat address. */
    public static final int SEARCH_MODE_CHAT = 3;

    /**
     * Reserved row ids: rows carrying them are placeholders, not contacts. SearchHeaderAdapter
     * tests two of the same strings.
     */
    private static final String ID_EMPTY = "-100";
    private static final String ID_ERROR = "-200";
    private static final String ID_LOADING = "-300";
    private static final String ID_LOAD_MORE = "-400";

    private final Context context;
    private final int rowLayout;
    private final ArrayList<Contact> items;
    private final View.OnClickListener clickListener;
    /**
     * Stored contacts by contact id, merged over every updateItems call and never cleared here.
     */
    private final HashMap<String, ContactBean> beans = new HashMap<>();
    private int searchMode;
    private boolean tablet;
    /**
     * Only stored and read back; rows are bound the same way for every value.
     */
    private int sectionType;
    private String searchQuery;

    /** An adapter over the list, which its owner changes; rowLayout 0 takes the standard row. */
    public ContactListAdapter(Context context, int rowLayout, ArrayList<Contact> items, View.OnClickListener clickListener) {
        this.context = context;
        // 0 counts as no layout given; the chosen layout must hold contact_name and
        // contact_detail.
        this.rowLayout = rowLayout != 0 ? rowLayout : R.layout.contact_list_item;
        this.items = items;
        this.clickListener = clickListener;
    }

    public void setSearchMode(int searchMode) {
        this.searchMode = searchMode;
    }

    /** Tablet rows are taller. */
    public void setTablet(boolean tablet) {
        this.tablet = tablet;
    }

    /** How the rows are grouped: 0 not at all, otherwise under headers of their source. */
    public void setSectionType(int sectionType) {
        this.sectionType = sectionType;
    }

    public int getSectionType() {
        return sectionType;
    }

    /** The query whose match is shown in bold. */
    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    /** The row at the position, null outside the list. */
    public Object getItemAt(int position) {
        return (position >= 0 && position < items.size()) ? items.get(position) : null;
    }

    /**
     * Takes the stored contacts (by contact id) the rows show their names from; the rows of id, or
     * all rows when id is null, are shown again.
     */
    public void updateItems(String id, HashMap<String, ContactBean> contactIds) {
        if (contactIds != null) {
            beans.putAll(contactIds);
        }
        for (int i = 0; i < items.size(); i++) {
            // With a null id every row is redrawn; otherwise only rows whose contact id equals it,
            // which may be none.
            if (id == null || id.equals(items.get(i).getId())) {
                notifyItemChanged(i);
            }
        }
    }

    public boolean containsItem(Contact contact) {
        // Relies on Contact's equals, so that class decides what counts as the same contact.
        return items.contains(contact);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Numeric ids map to their value, e.g. "12345" gives 12345; any other id gives its String
        // hash, and a null id gives NO_ID.
        String id = items.get(position).getId();
        if (id == null) {
            return RecyclerView.NO_ID;
        }
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return id.hashCode();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Contact contact = items.get(position);
        // Converts dp to pixels: at density 2.0 the top and bottom padding is 20 px, or 32 px on a
        // tablet, and the side padding is kept.
        int padding = (int) (context.getResources().getDisplayMetrics().density * (tablet ? 16 : 10));
        holder.itemView.setPadding(holder.itemView.getPaddingLeft(), padding, holder.itemView.getPaddingRight(), padding);

        int placeholder = placeholderText(contact.getId());
        if (placeholder != 0) {
            holder.name.setText(placeholder);
            holder.detail.setVisibility(View.GONE);
            // The holder may be recycled from a contact row, so the tag and listener are cleared
            // or the placeholder would stay clickable with an old contact.
            holder.itemView.setTag(null);
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
            return;
        }
        holder.name.setText(highlight(displayName(contact)));
        String chatId = contact.getChatId();
        boolean showChatId = searchMode == SEARCH_MODE_CHAT && !TextUtils.isEmpty(chatId);
        // Text and visibility are both reset because a recycled row may still show another
        // contact's address.
        holder.detail.setText(showChatId ? chatId : null);
        holder.detail.setVisibility(showChatId ? View.VISIBLE : View.GONE);
        holder.itemView.setTag(contact);
        // The tag is set together with the listener, so a click always finds the row's current
        // contact.
        holder.itemView.setOnClickListener(clickListener);
    }

    private static int placeholderText(String id) {
        if (ID_EMPTY.equals(id)) {
            return R.string.directory_no_matches;
        } else if (ID_ERROR.equals(id)) {
            return R.string.directory_search_failed;
        } else if (ID_LOADING.equals(id)) {
            return R.string.directory_loading;
        } else if (ID_LOAD_MORE.equals(id)) {
            return R.string.directory_load_more;
        }
        return 0;
    }

    /** The stored contact's name, else the row's own name, else its id. */
    private String displayName(Contact contact) {
        ContactBean bean = contact.getId() != null ? beans.get(contact.getId()) : null;
        String name = bean != null ? AppUtils.getDisplayName(bean) : null;
        if (TextUtils.isEmpty(name) && contact instanceof ContactItem) {
            name = ((ContactItem) contact).getName();
        }
        // At each step an empty name counts as missing, and the id returned at the end may itself
        // be null.
        return TextUtils.isEmpty(name) ? contact.getId() : name;
    }

    private CharSequence highlight(String name) {
        // Matching ignores case and the query's outer spaces: with name "Anna Rossi" and query "
        // ross ", start is 5 and characters 5 to 8 become bold. Only the first match is marked.
        String query = searchQuery != null ? searchQuery.trim() : "";
        int start = (name != null && query.length() > 0)
                ? name.toLowerCase(Locale.getDefault()).indexOf(query.toLowerCase(Locale.getDefault())) : -1;
        if (start < 0) {
            // With no query, a null name or no match, the name is returned unstyled.
            return name;
        }
        SpannableString text = new SpannableString(name);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /** A row: the name and the detail line. */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final TextView detail;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.contact_name);
            detail = view.findViewById(R.id.contact_detail);
        }
    }
}
