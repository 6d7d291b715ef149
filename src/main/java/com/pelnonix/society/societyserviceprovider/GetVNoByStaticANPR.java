/*
 * Sends a fixed JSON body with feature "anpr_google" to the anpr_fetch endpoint of a host stored
 * in the "ANPR" preferences, but only when the "static_anpr" preference reads ENABLED. The request
 * is queued on an OkHttpClient with a LoggingInterceptor; a reply body is printed to standard
 * output and a failure prints its stack trace.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVNoByStaticANPR {

    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new LoggingInterceptor())
            .build();

    Context context = null;

    public void getVehicleNumber( Context context, String vno, String qrData) {
        // readsStaticANPR reads through this context, so it must be assigned first.
        this.context = context;

        // An unset preference yields a single space, so nothing is sent.
        if (readsStaticANPR().equals("ENABLED")) {
            SharedPreferences sp = context.getSharedPreferences("ANPR", Context.MODE_PRIVATE);
            String ipaddress = sp.getString("ipaddress_anpr", null);
            MediaType JSON = MediaType.parse("application/json");
            JSONObject jobj1= new JSONObject();
            try {
                jobj1.put("feature", "anpr_google");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // With no stored ipaddress_anpr no request is made.
            if (ipaddress != null) {
                RequestBody body = RequestBody.create(JSON, jobj1.toString());

                // Plain HTTP on port 5000 of the stored address.
                String url = "http://" + ipaddress + ":5000/anpr_fetch";

                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .post(body)
                        .build();

                // enqueue returns at once and runs the callbacks on OkHttp's own threads.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {

                        ResponseBody myResponse = response.body();
                        try {
                            // string() reads the whole body, which is only printed.
                            System.out.println(myResponse.string());
                        } catch (Exception e) {

                        }
                    }
                });
            }
        }
    }


    // Reads the stored static ANPR setting, or a blank if none is stored
    public String readsStaticANPR() {

        // Uses the context from the last getVehicleNumber call; before that call context is null
        // and this line throws.
        SharedPreferences sharedPref_Role =  context.getSharedPreferences(
                "static_anpr", Context.MODE_PRIVATE);
        String comment = sharedPref_Role.getString("static_anpr", null);
        String storedDetails;

        if (comment != null){
            storedDetails = sharedPref_Role.getString("static_anpr", " ");
        }
        else {
            storedDetails = " ";

        }

        return storedDetails;
    }
}
