/*
 * RecyclerView adapter that shows one card per DashboardData entry, filling a title, an icon and a
 * second text taken from the entry's code. It keeps the list it was built with, so the row count
 * follows that list's current size, and changes to the list appear only after the adapter is
 * notified. New rows are inflated from a fixed layout and forced to span the full width of the
 * list.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MyDashBoardAdapter extends RecyclerView.Adapter<MyDashBoardAdapter.DashBoardDViewHolder>{

    /**
     * Finds the row's views once, so each bind only sets their contents; the card is looked up but
     * not kept.
     */
    public static class DashBoardDViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView descriptionText;
        ImageView thumbnail;

        DashBoardDViewHolder(View itemView) {
            super(itemView);
            CardView cv = (CardView)itemView.findViewById(R.id.cv3);
            titleText = (TextView)itemView.findViewById(R.id.explanation_text);
            thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail_photo);
            descriptionText = (TextView)itemView.findViewById(R.id.explanation_text2);

        }
    }

    List<DashboardData> dashboardItems;

    MyDashBoardAdapter(List<DashboardData> dashboardItems){
        this.dashboardItems = dashboardItems;
    }

    @Override
    public int getItemCount() {
        return dashboardItems.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(DashBoardDViewHolder holder, int position) {
        holder.titleText.setText(dashboardItems.get(position).title);
        // iconResId must be a drawable resource id; the image is set again on every bind of a
        // recycled row.
        holder.thumbnail.setImageResource(dashboardItems.get(position).iconResId);
        holder.descriptionText.setText(dashboardItems.get(position).code);
    }

    @Override
    public DashBoardDViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = null;
        {
            // Inflating against the parent without attaching gives the parent's layout rules; the
            // params set below then make each row full width and as tall as its content.
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard_adapter_layout, viewGroup, false);

            final WindowManager wm =(WindowManager) viewGroup.getContext().getSystemService(Context.WINDOW_SERVICE);
            final int widthLayout = wm.getDefaultDisplay().getWidth();
            final int heightLayout = wm.getDefaultDisplay().getHeight();

                itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        }
        return new DashBoardDViewHolder(itemView);
    }
}
