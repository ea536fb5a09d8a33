/*
 * Switches a side-menu entry whether or not its row is on screen, using the adapter that
 * HomeScreenAdapter.setController hands over through setAdapter; until then, toggle only changes
 * the entry itself.
 */
package org.belrito.iris.activity;

import android.widget.CompoundButton;

import org.belrito.iris.adapter.HomeScreenAdapter;
import org.belrito.iris.datamodel.MenuEntry;

/**
 * Acts on the side menu's switch entries (the VoIP entry) when they are tapped.
 */
public class HomeScreenController {

    private HomeScreenAdapter adapter;

    /** The side menu whose entries this controller switches; set by the adapter. */
    public void setAdapter(HomeScreenAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Switches the entry in place: the entry's switch takes the new state and its listener applies
     * the option. An entry not on screen only keeps the new state.
     */
    public void toggle(MenuEntry item, boolean checked) {
        CompoundButton toggle = adapter != null ? adapter.getSwitch(item.getId()) : null;
        if (toggle != null) {
            toggle.setChecked(checked);
        } else {
            // With no row to flip, no switch listener runs, so only the stored state changes and
            // the rebind shows it.
            item.setChecked(checked);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
