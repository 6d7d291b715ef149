/*
 * Runs the guard's resident lookup screen: a tower-filtered autocomplete finds a resident, and the
 * choice routes the visit to the next step. After a pick, the resident record is loaded, a camera
 * photo may be captured, and then either a resident-in-cab entry is logged with the barrier
 * opened, or the society's vendor whitelist is fetched so the guard can pick a vendor. If no
 * vendor applies, the screen hands over to a place-call screen or a web-intercom screen. State
 * moves between steps through instance fields and many single-key SharedPreferences files, and
 * requestTag tells processFinish which POST a reply belongs to.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnonix.society.societyserviceprovider.AsyncHttpPost;
import com.pelnonix.society.societyserviceprovider.AsyncResponse;
import com.pelnonix.society.societyserviceprovider.ClickListener;
import com.pelnonix.society.societyserviceprovider.CustomAutoCompleteTextChangedListener;
import com.pelnonix.society.societyserviceprovider.CustomAutoCompleteView;
import com.pelnonix.society.societyserviceprovider.DividerItemDecoration;
import com.pelnonix.society.societyserviceprovider.R;
import com.pelnonix.society.societyserviceprovider.RecyclerTouchListener;
import com.pelnonix.society.societyserviceprovider.ResidentSQLStore;
import com.pelnonix.society.societyserviceprovider.ResidentSociety;
import com.pelnonix.society.societyserviceprovider.SendCommandToRelay;
import com.pelnonix.society.societyserviceprovider.SendWhatsappMessage;
import com.pelnonix.society.societyserviceprovider.SuccessResidentInCab;
import com.pelnonix.society.societyserviceprovider.VendorAdapter;
import com.pelnonix.society.societyserviceprovider.VendorData;

import dmax.dialog.SpotsDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the AsyncResponse delegate for every AsyncHttpPost it starts, so all replies come
 * back through processFinish.
 */
public class ResidentSearchQuickest extends AppCompatActivity implements AsyncResponse {
    /**
     * Suggestion strings; the adapter is built from this placeholder, and getItemsFromDb and
     * getItemsFromDbWithTowerFilter replace the field with fresh search results.
     */
    public String[] item = {"Please search..."};
    public ArrayAdapter<String> myAdapter;
    public CustomAutoCompleteView myAutoComplete;
    /**
     * Set just before each POST and read in processFinish to decide whether and how to handle the
     * reply.
     */
    String requestTag = "";
    /**
     * The suggestion text the guard picked; it is also passed on to the web-intercom screen.
     */
    String addressName = null;
    /**
     * Filled by loadResidentDetails; the capture, whitelist and logging steps all read it, so it
     * must be set before checkCctvAndProceed runs.
     */
    ResidentSociety selectedResident = null;
    ResidentSQLStore residentStore;
    String residentName;
    String residentAddress;
    String residentEmail;
    /**
     * Current tower filter; the empty string means no tower is selected.
     */
    String towerName = "";
    /**
     * Photo returned by the camera capture in this screen; when it is null, logResidentInCab sends
     * pendingPhoto instead.
     */
    String picBase64 = null;
    String visitId = null;
    String pendingPhoto = null;
    String vendorName = null;
    FloatingActionButton closeButton = null;
    FloatingActionButton openButton = null;
    ImageView blankImage = null;
    String visitorPhotoId = null;
    /**
     * Backs the vendor RecyclerView; loadVendors puts the "Not in the List" entry first, so
     * position 0 is always that choice when vendors exist.
     */
    private List<VendorData> vendorlist = new ArrayList<>();
    private VendorAdapter mAdapter;
    private RecyclerView recyclerView;
    CardView vendorDetailsCard;
    CheckBox alphanumericCheckBox = null;
    /**
     * One dialog field shared by the capture step and the whitelist step, so each step replaces
     * the dialog the earlier one created.
     */
    private SpotsDialog progress;
    /**
     * Created in setupAutoComplete; the tower buttons later write its m_tower_name to change the
     * filter.
     */
    CustomAutoCompleteTextChangedListener addressWatcher = null;
    /**
     * Built in loadResidentDetails with the resident's single email, and sent in the camera
     * capture body.
     */
    private ArrayList<Object> listOfEmails;

