/*
 * Lets a user search a society's residents, pick one, scan a code in a separate activity, confirm,
 * and post the resident's details with that code to a subscribe endpoint. The item click stores
 * the chosen resident in fields and starts the scanner. The scanner's result opens a confirmation
 * dialog whose "Yes" calls subscribeResident. The POST's response comes back through
 * processFinish. The stored resident fields link these steps, so the click must come before the
 * scan, and the scan before the subscribe.
 */
package com;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.AsyncHttpPost;
import com.pelnonix.society.societyserviceprovider.AsyncResponse;
import com.pelnonix.society.societyserviceprovider.BarCodeGeneric;
import com.pelnonix.society.societyserviceprovider.DelayAutoCompleteTextView;
import com.pelnonix.society.societyserviceprovider.R;
import com.pelnonix.society.societyserviceprovider.ResidentData;
import com.pelnonix.society.societyserviceprovider.ResidentSearchAdapter;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

public class GetAddressOfResident extends AppCompatActivity implements AsyncResponse {
    DelayAutoCompleteTextView residentSearch = null;
    ProgressBar loadingIndicator = null;
    /**
     * The five customer fields below are set on each resident pick, except societyId, which comes
     * from the launching intent. They are read later by the dialog text and the POST body.
     */
    String customerEmail = null;
    String customerName = null;
    String customerAddress = null;
    String societyId = null;
    String customerMobile = null;
    /**
     * Created anew in each subscribeResident call and dismissed in processFinish.
     */
    private SpotsDialog progress;
    /**
     * Builds the form fields from the stored resident plus the scanned barcode. It shows a dialog
     * that cannot be cancelled, then starts the POST. The answer arrives in processFinish.
     */
    void subscribeResident(String barcode){
        HashMap<String, String> data = new HashMap<>();
        data.put("customer_email", customerEmail);
        data.put("customer_name", customerName);
        data.put("customer_address", customerAddress);
        data.put("society_id", societyId);
        data.put("customer_mobile", customerMobile);
        data.put("gts_qr_code", barcode);
        progress = new SpotsDialog(this, R.style.BallsDialog);
        progress.show();
        progress.setCancelable(false);
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
        // Registering this activity as delegate is what routes the response to processFinish.
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute("https://api.example/service/gts/subscribe");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the scanner launched from the item click. Any other request code
        // closes the activity.
        if (requestCode == 1) {
            // Only result code -2222 opens the confirmation. Any other code for request 1 clears
            // and unlocks the search field.
            if (resultCode == -2222) {

                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(GetAddressOfResident.this);
                // With name "A" and address "B12" the message reads "Tag A[B12] ?". It uses the
                // fields stored when the item was clicked.
                alertDialogBuilder.setMessage("Tag "+customerName+"["+ customerAddress +"] ?");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Reads the scanned code from the result intent, which the listener
                        // captures as the final parameter.
                        String qrCode = data.getStringExtra("qr_code");
                        subscribeResident(qrCode);

                    }
                });

                alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Declining undoes the pick: it hides the spinner, empties the field and
                        // unlocks it for a new search.
                        loadingIndicator.setVisibility(View.GONE);
                        residentSearch.setText("");
                        residentSearch.setEnabled(true);
                    }
                });

                android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                loadingIndicator.setVisibility(View.GONE);
                residentSearch.setText("");
                residentSearch.setEnabled(true);
            }
        } else {
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_address_of_resident);
        Intent intent = getIntent();
        // The society id scopes the search adapter and is sent again in the subscribe request.
        societyId = intent.getStringExtra("society_id");
        loadingIndicator = findViewById(R.id.pb_loading_indicator);
        loadingIndicator.setVisibility(View.GONE);
        residentSearch = findViewById(R.id.resident_details);
        // A threshold of 1 makes suggestions start after the first typed character.
        residentSearch.setThreshold(1);
        residentSearch.setAdapter(new ResidentSearchAdapter(GetAddressOfResident.this, societyId, loadingIndicator));
        // Passes the same progress bar the adapter already received.
        residentSearch.setLoadingIndicator(findViewById(R.id.pb_loading_indicator));
        residentSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The adapter's items are cast to ResidentData, so it must supply that type.
                ResidentData clickedItem = (ResidentData)adapterView.getItemAtPosition(position);

                // The empty-search entry is recognised by its email text being "No Results Found".
                // Picking it only resets the field, so no scan starts.
                if(clickedItem.getResidentEmail().equals("No Results Found")){
                    loadingIndicator.setVisibility(View.GONE);
                    residentSearch.setText("");
                    residentSearch.setEnabled(true);

                }else {
                    loadingIndicator.setVisibility(View.GONE);
                    residentSearch.setText(clickedItem.getResidentName() + ", " + clickedItem.getResidentAddress());
                    // The field stays locked while the scan and link are pending. "No", a scan
                    // without a code or a successful link unlocks it.
                    residentSearch.setEnabled(false);
                    customerAddress = clickedItem.getResidentAddress();
                    customerMobile = clickedItem.getResidentMobile();
                    customerEmail = clickedItem.getResidentEmail();
                    customerName = clickedItem.getResidentName();
                    // Request code 1 here is the value onActivityResult checks before confirming.
                    Intent intent = new Intent(GetAddressOfResident.this, BarCodeGeneric.class);
                    startActivityForResult(intent, 1);
                }

            }
        });
    }

    @Override
    public void processFinish(String result) {
        // Relies on subscribeResident having created the dialog, since only that method starts the
        // POST.
        progress.dismiss();
        String message;
        // A non-null result counts as success and resets the search for the next resident. On
        // null, only the error toast shows and the field keeps its locked text.
        if(result != null){
            loadingIndicator.setVisibility(View.GONE);
            residentSearch.setText("");
            residentSearch.setEnabled(true);
            message = "Success";
        }else{
            message = "Some error occurred while linking";
        }
        Toast.makeText(this, message,Toast.LENGTH_SHORT).show();
    }
}
