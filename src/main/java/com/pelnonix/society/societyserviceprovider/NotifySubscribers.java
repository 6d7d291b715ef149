/*
 * Reads the batch id and society from the intent and checks that a message was typed. It then
 * posts society_id, slotid and message through AsyncHttpPost, with this activity as delegate.
 * processFinish either reports how many subscribers were notified and closes the screen, or shows
 * the server's error and keeps the screen open for another try.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends a message to every resident subscribed to one batch (slot) of the instructor, for example
 * that a class is cancelled or moved. The slot comes from BatchesList.
 */
public class NotifySubscribers extends AppCompatActivity implements AsyncResponse {

    /**
     * These are filled from intent extras. A missing extra stays null, appears as the text "null"
     * in the heading, and is posted as a null value.
     */
    String slotId = null;
    String societyId = null;
    String societyName = null;
    EditText messageInput = null;
    /**
     * A new dialog is created on each send and made non-cancelable, so it stays up until
     * processFinish dismisses it.
     */
    private SpotsDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_subscribers);

        Intent intent = getIntent();
        slotId = intent.getStringExtra("slotid");
        societyName = intent.getStringExtra("society_name");
        societyId = intent.getStringExtra("society_id");

        TextView batchInfo = (TextView) findViewById(R.id.batch_info);
        batchInfo.setText("Notify the subscribers of batch " + slotId + " (" + societyName + ")");
        messageInput = (EditText) findViewById(R.id.notify_message);

        RelativeLayout rel_send = (RelativeLayout) findViewById(R.id.rel_send);
        rel_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is trimmed, so one made only of spaces counts as empty and nothing
                // is sent.
                String message = messageInput.getText().toString().trim();
                if (message.isEmpty()) {
                    messageInput.setError("Enter the message for the subscribers");
                    return;
                }
                progress = new SpotsDialog(NotifySubscribers.this, R.style.BallsDialog);
                progress.show();
                progress.setCancelable(false);

                HashMap<String, String> data = new HashMap<String, String>();
                String urlPath = "https://backend.example/" + "service/society/instructor/notify_subscribers";
                data.put("society_id", societyId);
                data.put("slotid", slotId);
                data.put("message", message);
                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
                asyncHttpPost.delegate = NotifySubscribers.this;
                asyncHttpPost.execute(urlPath);
            }
        });
    }

    @Override
    public void processFinish(String output) {
        // The dialog is dismissed before parsing, so the spinner goes away whatever the outcome.
        progress.dismiss();
        // {"data":{"notified":n}} on success, {"error":{"message":...}} when the batch is unknown.
        if (output != null) {
            try {
                JSONObject reply = new JSONObject(output);
                if (reply.has("data")) {
                    // For example, {"data":{"notified":3}} shows "Message sent to 3 subscriber(s)"
                    // and closes the screen. A data member without "notified" throws and lands in
                    // the catch.
                    int notified = reply.getJSONObject("data").getInt("notified");
                    Toast.makeText(NotifySubscribers.this, "Message sent to " + notified + " subscriber(s)", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // The screen stays open, so the typed message remains in the box.
                    Toast.makeText(NotifySubscribers.this, reply.getJSONObject("error").getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Replies that are not JSON, and error members without a message, end up here.
                Toast.makeText(NotifySubscribers.this, "Some error occurred while processing your request", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(NotifySubscribers.this, "Some error occurred while processing your request", Toast.LENGTH_SHORT).show();
        }
    }
}
