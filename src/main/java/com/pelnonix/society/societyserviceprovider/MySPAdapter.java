/*
 * RecyclerView adapter that lists service types, each with a switch that shows and toggles the
 * selected flag of a ServicePrefData. The list is kept in a public static field, so each new
 * adapter replaces it for every instance, and other code can read the current selections from
 * MySPAdapter.spDatas. A tap on the card or on the switch flips the same flag, then sets the
 * switch to match it.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MySPAdapter extends RecyclerView.Adapter<MySPAdapter.SPViewHolder>{

    public class SPViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView serviceType;
        Switch serviceSwitch;

        SPViewHolder(View itemView) {
            super(itemView);
            serviceType = (TextView)itemView.findViewById(R.id.servicetype);
            serviceSwitch= (Switch)itemView.findViewById(R.id.servicetype_switch_status);
            card = (CardView)itemView.findViewById(R.id.cv);

        }
    }
    private Context context;
    public static List<ServicePrefData> spDatas;

    MySPAdapter(List<ServicePrefData> spDatas, Context context){
        MySPAdapter.spDatas = spDatas;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return spDatas.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(SPViewHolder holder, int position) {
        holder.serviceType.setText(spDatas.get(position).name);
        holder.serviceSwitch.setChecked(spDatas.get(position).getSelected());
        // The position is stored on the switch at bind time, so both click handlers act on the row
        // the recycled holder currently shows.
        holder.serviceSwitch.setTag(position);

        // A card tap does not toggle the switch itself, so setChecked does: a false flag becomes
        // true and the switch turns on.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer pos = (Integer) holder.serviceSwitch.getTag();

                if (spDatas.get(pos).getSelected()){
                    spDatas.get(pos).setSelected(false);
                }
                else{
                    spDatas.get(pos).setSelected(true);

                }
                holder.serviceSwitch.setChecked(spDatas.get(pos).getSelected());
            }
        });

        // Tapping the switch toggles it before onClick runs; flipping the flag then brings both
        // into line, e.g. unchecked/false becomes checked/true and setChecked(true) changes
        // nothing.
        holder.serviceSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer pos = (Integer) holder.serviceSwitch.getTag();
                if (spDatas.get(pos).getSelected()){
                    spDatas.get(pos).setSelected(false);
                }
                else{
                    spDatas.get(pos).setSelected(true);

                }
                holder.serviceSwitch.setChecked(spDatas.get(pos).getSelected());
            }
        });

    }

    @Override
    public SPViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Replaced with the parent's context each time a new row is created.
        context = viewGroup.getContext();
        View itemView = null;

        {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sp_adapter_layout, viewGroup, false);
        }
        return new SPViewHolder(itemView);
    }
}
