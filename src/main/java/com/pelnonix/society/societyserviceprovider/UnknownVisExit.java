/*
 * Records the exit of an unknown visitor found by searching for the resident they visited. The
 * autocomplete field is fed by GuestSearchAdapter for the society_id extra. Picking a suggestion
 * locks the field, fills a RecyclerView with VisitorData built from the adapter's items, and shows
 * the exit form. Tapping a row posts that row's visit, guest and resident details with the scan
 * location to the exit endpoint. processFinish then closes the screen with a "Done" toast,
 * whatever the reply.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UnknownVisExit extends AppCompatActivity implements AsyncResponse {
    /**
     * Created when a guest row is tapped and dismissed in processFinish.
     */
    private SpotsDialog progress;
    String residentAddress;
    String residentMobile;
    DelayAutoCompleteTextView residentSearch = null;
    ProgressBar loadingIndicator = null;
    LinearLayout exitForm = null;
    Button nextButton = null;
    String scanLocation = null;
    /**
     * Rebuilt from scratch on each pick in the search field and handed to a new
     * MyGuestListAdapter.
     */
    private List<VisitorData> feedsList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unknown_vis_exit);
        Intent intent = getIntent();
        final String socId = intent.getStringExtra("society_id");
        String visitorMobileSearch = intent.getStringExtra("visitor_mobile");
        String societyName = intent.getStringExtra("society_name");
        String guestType = intent.getStringExtra("guest_type"); // may be null
        scanLocation = intent.getStringExtra("location");
        nextButton = (Button) findViewById(R.id.btn_next);
        residentSearch = (DelayAutoCompleteTextView) findViewById(R.id.resident_details);
        loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);
        exitForm = (LinearLayout) findViewById(R.id.linearlayout_form_exit);
        loadingIndicator.setVisibility(View.GONE);
        // Suggestions are requested after a single typed character.
        residentSearch.setThreshold(1);
        residentSearch.setAdapter(new GuestSearchAdapter(UnknownVisExit.this, socId, loadingIndicator));
        residentSearch.setLoadingIndicator(
                (ProgressBar) findViewById(R.id.pb_loading_indicator));
        nextButton.setVisibility(View.GONE);
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        residentSearch.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adpaterView, View view, int position, long id) {
                        GuestData guestData = (GuestData) adpaterView.getItemAtPosition(position);
                        // The adapter marks an empty search with an item whose resident email
                        // reads "No Results Found". That case clears and re-enables the field and
                        // hides the form instead of building a list.
                        if (guestData.getResidentEmail().equals("No Results Found")) {
                            // No data received
                            loadingIndicator.setVisibility(View.GONE);
                            residentSearch.setText("");
                            residentSearch.setEnabled(true);
                            exitForm.setVisibility(View.GONE); // Hide exit form
                            nextButton.setVisibility(View.GONE); // Hide next button
                        } else {
                            loadingIndicator.setVisibility(View.GONE);
                            residentSearch.setText("Guest of " + guestData.getResidentName() + ", " + guestData
                                    .getResidentAddress());
                            exitForm.setVisibility(View.VISIBLE); // show
                            // Locked after a real pick; only the no-results branch above
                            // re-enables the field on this screen.
                            residentSearch.setEnabled(false); // disable the change
                            residentAddress = guestData.getResidentAddress();
                            residentMobile = guestData.getResidentMobile();
                            nextButton.setVisibility(View.GONE); // keep next button hidden
                            rv.setHasFixedSize(true);
                            LinearLayoutManager llm = new LinearLayoutManager(UnknownVisExit.this);
                            rv.setLayoutManager(llm);
                            feedsList = new ArrayList<>();
                            try {
                                // Reads adapter positions 0 to getGuestCount()-1, not positions
                                // around the picked one; e.g. a count of 3 adds the first three
                                // suggestions. Any exception ends the loop quietly, keeping the
                                // items added so far.
                                for (int i = 0; i < guestData.getGuestCount(); i++) {
                                    GuestData currentGuestData = (GuestData) adpaterView.getItemAtPosition(i);
                                    VisitorData visitorData = new VisitorData(currentGuestData.getVisitId(),
                                            currentGuestData.getResidentName(), currentGuestData.getResidentEmail(),
                                            currentGuestData.getResidentMobile(), currentGuestData.getResidentAddress(),
                                            currentGuestData.getGuestMobile(), currentGuestData.getGuestVehicle(),
                                            socId);
                                    feedsList.add(visitorData);
                                }
                            } catch (Exception ex) {
                            }
                            MyGuestListAdapter rvAdapter = new MyGuestListAdapter(feedsList);
                            rv.setAdapter(rvAdapter);
                            // A row tap sends the exit for that row only; the list and listener
                            // are set up again on each pick in the search field.
                            rv.addOnItemTouchListener(new RecyclerItemClickListener(UnknownVisExit.this, new
                                    RecyclerItemClickListener.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    // Record the exit of the selected guest
                                    TextView tvVisId = (TextView) view.findViewById(R.id.visit_id);
                                    TextView tvResidentName = (TextView) view.findViewById(R.id.resident_name);
                                    TextView tvResidentAddress = (TextView) view.findViewById(R.id.resident_address);
                                    TextView tvGuestVehicle = (TextView) view.findViewById(R.id.guest_vehicle);
                                    TextView tvGuestMobile = (TextView) view.findViewById(R.id.guest_mobile);
                                    TextView tvResidentEmail = (TextView) view.findViewById(R.id.resident_email);
                                    TextView tvResidentMobile = (TextView) view.findViewById(R.id.resident_mobile);
                                    // Every value sent is read back from the tapped row's text
                                    // views rather than from feedsList.
                                    progress = new SpotsDialog(UnknownVisExit.this, R.style.BallsDialog);
                                    progress.show();
                                    progress.setCancelable(false);
                                    final HashMap<String, String> dataToSend;
                                    dataToSend = new HashMap<>();
                                    final String computeURL = "https://society-app.example/"
                                            + "services/karyakarta/unknown_visitor/exit";
                                    // society_id comes from the launching intent's extra, and
                                    // scan_location from its location extra read in onCreate.
                                    dataToSend.put("society_id", socId);
                                    dataToSend.put("visit_id", tvVisId.getText().toString());
                                    dataToSend.put("guest_mobile", tvGuestMobile.getText().toString());
                                    dataToSend.put("vehicle", tvGuestVehicle.getText().toString());
                                    dataToSend.put("resident_address", tvResidentAddress.getText().toString());
                                    dataToSend.put("society_id", socId);
                                    dataToSend.put("scan_location", scanLocation);
                                    AsyncHttpPost asyncHttpRequest = new AsyncHttpPost(dataToSend);
                                    // The reply comes back to processFinish on this activity.
                                    asyncHttpRequest.delegate = UnknownVisExit.this;
                                    //noinspection unchecked
                                    asyncHttpRequest.execute(computeURL);
                                }
                            }));

                        }
                        nextButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                    }
                });


    }

    /**
     * The reply content is not read; any reply dismisses the dialog, shows "Done" and closes the
     * screen.
     */
    @Override
    public void processFinish(String readAnswer) {
        progress.dismiss();
        Toast.makeText(UnknownVisExit.this, "Done", Toast.LENGTH_SHORT).show();
        finish();
    }
}
