/*
 * Fetches resident suggestions for a society from a web endpoint and serves them as a Filterable
 * list for a dropdown. The filter's performFiltering calls findResidents, which posts the typed
 * text and society id through AsyncHttpPost with this adapter as delegate. It then loops until
 * processFinish has parsed the JSON "data" array into residentResults and set searchDone.
 * publishResults then swaps that list into resultList, and getView renders each entry as a name
 * and address row.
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An adapter that fetches resident suggestions for a society from the
 * web service and shows them in a dropdown.
 */
public class ResidentSearchAdapter extends BaseAdapter implements Filterable, AsyncResponse {

    private static final int MAX_RESULTS = 10;
    private Context mContext;
    private String m_society_id;
    private List<ResidentData> resultList = new ArrayList<>();
    /**
     * Holds the results of the current search only: findResidents replaces it, and processFinish
     * appends to it.
     */
    ArrayList<ResidentData> residentResults;
    /**
     * Handshake flag written by processFinish and read by the waiting loop; volatile makes that
     * write visible to the looping thread.
     */
    volatile Boolean searchDone = false;
    ProgressBar loadingBar;
    private SpotsDialog progress;
    public ResidentSearchAdapter(Context context, String society_id, ProgressBar progressBar) {
        mContext = context;
        m_society_id = society_id;
        loadingBar = progressBar;
    }

    private List<ResidentData> findResidents(Context context, String input, ProgressBar loadingBar) {
        // Reset before the request starts so the loop waits for this request's callback, not an
        // earlier one.
        searchDone = false;
        // A fresh list means empty input returns an empty result without any network call.
        residentResults = new ArrayList<ResidentData>();
        if (!input.isEmpty()) {
            // Filtering runs on a worker thread, so the visibility change is posted to the view's
            // thread.
            loadingBar.post(() -> loadingBar.setVisibility(View.VISIBLE));
            HashMap<String, String> postParams = new HashMap<String, String>();
            String lookUpURL = "https://api.example/" + "services/karyakarta/get_distinct_address_residents";
            // A 10-digit number is treated as an Indian mobile number
            if(input.length() == 10 && input.matches("[0-9]+"))
                input = "+91"+input;
            // For example, "9876543210" is sent as "+919876543210", while "98765" or an 11-digit
            // string is sent unchanged.
            postParams.put("substring", input);
            postParams.put("society_id", m_society_id);
            AsyncHttpPost task = new AsyncHttpPost(postParams);
            // The delegate must be set before execute so the response reaches processFinish.
            task.delegate = this;
            task.execute(new String[] { lookUpURL });
            // Block the filtering thread until processFinish delivers the response
            while(!searchDone){
                Log.d("","");
            }
        }
        return residentResults;
    }

    @Override
    public int getCount() {
        // Reflects the last published list, not a search still in progress.
        return resultList.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves the results at count 0, which publishResults treats as
                // no data.
                if (constraint != null) {
                    List<ResidentData> residents = findResidents(mContext, constraint.toString(), loadingBar);

                    // Assign the data to the FilterResults
                    filterResults.values = residents;
                    filterResults.count = residents.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Count is 0 only for empty or null input or a failed request, since an empty
                // reply yields a placeholder row; the old resultList is then kept but invalidated.
                if (results != null && results.count > 0) {
                    resultList = (List<ResidentData>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    @Override
    public ResidentData getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses a recycled row when one is given and inflates a new one only otherwise.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.simple_dropdown_resident_details, parent, false);
        }
        ((TextView) view.findViewById(R.id.text1)).setText(getItem(position).getResidentName());
        ((TextView) view.findViewById(R.id.text2)).setText(getItem(position).getResidentAddress());
        return view;
    }


    @Override
    public void processFinish(String result){
        loadingBar.setVisibility(View.GONE);
        if(result != null) {
            JSONObject jsonRootObject;
            try {
                jsonRootObject = new JSONObject(result);
                // A missing key throws into the catch below, and rows added before the failure
                // stay in the list.
                JSONArray jsonArray = jsonRootObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String resEmail = jsonObject.getString("resident_email");
                    String resName = jsonObject.getString("resident_name");
                    String resPhone = jsonObject.getString("resident_mobile");
                    String resAddress = jsonObject.getString("resident_address");
                    String landlineNo = jsonObject.getString("landline_no");
                    String contactMode = jsonObject.getString("preferred_contact_mode");
                    residentResults.add(new ResidentData(resEmail, resName, resPhone, resAddress, landlineNo, contactMode));
                }
                // The placeholder row keeps the dropdown open with a message instead of showing
                // nothing.
                if(jsonArray.length() == 0){
                    residentResults.add(new ResidentData("No Results Found" , "No Results Found" , "No Results Found"
                            ,"Tap here to search again", "No Results Found", "No Results Found"));
                }
            } catch (Exception e) {
                // On a null result or a parse error, residentResults keeps only the rows parsed so
                // far, and the search still ends below.
                Log.e("NewDashBoard","Error occurred");
            }
        }
        // Always release the waiting search, also when the request failed
        searchDone = true;
    }
}
