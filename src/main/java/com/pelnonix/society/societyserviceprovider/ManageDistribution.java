/*
 * Offers two cards for a society's distribution orders. The pending card posts the society id with
 * status P, and processFinish opens CovidOrders with the server reply; the all-demands card opens
 * FilterCovidOrderSummary directly. The society id comes from the launching intent and is reused
 * for each request.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

public class ManageDistribution extends AppCompatActivity implements AsyncResponse
{
    /**
     * Holds the dialog from the latest pending-orders click, which is the one processFinish
     * dismisses.
     */
    private SpotsDialog progress;
    private String society_id=null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_distribution);

        Intent intentService=getIntent();
        // May be null if the extra is absent; it is then posted and forwarded as null.
        society_id=intentService.getStringExtra("society_id");

        CardView card_pending_orders=(CardView)findViewById(R.id.card_pending_orders);
        card_pending_orders.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                progress = new SpotsDialog(ManageDistribution.this, R.style.BallsDialog);
                progress.show();
                progress.setMessage("Authenticating....");
                // Not cancelable, so the screen stays blocked until processFinish runs.
                progress.setCancelable(false);

                HashMap<String, String> postDataParams = new HashMap<String, String>();
                String url = "https://society-service.example/" + "services/covid/order/list";

                postDataParams.put("society_id",society_id);
                // P is the status value this card sends for the pending list.
                postDataParams.put("status","P");

                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
                asyncHttpPost.delegate = ManageDistribution.this;
                asyncHttpPost.execute(url);
            }
        });

        CardView card_all_demands=(CardView)findViewById(R.id.card_all_demands);
        card_all_demands.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent=new Intent(ManageDistribution.this,FilterCovidOrderSummary.class);
                // Passes no extras, unlike the pending path.
                startActivity(intent);
            }
        });
    }

    @Override
    public void processFinish(String output)
    {
        progress.dismiss();
        // A null output is treated as a failed request: only a toast is shown and the screen stays
        // open.
        if(output!=null)
        {
            Intent covidOrderIntent= new Intent(ManageDistribution.this,CovidOrders.class);
            covidOrderIntent.putExtra("incomingData",output);
            covidOrderIntent.putExtra("society_id",society_id);
            startActivity(covidOrderIntent);
        }
        else
        {
            Toast.makeText(ManageDistribution.this,"Some error occurred while processing your request",Toast.LENGTH_SHORT).show();
        }

    }
}
