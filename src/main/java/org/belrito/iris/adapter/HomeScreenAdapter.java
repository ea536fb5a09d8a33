/*
 * Binds the side menu into a RecyclerView from a private copy of the activity's entry list,
 * choosing a header, divider or entry layout for each position. Index 0 of the list is never read
 * as an entry because that position is the header, so the list must still hold something there.
 * The copy is refreshed only by full notifications; single-row notifications, such as MenuHeader's
 * for position 0, rebind from the copy as it stands. The attached RecyclerView is kept so
 * getSwitch can find a shown row's switch for HomeScreenController.
 */
package org.belrito.iris.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.HomeScreenController;
import org.belrito.iris.datamodel.MenuEntry;

/**
 * The side menu: the header row at position 0, then the menu entries of the activity's list
 * (dividers, plain entries and the VoIP switch). Taps on entries are handled by the activity; the
 * header's views report their clicks to the listeners set here.
 */
public class HomeScreenAdapter extends RecyclerView.Adapter<HomeScreenAdapter.ViewHolder> {

    /**
     * View types returned by getItemViewType, from which onCreateViewHolder picks the layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ENTRY = 1;
    private static final int TYPE_DIVIDER = 2;

    /** Action id of the pull-call entry. */
    private static final int PULL_CALL_ID = 1029;

    private final HomeScreenActivity activity;
    /** The activity's list, which it changes in place before it notifies. */
    private final ArrayList<MenuEntry> source;
    /** What the menu shows: the activity's list as it was at the last notification. */
    private final ArrayList<MenuEntry> items = new ArrayList<>();
    private final MenuHeader header;
    private final CompoundButton.OnCheckedChangeListener switchListener;
    /**
     * Menu id of the VoIP entry, read from resources; only the row with this id shows a switch.
     */
    private final int voipId;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private RecyclerView recyclerView;
    /**
     * Read only at bind time, so a change shows once the caller notifies.
     */
    private boolean pullCallHidden;

