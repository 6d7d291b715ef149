/*
 * Binds a list of PresentGuestData to rows of present_guest_adapter_layout. onCreateViewHolder
 * inflates a row and caches its nine TextViews, and onBindViewHolder copies the guest at each
 * position into them. The list is held by reference, so whoever changes it must call the adapter's
 * notify methods for the rows to update.
 */
package com.pelnonix.society.societyserviceprovider;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * One row per guest still inside: guest, type, vehicle, entry time and the resident visited.
 */
public class PresentGuestAdapter extends RecyclerView.Adapter<PresentGuestAdapter.GuestViewHolder>{

    /**
     * Looks each field view up once per row, so binding a recycled row needs no findViewById.
     */
    public static class GuestViewHolder extends RecyclerView.ViewHolder {
        TextView guestName;
        TextView guestMobile;
        TextView guestType;
        TextView vehicleNumber;
        TextView loginTime;
        TextView residentName;
        TextView residentAddress;
        TextView residentMobile;
        TextView visitId;

        GuestViewHolder(View itemView) {
            super(itemView);
            guestName = (TextView)itemView.findViewById(R.id.guest_name);
            guestMobile = (TextView)itemView.findViewById(R.id.guest_mobile);
            guestType = (TextView)itemView.findViewById(R.id.guest_type);
            vehicleNumber = (TextView)itemView.findViewById(R.id.guest_vehicle);
            loginTime = (TextView)itemView.findViewById(R.id.entry_time);
            residentName = (TextView)itemView.findViewById(R.id.resident_name);
            residentAddress = (TextView)itemView.findViewById(R.id.resident_address);
            residentMobile = (TextView)itemView.findViewById(R.id.resident_mobile);
            visitId = (TextView)itemView.findViewById(R.id.visit_id);
        }
    }

    /**
     * The same list object the caller passed, not a copy; its size is the row count.
     */
    List<PresentGuestData> guests;

    PresentGuestAdapter(List<PresentGuestData> guests){
        this.guests = guests;
    }

    @Override
    public int getItemCount() {
        return guests.size();
    }

    @Override
    public void onBindViewHolder(GuestViewHolder holder, int position) {
        PresentGuestData guest = guests.get(position);
        holder.guestName.setText(guest.guestName);
        holder.guestMobile.setText(guest.guestMobile);
        holder.guestType.setText(guest.guestType);
        holder.vehicleNumber.setText(guest.vehicleNumber);
        holder.loginTime.setText(guest.loginTime);
        // The resident columns come from the guest's customer and contact person fields.
        holder.residentName.setText(guest.customerName);
        holder.residentAddress.setText(guest.customerAddress);
        holder.residentMobile.setText(guest.contactPersonMobile);
        // Every field is set on each bind, so a recycled row keeps no text from the guest it
        // showed before.
        holder.visitId.setText(guest.visitId);
    }

    @Override
    public GuestViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches rows itself; passing the parent
        // still lets the layout's params resolve.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.present_guest_adapter_layout, viewGroup, false);
        // Forces full width and content height, whatever the row layout declares.
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new GuestViewHolder(itemView);
    }
}
