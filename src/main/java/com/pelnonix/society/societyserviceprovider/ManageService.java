/*
 * Lists a society's handyman requests through three cards that post to the same endpoint with
 * different filters. Each click shows a blocking progress dialog and starts an AsyncHttpPost whose
 * reply arrives in processFinish. processFinish then opens HandymanOrders with the reply, or shows
 * a toast when the reply is null. The society id and service preference come from the launching
 * intent and are sent with every request.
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

public class ManageService extends AppCompatActivity implements AsyncResponse
{
    /**
     * Shared by all three cards; it is replaced on each click, and processFinish dismisses the
     * latest one.
     */
    private SpotsDialog progress;
    private String society_id=null;
    private String service_preference=null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_service);
        Intent serviceIntent=getIntent();
        society_id=serviceIntent.getStringExtra("society_id");
        // Read once here; an absent extra is sent as a null value in every request.
        service_preference=serviceIntent.getStringExtra("service_preference");
        // This card asks for requests with status pending.
        CardView cv3=(CardView)findViewById(R.id.cv3);
        cv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress = new SpotsDialog(ManageService.this, R.style.BallsDialog);
                progress.show();
                progress.setMessage("Authenticating....");
                progress.setCancelable(false);

                HashMap<String, String> postDataParams = new HashMap<String, String>();
                String url = "https://society-service.example/" + "service/society/handyman/request/list";

                postDataParams.put("society_id",society_id);
                postDataParams.put("status","pending");
                postDataParams.put("service_preference",service_preference);

                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
                asyncHttpPost.delegate = ManageService.this;
                asyncHttpPost.execute(url);
            }
        });

        CardView cv4=(CardView)findViewById(R.id.cv4);
        cv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress = new SpotsDialog(ManageService.this, R.style.BallsDialog);
                progress.show();
                progress.setMessage("Authenticating....");
                progress.setCancelable(false);

                HashMap<String, String> postDataParams = new HashMap<String, String>();
                String url = "https://society-service.example/" + "service/society/handyman/request/list";

                postDataParams.put("society_id",society_id);
                // Same request as the cv3 card except for the status value picked.
                postDataParams.put("status","picked");
                postDataParams.put("service_preference",service_preference);

                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
                asyncHttpPost.delegate = ManageService.this;
                asyncHttpPost.execute(url);
            }
        });

        CardView cv5=(CardView)findViewById(R.id.cv5);
        cv5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress = new SpotsDialog(ManageService.this, R.style.BallsDialog);
                progress.show();
                progress.setMessage("Authenticating....");
                progress.setCancelable(false);

                HashMap<String, String> postDataParams = new HashMap<String, String>();
                String url = "https://society-service.example/" + "service/society/handyman/request/list";

                postDataParams.put("society_id",society_id);
                // No status key is put here, so this request carries only the society id and
                // service preference, with no status at all.
                postDataParams.put("service_preference",service_preference);

                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
                asyncHttpPost.delegate = ManageService.this;
                asyncHttpPost.execute(url);
            }
        });
    }

    @Override
    public void processFinish(String output)
    {
        // Dismisses whichever dialog the last click created.
        progress.dismiss();
        if(output!=null)
        {
            Intent serviceOrderIntent=new Intent(ManageService.this,HandymanOrders.class);
            // Only the reply is passed on; the society id and preference are not forwarded to
            // HandymanOrders.
            serviceOrderIntent.putExtra("incomingData",output);
            startActivity(serviceOrderIntent);
        }
        else
        {
            // The screen stays open so that another card can be tried.
            Toast.makeText(ManageService.this,"Request cannot be processed at the moment",Toast.LENGTH_SHORT).show();
        }
    }
}
