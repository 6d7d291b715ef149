/*
 * Binds a list of VendorData objects to RecyclerView rows inflated from vendor_list_row, one row
 * per list entry. Each row shows a display name; five recognised lowercase vendor keys also get a
 * capitalised label and their own drawable, while any other name is shown as given with the image
 * hidden. The adapter keeps the list reference passed to its constructor, and getItemCount and
 * onBindViewHolder both read that same list.
 */
package com.pelnonix.society.societyserviceprovider;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class VendorAdapter extends RecyclerView.Adapter<VendorAdapter.MyViewHolder> {

    private List<VendorData> VendorList;

    /**
     * Caches the name and image views once per inflated row so that binding does not search the
     * view tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView vendor_name;
        public ImageView vendor_image;
        public MyViewHolder(View view)
        {
            super(view);
            vendor_name = (TextView)view.findViewById(R.id.vendor_name);
            vendor_image = (ImageView)view.findViewById(R.id.vendor_image);
        }
    }
    public VendorAdapter(List<VendorData> Vendors)
    {
        this.VendorList = Vendors;
    }
    @NonNull
    @Override
    public VendorAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the row's layout parameters apply.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vendor_list_row,parent,false);
        return new VendorAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull VendorAdapter.MyViewHolder holder, int position) {
        VendorData data = VendorList.get(position);
        // Matching is exact and case-sensitive, so "Uber" or "uber " falls to the default branch;
        // equals is called on the name, so a null name throws here.
        if(data.getVendorName().equals("uber"))
        {
            holder.vendor_name.setText("Uber");
            // Each known branch sets VISIBLE again because a recycled holder may still be
            // INVISIBLE from an earlier unknown vendor.
            holder.vendor_image.setVisibility(View.VISIBLE);
            holder.vendor_image.setImageResource(R.drawable.uber);
        }
        else if(data.getVendorName().equals("ola"))
        {
            holder.vendor_name.setText("Ola");
            holder.vendor_image.setVisibility(View.VISIBLE);
            holder.vendor_image.setImageResource(R.drawable.ola);
        }
        else if(data.getVendorName().equals("zomato"))
        {
            holder.vendor_name.setText("Zomato");
            holder.vendor_image.setVisibility(View.VISIBLE);
            holder.vendor_image.setImageResource(R.drawable.zomato);
        }
        else if(data.getVendorName().equals("swiggy"))
        {
            holder.vendor_name.setText("Swiggy");
            holder.vendor_image.setVisibility(View.VISIBLE);
            holder.vendor_image.setImageResource(R.drawable.swiggy);
        }
        else if (data.getVendorName().equals("dominos"))
        {
            holder.vendor_name.setText("Dominos");
            holder.vendor_image.setVisibility(View.VISIBLE);
            holder.vendor_image.setImageResource(R.drawable.dominos);
        }
        else
        {
            holder.vendor_name.setText(data.getVendorName());
            // INVISIBLE keeps the image's space so unknown vendors' text lines up with the rest;
            // the old drawable stays set but hidden.
            holder.vendor_image.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        // An empty list yields zero rows.
        return VendorList.size();
    }
}
