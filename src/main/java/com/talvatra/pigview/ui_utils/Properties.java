/*
 * Shows a list of Property records as RecyclerView rows, sorted by sort_order, and picks one of
 * three row layouts from each record's subclass. Records are kept in a SortedList, and callers
 * add, remove or clear them through the adapter, which then redraws every row. On bind, each
 * holder fills in the name, description, state and icon, and hides any that are empty. Click
 * records attach the caller's listeners to the row, while toggle records flip their own
 * toggle_state when tapped and report the new value to their toggle listener.
 */
package com.talvatra.pigview.ui_utils;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.talvatra.pigview.R;

public class Properties extends RecyclerView.Adapter<Properties.BaseViewHolder> {

    private static final int TYPE_BASE    = 0;
    private static final int TYPE_CLICK   = 1;
    private static final int TYPE_TOGGLE  = 2;

    private SortedList<Property> m_properties;

    public Properties() {
        // SortedListAdapterCallback turns the list's inserts, removals and moves into this
        // adapter's notify calls.
        m_properties = new SortedList<>(Property.class, new SortedListAdapterCallback<Property>(this) {
            @Override
            public int compare(Property p1, Property p2) {
                // Ascending by sort_order: comparing orders 1 and 5 gives -4, so the record with
                // order 1 comes first.
                return p1.sort_order - p2.sort_order;
            }
            @Override
            public boolean areContentsTheSame(Property oldItem, Property newItem) {
                // Identity checks mean that two distinct records with equal fields still count as
                // different items.
                return oldItem == newItem;
            }
            @Override
            public boolean areItemsTheSame(Property item1, Property item2) {
                return item1 == item2;
            }
        });
    }

    public void Add(Property prop) {
        m_properties.add(prop);
        // Redraws every row, on top of the notifications that the callback has already sent.
        notifyDataSetChanged();
    }

    public void Clear() {
        m_properties.clear();
        notifyDataSetChanged();
    }

    public void Remove(Property prop) {
        // Since areItemsTheSame compares identity, only the exact instance that was added is
        // removed.
        m_properties.remove(prop);
        notifyDataSetChanged();
    }

    /**
     * Positions follow sort order, not insertion order.
     */
    public Property Get(int pos) {
        return m_properties.get(pos);
    }

    /**
     * For a record whose fields were changed in place, this rebinds only its row and does not
     * re-sort it, even if sort_order changed.
     */
    public void NotifyPropertyChanged(int pos) {
        notifyItemChanged(pos);
    }

    public void NotifyPropertiesChanged() {
        notifyDataSetChanged();
    }

