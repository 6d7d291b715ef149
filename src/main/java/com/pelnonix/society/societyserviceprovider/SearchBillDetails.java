/*
 * Takes an entity identifier under a prefix, posts it to one of two server endpoints and opens a
 * results screen with the raw response. onCreate reads the prefix, society id and feature from the
 * launching Intent, pre-fills the prefix field and installs an upper-case watcher on the entity
 * field. The search card's click handler picks the endpoint, shows a non-cancelable progress
 * dialog and records which request it sent in whichOp. processFinish dismisses that dialog and
 * uses whichOp to choose the next screen; a null response goes to NoData instead.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputLayout;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.Map;

public class SearchBillDetails extends AppCompatActivity implements AsyncResponse {

    TextInputLayout entityLayout = null;
    EditText entityInput = null;
    String feature = null;
    String societyId = null, prefix = null;
    private SpotsDialog progress;

    /**
     * Set by the click handler to "fetch_commercial_details" or "fetch_details"; processFinish
     * reads it to decide which screen gets the response.
     */
    private String whichOp = null;

    /**
     * afterTextChanged rewrites the text only when it differs from its upper-case form. The
     * setText call re-enters the watcher, but the text already matches on that pass, so the
     * recursion stops after one round. For example, typing "a12" becomes "A12". The cursor is
     * moved to the end because setText resets the selection.
     */
    void setupUpperCaseWatcher() {
        entityInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String originalString = s.toString();
                if (!originalString.equals(originalString.toUpperCase())) {
                    String upperString = originalString.toUpperCase();
                    entityInput.setText(upperString);
                    entityInput.setSelection(entityInput.length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any edit clears the "cannot be empty" error set by the click handler.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                entityLayout.setError(null);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_bill_details);
        entityLayout = (TextInputLayout) this.findViewById(R.id.layout_bill_entity);
        entityInput = (EditText) this.findViewById(R.id.bill_entity_id);
        Intent intent = this.getIntent();
        // This only pre-fills an editable field; the click handler re-reads the field, so a user
        // edit overrides the Intent value.
        prefix = intent.getStringExtra("prefix");
        societyId = intent.getStringExtra("society_id");
        feature = intent.getStringExtra("feature");
        final EditText prefixInput = (EditText) this.findViewById(R.id.prefix);
        prefixInput.setText(prefix);
        setupUpperCaseWatcher();
        CardView nextButton = (CardView) this.findViewById(R.id.layout_search);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefix = prefixInput.getText().toString();
                // Both the entity and the prefix must be non-empty. When only the prefix is empty,
                // the error still appears on the entity layout.
                if (!entityInput.getText().toString().isEmpty() && !prefix.isEmpty()) {
                    String url = "https://society-portal.example/";
                    // The commercial endpoint needs both conditions: the stored society name
                    // contains "(Commercial)" and feature is "bill". An absent name reads as " ",
                    // so it always takes the bill endpoint.
                    if (readsSelectedSocietyName().contains("(Commercial)") && feature.equals("bill")) {
                        progress = new SpotsDialog(SearchBillDetails.this, R.style.BallsDialog);
                        progress.show();
                        // Because the dialog is non-cancelable, the dismiss in processFinish is
                        // what closes it.
                        progress.setCancelable(false);
                        url += "services/commercial/show_details";
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("society_id", societyId);
                        // The prefix and the typed text are joined with no separator, so prefix
                        // "A-" and input "101" send "A-101".
                        params.put("entity_id", prefix + entityInput.getText().toString());
                        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(params);
                        asyncHttpPost.delegate = SearchBillDetails.this;
                        asyncHttpPost.execute(url);
                        whichOp = "fetch_commercial_details";
                    } else {
                        progress = new SpotsDialog(SearchBillDetails.this, R.style.BallsDialog);
                        progress.show();
                        progress.setCancelable(false);
                        url += "services/fetch_bill";
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("society_id", societyId);
                        params.put("entity_id", prefix + entityInput.getText().toString());
                        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(params);
                        asyncHttpPost.delegate = SearchBillDetails.this;
                        asyncHttpPost.execute(url);
                        whichOp = "fetch_details";
                    }
                } else {
                    entityLayout.setError("The entity Id cannot be empty");
                }
            }
        });
    }

    @Override
    public void processFinish(String output) {
        progress.dismiss();
        if (output != null) {
            if (whichOp.equals("fetch_commercial_details")) {
                Intent intent = new Intent(SearchBillDetails.this, V2CommercialDtlsShow.class);
                intent.putExtra("society_id", societyId);
                // The id is rebuilt from the fields' current contents rather than from the value
                // that was sent.
                intent.putExtra("entity_id", prefix + entityInput.getText().toString());
                intent.putExtra("output", output);
                startActivity(intent);
            } else {
                Intent intent = new Intent(SearchBillDetails.this, V2BillingInfo.class);
                intent.putExtra("society_id", societyId);
                intent.putExtra("entity_id", prefix + entityInput.getText().toString());
                intent.putExtra("output", output);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(SearchBillDetails.this, NoData.class);
            intent.putExtra("society_id", societyId);
            startActivity(intent);
        }
    }


    /**
     * Returns the stored society name, or a single space when none is stored. The space default on
     * the second read is never used, because the value was already checked for null.
     */
    public String readsSelectedSocietyName() {
        SharedPreferences selected_society_name = this.getSharedPreferences("selected_society_name", Context.MODE_PRIVATE);
        if (selected_society_name.getString("selected_society_name", null) != null) {
            return selected_society_name.getString("selected_society_name", " ");
        } else {
            return " ";
        }
    }

}
