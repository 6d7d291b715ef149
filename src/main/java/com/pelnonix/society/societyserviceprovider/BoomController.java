/*
 * Sends one JSON command per tap to the gate controller and shows its reply. onCreate picks the
 * lane once. Each of the two layouts calls sendBarrierCommand with the lane plus "_up" or "_down",
 * for example "exit_down". OkHttp runs the request on its own thread through the shared client,
 * and both callbacks switch to the UI thread before touching the status text or showing a toast.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

/**
 * Raises and lowers the boom barrier of one lane through the gate controller's /barrier_control
 * (port 5000 of the address saved as "ipaddress" in the "CCTV" preferences). The lane comes from
 * the "button" extra: "exit_scan" drives the exit boom, anything else the entry boom.
 */
public class BoomController extends AppCompatActivity {

    /**
     * One client serves the whole screen, so every command shares its connection pool, and the
     * LoggingInterceptor is added to each request.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new LoggingInterceptor())
            .build();

    /**
     * Defaults to "entry", and only the "exit_scan" extra changes it. It is also the prefix of
     * every command sent.
     */
    String lane = "entry";
    TextView barrierStatus = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boom_controller);

        // A missing extra gives null, which the constant-first equals treats as the entry lane
        // without throwing.
        String button = getIntent().getStringExtra("button");
        if ("exit_scan".equals(button)) {
            lane = "exit";
        }

        TextView societyName = findViewById(R.id.society_name);
        societyName.setText(getIntent().getStringExtra("society_name"));
        TextView laneName = findViewById(R.id.lane_name);
        laneName.setText(lane.equals("exit") ? "Exit Boom" : "Entry Boom");
        barrierStatus = findViewById(R.id.barrier_status);

        RelativeLayout openLayout = findViewById(R.id.open_boom_layout);
        openLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBarrierCommand(lane + "_up");
            }
        });
        RelativeLayout closeLayout = findViewById(R.id.close_boom_layout);
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBarrierCommand(lane + "_down");
            }
        });
    }

    /**
     * The controller answers with what it did; that text is shown. No saved address, or no answer,
     * shows an error toast.
     */
    void sendBarrierCommand(String statusToUpdate) {
        // The address is read on every tap, so an address saved later applies without reopening
        // this screen.
        SharedPreferences sharedPref = getSharedPreferences("CCTV", Context.MODE_PRIVATE);
        String ipAddress = sharedPref.getString("ipaddress", null);
        if (ipAddress == null) {
            Toast.makeText(this, "Controller not configured. Configure CCTV first.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The body is {"status": "<lane>_up"} or "<lane>_down". A string key with a string value
        // does not make put throw here, so the catch only covers the checked exception.
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("status", statusToUpdate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The Content-Type header repeats the media type that the body already carries.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), parameters.toString());
        Request request = new Request.Builder()
                .url("http://" + ipAddress + ":5000/barrier_control")
                .addHeader("Content-Type", "application/json")
                .post(body)
                .build();
        // Shown at once, and replaced by whichever callback runs when the call ends.
        barrierStatus.setText("Sending " + statusToUpdate + "...");

        // enqueue returns at once, and both callbacks run off the UI thread, so every view update
        // goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            // Covers cases where no reply came, such as no connection, a timeout or a wrong
            // address, so a fixed message is shown.
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        barrierStatus.setText("Controller not reachable");
                        Toast.makeText(getApplicationContext(), "ERROR: Controller not reachable", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Any HTTP reply lands here. The body is read on this thread because string() reads
            // from the network. A read error replaces the text with a fixed message and counts as
            // a failure.
            @Override
            public void onResponse(Call call, Response response) {
                String res = null;
                boolean readFailed = false;
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        res = responseBody.string();
                    }
                } catch (Exception e) {
                    readFailed = true;
                    res = "Controller response could not be read";
                }
                // A non-2xx status also counts as a failure: the controller's text is still shown
                // and is repeated in the error toast. A null body leaves shown null, which clears
                // the status text.
                final boolean ok = response.isSuccessful() && !readFailed;
                // The Runnable can only capture effectively final locals, and res is reassigned
                // above, so it is copied.
                final String shown = res;
                runOnUiThread(new Runnable() {
                    public void run() {
                        barrierStatus.setText(shown);
                        if (!ok) {
                            Toast.makeText(getApplicationContext(), "ERROR: " + shown, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