    public HomeScreenAdapter(HomeScreenActivity activity, ArrayList<MenuEntry> items) {
        this.activity = activity;
        this.source = items;
        this.items.addAll(items);
        // The rows change only when the activity notifies, so a layout that runs between its
        // change and its notification still sees the rows it was told about.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Only the full-change callback recopies; item-level notifications leave items as
                // it was.
                HomeScreenAdapter.this.items.clear();
                HomeScreenAdapter.this.items.addAll(source);
            }
        });
        this.header = new MenuHeader(this);
        // One listener, an inner class of the activity, is shared by every switch row; the tag set
        // on each switch in onBindViewHolder carries that row's position.
        this.switchListener = activity.new OutgoingCallSwitchListener();
        this.voipId = activity.getResources().getInteger(R.integer.menu_use_voip);
    }

    /** Clicks on the header's views go to this listener. */
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /** Long presses on the header's shortcuts go to this listener. */
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    /** The controller that toggles switch entries in place. */
    public void setController(HomeScreenController controller) {
        // The controller keeps this adapter; nothing is stored here, so the adapter holds no
        // reference to its controller.
        controller.setAdapter(this);
    }

    public MenuHeader getHeader() {
        return header;
    }

    /** The listener of in-app notification updates: the header, which shows them. */
    public MenuHeader getListener() {
        return header;
    }

    /** Hides or shows the pull-call entry and shortcut. */
    public void setPullCallHidden(boolean hidden) {
        // No notification is sent here; the rows and the header rebind with the new value only
        // when the caller notifies.
        this.pullCallHidden = hidden;
    }

    /** The listed entry with that menu id, or null. */
    public MenuEntry getItemById(int menuId) {
        int position = getPositionById(menuId);
        return position != RecyclerView.NO_POSITION ? items.get(position) : null;
    }

    /** Adapter position of the entry with that menu id, NO_POSITION when it is not listed. */
    public int getPositionById(int menuId) {
        // position 0 holds the header, which is not an entry
        for (int i = 1; i < items.size(); i++) {
            if (items.get(i).getId() == menuId) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /** The switch shown for the entry with that menu id, null while the entry is not on screen. */
    public CompoundButton getSwitch(int menuId) {
        int position = getPositionById(menuId);
        // Null either when the menu is not attached to a RecyclerView or when the id is not
        // listed.
        if (recyclerView == null || position == RecyclerView.NO_POSITION) {
            return null;
        }
        // Returns null for a position with no laid-out row, such as one scrolled out of view.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        return holder != null ? (CompoundButton) holder.itemView.findViewById(R.id.slideswitch) : null;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        MenuEntry entry = items.get(position);
        // A row with neither a title nor an icon resource is drawn as a divider.
        return (entry.getTitleResId() == 0 && entry.getIconResId() == 0) ? TYPE_DIVIDER : TYPE_ENTRY;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.menu_header
                : viewType == TYPE_DIVIDER ? R.layout.menu_divider : R.layout.menu_row;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        if (viewType == TYPE_HEADER) {
            // The listeners are read when the header's holder is created, so setOnClickListener
            // and setOnLongClickListener must be called before the first layout; later calls do
            // not reach a header that already exists.
            int[] clickable = {R.id.slider_header, R.id.presence_container, R.id.sliderNotificationPanel,
                    R.id.shortcut_call_room_layout, R.id.shortcut_pull_call_layout, R.id.shortcut_more_layout};
            for (int id : clickable) {
                view.findViewById(id).setOnClickListener(clickListener);
            }
            // Of the header's views, only the call-room shortcut takes long presses.
            view.findViewById(R.id.shortcut_call_room_layout).setOnLongClickListener(longClickListener);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (position == 0) {
            // The header is drawn from MenuHeader's own fields, not from the entry list.
            header.bind(holder.itemView, pullCallHidden);
            return;
        }
        MenuEntry entry = items.get(position);
        // A divider row has no title view, so there is nothing to bind.
        if (holder.title == null) {
            return;
        }
        // an entry without a title (the call type while do-not-disturb is off) and a hidden pull
        // call take no room
        boolean shown = entry.getTitleResId() != 0 && !(pullCallHidden && entry.getId() == PULL_CALL_ID);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // Recycled views keep their layout params, so the height is set on every bind, back to the
        // standard row height when the row is shown.
        params.height = shown ? activity.getResources().getDimensionPixelSize(R.dimen.menu_row_height) : 0;
        holder.itemView.setLayoutParams(params);
        holder.itemView.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) {
            return;
        }
        holder.title.setText(entry.getTitleResId());
        holder.icon.setImageResource(entry.getIconResId());
        CharSequence description = holder.title.getText();
        if (entry.getActionHint() != 0) {
            // Example: a title "Settings" with a hint "opens settings" is read by accessibility
            // services as "Settings, opens settings".
            description = description + ", " + activity.getString(entry.getActionHint());
        }
        holder.itemView.setContentDescription(description);

        // the listener is set after the state, so binding does not switch the option
        holder.toggle.setOnCheckedChangeListener(null);
        if (entry.getId() == voipId) {
            holder.toggle.setVisibility(View.VISIBLE);
            holder.toggle.setChecked(entry.isChecked());
            // The position in the tag is fixed at bind time and changes only when the row is bound
            // again.
            holder.toggle.setTag(R.id.preference_slideswitch, position);
            holder.toggle.setOnCheckedChangeListener(switchListener);
        } else {
            // Other rows keep their switch hidden and, since the listener was removed above,
            // inert.
            holder.toggle.setVisibility(View.GONE);
        }
    }

    /** A row of the side menu; the views are null for the header and dividers. */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final ImageView icon;
        final CompoundButton toggle;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.menu_title);
            icon = view.findViewById(R.id.menu_icon);
            toggle = view.findViewById(R.id.slideswitch);
        }
    }
}
