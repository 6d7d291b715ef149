/*
 * Links a visit id to a scanned QR code. startQrScan stores the society and visit ids and a
 * context, then opens the BarCodeGeneric scanner from the given activity with request code 1. When
 * onActivityResult gets code 1 with result -2222 and a payload containing "unknown_v",
 * postLinkRequest posts the visit id, society id and code. processFinish then shows a toast and
 * finishes. startQrScan must run first, because the later steps use the fields it sets.
 */
package com.pelnonix.society.societyserviceprovider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

public class LinkQRToVisit extends AppCompatActivity implements AsyncResponse {

    Context context = null;
    String visitId = null;
    String qrCode = null;
    String societyId = null;

    /**
     * The stored context is used for the toasts in processFinish.
     */
    void startQrScan(Activity activity, Context context, String societyId, String visitId) {
        this.context = context;
        this.societyId = societyId;
        this.visitId = visitId;
        Intent qrScanner = new Intent(context, BarCodeGeneric.class);
        activity.startActivityForResult(qrScanner, 1);
    }

    void postLinkRequest() {
        // Prepare api call
        String URL;
        URL = "https://portal.example/" + "services/link/visit_id_to_qr";
        HashMap<String, String> home_data = new HashMap<String, String>();
        home_data.put("visit_id", visitId);
        home_data.put("society_id", societyId);
        home_data.put("qr_code", qrCode);
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(home_data);
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute(URL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // result code returned by the scanner when a QR code was read
                if (resultCode == -2222) {
                    String decodedData = data.getStringExtra("qr_code");
                    // Payloads without "unknown_v", and other result codes, are ignored without
                    // closing the activity.
                    if (decodedData.contains("unknown_v")) {
                        qrCode = decodedData;
                        postLinkRequest();
                    }
                }
                break;
            // Any other request code closes the activity.
            default:
                finish();
                break;
        }
    }

    @Override
    public void processFinish(String output) {
        // Any non-null reply counts as success, and its content is never inspected.
        if (output != null)
            Toast.makeText(context, "Linking successful", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(context, "Linking error", Toast.LENGTH_SHORT).show();
        finish();
    }
}
