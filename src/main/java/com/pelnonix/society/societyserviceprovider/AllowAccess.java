/*
 * Shows the result of a gate scan passed in through intent extras and records it locally. On
 * creation it saves a GateEntryRow with the society, scan type, raw message, scan location and
 * current time, then parses the entry_or_exit extra as JSON and reads its "data" string. A
 * "successful_entry" or "successful_exit" value shows a text and vibrates. Otherwise service_type
 * picks the view: "maid" shows data as a Base64 image, "vehicle" shows a registration number, and
 * anything else hides both views.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.db.GateEntryRow;
import com.pelnonix.society.societyserviceprovider.db.GateLogsDao;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AllowAccess extends AppCompatActivity {

    JSONObject accessJson = null;
    String accessData = null;

    /**
     * Decodes Base64 with flag 0 (DEFAULT) and builds a bitmap from the bytes; the bitmap is null
     * if they are not an image.
     */
    public static Bitmap decodeBase64(String input)
    {
        byte[] decodedBytes = Base64.decode(input, 0);
        return BitmapFactory.decodeByteArray (decodedBytes, 0, decodedBytes.length);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allow_access);

        // For local database
        GateLogsDao mdao = new GateLogsDao(this);

        Intent callingIntent = getIntent();
        String entryOrExitGrantedMessage = callingIntent.getStringExtra("entry_or_exit");
        String serviceType = callingIntent.getStringExtra("service_type");

        // GateLogUpdateService uploads the row; name, e-mail, role and vehicle are not known here.
        GateEntryRow gateEntry = new GateEntryRow();
        // The row is filled from the extras; the raw entry_or_exit message is stored as the
        // details whether or not it parses as JSON.
        gateEntry.setSocietyId(callingIntent.getStringExtra("society_id"));
        gateEntry.setAccessType(callingIntent.getStringExtra("scan_type"));
        gateEntry.setDetails(entryOrExitGrantedMessage);
        gateEntry.setDevice(callingIntent.getStringExtra("scan_location"));
        // Local device time in yyyy-MM-dd HH:mm:ss form.
        gateEntry.setDatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        // The DAO is opened before saving and closed right after, so the row is written before
        // anything is displayed.
        mdao.open();
        mdao.save(gateEntry);
        mdao.close();

        ImageView imageView = (ImageView) findViewById(R.id.imageView1);

        // construct a JSONObject from this JSON in string format
        try
        {
            // Text that is not JSON leaves accessJson null, and then accessData stays null too.
            accessJson = new JSONObject(entryOrExitGrantedMessage);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        if(accessJson!=null)
        {
            try {
                accessData = accessJson.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        TextView accessStatus = (TextView) findViewById(R.id.allow_access);

        // Entry vibrates for 3 seconds and exit for 2, so the two can be told apart without
        // looking.
        if(accessData!=null && accessData.equals("successful_entry"))
        {
            imageView.setVisibility(View.INVISIBLE);
            accessStatus.setText("Entry Granted -- Welcome");
            v.vibrate(3000);
            System.out.println("Entry granted :" + accessData);
        }
        else if(accessData!=null && accessData.equals("successful_exit"))
        {
            imageView.setVisibility(View.INVISIBLE);
            accessStatus.setText("Exit Granted -- Bye Bye");
            v.vibrate(2000);
            System.out.println("Exit Granted : " + accessData);
        }else if(serviceType.equals("maid"))
        {
            accessStatus.setVisibility(View.INVISIBLE);

            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(decodeBase64(accessData));
        }else if(serviceType.equals("vehicle"))
        {
            accessStatus.setVisibility(View.VISIBLE);

            String vehicleRegistrationNumber = callingIntent.getStringExtra("registration_no");
            // Falls back to the registration_no extra when the JSON carried no data.
            if(accessData!=null)
                accessStatus.setText("VEHICLE NO: " + accessData);
            else
                accessStatus.setText("Vehicle No: " + vehicleRegistrationNumber);
        }else
        {
            imageView.setVisibility(View.INVISIBLE);
            accessStatus.setVisibility(View.INVISIBLE);
        }
    }
}
