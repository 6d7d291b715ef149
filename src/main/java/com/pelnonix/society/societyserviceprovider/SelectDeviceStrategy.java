/*
 * Configures how this device scans at a gate: a location picked from the society's blocks and a
 * scan mode picked with radio buttons. onCreate seeds the location list with "Gate" and posts a
 * configuration request. The spinner and the Next button are wired only in processFinish, so
 * neither works until that request returns. A radio click stores the automatic and front-camera
 * flags in SharedPreferences at once. Next validates the mode and location, stores them too, then
 * opens ServiceOptionsDashboard with the extras this screen received and finishes.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectDeviceStrategy extends AppCompatActivity implements AsyncResponse {

    String role = null;
    String societyName = null, spMobile = null, societyId = null, incomingJson = null;
    String scanType = null;
    private String block_no_string = null;
    /**
     * Reset on every radio click, then stored as "Automatic" or "Manual".
     */
    boolean automatic = false;
    /**
     * Reset on every radio click, then stored as "yes" or "no".
     */
    boolean frontFacingCamera = false;
    TextInputLayout blockLayout = null, radioLayout = null;
    private SpotsDialog progress;
    /**
     * Always starts with "Gate"; parseBlocks only appends after it.
     */
    private ArrayList<String> blocks_arraylist;

    /**
     * Posts only the society id. The reply goes to processFinish, which is also where the spinner
     * and Next button get set up.
     */
    void fetchConfiguration() {
        progress = new SpotsDialog(SelectDeviceStrategy.this, R.style.BallsDialog);
        progress.show();
        progress.setCancelable(false);
        Map<String, String> params = new HashMap<String, String>();
        String url = "https://society-portal.example/";
        url += "service/societies/configuration/details";
        params.put("society_id", societyId);
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(params);
        asyncHttpPost.delegate = SelectDeviceStrategy.this;
        asyncHttpPost.execute(url);
    }

    void openDashboard() {
        Intent serviceOptionDashboard = this.getIntent();
        Intent intent = new Intent(SelectDeviceStrategy.this, ServiceOptionsDashboard.class);
        intent.putExtra("role", role);
        intent.putExtra("society_name", societyName);
        intent.putExtra("sp_mobile", spMobile);
        intent.putExtra("society_id", societyId);
        // These extras pass through unchanged from the Intent that started this screen.
        intent.putExtra("incomingJSON", incomingJson);
        startActivity(intent);
        // Finishing removes this screen, so pressing back on the dashboard does not return here.
        finish();
    }

    void setupNextButton() {
        Button nextButton = (Button) this.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks run before deciding, so a missing mode and a missing location can
                // show their errors together.
                boolean goAhead = true;
                if (scanType == null) {
                    radioLayout.setError("Please choose Entry/Exit/Entry-Exit Both");
                    goAhead = false;
                }
                // An empty string counts as no location, the same as null.
                if (block_no_string == null || block_no_string.equals("")) {
                    blockLayout.setError("Select Appropriate Location");
                    goAhead = false;
                }
                if (goAhead) {
                    // commit writes synchronously, so both values are stored before the dashboard
                    // starts.
                    writeLocationOfScan();
                    writeScanType();
                    openDashboard();
                }
            }
        });
    }

    void setupBlockSpinner() {
        SearchableSpinner spinner = (SearchableSpinner) findViewById(R.id.spinner_block_no);
        ArrayAdapter<String> adapter = null;
        if (blocks_arraylist.size() > 0) {
            adapter = new ArrayAdapter<String>(SelectDeviceStrategy.this, android.R.layout.simple_spinner_item, blocks_arraylist);
            spinner.setAdapter(adapter);
        } else {
            spinner.setVisibility(View.GONE);
            block_no_string = "";
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected block name becomes the stored location and clears the location
                // error.
                block_no_string = (String) parent.getItemAtPosition(position);
                blockLayout.setError(null);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                block_no_string = "";
            }
        });
    }

    /**
     * Appends each entry of data.blocks after "Gate", so blocks ["A","B"] give the list Gate, A,
     * B. Any exception, such as malformed JSON or a missing key, is swallowed. The list then keeps
     * "Gate" plus whatever was appended before the failure.
     */
    void parseBlocks(String output) {
        try {
            JSONObject jsonObject = new JSONObject(output);
            JSONObject mainObj = jsonObject.getJSONObject("data");
            JSONArray array = mainObj.getJSONArray("blocks");
            for (int i = 0; i < array.length(); i++) {
                blocks_arraylist.add(array.getString(i));
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device_strategy);
        Intent intent = this.getIntent();
        role = intent.getStringExtra("role");
        societyName = intent.getStringExtra("society_name");
        spMobile = intent.getStringExtra("sp_mobile");
        societyId = intent.getStringExtra("society_id");
        incomingJson = intent.getStringExtra("incomingJSON");
        // Created before fetchConfiguration starts, because processFinish reads it.
        blocks_arraylist = new ArrayList<String>();
        blocks_arraylist.add("Gate");

        blockLayout = (TextInputLayout) this.findViewById(R.id.spinner_block_layout);
        radioLayout = (TextInputLayout) this.findViewById(R.id.radio_layout);
        fetchConfiguration();
    }

    /**
     * Maps each radio id to a mode. Entry/exit is "Entry_Exit" with manual scanning. The automatic
     * entry and exit buttons set "Entry" or "Exit" with automatic on. Their front-camera variants
     * also set the front-facing flag. scanType is assigned even when the button is not checked. It
     * is stored only when Next is pressed, whereas the two flags are stored at the end of every
     * click.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        TextInputLayout layout_radio_button = (TextInputLayout) this.findViewById(R.id.radio_layout);
        // Check which radio button was clicked
        automatic = false;
        frontFacingCamera = false;
        switch (view.getId()) {
            case R.id.radio_entry_exit:
                if (checked) {
                    // Entry/Exit
                    layout_radio_button.setError(null);
                }
                scanType = "Entry_Exit";
                break;
            case R.id.radio_automatic_entry:
                if (checked) {
                    layout_radio_button.setError(null);
                }
                scanType = "Entry";
                automatic = true;
                break;
            case R.id.radio_automatic_exit:
                if (checked) {
                    layout_radio_button.setError(null);
                }
                scanType = "Exit";
                automatic = true;
                break;
            case R.id.radio_automatic_entry_front_camera:
                if (checked) {
                    layout_radio_button.setError(null);
                }
                scanType = "Entry";
                automatic = true;
                frontFacingCamera = true;
                break;
            case R.id.radio_automatic_exit_front_camera:
                if (checked) {
                    layout_radio_button.setError(null);
                }
                scanType = "Exit";
                automatic = true;
                frontFacingCamera = true;
                break;
        }
        writeIfAutomatic();
        writeIfFrontFacingCamera();
    }


    @Override
    public void processFinish(String output) {
        progress.dismiss();
        // With no response, the spinner offers only "Gate".
        if (output != null) {
            parseBlocks(output);
        }
        // Both run whether or not the configuration arrived, so the screen stays usable with the
        // default location.
        setupBlockSpinner();
        setupNextButton();
    }

    /**
     * Returns the stored scan type, or a single space when none has been saved.
     */
    public String readScanType() {
        SharedPreferences selectedScanType = this.getSharedPreferences("scan_type", Context.MODE_PRIVATE);
        if (selectedScanType.getString("scan_type", null) != null) {
            return selectedScanType.getString("scan_type", " ");
        } else {
            return " ";
        }
    }

    public String readsLocationOfScan() {
        SharedPreferences locationOfScan = this.getSharedPreferences("location_of_scan", Context.MODE_PRIVATE);
        if (locationOfScan.getString("location_of_scan", null) != null) {
            return locationOfScan.getString("location_of_scan", " ");
        } else {
            return " ";
        }
    }

    /**
     * Overwrites the flag on each radio click; commit writes before returning.
     */
    public void writeIfAutomatic() {
        SharedPreferences selected_button_auto = this.getSharedPreferences("button_auto", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = selected_button_auto.edit();
        editor.putString("button_auto", ((automatic) ? "Automatic" : "Manual"));
        editor.commit();
    }

    public void writeIfFrontFacingCamera() {
        SharedPreferences selectedFrontFacing = this.getSharedPreferences("front_facing_cam", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = selectedFrontFacing.edit();
        editor.putString("front_facing_cam", ((frontFacingCamera) ? "yes" : "no"));
        editor.commit();
    }

    /**
     * Saves whatever block_no_string holds when Next passes validation, which is the spinner's
     * current selection.
     */
    public void writeLocationOfScan() {
        String location = block_no_string;
        SharedPreferences selectedLocation = this.getSharedPreferences("location_of_scan", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = selectedLocation.edit();
        editor.putString("location_of_scan", location);
        editor.commit();
    }

    /**
     * Saves the mode chosen by the last radio click; Next only calls this after checking that
     * scanType is not null.
     */
    public void writeScanType() {
        String location = scanType;
        SharedPreferences selectedScanType = this.getSharedPreferences("scan_type", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = selectedScanType.edit();
        editor.putString("scan_type", location);
        editor.commit();
    }
}
