/*
 * RecyclerView adapter that lists visits, one row per VisitorData. Each row shows the resident's
 * name, address, mobile and email and the guest's mobile, vehicle and visit id in text views. The
 * adapter keeps the list passed to it, so the rows follow that list's contents, and each row is
 * stretched to the full width of the list.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MyGuestListAdapter extends RecyclerView.Adapter<MyGuestListAdapter.VisitorViewHolder>{

    /**
     * Finds the seven text views once per row, so binding only sets their text.
     */
    public static class VisitorViewHolder extends RecyclerView.ViewHolder {
        TextView residentAddress;
        TextView residentName;
        TextView residentMobile;
        TextView residentEmail;
        TextView guestMobile;
        TextView guestVehicle;
        TextView visitId;

        VisitorViewHolder(View itemView) {
            super(itemView);
            residentName = (TextView)itemView.findViewById(R.id.resident_name);
            residentAddress = (TextView)itemView.findViewById(R.id.resident_address);
            residentMobile = (TextView)itemView.findViewById(R.id.resident_mobile);
            residentEmail = (TextView)itemView.findViewById(R.id.resident_email);

            guestMobile = (TextView)itemView.findViewById(R.id.guest_mobile);
            guestVehicle = (TextView)itemView.findViewById(R.id.guest_vehicle);
            visitId = (TextView)itemView.findViewById(R.id.visit_id);

        }
    }

    /**
     * Read on every count and bind; edits to this list appear only after the adapter is notified.
     */
    List<VisitorData> visitors;

    MyGuestListAdapter(List<VisitorData> visitorDatas){
        this.visitors = visitorDatas;
    }

    @Override
    public int getItemCount() {
        return visitors.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(VisitorViewHolder holder, int position) {
        // The position indexes this list directly, so it must match the list as the adapter last
        // reported it.
        holder.guestVehicle.setText((visitors.get(position).guestVehicle));
        holder.guestMobile.setText((visitors.get(position).guestMobile));
        holder.residentMobile.setText((visitors.get(position).residentMobile));
        holder.residentEmail.setText((visitors.get(position).residentEmail));
        holder.residentName.setText((visitors.get(position).residentName));
        holder.residentAddress.setText((visitors.get(position).residentAddress));
        holder.visitId.setText((visitors.get(position).visitId));

    }

    @Override
    public VisitorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated against the parent without attaching, then given full-width, wrap-content
        // height params.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.unk_guest_adapter_layout, viewGroup, false);
        final WindowManager wm = (WindowManager) viewGroup.getContext().getSystemService(Context.WINDOW_SERVICE);
        final int widthLayout = wm.getDefaultDisplay().getWidth();
        final int heightLayout = wm.getDefaultDisplay().getHeight();
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        return new VisitorViewHolder(itemView);
    }
}
