/*
 * Lets the user pick an optional start date and end date, posts them with the stored society id to
 * the COVID order estimates endpoint, and opens CovidOrderSummary with the raw response. Each date
 * field opens a DatePickerDialog whose listener writes the chosen date back as dd/MM/yyyy text.
 * The submit button builds the request from those texts, and AsyncHttpPost reports back through
 * processFinish on this activity.
 */
package com.pelnonix.society.societyserviceprovider;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import dmax.dialog.SpotsDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class FilterCovidOrderSummary extends AppCompatActivity implements AsyncResponse {

    /**
     * Created on each submit and dismissed in processFinish.
     */
    private SpotsDialog progress;

    /**
     * Formats with Locale.US so the digits stay ASCII whatever the device locale; a Calendar on
     * the 5th of March gives text beginning 05/03/.
     */
    private void updateLabel(Calendar myCalendar, EditText editText)
    {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        editText.setText(sdf.format(myCalendar.getTime()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter_covid_order_summary);

        // Both pickers share this one Calendar, so each picker opens on whichever date was last
        // chosen in either field.
        final Calendar myCalendar = Calendar.getInstance();


        final EditText startDate = (EditText)findViewById(R.id.edit_start_date);

        final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateLabel(myCalendar, startDate);
            }

        };

        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(FilterCovidOrderSummary.this, startDateListener, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });


        final EditText endDate = (EditText)findViewById(R.id.edit_end_date);

        final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateLabel(myCalendar, endDate);
            }

        };

        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(FilterCovidOrderSummary.this, endDateListener, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });


        RelativeLayout rel_submit = (RelativeLayout) findViewById(R.id.rel_submit);
        rel_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each date goes into the request only when filled. Dates are sent as shown, in
                // dd/MM/yyyy.
                boolean foundFilter = !startDate.getText().toString().isEmpty();
                boolean foundEnd = !endDate.getText().toString().isEmpty();

                // The dialog is not cancelable, so the screen stays blocked until processFinish
                // dismisses it.
                progress = new SpotsDialog(FilterCovidOrderSummary.this, R.style.BallsDialog);
                progress.show();
                progress.setMessage("Authenticating....");
                progress.setCancelable(false);

                HashMap<String, String> data = new HashMap<String,String>();
                String urlString = "https://app.example/"
                                    + "services/covid/order/get_estimates";

                // society_id is always sent, as a single space when no society has been selected.
                data.put("society_id", readsSelectedSocietyId());

                if(foundFilter) data.put("start_date", startDate.getText().toString());
                if(foundEnd) data.put("end_date", endDate.getText().toString());

                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);

                // The response comes back to processFinish on this activity.
                asyncHttpPost.delegate = FilterCovidOrderSummary.this;

                asyncHttpPost.execute(urlString);
            }
        });
    }

    @Override
    public void processFinish(String output) {

        // The dialog is dismissed for every outcome; with a null output the user simply stays on
        // this screen.
        progress.dismiss();

        if(output != null)
        {
            Intent intent = new Intent(FilterCovidOrderSummary.this, CovidOrderSummary.class);

            // The response is passed on unparsed under the key incomingData.
            intent.putExtra("incomingData", output);

            startActivity(intent);
        }
    }

    /**
     * Reads selected_society_id from the preferences file of the same name and returns " " when it
     * is absent; the second lookup's default is never used because the value was already checked
     * to be non-null.
     */
    public String readsSelectedSocietyId() {
        SharedPreferences preferences =
                getSharedPreferences("selected_society_id", Context.MODE_PRIVATE);

        String id = null;

        if(preferences.getString("selected_society_id", null)!=null) {
            id = preferences.getString("selected_society_id", " ");
        }
        else {
            id = " ";
        }

        return id;
    }
}
