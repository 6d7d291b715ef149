/*
 * Shows pending orders received as JSON and lets the user close an order, notify or call its
 * customer, or get directions. It can also refetch the list for a chosen location and radius.
 * Orders arrive through the "incomingData" extra and are parsed by prepareOrderData into
 * covidorderlist, which backs CovidOrderAdapter. Each server request goes through AsyncHttpPost
 * with this activity as delegate: the sender first shows the shared progress dialog and sets
 * pendingAction, and processFinish uses both when the reply arrives. The search centre lives in
 * SharedPreferences, written when the place picker returns and read when submit is tapped; a
 * refresh restarts this activity with the new reply.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.BasicPlaceAutocomplete;
import com.google.android.libraries.places.widget.BasicPlaceAutocompleteActivity;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

import dmax.dialog.SpotsDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CovidOrders extends AppCompatActivity implements AsyncResponse {

    /**
     * customerName, customerAddress, customerMobile and customerEmail hold the row last tapped in
     * the list; every adapter handler overwrites all four before acting.
     */
    String customerName = null;
    String customerAddress = null;
    /**
     * Backs mAdapter and is filled only by prepareOrderData; position arguments from the adapter
     * listener index into it.
     */
    private List<CovidOrderData> covidorderlist = new ArrayList<>();

    private RecyclerView recyclerView;
    private CovidOrderAdapter mAdapter;
    /**
     * Society id from the launching intent. It is sent with list refreshes and carried to the
     * restarted activity, while close and notify send the id from preferences instead.
     */
    String societyId = null;
    /**
     * Set by each sender just before execute, so processFinish knows which reply it is reading:
     * "close", "notification" or "refresh_orders".
     */
    String pendingAction = null;
    String customerMobile = null;
    String customerEmail = null;

    /**
     * Parses {"data":[...]} into CovidOrderData rows and tells the adapter. A null string leaves
     * the list empty; a JSONException stops the loop, keeping rows already added.
     */
    private void prepareOrderData(String incomingData) {
        if (incomingData != null) {
            try {
                JSONObject bigDataObject = new JSONObject(incomingData);
                JSONArray bigDataArray = bigDataObject.getJSONArray("data");
                for (int index = 0; index < bigDataArray.length(); index++) {
                    JSONObject object = bigDataArray.getJSONObject(index);
                    // These keys and order_date are required; the customer's email comes from the
                    // "email" key.
                    String customer_name = object.getString("customer_name");
                    String customer_address = object.getString("customer_address");
                    String customer_mobile = object.getString("customer_mobile");
                    String customer_email = object.getString("email");
                    JSONArray items = object.getJSONArray("items");
                    // Each item adds one line, so items [{"item_name":"Rice","quantity":2}] give
                    // "Items: \n\nRice    *    2\n".
                    String allCovidOrderItems = "Items: \n\n";
                    for (int orderIndex = 0; orderIndex < items.length(); orderIndex++) {
                        JSONObject orderObject = items.getJSONObject(orderIndex);
                        allCovidOrderItems += orderObject.getString("item_name") + "    *    " + orderObject.getString("quantity") + "\n";
                    }
                    String order_date = object.getString("order_date");
                    // Timestamps are read as UTC (one fraction digit ".S", literal Z) and shown
                    // with toLocaleString in the device zone; text that fails to parse is kept as
                    // sent.
                    SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
                    utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    try {
                        Date date = utcFormat.parse(order_date);
                        order_date = date.toLocaleString();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Coordinates are optional. With no latitude both stay empty; with a latitude
                    // but no longitude, only the longitude is empty.
                    String latitude = "";
                    String longtitude;
                    try {
                        latitude = object.getString("latitude");
                        longtitude = object.getString("longitude");
                    }catch (Exception e){
                        longtitude = "";
                    }
                    // The date is stored with an "Ordered On: " prefix, ready for display.
                    CovidOrderData data = new CovidOrderData(customer_name, customer_address, customer_mobile, customer_email,allCovidOrderItems,("Ordered On: " + order_date), latitude, longtitude);
                    covidorderlist.add(data);
                }
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Opens the system settings page for this app so the user can grant call permission by hand; a
     * null activity is ignored. NO_HISTORY and EXCLUDE_FROM_RECENTS keep that page out of the back
     * stack and recent tasks.
     */
    public static void startInstalledAppDetailsActivity(final Activity context) {
        if (context == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /**
     * Asks for CALL_PHONE through Permissive and starts the call only once it is granted; a
     * refusal shows a toast. The listener captures the intent, so it must not be changed after
     * this call.
     */
    void startCallIntent(Intent intent){
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        new Permissive.Request(Manifest.permission.CALL_PHONE)
                .whenPermissionsGranted(new PermissionsGrantedListener() {
                    @Override
                    public void onPermissionsGranted(String[] permissions) {
                        startActivity(intent);
                    }
                })
                .whenPermissionsRefused(new PermissionsRefusedListener() {
                    @Override
                    public void onPermissionsRefused(String[] permissions) {
                        Toast.makeText(CovidOrders.this, "Allow Acme to use phone call", Toast.LENGTH_SHORT).show();
                    }
                })
                .execute(this);
    }
    /**
     * A call goes out only when CALL_PHONE is already held; otherwise the user is sent to app
     * settings and must tap again after allowing it.
     */
    void callCustomer(String phoneNumber){
        if(isPermissionGranted()) {
            // ACTION_CALL dials at once without showing the dialer screen, which is why the
            // permission is needed.
            Intent dialIntent = new Intent(android.content.Intent.ACTION_CALL);
            dialIntent.setData(Uri.parse("tel:" + phoneNumber));
            startCallIntent(dialIntent);
        }else{
            Toast.makeText(CovidOrders.this, "Please allow call permission", Toast.LENGTH_SHORT).show();
            startInstalledAppDetailsActivity(CovidOrders.this);
        }
    }
    private SpotsDialog progress;
    /**
     * Posts the customer email and the stored society id to the close endpoint; a successful reply
     * ends this screen in processFinish.
     */
    void closeOrder(String customer_email){
        progress = new SpotsDialog(CovidOrders.this, R.style.BallsDialog);
        progress.show();
        HashMap<String, String> postData = new HashMap<>();
        String URL = "https://api.example/" + "services/covid/order/close";
        postData.put("email", customer_email);
        postData.put("society_id", readsSelectedSocietyId());
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
        asyncHttpPost.delegate = this;
        pendingAction = "close";
        asyncHttpPost.execute(URL);
    }
    /**
     * Same request shape as closeOrder against the notify endpoint; success shows a toast and
     * keeps the screen open.
     */
    void notifyCustomer(String customer_email){
        progress = new SpotsDialog(CovidOrders.this, R.style.BallsDialog);
        progress.show();
        HashMap<String, String> postData = new HashMap<>();
        String URL = "https://api.example/" + "services/covid/order/notify";
        postData.put("email", customer_email);
        postData.put("society_id", readsSelectedSocietyId());
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
        asyncHttpPost.delegate = this;
        pendingAction = "notification";
        asyncHttpPost.execute(URL);
    }
    /**
     * Request code that lets onActivityResult pick out the place picker's result.
     */
    int locationRequestCode = 1;
    void openLocationPicker() {
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.DISPLAY_NAME,
                Place.Field.LOCATION);
        // These two corners make the rectangle passed as location bias, which favours results
        // inside it but does not limit them.
        LatLng southWest = new LatLng(28.28579, 76.880524);
        LatLng northEast = new LatLng(28.565315, 77.027093);
        RectangularBounds bounds = RectangularBounds.newInstance(southWest, northEast);
        // The served Places SDK (6.x) has only the basic widget, which takes no field list or hint:
        // fields names what is read from the picked place. Results are limited to country "IN".
        Intent intent = new BasicPlaceAutocomplete.IntentBuilder().setCountries(Arrays.asList("IN"))
                .setLocationBias(bounds)
                .build(this);
        startActivityForResult(intent, locationRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored, and a cancelled picker leaves the stored coordinates
        // unchanged.
        if (requestCode == locationRequestCode) {
            if (resultCode == RESULT_OK) {
                Place place = BasicPlaceAutocomplete.getPlaceFromIntent(data);
                // The chosen coordinates are stored as strings for the submit button to read.
                // LOCATION is among the fields read, so requireNonNull expects it to be
                // present.
                writeLatitude(String.valueOf(Objects.requireNonNull(place.getLocation()).latitude));
                writeLongitude(String.valueOf(place.getLocation().longitude));
            } else if (resultCode == BasicPlaceAutocompleteActivity.RESULT_ERROR) {
                BasicPlaceAutocomplete.getResultStatusFromIntent(data);
            }
        }
    }
    /**
     * Runtime permissions exist from API 23; earlier releases grant CALL_PHONE at install, so true
     * is returned there.
     */
    public boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_covid_orders);
        Intent iin = getIntent();
        // May be null, in which case prepareOrderData leaves the list empty.
        String incomingData = iin.getStringExtra("incomingData");
        societyId = iin.getStringExtra("society_id");
        final EditText kmRange = findViewById(R.id.km_range);
        LinearLayout submitButton = findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap with an empty radius only warns. With no stored latitude the tap opens the
                // place picker instead, so the first search takes two taps: pick a place, then
                // submit.
                if (kmRange.getText().toString().isEmpty()){
                    Toast.makeText(CovidOrders.this, "Enter valid value in kilometers", Toast.LENGTH_SHORT).show();
                }else{
                    if(readsLatitude() != null && !readsLatitude().isEmpty()){
                        // Kilometres become metres for the request, e.g. 5 gives 5000; text that
                        // is not a whole number makes parseInt throw.
                        int kmRangeInt = Integer.parseInt(kmRange.getText().toString()) * 1000;
                        progress = new SpotsDialog(CovidOrders.this, R.style.BallsDialog);
                        progress.show();
                        progress.setMessage("Authenticating....");
                        // This dialog cannot be cancelled with back until processFinish dismisses
                        // it; close and notify leave theirs cancelable.
                        progress.setCancelable(false);
                        HashMap<String, String> postData = new HashMap<>();
                        String URL = "https://api.example/" + "services/covid/order/list";
                        postData.put("society_id", societyId);
                        // Only orders with status "P" are requested.
                        postData.put("status", "P");
                        postData.put("latitude", readsLatitude());
                        postData.put("longitude", readsLongitude());
                        postData.put("distance_in_metres", String.valueOf(kmRangeInt));
                        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
                        asyncHttpPost.delegate = CovidOrders.this;
                        pendingAction = "refresh_orders";
                        asyncHttpPost.execute(URL);
                    }else{
                        openLocationPicker();
                    }

                }
            }
        });
        // The settings icon always reopens the picker, which is the way to change a location
        // already stored.
        ImageView profileImage = findViewById(R.id.settings);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLocationPicker();
            }
        });
        recyclerView = findViewById(R.id.recycler_view);
        // Each handler reads the row at position from covidorderlist, so the list must still match
        // what the adapter shows.
        mAdapter = new CovidOrderAdapter(covidorderlist, new CovidOrderAdapter.CovidAdapterListener() {
            @Override
            public void completeLayoutOnClick(View v, int position) {
                CovidOrderData orderData = covidorderlist.get(position);
                customerName = orderData.getCustomername();
                customerMobile = orderData.getCustomermobile();
                customerAddress = orderData.getCustomeraddress();
                customerEmail = orderData.getCustomeremail();
                closeOrder(customerEmail);
            }
            @Override
            public void notifyLayoutOnClick(View v, int position) {
                CovidOrderData orderData = covidorderlist.get(position);
                customerName = orderData.getCustomername();
                customerMobile = orderData.getCustomermobile();
                customerAddress = orderData.getCustomeraddress();
                customerEmail = orderData.getCustomeremail();
                notifyCustomer(customerEmail);
            }
            @Override
            public void recallLayoutOnClick(View v, int position) {
                CovidOrderData orderData = covidorderlist.get(position);
                customerName = orderData.getCustomername();
                customerMobile = orderData.getCustomermobile();
                customerAddress = orderData.getCustomeraddress();
                customerEmail = orderData.getCustomeremail();
                callCustomer(customerMobile);
            }
            @Override
            public void showDirectionLayoutOnClick(View v, int position) {
                CovidOrderData orderData = covidorderlist.get(position);
                // The coordinates become a navigation query aimed at the Google Maps app; if no
                // app handles it, the tap does nothing.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + orderData.getLatitude() + "," + orderData.getLongitude());

                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }

            }
        });
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // mAdapter must exist before prepareOrderData runs, since that method notifies it.
        recyclerView.setAdapter(mAdapter);
        // Parse the incoming order list and fill the list
        prepareOrderData(incomingData);
    }

    @Override
    public void processFinish(String output) {
        // progress is the dialog shown by whichever sender started this request.
        progress.dismiss();
        // A null output means the request failed, whatever the pending action.
        if (output != null) {
            //Code for handling success
            if (pendingAction.equals("close")){
                Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
                finish();
            }else if (pendingAction.equals("refresh_orders")){
                // A refresh relaunches this activity with the reply as its incomingData and the
                // same society id, then finishes this one, so the new list is built by
                // prepareOrderData in the new instance.
                Intent intent = new Intent(CovidOrders.this, CovidOrders.class);
                intent.putExtra("incomingData", output);
                intent.putExtra("society_id", societyId);
                startActivity(intent);
                finish();
            }else{
                Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
            }
        } else {
            //Code for handling error
            Toast.makeText(this, "Some error occurred", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each coordinate is a string kept in its own preferences file named after its key (mode 0 is
     * private). The values persist across launches and are null until the picker has run.
     */
    public String readsLatitude() {
        SharedPreferences settings = getSharedPreferences("latitude", 0);
        String stringdata = settings.getString("latitude", null);
        return stringdata;
    }
    public String readsLongitude() {
        SharedPreferences settings = getSharedPreferences("longitude", 0);
        String stringdata = settings.getString("longitude", null);
        return stringdata;
    }
    /**
     * apply writes to disk in the background, but readsLatitude sees the new value at once.
     */
    public void writeLatitude(String stringdata) {
        SharedPreferences settings = getSharedPreferences("latitude", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("latitude", stringdata);
        editor.apply();
    }
    public void writeLongitude(String stringdata) {
        SharedPreferences settings = getSharedPreferences("longitude", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("longitude", stringdata);
        editor.apply();
    }

    /**
     * Falls back to a single space when no society has been selected, so the post map never
     * receives null.
     */
    public String readsSelectedSocietyId() {
        SharedPreferences settings = getSharedPreferences("selected_society_id", 0);
        String selected_society = settings.getString("selected_society_id", null);
        if (selected_society == null) {
            selected_society = " ";
        }
        return selected_society;
    }

}
