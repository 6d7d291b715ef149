package com.pelnonix.society.societyserviceprovider;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Binds AvailableSPData rows to available_sp_row. The list is held by reference, so the caller
 * must notify the adapter after changing it. Taps are picked up by the screen's
 * RecyclerTouchListener, not here.
 */
public class AvailableSpAdapter extends RecyclerView.Adapter<AvailableSpAdapter.MyViewHolder> {

    private List<AvailableSPData> spList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView sp_name;
        public TextView sp_mobile;

        public MyViewHolder(View view) {
            super(view);
            sp_name = (TextView) view.findViewById(R.id.sp_name);
            sp_mobile = (TextView) view.findViewById(R.id.sp_mobile);
        }
    }

    public AvailableSpAdapter(List<AvailableSPData> spList) {
        this.spList = spList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.available_sp_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        AvailableSPData availableSPData = spList.get(position);
        holder.sp_name.setText(availableSPData.getSPName());
        holder.sp_mobile.setText(availableSPData.getSPMobile());
    }

    @Override
    public int getItemCount() {
        return spList.size();
    }
}
