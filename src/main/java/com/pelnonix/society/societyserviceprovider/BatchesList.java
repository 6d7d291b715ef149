package com.pelnonix.society.societyserviceprovider;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row per entry in the "data" array of the "incomingJSON" extra. Tapping a row opens
 * NotifySubscribers with that row's slot id.
 */
public class BatchesList extends ListActivity {

    ArrayList<HashMap<String, String>> batchEntries;
    JSONArray slotsJson = null;
    JSONArray scheduleJson = null;
    String societyId = null;
    String societyName = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batches_list);

        Boolean permissionDenied = false;
        Intent intent = getIntent();
        String jsonAsString = intent.getStringExtra("incomingJSON");
        intent.getStringExtra("role");
        societyName = intent.getStringExtra("society_name");
        societyId = intent.getStringExtra("society_id");

        //set the society name as TextView's text
        TextView desc = (TextView) findViewById(R.id.info_text_desc);
        // A missing "society_name" extra makes this read "null batches".
        desc.setText(societyName+" batches");


        batchEntries = new ArrayList<HashMap<String, String>>();

        // With no JSON extra the list stays empty, but permissionDenied stays false, so an empty
        // adapter and the click listener are still attached.
        if (jsonAsString != null) {

            // On a JSONException, rows added before the failing slot are kept and still shown, and
            // the later slots are dropped.
            try {
                JSONObject response = new JSONObject(jsonAsString);
                slotsJson = response.getJSONArray("data");

                // An empty "data" array sets permissionDenied, so no adapter or click listener is
                // set and only the header text appears.
                int slotCount = slotsJson.length();

                //if slot count is less than 1, set permission to denied
                if(slotCount<1){
                    permissionDenied = true;
                }

                //display slots in the list view of the activity
                for (int i = 0; i < slotsJson.length(); i++) {
                    JSONObject slotJsonObject = slotsJson.getJSONObject(i);
                    String id_slot = slotJsonObject.getString("slotid");

                    //get the schedule of each batch
                    scheduleJson = slotJsonObject.getJSONArray("schedule");


                    //build the schedule text of each slot
                    String scheduleDisp = "";
                    for (int j = 0; j < scheduleJson.length(); j++) {
                        JSONObject scheduleJsonObject = scheduleJson.getJSONObject(j);
                        String dayRaw = scheduleJsonObject.getString("day");
                        String dateRaw = scheduleJsonObject.getString("time");
                        String durationRaw = scheduleJsonObject.getString("duration");

                        // Example: day "Mon", time "07:00", duration "1" gives " Day: [Mon] Start
                        // time: [07:00 hrs IST] Duration: [1 hrs ]". Each entry ends in "\n", and
                        // an empty schedule leaves the text "".
                        String displayDay = " Day: " + "[" + dayRaw + "]" + " Start time: " + "[" + dateRaw + " hrs IST]" + " Duration:" + " [" + durationRaw + " hrs ]";
                        scheduleDisp = scheduleDisp + displayDay + "\n";
                    }
                    // creating new HashMap
                    HashMap<String, String> map = new HashMap<String, String>();

                    // adding each child node to HashMap key => value
                    map.put("slot", scheduleDisp);
                    // This is the 1-based position in "data", not the slotid. The third slot shows
                    // "Batch No: 3".
                    map.put("batch_no", "Batch No: "+Integer.toString(i+1));
                    map.put("slot_id", id_slot);

                    // adding HashList to ArrayList
                    batchEntries.add(map);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }

        if (!permissionDenied) {
            // The key and view id arrays pair by index, so each key must match a key put into the
            // maps above.
            ListAdapter adapter = new SimpleAdapter(this, batchEntries,
                    R.layout.list_batches, new String[]{"slot", "batch_no", "slot_id"}, new int[]{
                    R.id.slot, R.id.batch_no, R.id.slotid});

            setListAdapter(adapter);

            // selecting single ListView item
            ListView lv = getListView();

            // Launching new screen on Selecting Single ListItem
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // getting values from selected ListItem
                    String slot_id = (String) ((HashMap) parent.getItemAtPosition(position)).get("slot_id");

                    // Starting new intent
                    Intent in = new Intent(BatchesList.this,
                            NotifySubscribers.class);

                    // sending slot and society to next activity
                    in.putExtra("slotid", slot_id);
                    // Both values are passed on unchanged from the incoming intent and are null if
                    // the caller left them out.
                    in.putExtra("society_name", societyName);
                    in.putExtra("society_id", societyId);
                    // starting new activity
                    startActivity(in);

                }
            });
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_orders, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
