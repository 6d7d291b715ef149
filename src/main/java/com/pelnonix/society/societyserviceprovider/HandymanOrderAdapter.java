/*
 * Binds a list of handyman orders to RecyclerView cards, choosing visibility, colours and button
 * text from each order's status and building a readable timeline from its JSON history.
 * onCreateViewHolder inflates order_list_row, and MyViewHolder looks up every child view once.
 * onBindViewHolder then fills those views for the order at the given position. The list passed to
 * the constructor is held by reference and read on every bind and count.
 */
package com.pelnonix.society.societyserviceprovider;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandymanOrderAdapter extends RecyclerView.Adapter<HandymanOrderAdapter.MyViewHolder> {
    private List<HandymanOrderData> HandymanOrderList;

    /**
     * Caches every child view of one order card so binding does no repeated lookups; each id must
     * exist in order_list_row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView customer_name;
        public TextView customer_address;
        public TextView servicetype;
        public TextView servicetype2;
        public TextView is_working;
        public TextView start_sym;
        public TextView servicetype3;
        public TextView customer_mobile;
        public TextView order_id;
        public TextView society_id;
        public TextView customer_email;
        public TextView serviceman_id;
        public TextView serviceman_name;
        public TextView order_status;
        public TextView text_button;
        public LinearLayout llout_picked;
        public LinearLayout pending_linear_layout;
        public RelativeLayout button_layout;
        public RelativeLayout single_card;
        public TextView order_decription;

        public MyViewHolder(View view) {
            super(view);
            customer_name = (TextView) view.findViewById(R.id.customer_name);
            customer_address = (TextView) view.findViewById(R.id.customer_address);
            servicetype = (TextView) view.findViewById(R.id.servicetype);
            servicetype2 = (TextView) view.findViewById(R.id.servicetype2);
            is_working = (TextView) view.findViewById(R.id.is_working);
            start_sym = (TextView) view.findViewById(R.id.start_sym);
            servicetype3 = (TextView) view.findViewById(R.id.servicetype3);
            customer_mobile = (TextView) view.findViewById(R.id.customer_mobile);
            order_id = (TextView) view.findViewById(R.id.order_id);
            society_id = (TextView) view.findViewById(R.id.society_id);
            customer_email = (TextView) view.findViewById(R.id.customer_email);
            serviceman_id = (TextView) view.findViewById(R.id.serviceman_id);
            serviceman_name = (TextView) view.findViewById(R.id.serviceman_name);
            order_status = (TextView) view.findViewById(R.id.order_status);
            text_button=(TextView) view.findViewById(R.id.text_button);
            llout_picked=(LinearLayout) view.findViewById(R.id.serviceman_linear_layout);
            pending_linear_layout=(LinearLayout) view.findViewById(R.id.pending_linear_layout);
            button_layout=(RelativeLayout) view.findViewById(R.id.button_layout);
            single_card=(RelativeLayout) view.findViewById(R.id.single_card);
            order_decription=(TextView) view.findViewById(R.id.order_decription);
        }
    }


    public HandymanOrderAdapter(List<HandymanOrderData> HandymanOrderList) {
        this.HandymanOrderList = HandymanOrderList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.order_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        HandymanOrderData handymanOrderData = HandymanOrderList.get(position);
        String order_status=handymanOrderData.getOrderStatus();
        // Pending orders hide the serviceman section and show the pending section with a red
        // "Assign Now" button on a white card.
        if(order_status.equals("pending")) {
            holder.llout_picked.setVisibility(View.GONE);
            holder.button_layout.setVisibility(View.VISIBLE);
            holder.pending_linear_layout.setVisibility(View.VISIBLE);
            // Colours are fetched through the AppController instance's resources on each bind.
            holder.button_layout.setBackgroundColor(AppController.getInstance().getResources().getColor(R.color.red_700));
            holder.single_card.setBackgroundColor(AppController.getInstance().getResources().getColor(R.color.white));
            holder.servicetype3.setText(handymanOrderData.getServicetype());
            holder.text_button.setText(" Assign Now ");
        }
        else if(order_status.equals("picked")) {
            holder.llout_picked.setVisibility(View.VISIBLE);
            holder.button_layout.setVisibility(View.VISIBLE);
            holder.pending_linear_layout.setVisibility(View.GONE);
            holder.serviceman_id.setText(handymanOrderData.getServiceManId());
            holder.servicetype2.setText(handymanOrderData.getServicetype());
            holder.single_card.setBackgroundColor(AppController.getInstance().getResources().getColor(R.color.green_50));
            holder.serviceman_name.setText(handymanOrderData.getServiceManName());
            holder.button_layout.setBackgroundColor(AppController.getInstance().getResources().getColor(R.color.green_700));
            holder.order_decription.setVisibility(View.GONE);
            holder.servicetype2.setText(handymanOrderData.getServicetype());
            holder.servicetype2.setTextColor(AppController.getInstance().getResources().getColor(R.color.green_900));
            holder.start_sym.setTextColor(AppController.getInstance().getResources().getColor(R.color.green_900));
            holder.serviceman_name.setText(handymanOrderData.getServiceManName());
            holder.serviceman_name.setTextColor(AppController.getInstance().getResources().getColor(R.color.green_900));
            holder.is_working.setText("] is working");
            holder.is_working.setTextColor(AppController.getInstance().getResources().getColor(R.color.green_900));
            holder.single_card.setBackgroundColor(AppController.getInstance().getResources().getColor(R.color.green_100));
            holder.button_layout.setBackgroundColor(AppController.getInstance().getResources().getColor(R.color.green_900));
            holder.text_button.setText(" Update Status ");
        }
        else if(order_status.equals("temporarily_parked")) {
            holder.llout_picked.setVisibility(View.VISIBLE);
            holder.button_layout.setVisibility(View.VISIBLE);
            holder.pending_linear_layout.setVisibility(View.GONE);
            holder.serviceman_id.setText(handymanOrderData.getServiceManId());
            holder.servicetype2.setText(handymanOrderData.getServicetype());
            holder.servicetype2.setTextColor(AppController.getInstance().getResources().getColor(R.color.yellow_900));
            holder.start_sym.setTextColor(AppController.getInstance().getResources().getColor(R.color.yellow_900));
            holder.serviceman_name.setText(handymanOrderData.getServiceManName());
            holder.serviceman_name.setTextColor(AppController.getInstance().getResources().getColor(R.color.yellow_900));
            holder.is_working.setText("] has parked");
            holder.is_working.setTextColor(AppController.getInstance().getResources().getColor(R.color.yellow_900));
            holder.single_card.setBackgroundColor(AppController.getInstance().getResources().getColor(R.color.yellow_100));
            holder.button_layout.setBackgroundColor(AppController.getInstance().getResources().getColor(R.color.yellow_900));
            holder.text_button.setText(" Update Status");
            holder.order_decription.setVisibility(View.GONE);
        }
        else {
            holder.button_layout.setVisibility(View.VISIBLE);
            holder.pending_linear_layout.setVisibility(View.GONE);
            holder.order_decription.setVisibility(View.GONE);
            holder.llout_picked.setVisibility(View.GONE);
            holder.single_card.setBackgroundColor(AppController.getInstance().getResources().getColor(R.color.grey_200));
            holder.button_layout.setBackgroundColor(AppController.getInstance().getResources().getColor(R.color.grey_600));
            if(order_status.equals("customer_not_available"))
                holder.text_button.setText("Cust. Not Avbl.");
            else if(order_status.equals("cancelled_by_customer"))
                holder.text_button.setText("Cust. Cancelled");
            else if(order_status.equals("complete"))
                holder.text_button.setText("Completed");
            else if(order_status.equals("temporarily_parked"))
                holder.text_button.setText("Temporarily Parked");
        }
        // These fields are set the same way for every status.
        holder.customer_name.setText(handymanOrderData.getCustomername());
        holder.customer_address.setText(handymanOrderData.getCustomeraddress());
        holder.servicetype.setText(handymanOrderData.getServicetype());
        holder.customer_mobile.setText(handymanOrderData.getCustomermobile());
        holder.order_id.setText(handymanOrderData.getOrderId());
        holder.society_id.setText(handymanOrderData.getSocietyId());
        holder.customer_email.setText(handymanOrderData.getCustomeremail());
        holder.order_status.setText(handymanOrderData.getOrderStatus());
        // fullComment collects one block per timeline entry in array order; a null timeline leaves
        // it empty.
        String fullComment="";
        if(handymanOrderData.getTimeLineData()!=null) {
            JSONArray jsonArray = handymanOrderData.getTimeLineData();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String tStatus=jsonObject.getString("status");
                    String tTime=jsonObject.getString("time");
                    String tComDesc="";
                    // A missing comment key throws; the exception is caught here so the entry is
                    // shown without comments.
                    try{
                        tComDesc=jsonObject.getString("comment_on_status_change");
                    }catch(Exception e){
                        // the comment is optional
                    }
                    // Known status keys become readable labels, with the comment appended when
                    // non-empty; any other key is shown as is. For "picked" with comment "x" the
                    // label is "Assigned [with comments: x] ".
                    switch (tStatus){
                        case "order_initiate":
                            tStatus="Order initiated";
                            if(!tComDesc.equals(""))
                                tStatus="Order initiated [with description: "+tComDesc+"] ";
                            break;
                        case "picked":
                            tStatus="Assigned";
                            if(!tComDesc.equals(""))
                                tStatus="Assigned [with comments: "+tComDesc+"] ";
                            break;
                        case "temporarily_parked":
                            tStatus="Temporarily parked";
                            if(!tComDesc.equals(""))
                                tStatus="Temporarily parked [comments: "+tComDesc+"] ";
                            break;
                        case "order_unprocessed":
                            tStatus="Unprocessed - customer not avbl";
                            break;
                        default:
                            break;
                    }
                    // Times are parsed as GMT in this pattern with a literal Z, then shown through
                    // toLocaleString in the device's default zone with a trailing newline; if
                    // parsing fails the raw string is kept without that newline.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
                    TimeZone tz = TimeZone.getTimeZone("GMT");
                    df.setTimeZone(tz);
                    try {
                        Date tDate = df.parse(tTime);
                        tTime = tDate.toLocaleString() + "\n";
                    }catch (Exception E){
                        E.printStackTrace();
                    }
                    // An unprocessed entry additionally gets a "To be reattempted soon...." line
                    // after it.
                    if(tStatus.contains("Unprocessed - customer not avbl")) {
                        fullComment = fullComment + "\n" + tStatus + " at " + tTime + "\n";
                        fullComment = fullComment+"\nTo be reattempted soon....\n";
                    }
                    else
                        fullComment = fullComment + "\n" + tStatus + " at " + tTime + "\n";
                } catch (JSONException e) {
                    // A missing status or time key skips only that entry; the loop continues with
                    // the next one.
                    e.printStackTrace();
                }
            }
        }
        // The timeline is shown for every status, overriding the visibility set in the branches
        // above.
        holder.order_decription.setVisibility(View.VISIBLE);
        // The text starts with two blank lines and "Timeline:"; with no entries only that header
        // shows.
        holder.order_decription.setText("\n\nTimeline:\n  "+fullComment);
    }

    @Override
    public int getItemCount() {
        // The count follows the held list directly.
        return HandymanOrderList.size();
    }
}
