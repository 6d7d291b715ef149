/*
 * Displays a list of CovidSummaryData entries in a RecyclerView, one row per entry showing an item
 * name and a quantity. onCreateViewHolder inflates list_covid, ViewHolder finds the two TextViews
 * once per row view, and onBindViewHolder copies the entry at a position into them.
 */
package com.pelnonix.society.societyserviceprovider;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CovidListAdapter extends RecyclerView.Adapter<CovidListAdapter.ViewHolder> {
    /**
     * The caller's list is stored by reference, so later changes to it appear only after the
     * adapter is notified.
     */
    private List<CovidSummaryData> listdata;

    public CovidListAdapter(List<CovidSummaryData> listdata) {
        this.listdata = listdata;
    }

    @Override
    public int getItemCount() {
        return listdata.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final CovidSummaryData myListData = listdata.get(position);
        holder.itemname.setText(myListData.getItemName());
        // Appending "" turns the quantity into a String, so the CharSequence overload of setText
        // is used.
        holder.quantity.setText(myListData.getQuantity() + "");

    }

    @NonNull
    @Override
    public CovidListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_covid, parent, false);
        CovidListAdapter.ViewHolder viewHolder = new CovidListAdapter.ViewHolder(listItem);
        return viewHolder;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView itemname, quantity;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemname = (TextView) itemView.findViewById(R.id.item_name);
            this.quantity = (TextView) itemView.findViewById(R.id.quantity);
        }
    }
}
