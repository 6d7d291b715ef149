/*
 * Binds a list of VehicleData entries to RecyclerView rows, one row per entry, showing vehicle
 * number, association, resident and guest contacts, address, name and entry time. The adapter
 * keeps the list it was given rather than a copy, so changes to that list show up once the adapter
 * is notified.
 */
package com.pelnonix.society.societyserviceprovider;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class VehicleAdapter extends RecyclerView.Adapter<VehicleAdapter.MyViewHolder> {

    private List<VehicleData> VehicleList;

    /**
     * Looks up each row's views once at inflation, so binding only has to set text.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView vehicle_no_txtview;
        public TextView association_txtview;
        public TextView address_txtview;
        public TextView entered_on_txtview;
        public TextView guest_no_txtview;
        public TextView customer_no_txtview;
        public TextView resident_name_txtview;
        public CardView card_vehicle_submit_cardview;

        public MyViewHolder(View view) {
            super(view);
            vehicle_no_txtview = (TextView) view.findViewById(R.id.vehicle_number);
            association_txtview = (TextView) view.findViewById(R.id.association);
            address_txtview = (TextView) view.findViewById(R.id.address);
            entered_on_txtview = (TextView) view.findViewById(R.id.entered_on);
            guest_no_txtview = (TextView) view.findViewById(R.id.guest_mobile);
            customer_no_txtview = (TextView) view.findViewById(R.id.customer_mobile);
            entered_on_txtview = (TextView) view.findViewById(R.id.entered_on);
            card_vehicle_submit_cardview = (CardView) view.findViewById(R.id.card_vehicle_submit);
            resident_name_txtview = (TextView) view.findViewById(R.id.resident_name);
        }
    }

    public VehicleAdapter(List<VehicleData> VehicleList) {
        this.VehicleList = VehicleList;
    }

    /**
     * Inflates without attaching the view to its parent, because RecyclerView attaches it itself.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vehicle_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        VehicleData vehicle = VehicleList.get(position);
        String association, guest_mobile, address, customer_mobile, entered_on, vehicle_no;
        association = vehicle.getAssociation();
        guest_mobile = vehicle.getGuestNumber();
        address = vehicle.getResidentAddress();
        customer_mobile = vehicle.getResidentNumber();
        entered_on = vehicle.getTimeOfEntry();
        vehicle_no = vehicle.getVehicleNumber();
        String name = vehicle.getResidentName();

        holder.address_txtview.setText(address);
        holder.association_txtview.setText(association);
        holder.customer_no_txtview.setText(customer_mobile);
        holder.guest_no_txtview.setText(guest_mobile);
        // Numbers shorter than five characters get five asterisks in front, so "1234" shows as
        // "*****1234"; longer numbers are shown as they are.
        if(vehicle_no.length()<5)
            holder.vehicle_no_txtview.setText("*****"+vehicle_no);
        else
            holder.vehicle_no_txtview.setText(vehicle_no);

        // Parses the entry time as an ISO-style timestamp with a fractional-second field and a
        // literal Z, read in GMT, then renders it in the device's locale and time zone. If parsing
        // fails, the raw string is shown after the prefix.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            entered_on = inputFormat.parse(entered_on).toLocaleString();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.entered_on_txtview.setText("Entered At: "+entered_on);
        holder.resident_name_txtview.setText(name);

    }

    @Override
    public int getItemCount() {
        // One row per list entry; an empty list shows no rows.
        return VehicleList.size();
    }
}
