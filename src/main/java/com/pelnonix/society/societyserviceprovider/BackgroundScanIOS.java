/*
 * Control runs from onCreate to the vehicle-list post and on to processFinish, which sets
 * vehiclesFetched, while onResume sets scanning. Whichever of the two comes second posts
 * scanRunnable, so scanning never starts before the list request has answered. Each scan posts to
 * the camera through OkHttp off the main thread and brings the reply back with runOnUiThread to
 * onPlate. onPlate compares it with lastPlate. onPause clears scanning and removes the pending
 * runnable.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.BarrierUtility.Server.VehicleSQLStore;
import com.pelnonix.society.societyserviceprovider.BarrierUtility.Server.VehicleSociety;

import java.io.IOException;
import java.util.HashMap;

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
 * Automatic vehicle scanner: while the screen is open it asks the gate's ANPR camera
 * (/anpr_fetch on port 5000 of the address saved as "ipaddress_anpr" in the "ANPR" preferences)
 * for the plate in front of it every few seconds. A plate registered to a resident (the vehicle
 * store, filled from the society's vehicle list when the screen opens) opens the barrier through
 * the relay; any other plate is only shown.
 */
public class BackgroundScanIOS extends AppCompatActivity implements AsyncResponse {
    /**
     * Milliseconds between scans. Requests are not awaited, so a camera slower than this can have
     * several in flight.
     */
    static final long SCAN_INTERVAL = 5000;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new LoggingInterceptor())
            .build();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True between onResume and onPause. Both the runnable and processFinish check it.
     */
    private boolean scanning = false;
    /**
     * Set once the list request answers, whether it succeeded or not.
     */
    private boolean vehiclesFetched = false;
    /**
     * Plate handled last. It is reset to null on an empty read, so the same car returning later is
     * handled again.
     */
    String lastPlate = null;
    TextView plateText = null;
    TextView ownerText = null;
    TextView scanStatus = null;

    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                fetchPlate();
                // The runnable reschedules itself, so one post keeps it looping until scanning is
                // cleared or the callback is removed.
                handler.postDelayed(this, SCAN_INTERVAL);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_scan_ios);

        Intent intent = getIntent();
        TextView societyName = findViewById(R.id.society_name);
        societyName.setText(intent.getStringExtra("society_name"));
        plateText = findViewById(R.id.vehicle_number);
        ownerText = findViewById(R.id.vehicle_owner);
        scanStatus = findViewById(R.id.scan_status);

        /*Fetch the registered Vehicle List first, as the RFID Tagger tile does*/
        HashMap<String, String> data = new HashMap<String, String>();
        // A null society_id is sent as an empty value by AsyncHttpPost.
        data.put("society_id", intent.getStringExtra("society_id"));
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute("https://backend.example/" + "service/resident/vehicle/list");
    }

    /**
     * Stores the fetched vehicles as the RFID Tagger tile does, then starts scanning.
     */
    @Override
    public void processFinish(String output) {
        try {
            // Parsing comes before the delete, so a null or malformed reply throws here and the
            // previously stored vehicles stay. Scanning starts either way.
            JSONArray vehicles = new JSONObject(output).getJSONArray("data");
            VehicleSQLStore vehicleStore = new VehicleSQLStore(this);
            vehicleStore.deleteAllVehicles();
            vehicleStore.addVehicleList(vehicles);
        } catch (Exception ex) {}
        vehiclesFetched = true;
        if (scanning) {
            // The list answered after onResume, so onResume found vehiclesFetched false and did
            // not start the loop.
            handler.post(scanRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanning = true;
        if (vehiclesFetched) {
            handler.post(scanRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanning = false;
        handler.removeCallbacks(scanRunnable);
    }

    void fetchPlate() {
        SharedPreferences sp = getSharedPreferences("ANPR", Context.MODE_PRIVATE);
        // Read on every scan, so an address saved while this screen is open is used from the next
        // scan.
        String ipaddress = sp.getString("ipaddress_anpr", null);
        if (ipaddress == null) {
            scanStatus.setText("ANPR camera not configured");
            return;
        }
        // The request body is {"feature":"anpr_google"}.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("feature", "anpr_google");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = new Request.Builder()
                .url("http://" + ipaddress + ":5000/anpr_fetch")
                .addHeader("Content-Type", "application/json")
                .post(RequestBody.create(MediaType.parse("application/json"), jobj.toString()))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on its own thread, so views are touched only through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        scanStatus.setText("ANPR camera not reachable");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                String plate = null;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // The whole body is taken as the plate, trimmed and upper-cased, so "
                        // mh12ab1234\n" is looked up as "MH12AB1234".
                        plate = response.body().string().trim().toUpperCase();
                    }
                } catch (Exception e) {
                } finally {
                    // The response is closed whatever happened, including on an unsuccessful
                    // status.
                    response.close();
                }
                // A failed status or a read error leaves null, which onPlate treats as no vehicle
                // in view.
                final String found = plate;
                runOnUiThread(new Runnable() {
                    public void run() {
                        onPlate(found);
                    }
                });
            }
        });
    }

    /**
     * The same plate seen on consecutive scans is handled once, so a car waiting at the boom does
     * not re-open it every few seconds.
     */
    void onPlate(String plate) {
        if (plate == null || plate.isEmpty()) {
            scanStatus.setText("Scanning...");
            lastPlate = null;
            return;
        }
        if (plate.equals(lastPlate)) {
            return;
        }
        lastPlate = plate;
        plateText.setText(plate);
        // The lookup uses only the local store, so it reflects the list fetched when the screen
        // opened.
        VehicleSociety vehicle = new VehicleSQLStore(this).getDetailByVehicleNo(plate);
        if (vehicle != null) {
            ownerText.setText(vehicle.getName() + " " + vehicle.getAddress());
            scanStatus.setText("Registered vehicle: opening barrier");
            // The relay is sent one open command for each new plate that matches.
            new SendCommandToRelay().OpenBarrier(this, "open");
        } else {
            ownerText.setText("-");
            scanStatus.setText("Unregistered vehicle");
            Toast.makeText(this, "Unregistered vehicle " + plate, Toast.LENGTH_SHORT).show();
        }
    }
}
