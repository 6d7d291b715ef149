/*
 * Shows the result of scanning a maid's pass and logs the scan with the server. onCreate fills the
 * screen from Intent extras and the maid's local MaidSQLStore row, then calls
 * submitPassValidation. Both posts reply to processFinish, and pendingRequest tells the two apart.
 * After the log post, a null reply is saved to the offline store, and if more than 180 minutes
 * have passed since last_update_ts the maid list is fetched again. The reply to that fetch
 * replaces every row of the local maid table.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaidResultScreen  extends AppCompatActivity
        implements AsyncResponse {

    /**
     * Set to "log_at_server" or "refresh" just before each execute, so processFinish can route the
     * reply from the shared delegate callback.
     */
    String pendingRequest = "";
    /**
     * Text in the yyyy-MM-dd HH:mm:ss pattern from the Intent, compared with the current time in
     * processFinish.
     */
    String lastUpdateTs = null;
    /**
     * qrCode, societyId and scanType are set by submitPassValidation and reused to build the
     * offline log row when the post fails.
     */
    String qrCode = null;
    String societyId = null;
    String scanType = null;

    /**
     * Current local time, in the same pattern that getDateTimeDiffInMins parses.
     */
    private String getDateTime() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        final Date date = new Date();
        return (dateFormat.format(date));
    }
    /**
     * Returns whole minutes from the first time to the second, truncated. For example, 08:00:00 to
     * 11:00:30 is 10,830,000 ms, which gives 180. processFinish's test of > 180 treats that value
     * as not yet stale.
     */
    private long getDateTimeDiffInMins(String output, String input)
    {
        // SimpleDateFormat converts the
        // string format to date object
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d1 = null;
        Date d2 = null;

        // Try Block
        try {

            // parse method is used to parse
            // the text from a string to
            // produce the date
            d1 = sdf.parse(output);
            d2 = sdf.parse(input);
        }

        // Catch the Exception
        catch (ParseException e) {
            e.printStackTrace();
        }

        // Calculate time difference
        // in milliseconds
        long difference_In_Time
                = d2.getTime() - d1.getTime();

        // Split the time difference into
        // seconds, minutes and hours
        long difference_In_Seconds
                = (difference_In_Time
                / 1000)
                % 60;

        // These split values are only printed, and % 60 keeps only the leftover part: 3 h 5 min
        // prints 5 minutes. The return value uses the full total, 185.
        long difference_In_Minutes
                = (difference_In_Time
                / (1000 * 60))
                % 60;

        long difference_In_Hours
                = (difference_In_Time
                / (1000 * 60 * 60));

        System.out.println(
                "Time in seconds: "
                        + difference_In_Seconds
                        + " seconds.");

        System.out.println(
                "Time in minutes: "
                        + difference_In_Minutes
                        + " minutes.");

        System.out.println(
                "Time in hours: "
                        + difference_In_Hours
                        + " hours.");

        // Total difference in minutes
        return difference_In_Time / (1000 * 60);
    }

    /**
     * Submits the validation to the backend server.
     */
    void submitPassValidation() {
        // Takes the QR code and society from the Intent, and the scan location and type from
        // shared preferences. When the stored type is Entry_Exit, the button extra decides:
        // entry_scan sends Entry, exit_scan sends Exit, and anything else keeps Entry_Exit. Any
        // other stored type, including the single-space default, is sent unchanged.
        HashMap<String, String> values = new HashMap<String, String>();
        String url = "https://society-app.example/" + "service/maids/pass/validate";
        Intent searchIntent = getIntent();
        String qrCode = searchIntent.getStringExtra("qr_code");
        String society_id = searchIntent.getStringExtra("society_id");
        String button = searchIntent.getStringExtra("button");

        values.put("society_id", society_id);
        this.qrCode = qrCode;
        this.societyId = society_id;
        values.put("maid_qr_code", qrCode);
        values.put("scan_location", readsLocationOfScan());
        if (readScanType().equals("Entry_Exit")) {
            if (button.equals("entry_scan"))
                values.put("scan_type", "Entry");
            else if (button.equals("exit_scan"))
                values.put("scan_type", "Exit");
            else
                values.put("scan_type", "Entry_Exit");
        } else
            values.put("scan_type", readScanType());

        // Keeps the resolved value, such as Entry rather than Entry_Exit, for the offline row.
        this.scanType = values.get("scan_type");
        pendingRequest = "log_at_server";
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(values);
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maid_result_screen);

        Intent intent = getIntent();
        String maidName = intent.getStringExtra("maid_name");
        String worksAt = intent.getStringExtra("works_at");
        intent.getStringExtra("society_id");
        String maidPicUrl = intent.getStringExtra("maid_pic_url");
        intent.getStringExtra("button");
        // Needed by processFinish to decide whether the local maid list is older than 180 minutes.
        lastUpdateTs = intent.getStringExtra("last_update_ts");
        String qrCode = intent.getStringExtra("qr_code");

        String status = intent.getStringExtra("status");

        MaidSQLStore dbConnection = new MaidSQLStore(this);
        // A row for this QR code must exist, because the dose getters below are called on it
        // directly.
        Maid outputForCard = dbConnection.getContactByQRCode(qrCode);

        ImageView dose1Image = findViewById(R.id.dose1_image);
        ImageView dose2Image = findViewById(R.id.dose2_image);
        TextView dose1Date = findViewById(R.id.dose1_date);
        TextView dose2Date = findViewById(R.id.dose2_date);
        TextView dose1Label = findViewById(R.id.dose1_date_label);
        TextView dose2Label = findViewById(R.id.dose2_date_label);

        // A dose stored as "-" means no date is recorded; the refresh writes "-" when the reply
        // lacks the key. It is shown as a red dot and red text, and any other value shows as the
        // date in green.
        if (outputForCard.getDose1().equals("-")) {
            dose1Image.setImageResource(R.drawable.red_dot);
            dose1Date.setText("-");
            dose1Date.setTextColor(getResources().getColor(R.color.red_900));
            dose1Label.setTextColor(getResources().getColor(R.color.red_900));
        } else {
            dose1Image.setImageResource(R.drawable.green_dot);
            dose1Date.setText(outputForCard.getDose1());
            dose1Date.setTextColor(getResources().getColor(R.color.green_900));
            dose1Label.setTextColor(getResources().getColor(R.color.green_900));
        }

        if (outputForCard.getDose2().equals("-")) {
            dose2Image.setImageResource(R.drawable.red_dot);
            dose2Date.setText("-");
            dose2Date.setTextColor(getResources().getColor(R.color.red_900));
            dose2Label.setTextColor(getResources().getColor(R.color.red_900));

        } else {
            dose2Image.setImageResource(R.drawable.green_dot);
            dose2Date.setText(outputForCard.getDose2());
            dose2Date.setTextColor(getResources().getColor(R.color.green_900));
            dose2Label.setTextColor(getResources().getColor(R.color.green_900));
        }

        NetworkImageView networkImageView = (NetworkImageView) findViewById(R.id.maid_image);
        // Shared Volley image loader; profile_male is shown while the picture loads and also if it
        // fails.
        ImageLoader imageLoader = CustomVolleyRequest.getInstance(this).getImageLoader();

        imageLoader.get(maidPicUrl, ImageLoader.getImageListener(
                networkImageView,
                R.drawable.profile_male,
                R.drawable.profile_male));

        networkImageView.setImageUrl(maidPicUrl, imageLoader);

        TextView maidNameTV = (TextView) findViewById(R.id.maid_name);
        TextView worksInTV = (TextView) findViewById(R.id.works_in);

        maidNameTV.setText(maidName);
        worksInTV.setText(worksAt);

        RelativeLayout submitButton = (RelativeLayout) findViewById(R.id.button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        int color;
        ImageView profilePicture = (ImageView) findViewById(R.id.success);

        // Only the exact string "success" shows the granted image in green; every other status
        // shows denied in red.
        if (status.equals("success")) {
            profilePicture.setImageResource(R.drawable.granted_access);
            color = getResources().getColor(R.color.green_900);
        } else {
            profilePicture.setImageResource(R.drawable.acces_denied);
            color = getResources().getColor(R.color.red_900);
        }

        submitButton.setBackgroundColor(color);
        // Runs after the screen is filled, so the result is shown whether or not the server post
        // later succeeds.
        submitPassValidation();
    }

    @Override
    public void processFinish(String output) {
        if (pendingRequest.equals("log_at_server")) {
            // A null reply means the post failed. The scan is then stored offline with the status
            // that was shown.
            if (output == null) {
                // Save this to offline database.
                OfflineSQLStore dbOfflineConnection = new OfflineSQLStore(this);
                // The row records ACCESS_GRANTED or ACCESS_DENIED from the same status extra that
                // picked the image, with the current time and "NA" for the last two fields.
                dbOfflineConnection.addOfflineLogEntry(new OfflineLogs(qrCode, scanType,
                        readsLocationOfScan(), "success".equals(getIntent().getStringExtra("status")) ? "ACCESS_GRANTED" : "ACCESS_DENIED", getDateTime(), societyId, "NA", "NA"));
            }

            Intent searchIntent = getIntent();
            String societyId = searchIntent.getStringExtra("society_id");

            // This check runs whether or not the log post succeeded. For example, 181 minutes
            // since last_update_ts triggers a refresh and exactly 180 does not.
            if(getDateTimeDiffInMins(lastUpdateTs, getDateTime()) > 180) {
                lastUpdateTs = getDateTime();
                // Cleared here; refreshStatusofSQLLite then sets it to "refresh" before posting.
                pendingRequest = "";
                refreshStatusofSQLLite(societyId);
            }
        } else if (pendingRequest.equals("refresh")) {
            // All local rows are deleted once the reply has a readable "data" array. A null or
            // unparseable reply therefore keeps the table as it was.
            MaidSQLStore dbConnection = new MaidSQLStore(this);

            try {
                JSONObject dayAvailableObject = new JSONObject(output);
                JSONArray slots = dayAvailableObject.getJSONArray("data");
                try {
                    // A failed delete is ignored and the inserts below still run.
                    dbConnection.deleteAllContact();
                } catch (Exception e) {
                }

                for (int i = 0; i < slots.length(); i++) {
                    JSONObject maidEntry = slots.getJSONObject(i);

                    String maidQRCode = null;

                    try {
                        // A missing required key skips only this entry and toasts its QR code, or
                        // null if maid_qr itself was missing.
                        maidQRCode = maidEntry.getString("maid_qr");
                        // Now we have the maid information.
                        long cardId = maidEntry.getLong("card_no");
                        String maidName = maidEntry.getString("maid_name");
                        String status = maidEntry.getString("entry_status");
                        String emailMaid = maidEntry.getString("mail_to");
                        String worksAt = maidEntry.getString("works_at");
                        String maidProfilePic = maidEntry.getString("maid_pic_url");

                        // Now get the vaccination dose details.
                        String dose1Date, dose2Date;

                        // A missing dose_1 sets both doses to "-" even if dose_2 is present, while
                        // a missing dose_2 alone affects only dose 2.
                        try {
                            dose1Date = maidEntry.getString("dose_1");

                            try {
                                dose2Date = maidEntry.getString("dose_2");
                            } catch (Exception e) {
                                dose2Date = "-";
                            }
                        } catch (Exception e) {
                            dose1Date = "-";
                            dose2Date = "-";
                        }

                        // An empty mail_to is replaced with a fixed placeholder address.
                        if (emailMaid.equals(""))
                            emailMaid = "test@society-app.example";

                        Log.d("Insert: ", "Inserting ..");
                        // The card number is stored as text, and the current time is stamped on
                        // each row.
                        dbConnection.addMaidVerified(new Maid(maidQRCode,
                                String.valueOf(cardId),
                                maidName,
                                status,
                                emailMaid,
                                worksAt,
                                maidProfilePic,
                                getDateTime(), dose1Date, dose2Date));
                    } catch (Exception e) {
                        Toast.makeText(this, maidQRCode + "  <-- QR", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // Reached on unreadable JSON or a missing "data" array before the delete, leaving
                // the table as it was. A failure after the delete, such as a non-object entry,
                // leaves only the rows inserted before it.
                Log.e("dbError", "Error while writing to sqllite");
            }
        }
    }

    /**
     * Each of these three readers uses a preferences file named like its key. Each returns the
     * stored string, or a single space when nothing is stored.
     */
    public String readIfAutomatic() {
        SharedPreferences sharedPreferences = getSharedPreferences("button_auto",
                Context.MODE_PRIVATE);
        if (sharedPreferences.getString("button_auto", null) != null)
            return sharedPreferences.getString("button_auto", " ");
        else
            return " ";
    }

    /**
     * Read by submitPassValidation; when nothing is stored, the space is sent as scan_type.
     */
    public String readScanType() {
        SharedPreferences sharedPreferences = getSharedPreferences("scan_type",
                Context.MODE_PRIVATE);
        if (sharedPreferences.getString("scan_type", null) != null)
            return sharedPreferences.getString("scan_type", " ");
        else
            return " ";
    }

    public String readsLocationOfScan() {
        SharedPreferences sharedPreferences = getSharedPreferences("location_of_scan",
                Context.MODE_PRIVATE);
        if (sharedPreferences.getString("location_of_scan", null) != null)
            return sharedPreferences.getString("location_of_scan", " ");
        else
            return " ";
    }

    /**
     * Asks the server for the society's maid list; the "refresh" branch of processFinish handles
     * the reply.
     */
    public void refreshStatusofSQLLite(String society_id) {
        HashMap<String, String> values = new HashMap<String, String>();
        String url = "https://society-app.example/" + "service/resident/get_maid_list";

        values.put("society_id", society_id);
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(values);
        asyncHttpPost.delegate = this;
        // Set before execute so the reply cannot arrive while the old value is still in place.
        pendingRequest = "refresh";
        asyncHttpPost.execute(url);
    }
}