    /**
     * Uses the focused view's window token, or falls back to a new View when nothing has focus, so
     * the call always has a view to read a token from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Sends "close" to the relay; the View argument is not used.
     */
    private void closeBarrier(SendCommandToRelay SendCommandToRelay, View v) {
        SendCommandToRelay.OpenBarrier(this, "close");
    }

    /**
     * Sends "open" to the relay; the View argument is not used.
     */
    private void openBarrier(SendCommandToRelay SendCommandToRelay, View v) {
        SendCommandToRelay.OpenBarrier(this, "open");
    }

    /**
     * Parses the whitelist reply: a non-empty "data" array shows the vendor card and fills the
     * list. An empty array sends the guard to a place call when the stored brand is
     * "Unlisted_Vendor" and to the web intercom otherwise. Malformed JSON, such as a missing
     * "data" key or a record without "vendor_name", throws JSONException and also ends at the web
     * intercom.
     */
    void loadVendors(String result) {
        try {
            JSONObject jObj = new JSONObject(result);
            JSONArray listOfEmployees = jObj.getJSONArray("data");

            if (listOfEmployees.length() > 0) {
                vendorDetailsCard.setVisibility(View.VISIBLE);
                hideKeyboard(this);

                // Added before the real vendors so the guard can always opt out; the click
                // handlers match this exact text.
                VendorData vendorData = new VendorData("Not in the List");
                vendorlist.add(vendorData);
                // Entries are appended to vendorlist as it stands; the list is not cleared first.
                for (int i = 0; i < listOfEmployees.length(); ++i) {
                    JSONObject rec = listOfEmployees.getJSONObject(i);
                    String vName = rec.getString("vendor_name");
                    vendorData = new VendorData(vName);
                    vendorlist.add(vendorData);
                }

                setupVendorList();
            } else {
                if(readsBrand().equals("Unlisted_Vendor")) {
                    openPlaceCall();
                }
                else {
                    openWebIntercom();
                }
            }
        } catch (JSONException e) {
            openWebIntercom();
        }
    }

    /**
     * Called from OkHttp background callbacks as well as the main thread, so it posts all of its
     * work to the main looper, where the dialog can be shown.
     */
    void checkVendorWhitelist(ResidentSociety resident) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                progress = new SpotsDialog(ResidentSearchQuickest.this, R.style.BallsDialog);
                progress.show();
                progress.setMessage("Authenticating....");
                progress.setCancelable(false);

