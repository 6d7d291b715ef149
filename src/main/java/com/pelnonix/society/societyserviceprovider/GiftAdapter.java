/*
 * Binds a list of GiftData to rows of gift_adapter_layout in a RecyclerView, showing the
 * recipient, description, date and an image loaded with Glide. Glide uses a context captured in
 * onCreateViewHolder, so binding relies on a holder having been created first, as RecyclerView
 * does.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class GiftAdapter extends RecyclerView.Adapter<GiftAdapter.GiftViewHolder>  {

    private Context context = null;
    /**
     * Held by reference; changes to the caller's list show only after the adapter is notified.
     */
    List<GiftData> gifts;

    public static class GiftViewHolder extends RecyclerView.ViewHolder {


        TextView maidNameView;
        TextView dateTimeView;
        TextView descriptionView;
        ImageView giftImageView;

        GiftViewHolder(View itemView) {
            super(itemView);

            dateTimeView = (TextView)itemView.findViewById(R.id.date_time);
            maidNameView = (TextView)itemView.findViewById(R.id.maid_name);
            descriptionView = (TextView)itemView.findViewById(R.id.gift_description);
            giftImageView = (ImageView) itemView.findViewById(R.id.gift_image);
        }
    }

    GiftAdapter(List<GiftData> gifts){
        this.gifts = gifts;
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(GiftViewHolder holder, int position) {
        holder.maidNameView.setText("Given to: " + gifts.get(position).givenTo);
        holder.descriptionView.setText("Description: " + gifts.get(position).description);
        // Parses givenOn as a UTC time with a literal T, a fractional-second field and a literal
        // Z, then shows it in the device's locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            holder.dateTimeView.setText("Gift Given on: " + sdf.parse(gifts.get(position).givenOn).toLocaleString() + "\n");
        } catch (Exception e) {
            // An unparseable or null value is shown as the raw string.
            holder.dateTimeView.setText("Gift Given on: " + gifts.get(position).givenOn);
        }
        Glide.with(context).load(gifts.get(position).imageUrl).into(holder.giftImageView);

    }

    @Override
    public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Captured from the parent so onBindViewHolder has a context for Glide.
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gift_adapter_layout, parent, false);
        GiftViewHolder notificationViewHolder = new GiftViewHolder(v);
        return notificationViewHolder;
    }

}
