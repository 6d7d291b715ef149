/*
 * Takes a scanned QR payload, a category and a society id from the launching intent, and posts
 * them to the portal endpoint for that category while a non-cancelable progress dialog shows.
 * onCreate picks one of four request shapes and sets pendingAction; the maid request leaves it at
 * its empty default. processFinish reads pendingAction to choose the sound and the next screen.
 * Scan location and scan type come from two SharedPreferences files through the helpers at the
 * end. Vehicle replies also start a list request whose reply, tagged "list", addDataToDatabase
 * writes to the local table.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every AsyncHttpPost it starts names this activity as delegate, so all replies arrive in
 * processFinish, including the vehicle-list refresh.
 */
public class LandingScreen extends AppCompatActivity implements AsyncResponse {

    /**
     * Tag of the request in flight, read by processFinish. The empty default sends a reply to the
     * success-sound branch, which the maid request relies on because it never sets a tag.
     */
    String pendingAction = "";
    /**
     * Set only by the maid branch and forwarded as scan_type to ResultScanMaid. The vehicle and
     * guest branches declare locals of the same name that hide it.
     */
    String buttonPressed = null;
    /**
     * Raw scanned text. processFinish reads the same "decoded_data" extra again instead of this
     * field.
     */
    String decodedData = null;
    /**
     * Created in each of the four category branches and dismissed at the start of every
     * processFinish call.
     */
    private SpotsDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_screen);
        Intent caller = getIntent();

        // category must be present, since equals on a null extra throws a NullPointerException. A
        // category outside the four handled values finishes the activity without a request.
        String category = caller.getStringExtra("category");
        String society_id = caller.getStringExtra("society_id");
        decodedData = caller.getStringExtra("decoded_data");

        if (category.equals("maid")) {
            buttonPressed = caller.getStringExtra("button");
            // Non-cancelable, so the user waits until processFinish dismisses it.
            progress = new SpotsDialog(this, R.style.BallsDialog);
            progress.show();
            progress.setMessage("Validating....");
            progress.setCancelable(false);

            // Maid pass: the button extra goes to the server unchanged, and scan_type always comes
            // from preferences whatever the button says.
            String URL;
            URL = "https://portal.example/" + "service/maids/pass/validate";

            // Prepare api call
            HashMap<String, String> home_data = new HashMap<String, String>();
            home_data.put("society_id", society_id);
            home_data.put("maid_qr_code", decodedData);
            home_data.put("scan_location", readsLocationOfScan());
            home_data.put("scan_type", readScanType());
            home_data.put("button_pressed", buttonPressed);
            AsyncHttpPost asyncHttpPost = new AsyncHttpPost(home_data);
            // Replies come back through this activity's processFinish.
            asyncHttpPost.delegate = this;
            asyncHttpPost.execute(URL);

        } else if (category.equals("vehicle")) {
            progress = new SpotsDialog(this, R.style.BallsDialog);
            progress.show();
            progress.setMessage("Validating....");
            progress.setCancelable(false);

            // Prepare api call
            String URL;
            URL = "https://portal.example/" + "service/resident/vehicle/entry/validate";
            HashMap<String, String> home_data = new HashMap<String, String>();
            home_data.put("society_id", society_id);
            home_data.put("qr_code", decodedData);
            home_data.put("scan_location", readsLocationOfScan());
            // Reads "button_pressed", while the maid and guest branches read "button".
            String buttonPressed = caller.getStringExtra("button_pressed");
            // The "button_pressed" extra must be present here. An entry or exit button overrides the saved
            // scan type; any other value falls back to the stored preference.
            if (buttonPressed.equals("entry_scan")) {
                home_data.put("scan_type", "Entry");
            } else if (buttonPressed.equals("exit_scan"))
                home_data.put("scan_type", "Exit");
            else
                home_data.put("scan_type", readScanType());
            AsyncHttpPost asyncHttpPost = new AsyncHttpPost(home_data);
            asyncHttpPost.delegate = this;
            asyncHttpPost.execute(URL);
            pendingAction = "verify_at_server";
        } else if (category.equals("guest")) {

            progress = new SpotsDialog(this, R.style.BallsDialog);
            progress.show();
            progress.setMessage("Validating....");
            progress.setCancelable(false);

            // Prepare api call
            String URL;
            URL = "https://portal.example/" + "service/guest/validate";
            HashMap<String, String> home_data = new HashMap<String, String>();
            home_data.put("society_id", society_id);
            home_data.put("visit_id", decodedData);
            home_data.put("scan_location", readsLocationOfScan());
            String buttonPressed = caller.getStringExtra("button");
            if (buttonPressed.equals("entry_scan")) {
                home_data.put("scan_type", "Entry");
            } else if (buttonPressed.equals("exit_scan"))
                home_data.put("scan_type", "Exit");
            else
                home_data.put("scan_type", readScanType());
            AsyncHttpPost asyncHttpPost = new AsyncHttpPost(home_data);
            asyncHttpPost.delegate = this;
            asyncHttpPost.execute(URL);
            pendingAction = "guest_validate";
        } else if (category.equals("luggage")) {
            // Luggage: asks for the helper gift list for the scanned code. It sends no scan
            // location or type, and the dialog has no message.
            progress = new SpotsDialog(this, R.style.BallsDialog);
            progress.show();
            progress.setCancelable(false);

            // Prepare api call
            String URL;
            URL = "https://portal.example/" + "services/helpers/gift/list";
            HashMap<String, String> home_data = new HashMap<String, String>();
            home_data.put("society_id", society_id);
            home_data.put("maid_qr_code", decodedData);
            AsyncHttpPost asyncHttpPost = new AsyncHttpPost(home_data);
            asyncHttpPost.delegate = this;
            pendingAction = "luggage";
            asyncHttpPost.execute(URL);
        } else
            finish();
    }

    /**
     * Clears every stored row once the reply has a vehicle list, so a malformed reply keeps the
     * table as it was. Parse errors are only logged.
     */
    public void addDataToDatabase(String output) {
        DatabaseHandler db = new DatabaseHandler(this);
        try {

            JSONObject jsonOutput = new JSONObject(output);
            JSONObject data = jsonOutput.getJSONObject("data");
            JSONArray vehicleList = data.getJSONArray("vehicle_details");
            db.deleteAllContact(); // reset database before storing
            // Example: a reply whose data.vehicle_details holds two items clears the table and
            // stores two Visitor rows. If the second item has no "mobile", getString throws, and
            // the table keeps only the first row.
            for (int i = 0; i < vehicleList.length(); i++) {
                JSONObject vehicle = vehicleList.getJSONObject(i);
                String register_no = vehicle.getString("registration_no");
                String qr_code = vehicle.getString("qr_code");
                String name = vehicle.getString("name");
                String mobile = vehicle.getString("mobile");
                String owner_address = vehicle.getString("address");
                Log.d("Insert: ", "Inserting ..");
                // Visitor takes qr_code before registration_no, the reverse of the order the
                // fields are read above.
                db.addContact(new Visitor(qr_code, register_no, name, mobile, owner_address));
            }
        } catch (Exception e) { // error in writing database
            Log.e("dbError", "Error while writing to database");
        }
    }

    /**
     * Starts the vehicle-list request without its own dialog and tags it list. processFinish
     * stores a non-null reply and ignores a null one.
     */
    public void getLatestDataIntoClient(String society_id) {
        String URL;
        URL = "https://portal.example/" + "service/resident/get_vehicle_list";
        // Prepare api call
        HashMap<String, String> home_data = new HashMap<String, String>();
        home_data.put("society_id", society_id);

        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(home_data);
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute(URL);
        pendingAction = "list";
    }

    @Override
    public void processFinish(String output) {
        // Also runs for the list refresh reply.
        progress.dismiss();
        Intent caller = getIntent();
        // Both values are read from the launching intent again, not from the fields set in
        // onCreate.
        String society_id = caller.getStringExtra("society_id");
        String decoded_data = caller.getStringExtra("decoded_data");
        if (output != null) {
            if (pendingAction.equals("verify_at_server")) {
                Intent verifyAtServer = new Intent(this, ResultScanVehicle.class);
                // Starts the list refresh, so a later reply comes back here tagged list. The
                // scan_type passed on is the stored preference, even when the request used an
                // entry or exit override.
                getLatestDataIntoClient(society_id);
                verifyAtServer.putExtra("output", output);
                verifyAtServer.putExtra("society_id", society_id);
                verifyAtServer.putExtra("scan_location", readsLocationOfScan());
                String scanType = readScanType();
                verifyAtServer.putExtra("scan_type", scanType);
                startActivity(verifyAtServer);
            } else if (pendingAction.equals("list")) {
                addDataToDatabase(output);
                // Returns before finish(), so a refresh reply never closes the activity.
                return;
            } else if (pendingAction.equals("luggage")) {
                Intent luggage = new Intent(this, HelperGiftList.class);
                luggage.putExtra("society_id", society_id);
                luggage.putExtra("gift_data", output);
                // Cleared before the gift list opens. The return skips finish(), so this activity
                // stays on the back stack.
                pendingAction = "";
                startActivity(luggage);
                return;
            } else {
                // raw sound resource played when access is allowed
                Uri notification = Uri.parse("android.resource://" + getBaseContext().getPackageName() + "/" + R.raw.scan_success);
                Ringtone r = RingtoneManager.getRingtone(getBaseContext(), notification);
                r.play();
                if (pendingAction.equals("guest_validate")) {
                    // guest validate
                    Intent verifyAtServer = new Intent(this, ResultScanGuest.class);
                    verifyAtServer.putExtra("output", output);
                    verifyAtServer.putExtra("society_id", society_id);
                    verifyAtServer.putExtra("scan_location", readsLocationOfScan());
                    verifyAtServer.putExtra("scan_type", readScanType());
                    verifyAtServer.putExtra("visit_id", decoded_data);
                    startActivity(verifyAtServer);
                } else {
                    // maid validate
                    if (decoded_data.contains("[maid")) {
                        Intent verifyAtServer = new Intent(this, ResultScanMaid.class);
                        verifyAtServer.putExtra("output", output);
                        verifyAtServer.putExtra("society_id", society_id);
                        verifyAtServer.putExtra("scan_location", readsLocationOfScan());
                        // Uses the button extra saved by the maid branch rather than the stored
                        // scan type.
                        verifyAtServer.putExtra("scan_type", buttonPressed);
                        verifyAtServer.putExtra("qr_code", decoded_data);
                        startActivity(verifyAtServer);
                    } else if (decoded_data.contains("vehic")) {
                        Intent verifyAtServer = new Intent(this, ResultScanVehicle.class);
                        verifyAtServer.putExtra("output", output);
                        verifyAtServer.putExtra("scan_location", readsLocationOfScan());
                        verifyAtServer.putExtra("scan_type", readScanType());
                        getLatestDataIntoClient(society_id);
                        startActivity(verifyAtServer);
                    } else {
                        Intent scanQRNotMaid = new Intent(this, AllowAccess.class);
                        scanQRNotMaid.putExtra("status", "success");
                        scanQRNotMaid.putExtra("society_id", society_id);
                        // The whole reply text is passed on as entry_or_exit.
                        scanQRNotMaid.putExtra("entry_or_exit", output);
                        scanQRNotMaid.putExtra("scan_location", readsLocationOfScan());
                        scanQRNotMaid.putExtra("scan_type", readScanType());
                        scanQRNotMaid.putExtra("service_type", "not_maid_not_vehicle");

                        startActivity(scanQRNotMaid);
                    }
                }

            }
        } else {
            // A null reply here means the request failed or returned nothing. Every tag except
            // list counts it as a refusal.
            if (pendingAction.equals("list")) {
                // background list refresh failed, keep the current local data
                return;
            }
            // raw sound resource played when access is denied
            Uri notification = Uri.parse("android.resource://" + getBaseContext().getPackageName() + "/" + R.raw.scan_fail);
            Ringtone r = RingtoneManager.getRingtone(getBaseContext(), notification);
            r.play();
            Intent accessDenied = new Intent(this, DenyAccess.class);
            accessDenied.putExtra("status", "denied");
            startActivity(accessDenied);
        }
        finish();
    }

    public String readScanType() {
        // Gives the saved value, or a single space when none is saved. The null-default read only
        // checks whether the key is present; the second read returns the stored string.
        SharedPreferences prefs = getSharedPreferences("scan_type", MODE_PRIVATE);
        String location = prefs.getString("scan_type", null);
        if (location != null)
            return prefs.getString("scan_type", " ");
        else
            return " ";
    }

    /**
     * Same pattern as readScanType, on its own preferences file and key.
     */
    public String readsLocationOfScan() {
        SharedPreferences prefs = getSharedPreferences("location_of_scan", MODE_PRIVATE);
        String location = prefs.getString("location_of_scan", null);
        if (location != null)
            return prefs.getString("location_of_scan", " ");
        else
            return " ";
    }

}