                HashMap<String, String> params = new HashMap<>();
                String whitelistVendorUrl = "https://visitor-portal.example/" + "services/karyakarta/vendor/whitelist/status";
                // Both values come from stored state; an unset society id is sent as a single
                // space.
                params.put("society_id", readsSelectedSocietyId());
                params.put("address", resident.getAddress());
                // Tags this request so that processFinish passes the reply to loadVendors.
                requestTag = "read_vendor_whitelisted_data";
                AsyncHttpPost asyncHttpPost1 = new AsyncHttpPost(params);
                asyncHttpPost1.delegate = ResidentSearchQuickest.this;
                asyncHttpPost1.execute(whitelistVendorUrl);
            }
        });
    }

    /**
     * One SendCommandToRelay instance is shared by both buttons.
     */
    void setupRelayButtons() {
        final SendCommandToRelay SendCommandToRelay = new SendCommandToRelay();
        closeButton.setOnClickListener(v -> closeBarrier(SendCommandToRelay, v));
        openButton.setOnClickListener(v -> openBarrier(SendCommandToRelay, v));
    }

    /**
     * Uses the vendorlist that loadVendors has already filled; the adapter holds that same list.
     */
    void setupVendorList() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_vendor);
        mAdapter = new VendorAdapter(vendorlist);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The click and long-click handlers do the same thing: the sentinel row falls back
                // to a place call or the web intercom depending on the stored brand, and any other
                // vendor is logged as pre-approved before the success screen replaces this one.
                VendorData vendorData = vendorlist.get(position);
                vendorName = vendorData.getVendorName();
                if (vendorName.equals("Not in the List")) {
                    if(readsBrand().equals("Unlisted_Vendor")) {
                        openPlaceCall();
                    }
                    else {
                        openWebIntercom();
                    }
                    } else {
                    logWhitelistedVendor(vendorName);
                    // Stores "PRE-APPROVED-VENDOR" under the vms_auth_type preference before the
                    // success screen starts.
                    writeVMSAuthorisationType("PRE-APPROVED-VENDOR");
                    Intent intent = new Intent(ResidentSearchQuickest.this, VMSSuccessScreen.class);
                    startActivity(intent);
                    finish();
                    }
                }

            @Override
            public void onLongClick(View view, int position) {
                VendorData vendorData = vendorlist.get(position);
                vendorName = vendorData.getVendorName();
                if (vendorName.equals("Not in the List")) {
                    if(readsBrand().equals("Unlisted_Vendor")) {
                        openPlaceCall();
                    }
                    else {
                        openWebIntercom();
                    }
                } else {
                    logWhitelistedVendor(vendorName);
                    writeVMSAuthorisationType("PRE-APPROVED-VENDOR");
                    Intent intent = new Intent(ResidentSearchQuickest.this, VMSSuccessScreen.class);
                    startActivity(intent);
                    finish();
                }
            }
        }));
    }

    /**
     * Turns the store's matches into their _name_address strings, in the store's order; no match
     * gives a zero-length array. The result is kept in item as well as returned.
     */
    public String[] getItemsFromDb(String searchTerm) {

        // add items on the array dynamically
        List<ResidentSociety> products = residentStore.readBy(searchTerm);
        int rowCount = products.size();
        item = new String[rowCount];
        int x = 0;
        for (ResidentSociety record : products) {
            item[x] = record._name_address;
            x++;
        }
        return item;
    }

    /**
     * Same as getItemsFromDb, but the store filters the matches by towerName as well.
     */
    public String[] getItemsFromDbWithTowerFilter(String searchTerm, String towerName) {

        // add items on the array dynamically
        List<ResidentSociety> products = residentStore.readByTowerFilter(searchTerm, towerName);
        int rowCount = products.size();
        item = new String[rowCount];
        int x = 0;
        for (ResidentSociety record : products) {
            item[x] = record._name_address;
            x++;
        }
        return item;
    }

    /**
     * Picks the keyboard from the saved preference: "yes" gives a text keyboard with the box
     * ticked, and any other value, including the single space returned when nothing is saved,
     * gives a numeric keyboard.
     */
    void setupAutoComplete() {
        if (readsAlphanumericStatus().equals("yes")) {
            alphanumericCheckBox.setChecked(true);
            myAutoComplete.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            alphanumericCheckBox.setChecked(false);
            myAutoComplete.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        myAutoComplete.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(myAutoComplete, InputMethodManager.SHOW_IMPLICIT);

        // add the listener so it will tries to suggest while the user types
        addressWatcher = new CustomAutoCompleteTextChangedListener(this, towerName);
        myAutoComplete.addTextChangedListener(addressWatcher);

        // set our adapter
        myAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, item);
        myAutoComplete.setAdapter(myAdapter);
        myAutoComplete
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view,
                                            int pos, long id) {
                        try {
                            // Any exception from hiding the keyboard is ignored so the selection
                            // still goes ahead.
                            hideKeyboard(ResidentSearchQuickest.this);
                        } catch (Exception e) {
                        }
                        addressName = (String) arg0.getItemAtPosition(pos);
                        // Order matters here: loadResidentDetails sets selectedResident and
                        // listOfEmails, and checkCctvAndProceed uses both.
                        loadResidentDetails(addressName);
                        writeAddressName(addressName);
                        checkCctvAndProceed();
                    }
                });
    }

    /**
     * Builds one button per stored tower name plus a final "ALL" button, four to a row. Names come
     * from the tower_names preferences as array_0 to array_{size-1}; when array_size is missing,
     * only "ALL" is shown.
     */
    void setupTowerButtons() {
        TableLayout stk = (TableLayout) findViewById(R.id.tableLayoutTowerButtons);
        Button b[];
        SharedPreferences prefs = getSharedPreferences("tower_names", MODE_PRIVATE);
        int size = prefs.getInt("array_size", 0);
        String[] towerNames = new String[size + 1];

        for (int i = 0; i < size; i++)
            towerNames[i] = prefs.getString("array_" + i, null);

        // The padded text must match the comparison in the click handler exactly, or choosing ALL
        // would set the filter to the padded string.
        towerNames[size] = "  ALL   ";
        size++;

        // four buttons per row
        int rowSize = size / 4;
        rowSize = rowSize + 1;
        int index = 0;
        b = new Button[size];
        LinearLayout[] linearLayout = new LinearLayout[rowSize];
        linearLayout[index] = new LinearLayout(stk.getContext());

        for (int i = 0; i < size; i++) {
            b[i] = new Button(stk.getContext(), null, android.R.attr.buttonStyleSmall);
            // The last button, ALL, starts highlighted in red to show that no tower filter is
            // active.
            if (i == size - 1)
                b[i].setTextColor(getResources().getColor(R.color.red_900));
            b[i].setText(towerNames[i]);
            b[i].setVisibility(View.VISIBLE);
            // The view id is the button's index, which lets the shared handler find its button and
            // tower name again.
            b[i].setId(i);
            b[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // towerNames.length equals the button count, so every button is reset to black
                    // before the clicked one turns red.
                    for (int i = 0; i < towerNames.length; i++) {
                        b[i].setTextColor(getResources().getColor(R.color.black));
                    }
                    b[view.getId()].setTextColor(getResources().getColor(R.color.red_900));
                    towerName = towerNames[view.getId()];

                    // ALL clears the watcher's filter, and any other button sets it to that
                    // tower's name; towerName keeps the padded ALL text in that case.
                    if (towerNames[view.getId()].equals("  ALL   "))
                        addressWatcher.m_tower_name = "";
                    else
                        addressWatcher.m_tower_name = towerName;
                }
            });

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            linearLayout[index].addView(b[i], layoutParams);
            // Closes the current row after every fourth button (i = 3, 7, 11, ...) and starts a
            // new one while rows remain.
            if ((((i + 1) % 4) == 0) && (i != 0)) {
                stk.addView(linearLayout[index]);
                index++;
                if (index < rowSize)
                    linearLayout[index] = new LinearLayout(stk.getContext());
            }
        }
        // Adds the last, partly filled row; when the count is an exact multiple of four, this row
        // is empty.
        if (index < rowSize)
            stk.addView(linearLayout[index]);
    }

    /**
     * Opens the barrier first, then posts a RESIDENT_IN_CAB entry and messages the resident before
     * moving to the success screen. The resident's own mobile is sent as both guest and resident
     * mobile.
     */
    void logResidentInCab() {
        String mobile = selectedResident.getMobile();
        SendCommandToRelay SendCommandToRelay = new SendCommandToRelay();
        SendCommandToRelay.OpenBarrier(this, "open");
        // Shadows the field so that a generated id goes into the post, the message and the next
        // screen without changing the field.
        String visitId = this.visitId;
        HashMap<String, String> params = new HashMap<>();
        String url = "https://visitor-portal.example/" + "services/karyakarta/visitor_entry_new";

        try {
            // A null or empty visit id is replaced by a fresh UUID, which the post, the message
            // and the next screen all carry.
            if(visitId == null || visitId == "" || visitId.isEmpty()) {
                visitId = UUID.randomUUID().toString();
            }
            else {
                visitId = this.visitId;
            }
            params.put("visit_id", visitId);
        } catch (Exception e) {
            params.put("visit_id", UUID.randomUUID().toString());
        }

        params.put("email", selectedResident.getEmail());
        params.put("address", selectedResident.getAddress());
        params.put("vehicle_registration_number", readsVehicleNumber());
        params.put("guest_mobile", mobile);
        params.put("guest_mobile_number", mobile);
        params.put("guest_type", readsGuestType());
        params.put("society_id", readsSelectedSocietyId());
        params.put("scan_location", readsLocationOfScan());
        // The scan type here comes from stored state, whereas logWhitelistedVendor always sends
        // "Entry".
        params.put("scan_type", readScanType());
        params.put("vehicle_type", readsVehicleType());
        params.put("resident_mobile", selectedResident.getMobile());
        params.put("resident_name", selectedResident.getName());
        params.put("approval_state", "RESIDENT_IN_CAB");

        requestTag = "log_resident_in_cab";
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(params);
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute(url);

        SendWhatsappMessage sendWhatsappMessage = new SendWhatsappMessage();
        // Sends the photo captured on this screen if there is one, and pendingPhoto otherwise;
        // every other argument is the same in both branches.
        if(picBase64 != null) {
            sendWhatsappMessage.sendMessageToResident(this, "quick_search", "APPROVED_RESIDENT_IN_CAB", mobile, readsLocationOfScan(), readsGuestType(), selectedResident.getMobile(), readsVehicleNumber(), visitId, visitorPhotoId, "", readsVehicleType(), picBase64, readsVMSPhotoId(), 0, blankImage);
        }
        else {
            sendWhatsappMessage.sendMessageToResident(this, "quick_search", "APPROVED_RESIDENT_IN_CAB", mobile, readsLocationOfScan(), readsGuestType(), selectedResident.getMobile(), readsVehicleNumber(), visitId, visitorPhotoId, "", readsVehicleType(), pendingPhoto, readsVMSPhotoId(), 0, blankImage);
        }

        Intent intent = new Intent(ResidentSearchQuickest.this, SuccessResidentInCab.class);
        intent.putExtra("society_id", readsSelectedSocietyId());
        intent.putExtra("visit_id", visitId);
        startActivity(intent);
        // Retagged after the post has started, so a reply handled from here on is skipped by
        // processFinish.
        requestTag = "resident_in_cab";
        finish();
    }

    /**
     * Posts a PRE_APPROVED_VENDOR entry for the chosen vendor. The visit id and guest mobile come
     * from stored state rather than from the resident record. Its tag makes processFinish ignore
     * the reply.
     */
    void logWhitelistedVendor(String vendor) {
        String mobileNumber = null;
        mobileNumber = selectedResident.getMobile();
        HashMap<String, String> params = new HashMap<>();
        String url = "https://visitor-portal.example/" + "services/karyakarta/visitor_entry_new";
        params.put("visit_id", readsVMSVisitId());
        params.put("email", selectedResident.getEmail());
        params.put("address", selectedResident.getAddress());
        params.put("vendor_name", vendor);
        String vehicleNum = "";
        // A walk-in is recorded as "NOT_ON_VEHICLE" whatever vehicle number is stored.
        if (readsVehicleType().equals("walk")) {
            vehicleNum = "NOT_ON_VEHICLE";
        } else {
            vehicleNum = readsVehicleNumber();
        }
        params.put("vehicle_registration_number", vehicleNum);
        params.put("guest_mobile", readsGuestMobile());
        params.put("guest_mobile_number", readsGuestMobile());
        params.put("guest_type", readsGuestType());
        params.put("society_id", readsSelectedSocietyId());
        params.put("scan_location", readsLocationOfScan());
        params.put("scan_type", "Entry");
        params.put("vehicle_type", readsVehicleType());
        params.put("resident_mobile", selectedResident.getMobile());
        params.put("resident_name", selectedResident.getName());
        params.put("approval_state", "PRE_APPROVED_VENDOR");

        requestTag = "whitelisted_vendor";
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(params);
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute(url);
    }

    /**
     * Only saves the choice; the keyboard type changes the next time setupAutoComplete runs, not
     * right away.
     */
    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        switch (view.getId()) {
            case R.id.checkbox_alphanumeric:
                if (checked)
                    writeAlphanumericStatus("yes");
                else
                    writeAlphanumericStatus("no");
                break;
        }
    }

    /**
     * Views are looked up before the setup calls because all three use the fields set here.
     * setupAutoComplete runs last, so addressWatcher is null until this method returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CardView cardViewResidentDetails;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resident_search_quickest);

        blankImage = findViewById(R.id.blank_image);
        cardViewResidentDetails = (CardView) findViewById(R.id.card_resident_details);
        vendorDetailsCard = (CardView) findViewById(R.id.card_vendor_details);
        TextView textViewResidentName = (TextView) findViewById(R.id.resident_name);
        TextView textViewPreferences = (TextView) findViewById(R.id.preferences);
        TextView textViewResidentAddress = (TextView) findViewById(R.id.resident_address);

        myAutoComplete = (CustomAutoCompleteView) findViewById(R.id.myautocomplete);
        alphanumericCheckBox = (CheckBox) findViewById(R.id.checkbox_alphanumeric);

        closeButton = (FloatingActionButton) findViewById(R.id.fab_close);
        openButton = (FloatingActionButton) findViewById(R.id.fab_open);

        // Must exist before any search or selection reads the resident store.
        residentStore = new ResidentSQLStore(this);

        setupTowerButtons();
        setupRelayButtons();
        setupAutoComplete();
    }

    /**
     * Looks up the full record for the picked suggestion and copies the name and address into
     * session preferences. It also starts the email list used by the camera capture.
     */
    void loadResidentDetails(String nameAddress) {
        selectedResident = residentStore.getDetailByNameAddress(nameAddress);
        String mobileNumber = null;
        if (selectedResident.getCommPref().equals("Landline"))
            mobileNumber = selectedResident.getLandline();
        else
            mobileNumber = selectedResident.getMobile();

        mobileNumber = selectedResident.getMobile();
        residentName = selectedResident.getName();
        residentAddress = selectedResident.getAddress();

        writeAddressInSession(residentAddress);
        writeNameInSession(residentName);

        residentEmail = selectedResident.getEmail();
        listOfEmails = new ArrayList<>();
        listOfEmails.add(residentEmail);
    }

    /**
     * Replies tagged whitelisted_vendor or resident_in_cab are dropped without touching the
     * dialog. For any other tag the dialog is dismissed, and a null result goes to the web
     * intercom. A non-null result is acted on only for the whitelist lookup.
     */
    @Override
    public void processFinish(String result) {
        if (!requestTag.equals("whitelisted_vendor") && !requestTag.equals("resident_in_cab")) {
            progress.dismiss();
            if (result != null) {
                if (requestTag.equals("read_vendor_whitelisted_data")) {
                    loadVendors(result);
                }
            } else {
                openWebIntercom();
            }
        }
    }

    /**
     * Both hand-off methods finish this activity, so going back does not return to the search.
     */
    void openPlaceCall() {
        Intent intent = new Intent(ResidentSearchQuickest.this, VMSPlaceCall.class);
        startActivity(intent);
        finish();
    }

    /**
     * Passes the picked suggestion on so the intercom screen knows which address was chosen.
     */
    void openWebIntercom() {
        Intent intent = new Intent(ResidentSearchQuickest.this, VMSPlaceWebIntercom.class);
        intent.putExtra("address_name", addressName);
        startActivity(intent);
        finish();
    }

    /**
     * Like every reads* method below, this returns the stored string, or a single space when the
     * key is absent, and never returns null. Callers can compare the result with equals without a
     * null check.
     */
    public String readScanType() {
        SharedPreferences prefs = getSharedPreferences("scan_type", MODE_PRIVATE);
        String restoredText = prefs.getString("scan_type", null);
        if (restoredText != null) {
            restoredText = prefs.getString("scan_type", " ");
        } else {
            restoredText = " ";
        }
        return restoredText;
    }

    public String readsAddressName() {
        SharedPreferences prefs = getSharedPreferences("address_name", MODE_PRIVATE);
        String restoredText = prefs.getString("address_name", null);
        if (restoredText != null) {
            restoredText = prefs.getString("address_name", " ");
        } else {
            restoredText = " ";
        }
        return restoredText;
    }

    /**
     * Holds "yes" or "no" as written by onCheckboxClicked, or a single space before the first
     * tick.
     */
    public String readsAlphanumericStatus() {
        SharedPreferences prefs = getSharedPreferences("alpha_keyboard", MODE_PRIVATE);
        String restoredText = prefs.getString("alpha_keyboard", null);
        if (restoredText != null) {
            restoredText = prefs.getString("alpha_keyboard", " ");
        } else {
            restoredText = " ";
        }
        return restoredText;
    }

    /**
     * Compared with "Unlisted_Vendor" to choose between a place call and the web intercom.
     */
    public String readsBrand() {
        SharedPreferences prefs = getSharedPreferences("vms_brand", MODE_PRIVATE);
        String restoredText = prefs.getString("vms_brand", null);
        if (restoredText != null) {
            restoredText = prefs.getString("vms_brand", " ");
        } else {
            restoredText = " ";
        }
        return restoredText;
    }

    public String readsGuestMobile() {
        SharedPreferences prefs = getSharedPreferences("vms_guest_mobile", MODE_PRIVATE);
        String restoredText = prefs.getString("vms_guest_mobile", null);
        if (restoredText != null) {
            restoredText = prefs.getString("vms_guest_mobile", " ");
        } else {
            restoredText = " ";
        }
        return restoredText;
    }

    /**
     * The value "resident_in_cab" sends a selection down the resident-in-cab path; any other value
     * goes to the vendor whitelist.
     */
    public String readsGuestType() {
        SharedPreferences prefs = getSharedPreferences("vms_guest_type", MODE_PRIVATE);
        String restoredText = prefs.getString("vms_guest_type", null);
        if (restoredText != null) {
            restoredText = prefs.getString("vms_guest_type", " ");
        } else {
            restoredText = " ";
        }
        return restoredText;
    }

    public String readsLocationOfScan() {
        SharedPreferences prefs = getSharedPreferences("location_of_scan", MODE_PRIVATE);
        String restoredText = prefs.getString("location_of_scan", null);
        if (restoredText != null) {
            restoredText = prefs.getString("location_of_scan", " ");
        } else {
            restoredText = " ";
        }
        return restoredText;
    }

    /**
     * An absent photo comes back as a single space (length 1), which checkCctvAndProceed treats as
     * no stored photo because it wants more than 10 characters.
     */
    public String readsPicBase64() {
        SharedPreferences prefs = getSharedPreferences("vms_pic_base_64", MODE_PRIVATE);
        String restoredText = prefs.getString("vms_pic_base_64", null);
        if (restoredText != null) {
            restoredText = prefs.getString("vms_pic_base_64", " ");
        } else {
            restoredText = " ";
        }
        return restoredText;
    }

    /**
     * Sent as society_id in every POST and passed on to the resident-in-cab success screen.
     */
    public String readsSelectedSocietyId() {
        SharedPreferences prefs = getSharedPreferences("selected_society_id", MODE_PRIVATE);
        String restoredText = prefs.getString("selected_society_id", null);
        if (restoredText != null) {
            restoredText = prefs.getString("selected_society_id", " ");
        } else {
            restoredText = " ";
        }
        return restoredText;
    }

    public String readsSelectedSocietyName() {
        SharedPreferences prefs = getSharedPreferences("selected_society_name", MODE_PRIVATE);
        String restoredText = prefs.getString("selected_society_name", null);
        if (restoredText != null) {
            restoredText = prefs.getString("selected_society_name", " ");
        } else {
            restoredText = " ";
        }
        return restoredText;
    }

    public String readsVMSAuthorisationType() {
        SharedPreferences prefs = getSharedPreferences("vms_auth_type", MODE_PRIVATE);
        String restoredText = prefs.getString("vms_auth_type", null);
        if (restoredText != null) {
            restoredText = prefs.getString("vms_auth_type", " ");
        } else {
            restoredText = " ";
        }
        return restoredText;
    }

    public String readsVMSPhotoId() {
        SharedPreferences prefs = getSharedPreferences("vms_photo_id", MODE_PRIVATE);
        String restoredText = prefs.getString("vms_photo_id", null);
        if (restoredText != null) {
            restoredText = prefs.getString("vms_photo_id", " ");
        } else {
            restoredText = " ";
        }
        return restoredText;
    }

    /**
     * Supplies the visit_id for vendor entries; an unset id is sent as a single space.
     */
    public String readsVMSVisitId() {
        SharedPreferences prefs = getSharedPreferences("vms_visit_id", MODE_PRIVATE);
        String restoredText = prefs.getString("vms_visit_id", null);
        if (restoredText != null) {
            restoredText = prefs.getString("vms_visit_id", " ");
        } else {
            restoredText = " ";
        }
        return restoredText;
    }

    public String readsVehicleNumber() {
        SharedPreferences prefs = getSharedPreferences("vms_vehicle_no", MODE_PRIVATE);
        String restoredText = prefs.getString("vms_vehicle_no", null);
        if (restoredText != null) {
            restoredText = prefs.getString("vms_vehicle_no", " ");
        } else {
            restoredText = " ";
        }
        return restoredText;
    }

    /**
     * The value "walk" makes logWhitelistedVendor replace the vehicle number with
     * "NOT_ON_VEHICLE".
     */
    public String readsVehicleType() {
        SharedPreferences prefs = getSharedPreferences("vms_vehicle_type", MODE_PRIVATE);
        String restoredText = prefs.getString("vms_vehicle_type", null);
        if (restoredText != null) {
            restoredText = prefs.getString("vms_vehicle_type", " ");
        } else {
            restoredText = " ";
        }
        return restoredText;
    }

    /**
     * Every path ends in the same two-way choice between logResidentInCab and
     * checkVendorWhitelist, whether the capture is skipped, fails, returns bad JSON or succeeds.
     * The capture is only an optional step before that choice.
     */
    void checkCctvAndProceed() {
        SharedPreferences prefs = getSharedPreferences("CCTV", MODE_PRIVATE);
        String ip = prefs.getString("ipaddress", null);

        // capture a photo from the camera only when one is configured and none is stored yet
        if(ip == null || readsPicBase64().length() > 10) {
            if(readsGuestType().equals("resident_in_cab")) {
                logResidentInCab();
            }
            else {
                checkVendorWhitelist(selectedResident);
            }
        }
        else {
            // Built by plain concatenation, so the stored ipaddress must be a bare host with no
            // scheme or port.
            String tempUrl = "http://" + ip + ":5000/capture";
            MediaType mediaType = MediaType.parse("application/json");

            // An unreachable camera reaches onFailure after the 4-second connect timeout, and the
            // flow carries on without a photo.
            OkHttpClient tempClient = new OkHttpClient.Builder()
                    .connectTimeout(4, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            JSONObject jsonObject = new JSONObject();
            try {
                // ArrayList.toString sends the emails as one bracketed string, for example
                // "[a@x]", not as a JSON array.
                jsonObject.put("email", listOfEmails.toString());
                jsonObject.put("scan_type", "unknown_guest");
                jsonObject.put("photo_uuid", readsVMSPhotoId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody tempBody = RequestBody.create(jsonObject.toString(), mediaType);

            final Request request = new Request.Builder()
                    .url(tempUrl)
                    .post(tempBody)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .build();

            progress = new SpotsDialog(this, R.style.BallsDialog);
            progress.show();
            progress.setMessage("Authenticating....");
            progress.setCancelable(false);
            // OkHttp runs these callbacks on a background thread; checkVendorWhitelist posts its
            // UI work to the main looper.
            tempClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    progress.dismiss();
                    if (readsGuestType().equals("resident_in_cab")) {
                        logResidentInCab();
                    } else {
                        checkVendorWhitelist(selectedResident);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    progress.dismiss();
                    // The body is read whatever the HTTP status, so an error reply with a JSON
                    // body is handled like a success.
                    final String myResponse = response.body().string();
                    JSONObject object;
                    try {
                        object = new JSONObject(myResponse);
                    } catch (JSONException ee) {
                        if (readsGuestType().equals("resident_in_cab")) {
                            logResidentInCab();
                        } else {
                            checkVendorWhitelist(selectedResident);
                        }
                        ee.printStackTrace();
                        return;
                    }

                    // A reply without "data" is ignored, and the flow carries on with picBase64
                    // unchanged.
                    try {
                        picBase64 = object.getString("data");
                        // Saving the photo makes readsPicBase64 return more than 10 characters for
                        // a typical image, so later selections skip the capture.
                        writePicBase64(picBase64);
                    } catch (Exception e) {
                    }

                    if (readsGuestType().equals("resident_in_cab")) {
                        logResidentInCab();
                    } else {
                        checkVendorWhitelist(selectedResident);
                    }
                }
            });
        }
    }

    /**
     * Saved with apply(), so the write happens in the background and this method does not wait for
     * it.
     */
    public void writeAddressInSession(String addressInSession) {
        SharedPreferences prefs = getSharedPreferences("address_session", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("address_session", addressInSession);
        editor.apply();
    }

    /**
     * Uses the same file and key that readsAddressName reads.
     */
    public void writeAddressName(String addressName) {
        SharedPreferences prefs = getSharedPreferences("address_name", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("address_name", addressName);
        editor.apply();
    }

    /**
     * Read back by readsAlphanumericStatus the next time setupAutoComplete runs.
     */
    public void writeAlphanumericStatus(String alphaKeyboard) {
        SharedPreferences prefs = getSharedPreferences("alpha_keyboard", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("alpha_keyboard", alphaKeyboard);
        editor.apply();
    }

    public void writeNameInSession(String nameInSession) {
        SharedPreferences prefs = getSharedPreferences("name_session", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("name_session", nameInSession);
        editor.apply();
    }

    /**
     * Read back through readsPicBase64 when checkCctvAndProceed decides whether to capture.
     */
    public void writePicBase64(String picBase64) {
        SharedPreferences prefs = getSharedPreferences("vms_pic_base_64", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vms_pic_base_64", picBase64);
        editor.apply();
    }

    /**
     * Read back by readsVMSAuthorisationType from the same file and key.
     */
    public void writeVMSAuthorisationType(String authType) {
        SharedPreferences prefs = getSharedPreferences("vms_auth_type", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vms_auth_type", authType);
        editor.apply();
    }
}
