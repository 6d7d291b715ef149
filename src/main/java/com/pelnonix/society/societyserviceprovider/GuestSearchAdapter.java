/*
 * Supplies resident suggestions for an autocomplete dropdown. It sends the typed text and the
 * society id to a remote search endpoint and turns the JSON reply into GuestData rows. The
 * Filter's performFiltering calls findGuests, which resets the shared lists, starts an
 * AsyncHttpPost with this adapter as delegate and then spins until processFinish fills guests and
 * sets searchDone. publishResults then swaps the returned list into resultList, which getCount,
 * getItem and getView read.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuestSearchAdapter extends BaseAdapter implements Filterable, AsyncResponse {

    private static final int MAX_RESULTS = 10;
    private SpotsDialog progress;
    private Context mContext;
    private String m_society_id;
    ArrayList<GuestData> guests;
    ArrayList<GuestDataR> distinctGuests;
    private List<GuestData> resultList = new ArrayList<>();
    ProgressBar progressBar;
    /**
     * Written by processFinish and polled by the filtering thread; volatile makes the write
     * visible to that thread, so the wait loop in findGuests can end.
     */
    volatile Boolean searchDone=false;


    public GuestSearchAdapter(Context context, String m_society_id, ProgressBar progressBar) {
        mContext = context;
        this.m_society_id=m_society_id;
        this.progressBar=progressBar;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public GuestData getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.simple_dropdown_resident_details, parent, false);
        }
        TextView gw=(TextView) convertView.findViewById(R.id.text1);
        gw.setText(getItem(position).getResidentName());
        gw=(TextView) convertView.findViewById(R.id.text2);
        gw.setText(getItem(position).getResidentAddress());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint produces zero results, which publishResults treats as no
                // match.
                if (constraint != null) {
                    List<GuestData> gData = findGuests(mContext, constraint.toString(),progressBar);
                    filterResults.values = gData;
                    filterResults.count = gData.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With zero results the previous resultList is kept and the dropdown is only
                // invalidated, so the old suggestions stay as the data source.
                if (results != null && results.count > 0) {
                    resultList = (List<GuestData>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }};
        return filter; }

    /**
     * Returns the guests list that processFinish fills; an empty search string skips the request
     * and returns a fresh empty list.
     */
    private List<GuestData> findGuests(Context context, String sGuest, ProgressBar bar) {
        HashMap<String, String> params = new HashMap<>();
        searchDone=false;
        guests= new ArrayList<GuestData>();
        distinctGuests= new ArrayList<GuestDataR>();

        if(!sGuest.isEmpty()) {
            // performFiltering runs off the UI thread, so the visibility change is posted to the
            // view.
            bar.post(() -> bar.setVisibility(View.VISIBLE));
            params = new HashMap<>();
            String url = "https://api.example/" + "services/karyakarta/get_distinct_guest_details";
            // A bare ten-digit number gets the +91 prefix: "0123456789" becomes "+910123456789",
            // while "01234" or anything with a non-digit is sent unchanged.
            if (sGuest.length() == 10 && sGuest.matches("[0-9]+")) {
                sGuest = "+91" + sGuest;
            }
            params.put("substring", sGuest);
            params.put("society_id",m_society_id);
            AsyncHttpPost asyncHttpPost = new AsyncHttpPost(params);
            asyncHttpPost.delegate=this;
            // The call returns at once; the loop below blocks the filtering thread until
            // processFinish sets searchDone, so guests holds the parsed rows when it is returned.
            asyncHttpPost.execute(url);
            // wait until processFinish has filled the list
            while(!searchDone) Log.d("","");
        }

        return guests;
    }

    public ArrayList<GuestDataR> items_distinct() {
        return distinctGuests;
    }

    @Override
    public void processFinish(String response) {
        progressBar.setVisibility(View.GONE);
        if(response!=null) {
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArraygvp = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArraygvp.length(); i++) {
                        JSONObject jObject = jsonArraygvp.getJSONObject(i);
                        String uresident_email=jObject.getString("resident_email");
                        String uresident_name=jObject.getString("resident_name");
                        String uresident_mobile=jObject.getString("resident_mobile");
                        String uresident_address=jObject.getString("resident_address");
                        String uguest_mobile=jObject.getString("guest_mobile");
                        String uguest_vehicle=jObject.getString("guest_vehicle");
                        String uvisit_id=jObject.getString("visit_id");
                        // Every row gets the total row count, so a reply with three entries gives
                        // each GuestData a count of 3.
                        int suggestion_count=jsonArraygvp.length();
                        guests.add(new GuestData(uresident_email, uresident_name, uresident_mobile, uresident_address, uguest_mobile, uguest_vehicle, uvisit_id,suggestion_count));
                    }
                    if(jsonArraygvp.length()==0){
                        // An empty data array still yields one placeholder row with count 0, so
                        // the dropdown shows a "No Results Found" entry.
                        guests.add(new GuestData("No Results Found","No Results Found","No Results Found","Tap here to search again","No Results Found","No Results Found","No Results Found",0));

                    }

                } catch (Exception ex) {
                    // Any missing key or malformed JSON stops parsing here; rows added before the
                    // failure stay in guests.
                    Log.e("GuestAdapter", "Error occurred");
                }
            }
        }
        // Always release the waiting search, also when the request failed
        searchDone=true;
    }
}
