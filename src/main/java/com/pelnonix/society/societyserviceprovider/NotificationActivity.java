/*
 * Form for sending a push notice. onCreate reads the society id, role and name from the intent and
 * fills the tower spinner from readTowerNames. The send control checks the title and message, then
 * sendNotification posts them with the selected tower, sending the tower string as is, including
 * the leading "ALL" entry. processFinish shows either the server's error message or the recipient
 * count, and clears the form only on success.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Lets RWA support staff push a notice (title and message) to the residents of the society, or of
 * one tower, through the server.
 */
public class NotificationActivity extends AppCompatActivity implements AsyncResponse {
    /**
     * The dialog is created in sendNotification and dismissed in processFinish, so processFinish
     * expects a send to have started it.
     */
    private SpotsDialog progress;
    String societyId = null;
    String role = null;
    EditText titleInput = null;
    EditText messageInput = null;
    Spinner towerSpinner = null;
    TextView resultText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        Intent intent = getIntent();
        societyId = intent.getStringExtra("society_id");
        role = intent.getStringExtra("role");
        TextView societyName = findViewById(R.id.society_name);
        societyName.setText(intent.getStringExtra("society_name"));

        titleInput = findViewById(R.id.input_title);
        messageInput = findViewById(R.id.input_message);
        resultText = findViewById(R.id.notification_result);
        towerSpinner = findViewById(R.id.spinner_tower);
        // The tower list is read once here, so towers stored later appear only when this screen is
        // opened again.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, readTowerNames());
        towerSpinner.setAdapter(adapter);

        RelativeLayout send = findViewById(R.id.send_layout);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextInputLayout titleLayout = findViewById(R.id.title_layout);
                TextInputLayout messageLayout = findViewById(R.id.message_layout);
                // Old errors are cleared first, so a field that has been corrected does not keep
                // its earlier message.
                titleLayout.setError(null);
                messageLayout.setError(null);
                String title = titleInput.getText().toString().trim();
                String message = messageInput.getText().toString().trim();
                // The title is checked before the message, so when both are empty only the title
                // error shows.
                if (title.isEmpty()) {
                    titleLayout.setError("Enter a title");
                    return;
                }
                if (message.isEmpty()) {
                    messageLayout.setError("Enter a message");
                    return;
                }
                // The selected item is one of the strings from readTowerNames, so the cast holds;
                // position 0 is "ALL".
                sendNotification(title, message, (String) towerSpinner.getSelectedItem());
            }
        });
    }

    /**
     * "ALL" first, then the tower names stored at society selection (tower_names: array_size,
     * array_0 ...).
     */
    List<String> readTowerNames() {
        List<String> towers = new ArrayList<>();
        towers.add("ALL");
        SharedPreferences prefs = getSharedPreferences("tower_names", MODE_PRIVATE);
        // A missing count gives 0, which leaves just "ALL". For example, array_size 2 with array_0
        // "A" and array_1 "B" gives ALL, A, B.
        int size = prefs.getInt("array_size", 0);
        for (int i = 0; i < size; i++) {
            String tower = prefs.getString("array_" + i, null);
            // A missing numbered key is skipped rather than added as a null entry.
            if (tower != null) {
                towers.add(tower);
            }
        }
        return towers;
    }

    void sendNotification(String title, String message, String tower) {
        progress = new SpotsDialog(this, R.style.BallsDialog);
        progress.show();
        progress.setCancelable(false);
        HashMap<String, String> data = new HashMap<String, String>();
        String urlPath = "https://backend.example/" + "services/send_push/society/notification";
        data.put("society_id", societyId);
        data.put("title", title);
        data.put("message", message);
        data.put("tower", tower);
        data.put("role", role);
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute(urlPath);
    }

    @Override
    public void processFinish(String output) {
        progress.dismiss();
        if (output == null) {
            Toast.makeText(this, "Unable to reach the server", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject json = new JSONObject(output);
            // An error member takes precedence even when data is also present.
            if (json.has("error")) {
                Toast.makeText(this, json.getJSONObject("error").getString("message"), Toast.LENGTH_SHORT).show();
                return;
            }
            // If data or recipients is missing, a JSONException is thrown and the catch reports
            // it. For example, {"data":{"recipients":12}} shows "Notification sent to 12
            // residents".
            int recipients = json.getJSONObject("data").getInt("recipients");
            resultText.setText("Notification sent to " + recipients + " residents");
            // The inputs are cleared only after success, so a failed send leaves the text in place
            // for another try.
            titleInput.setText("");
            messageInput.setText("");
        } catch (Exception ex) {
            Toast.makeText(this, "Unexpected reply from the server", Toast.LENGTH_SHORT).show();
        }
    }
}