    /*
        RecyclerView.Adapter Overrides
     */

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        View view = null;
        // viewType comes from getItemViewType, so only the three TYPE constants arrive here.
        switch(viewType) {
            case TYPE_BASE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.property_base, parent, false);
                holder = new BaseViewHolder(view);
                break;
            case TYPE_CLICK:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.property_click, parent, false);
                holder = new ClickViewHolder(view);
                break;
            case TYPE_TOGGLE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.property_toggle, parent, false);
                holder = new ToggleViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int pos) {
        holder.SetProperty(m_properties.get(pos));
    }

    @Override
    public int getItemCount() {
        return m_properties.size();
    }

    @Override
    public int getItemViewType(int pos) {
        Property prop = m_properties.get(pos);
        // PropertyClick and PropertyToggle are siblings, so the order of these checks does not
        // matter, and any other subclass gets the base layout.
        if(prop instanceof PropertyClick) {
            return TYPE_CLICK;
        }
        else if(prop instanceof PropertyToggle) {
            return TYPE_TOGGLE;
        }

        return TYPE_BASE;
    }

    /*
        BaseViewHolder
     */

    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        private ImageView m_icon;
        private TextView m_name;
        private TextView m_desc;
        private TextView m_state;

        public BaseViewHolder(View view) {
            super(view);
            m_icon = (ImageView)view.findViewById(R.id.prop_img);
            m_name = (TextView)view.findViewById(R.id.prop_name);
            m_desc = (TextView)view.findViewById(R.id.prop_desc);
            m_state = (TextView)view.findViewById(R.id.prop_state);
        }

        public void SetProperty(Property prop) {
            m_name.setText(prop.name);
            // Rows are recycled, so visibility is set in both branches; otherwise a field hidden
            // for an earlier record would stay hidden.
            if(prop.desc.isEmpty()) {
                m_desc.setVisibility(View.GONE);
            }
            else {
                m_desc.setText(prop.desc);
                m_desc.setVisibility(View.VISIBLE);
            }
            if(prop.state.isEmpty()) {
                m_state.setVisibility(View.GONE);
            }
            else {
                m_state.setText(prop.state);
                m_state.setVisibility(View.VISIBLE);
            }
            // A resource id of 0 means the record has no icon.
            if(prop.icon_resid == 0) {
                m_icon.setVisibility(View.GONE);
            }
            else {
                m_icon.setImageResource(prop.icon_resid);
                m_icon.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
        ClickViewHolder
     */

    public static class ClickViewHolder extends BaseViewHolder {

        private View m_view;

        public ClickViewHolder(View view) {
            super(view);
            m_view = view;
        }

        @Override
        public void SetProperty(Property prop) {
            super.SetProperty(prop);

            // The cast holds because getItemViewType gives TYPE_CLICK only to PropertyClick
            // records, and setting the listeners on every bind replaces those left by the row's
            // previous record.
            PropertyClick prop_toggle = (PropertyClick)prop;
            m_view.setOnClickListener(prop_toggle.click_listener);
            m_view.setOnLongClickListener(prop_toggle.long_click_listener);
        }
    }

    /*
      ToggleViewHolder
     */

    public static class ToggleViewHolder extends BaseViewHolder {

        private PropertyToggle m_prop = null;
        private View m_view;
        private Switch m_switch;

        public ToggleViewHolder(View view) {
            super(view);
            m_view = view;
            m_switch = (Switch)view.findViewById(R.id.prop_switch);

            // One listener serves both the row and the switch, so a tap on either flips the state
            // exactly once.
            ClickListener click_listener = new ClickListener();
            view.setOnClickListener(click_listener);
            m_switch.setOnClickListener(click_listener);
        }

        @Override
        public void SetProperty(Property prop) {
            super.SetProperty(prop);

            PropertyToggle prop_toggle = (PropertyToggle)prop;
            // The bound record is kept so that taps change the record currently shown, not one
            // this holder displayed before recycling.
            m_prop = prop_toggle;
            m_switch.setChecked(prop_toggle.toggle_state);
            m_view.setOnLongClickListener(prop_toggle.long_click_listener);
        }

        /*
            ToggleViewHolder.ClickListener
         */

        private class ClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                // Before the first bind there is no record to flip.
                if(m_prop == null) {
                    return;
                }
                // For example, a false state becomes true, the switch is checked, and
                // OnToggle(true) is called.
                m_prop.toggle_state = !m_prop.toggle_state;
                m_switch.setChecked(m_prop.toggle_state);
                if(m_prop.toggle_listener != null) {
                    m_prop.toggle_listener.OnToggle(m_prop.toggle_state);
                }
            }
        }
    }

    /**
     * Plain data holder read by BaseViewHolder; empty strings and a zero icon id hide their views.
     */
    public static class Property {
        public String name = "";
        public String state = "";
        public String desc = "";
        public int icon_resid = 0;
        /**
         * Lower values are listed first.
         */
        public int sort_order = 0;
    }

    public static class PropertyClick extends Property {
        public View.OnClickListener click_listener = null;
        public View.OnLongClickListener long_click_listener = null;
    }

    public static class PropertyToggle extends Property {
        public interface ToggleListener {
            public void OnToggle(boolean enabled);
        }

        /**
         * Read when the row is bound and written by ToggleViewHolder on each tap.
         */
        public boolean toggle_state = false;
        public ToggleListener toggle_listener = null;
        public View.OnLongClickListener long_click_listener = null;
    }
}
