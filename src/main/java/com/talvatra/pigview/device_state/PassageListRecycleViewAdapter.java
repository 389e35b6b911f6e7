/*
 * Shows a list of passage descriptions as RecyclerView rows: the time, a label based on frequency,
 * and a formatted position. Row taps are passed to a PassageClickListener. The adapter holds the
 * caller's list by reference and shows no rows while that list is null. SetDeviceList only
 * replaces the reference and makes no change notification itself.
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
import com.talvatra.pigview.device_ui.AGMPassageDescription;

import java.util.ArrayList;

public class PassageListRecycleViewAdapter extends RecyclerView.Adapter<PassageListRecycleViewAdapter.PassageListRecyclerViewHolder> {

    private static final String TAG = "APPLOG: PList ";

    private PassageClickListener m_passage_click_listener;
    private ArrayList<AGMPassageDescription> m_passage_list = null;

    public PassageListRecycleViewAdapter(PassageClickListener listener) {
        m_passage_click_listener = listener;
    }

    @Override
    public PassageListRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Creating a view for viewHolder
        ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.agm_passage_file_list_item, parent, false);

        return new PassageListRecyclerViewHolder(layout, this);
    }

    @Override
    public void onBindViewHolder(PassageListRecyclerViewHolder holder, int position) {
        // Binding with a null list is logged and the row is left unchanged.
        if(m_passage_list == null) {
            Log.e(TAG, "Passage List adapter tried to bind a view when the list is null");
            return;
        }

        AGMPassageDescription passage = m_passage_list.get(position);

        // Time, Device Desc, Position
        StringBuilder builder = new StringBuilder();

        holder.m_passage_time.setText(passage.getPassageDateTimeString());

        // A frequency of 0 is shown as "MAG"; any other value is shown as "ELF-" followed by the
        // number.
        if(passage.getFrequency()  == 0) {
            builder.append("MAG");
        } else {
            builder.append("ELF-" + passage.getFrequency());
        }

        holder.m_passage_desc.setText(builder.toString());

        // The builder is cleared and reused for the position line.
        builder.setLength(0);
        // Latitude and longitude get five decimals and altitude one; for example, a latitude of
        // 12.3456789 is shown as 12.34568.
        builder.append("LAT: ").append(String.format("%.5f",passage.getLat()))
            .append(", ").append("LON: ").append(String.format("%.5f",passage.getLon()))
            .append(", ").append("ALT: ").append(String.format("%.1f",passage.getAlt()));

        holder.m_position.setText(builder.toString());
    }

    @Override
    public int getItemCount() {
        if(m_passage_list == null) {
            return 0;
        }
        return m_passage_list.size();
    }

    public void SetDeviceList(ArrayList<AGMPassageDescription> passage_list) {
        m_passage_list = passage_list;
    }

    public static class PassageListRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        PassageListRecycleViewAdapter m_adapter;
        public ImageView m_passage_icon;
        public TextView m_passage_time;
        public TextView m_passage_desc;
        public TextView m_position;

        /**
         * The holder keeps the adapter so a click reads the list and listener as they are when
         * tapped.
         */
        public PassageListRecyclerViewHolder(ConstraintLayout itemView, PassageListRecycleViewAdapter adapter) {
            super(itemView);
            m_adapter = adapter;
            m_passage_icon = itemView.findViewById(R.id.psgListIcon);
            m_passage_time = itemView.findViewById(R.id.psgTimeDate);
            m_passage_desc = itemView.findViewById(R.id.psgDescription);
            m_position = itemView.findViewById(R.id.psgPosition);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION means the row no longer maps to an adapter item, so the tap is ignored.
            if(position == RecyclerView.NO_POSITION) {
                return;
            }
            AGMPassageDescription passage = m_adapter.m_passage_list.get(position);
            m_adapter.m_passage_click_listener.PassageOnClick(passage);
        }
    }

    public interface PassageClickListener {
        public void PassageOnClick(AGMPassageDescription passage);
    }
}
