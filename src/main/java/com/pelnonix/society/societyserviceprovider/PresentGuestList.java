/*
 * Shows the guests passed in by the launching screen as a vertical list, or a "no data" layout
 * when there are none. onCreate reads the "incomingData" extra as JSON and turns each element of
 * its "data" array into a PresentGuestData added to guestlist. It also switches between the list
 * and the no-data layout. Only after parsing does it build the adapter over that same list and
 * attach it, so every parsed entry is present when the list is first drawn.
 */
package com.pelnonix.society.societyserviceprovider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresentGuestList extends AppCompatActivity {

    String incomingData = null;
    RelativeLayout noDataLayout = null;
    /**
     * Filled only while onCreate parses the intent data, then handed to the adapter as the same
     * list instance.
     */
    private List<PresentGuestData> guestlist = new ArrayList<>();
    private RecyclerView recyclerView;
    private PresentGuestAdapter mAdapter;

    /**
     * Hides the soft keyboard using the window token of the focused view; when nothing has focus,
     * a new View stands in so getWindowToken is never called on null.
     */
    public static void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView == null)
            currentFocusedView = new View(activity);
        imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_present_guest_list);

        CardView cardView = findViewById(R.id.card_guest_details);
        noDataLayout = findViewById(R.id.layout_nodatafound);


        recyclerView = findViewById(R.id.recycler_view);

        Intent intent = getIntent();

        intent.getStringExtra("society_id");
        intent.getStringExtra("society_name");
        incomingData = intent.getStringExtra("incomingData");

        // A missing extra skips parsing and goes to the else branch, which shows the no-data
        // layout.
        if (incomingData != null) {
            try {
                // Bad JSON or a missing "data" array throws JSONException into the catch below,
                // which hides the list.
                JSONObject jsonObj = new JSONObject(incomingData);
                JSONArray contacts = jsonObj.getJSONArray("data");

                // An empty array shows the no-data layout and adds nothing to guestlist.
                if (contacts.length()<=0) {
                    recyclerView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {

                        recyclerView.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.GONE);

                        hideKeyboard(PresentGuestList.this);

                        for (int i = 0; i < contacts.length(); i++) {
                            JSONObject contact = contacts.getJSONObject(i);

                            // These keys are required: a missing one throws JSONException, which
                            // stops the loop and leaves only earlier guests in guestlist.
                            String customer_name = contact.getString("customer_name");
                            String guest_mobile = contact.getString("guest_mobile");
                            String visit_id = contact.getString("visit_id");

                            // guest_type is optional; when the key is absent the exception is
                            // swallowed and "NA" is kept.
                            String guest_type = "NA";
                            try {
                                guest_type = contact.getString("guest_type");

                            } catch (Exception e) {

                            }

                            String guest_name = contact.getString("guest_name");
                            String vehicle_number = contact.getString("vehicle_number");

                            // entry_timestamp is optional; without it the entry time stays "-".
                            String login_time = "-";
                            try {
                                login_time = contact.getString("entry_timestamp");

                            } catch (Exception e) {

                            }

                            String customer_address = contact.getString("customer_address");
                            String contact_person_mobile = contact.getString("customer_mobile");
                            try {
                                contact.getString("guest_mobile");

                            } catch (Exception e) {

                            }
                            PresentGuestData presentGuestData = new PresentGuestData(guest_name, guest_mobile, login_time, vehicle_number, customer_name, customer_address, contact_person_mobile, guest_type, visit_id);

                            guestlist.add(presentGuestData);
                        }

                    recyclerView.setAdapter(mAdapter);
                }

            } catch (final JSONException e) {
                e.printStackTrace();
                // Looks up the same layout already held in noDataLayout and shows it while hiding
                // the list.
                RelativeLayout relativeLayout = findViewById(R.id.layout_nodatafound);

                relativeLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);

        }



        // Built after parsing, so for example three parsed guests give an adapter with three rows.
        mAdapter = new PresentGuestAdapter(guestlist);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // DividerItemDecoration resolves to a class in this package, since no import names it.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));

        recyclerView.setAdapter(mAdapter);

    }
}
