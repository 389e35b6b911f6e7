/*
 * Binds a list of device interfaces to RecyclerView rows, showing each device's name, type string
 * and address, and reports row clicks to a listener. The list is stored by reference through
 * SetDeviceList and may be null, which shows as an empty list. Each view holder keeps a reference
 * to the adapter so that a click can look up the item at its current position and pass it to the
 * listener.
 */
package com.talvatra.pigview.device_state;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvatra.pigview.R;

import java.util.ArrayList;

public class TrDeviceItfListRecycleViewAdapter extends RecyclerView.Adapter<TrDeviceItfListRecycleViewAdapter.TrDeviceItfListRecyclerViewHolder> {
    private static final String TAG = "APPLOG: " + TrDeviceItfListRecycleViewAdapter.class.getSimpleName();
    private ArrayList<DeviceState.Itf> m_device_list = null;
    private TrDeviceItfClickListener m_tr_device_itf_click_listener;


    public interface TrDeviceItfClickListener {
        void TrDeviceItfOnClick(DeviceState.Itf item);
    }

    /**
     * Looks up the row's views once at creation, so binding only sets text on the stored views.
     */
    public static class TrDeviceItfListRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TrDeviceItfListRecycleViewAdapter  m_adapter;
        public ImageView    m_device_icon;
        public TextView     m_device_name;
        public TextView     m_product_name;
        public TextView     m_address;

        public TrDeviceItfListRecyclerViewHolder(ConstraintLayout layout, TrDeviceItfListRecycleViewAdapter adapter) {
            super(layout);
            m_adapter = adapter;


            m_device_icon =     (ImageView) layout.findViewById(R.id.tr_device_itf_list_item_image_product_icon);
            m_device_name =     (TextView)  layout.findViewById(R.id.tr_device_itf_list_item_text_device_name);
            m_product_name =    (TextView)  layout.findViewById(R.id.tr_device_itf_list_item_text_product_name);
            m_address =         (TextView)  layout.findViewById(R.id.tr_device_itf_list_item_text_address);

            layout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position, so the item is read from the
            // list as it is at click time.
            DeviceState.Itf item = m_adapter.m_device_list.get(getAdapterPosition());
            m_adapter.m_tr_device_itf_click_listener.TrDeviceItfOnClick(item);
        }

    }

    public TrDeviceItfListRecycleViewAdapter(TrDeviceItfClickListener listener) {
        m_tr_device_itf_click_listener = listener;
    }


    @Override
    public TrDeviceItfListRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false to inflate gives the parent's layout parameters without adding the row to
        // the parent, which the RecyclerView does itself.
        ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                                                                    .inflate(R.layout.device_list_item, parent, false);
        TrDeviceItfListRecyclerViewHolder vh = new TrDeviceItfListRecyclerViewHolder(layout, this);
        return vh;
    }

    @Override
    public void onBindViewHolder(TrDeviceItfListRecyclerViewHolder holder, int position) {
        // getItemCount returns 0 while the list is null, so this branch only guards against an
        // out-of-order bind.
        if (m_device_list == null) {
            Log.e(TAG, "Device List adapter tried to bind a view when the list is null");
            return;
        }
        DeviceState.Itf item = m_device_list.get(position);
        holder.m_device_name.setText(item.name);
        holder.m_product_name.setText(item.DevTypeString());
        holder.m_address.setText(item.address);
    }

    @Override
    public int getItemCount() {
        if (m_device_list == null)
        {
            return 0;
        }

        return m_device_list.size();
    }

    /**
     * Stores the given list without copying it and calls no notify method, so the rows refresh
     * only when the caller notifies the adapter.
     */
    public void SetDeviceList(ArrayList<DeviceState.Itf> device_list) {
        m_device_list = device_list;
    }


}
