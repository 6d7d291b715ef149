/*
 * Shows service orders in a RecyclerView and forwards taps on four action areas of each row to a
 * listener supplied by the caller. Each MyViewHolder finds its customer and order TextViews and
 * the notify, recall, mark-as-complete and direction layouts once per row view. It wires each
 * layout's click to the matching CovidAdapterListener method, passing the row's current adapter
 * position. onBindViewHolder only fills in text, and the click handlers read the listener field at
 * tap time, so replacing onClickListener affects rows already on screen.
 */
package com.pelnonix.society.societyserviceprovider;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CovidOrderAdapter extends RecyclerView.Adapter<CovidOrderAdapter.MyViewHolder> {

    /**
     * Held by reference, with no copy. getItemCount and onBindViewHolder read it directly, so any
     * change to it must be followed by a notify call.
     */
    private List<CovidOrderData> CovidOrderList;
    /**
     * Every holder's click handler reads this field when a tap happens. A null value throws a
     * NullPointerException on the first tap.
     */
    public CovidAdapterListener onClickListener;

    /**
     * Each callback receives the tapped view and the result of getAdapterPosition. That result is
     * RecyclerView.NO_POSITION (-1) while the row is being removed or awaits layout, so
     * implementers must check it before indexing the order list.
     */
    public interface CovidAdapterListener {
        void notifyLayoutOnClick(View v, int position);

        void showDirectionLayoutOnClick(View v, int position);

        void completeLayoutOnClick(View v, int position);

        void recallLayoutOnClick(View v, int position);
    }

    /**
     * This is a non-static inner class so that its click handlers can reach the adapter's
     * onClickListener field.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView customer_name, customer_address, customer_mobile, customer_email, order_description, order_date;
        LinearLayout direction_layout, notifyLayout, recallLayout, markAsCompleteLayout;

        public MyViewHolder(View view) {
            super(view);
            customer_name = (TextView) view.findViewById(R.id.customer_name);
            customer_address = (TextView) view.findViewById(R.id.customer_address);
            customer_mobile = (TextView) view.findViewById(R.id.customer_mobile);
            customer_email = (TextView) view.findViewById(R.id.customer_email);
            order_description = (TextView) view.findViewById(R.id.order_description);
            order_date = (TextView) view.findViewById(R.id.order_date);

            notifyLayout = (LinearLayout) view.findViewById(R.id.notify_layout);
            recallLayout = (LinearLayout) view.findViewById(R.id.recall_layout);
            markAsCompleteLayout = (LinearLayout) view.findViewById(R.id.mark_as_complete_layout);


            // The position is looked up when the tap happens rather than captured at bind time. It
            // therefore stays correct after items are inserted or removed above this row.
            notifyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.notifyLayoutOnClick(v,getAdapterPosition());

                }
            });


            recallLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.recallLayoutOnClick(v,getAdapterPosition());
                }
            });

            markAsCompleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.completeLayoutOnClick(v,getAdapterPosition());
                }
            });


            //direction layout-----------------------------------------------------------------------------
            direction_layout = (LinearLayout) view.findViewById(R.id.direction_layout);
            direction_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.showDirectionLayoutOnClick(v,getAdapterPosition());
                }
            });

        }
    }

    /**
     * The listener can also be replaced later through the public field.
     */
    public CovidOrderAdapter(List<CovidOrderData> CovidOrderList, CovidAdapterListener listener) {
        this.CovidOrderList = CovidOrderList;
        this.onClickListener = listener;
    }

    @Override
    @NotNull
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row layout params sized for parent,
        // while RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.covid_order_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        CovidOrderData service = CovidOrderList.get(position);
        // A customer name of "NA" is shown as blank, while the other fields are shown as given.
        // equals is called on the returned name, so a null name throws here.
        holder.customer_name.setText(service.getCustomername().equals("NA") ? "" : service.getCustomername());
        holder.customer_address.setText(service.getCustomeraddress());
        holder.customer_mobile.setText(service.getCustomermobile());
        holder.customer_email.setText(service.getCustomeremail());
        holder.order_description.setText(service.getOrderDescription());
        holder.order_date.setText(service.getOrderDate());
    }

    @Override
    public int getItemCount() {
        return CovidOrderList.size();
    }
}
