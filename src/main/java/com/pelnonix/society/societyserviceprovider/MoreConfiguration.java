/*
 * Settings screen that loads its switch states from SharedPreferences and writes each change back
 * as soon as the user acts. Three flows share it: a camera-style switch stored as "new" or "old",
 * an override switch that updates the "forcefully_stop_cctv" and "dhcp_ip" values together, and
 * three submit rows that validate an input and save a CCTV IP, an ANPR IP and a TCP port. Each
 * read helper returns a single space when its key was never saved, so on first launch both
 * switches start off. Text watchers clear a field's error on the next keystroke.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.common.net.InetAddresses;

public class MoreConfiguration extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_configuration);



        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not trigger a write.
        Switch switch1 = findViewById(R.id.camera_switch_status);
        if(readsCameraStyle().equals("new"))
        {
            switch1.setChecked(true);
        }
        else {
            switch1.setChecked(false);
        }
        // Stores "new" when on and "old" when off, in the same file and key that readsCameraStyle
        // and writeCameraStyle use; apply writes to disk in the background.
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if(isChecked){

                    SharedPreferences.Editor editor = getSharedPreferences("camerastyle", MODE_PRIVATE).edit();
                    editor.putString("camerastyle", "new");
                    editor.apply();
                }else{
                    SharedPreferences.Editor editor = getSharedPreferences("camerastyle", MODE_PRIVATE).edit();
                    editor.putString("camerastyle", "old");
                    editor.apply();
                }
            }
        });

        Switch switch2 = findViewById(R.id.servicetype_switch_status);
        if(readsoverideIPStatus().equals("YES"))
        {
            switch2.setChecked(true);
        }
        else {
            switch2.setChecked(false);
        }
        // Turning the override on removes the saved CCTV IP (putting null deletes the key), marks
        // DHCP "DISABLED" and the override "YES". Turning it off marks DHCP "ENABLED", starts
        // TimeService and sets the override to "NO". Each commit finishes its disk write before
        // the next step runs.
        switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if(isChecked){

                    SharedPreferences prefs = getSharedPreferences("CCTV", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("ipaddress", null);
                    editor.commit();

                    writeDHCPIP("DISABLED");
                    writeoverideIPStatus("YES");

                }else{

                    writeDHCPIP("ENABLED");
                    // Runs on every switch-off; if the service is already running, Android
                    // delivers another start command to the same instance.
                    startService(new Intent(MoreConfiguration.this, TimeService.class));
                    writeoverideIPStatus("NO");
                }
            }
        });

        EditText editText = (EditText) findViewById(R.id.input_ip);
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Looked up on each keystroke so the "Invalid IP" message set by the submit
                // handler disappears once the user edits the field.
                TextInputLayout IP = (TextInputLayout) findViewById(R.id.ip_address_layout);
                IP.setError(null);
            }
            public void afterTextChanged(Editable s) {}
        });
        RelativeLayout CCTV_IP = (RelativeLayout) findViewById(R.id.submit_layout);
        CCTV_IP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) findViewById(R.id.input_ip);
                if (editText.getText() != null) {
                    TextInputLayout ipp = (TextInputLayout) findViewById(R.id.ip_address_layout);

                    if (editText.getText().toString().isEmpty() || !InetAddresses.isInetAddress(editText.getText().toString())) {
                        ipp.setError("Invalid IP");
                    } else {


                        // Saved with commit, so the disk write completes before the handler
                        // returns; turning the override switch on clears this same key.
                        SharedPreferences prefs = getSharedPreferences("CCTV", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ipaddress", editText.getText().toString());
                        editor.commit();

                    }
                }
            }
        });




        EditText ANPReditText = (EditText) findViewById(R.id.anpr_input_ip);
        ANPReditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextInputLayout IP = (TextInputLayout) findViewById(R.id.anpr_ip_address_layout);
                IP.setError(null);
            }
            public void afterTextChanged(Editable s) {}
        });
        RelativeLayout  ANPR_CCTV_IP= (RelativeLayout) findViewById(R.id.anpr_submit_layout);
        ANPR_CCTV_IP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) findViewById(R.id.anpr_input_ip);
                if (editText.getText() != null) {
                    TextInputLayout ipp = (TextInputLayout) findViewById(R.id.anpr_ip_address_layout);
                    // Same validation as the CCTV IP, but the result goes to the "ANPR" file under
                    // "ipaddress_anpr" with apply; the override switch does not touch this key.
                    if (editText.getText().toString().isEmpty() || !InetAddresses.isInetAddress(editText.getText().toString())) {
                        ipp.setError("Invalid ANPR IP");
                    } else {
                            SharedPreferences prefs = getSharedPreferences("ANPR", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("ipaddress_anpr", editText.getText().toString());
                            editor.apply();
                        }


                    }
                }
            });

        EditText editTextport = (EditText) findViewById(R.id.input_port);
        editTextport.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextInputLayout IP = (TextInputLayout) findViewById(R.id.txt_input_port_no);
                IP.setError(null);
            }
            public void afterTextChanged(Editable s) {}
        });

        RelativeLayout port = (RelativeLayout) findViewById(R.id.port_submit_layout);
        port.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) findViewById(R.id.input_port);
                if (editText.getText() != null) {
                    TextInputLayout ipp = (TextInputLayout) findViewById(R.id.txt_input_port_no);
                    // Only emptiness is checked here; any non-empty text is stored as typed, and
                    // readsTCPPort returns it as a string.
                    if (editText.getText().toString().isEmpty()) {
                        ipp.setError("Invalid Port No");
                    } else {
                        {
                            SharedPreferences prefs = getSharedPreferences("TCPPORT", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("TCPPORT", editText.getText().toString());
                            editor.apply();
                        }
                    }
                }
            }
        });
        }

    /**
     * Returns the saved port text, or "9995" when nothing has been saved yet.
     */
    public String readsTCPPort(){
        SharedPreferences prefs = getSharedPreferences("TCPPORT", MODE_PRIVATE);
        String ip = prefs.getString("TCPPORT", "9995");

        return ip;
    }


    /**
     * Returns the stored DHCP marker ("ENABLED" or "DISABLED" when written by the override switch
     * here), or a single space when unset.
     */
    public String readsDHCPIP(){
        SharedPreferences prefs = getSharedPreferences("dhcp_ip", MODE_PRIVATE);
        String ip = "";
        if(prefs.getString("dhcp_ip",null)!=null)
        {
            ip = prefs.getString("dhcp_ip", " ");

        }
        else
        {
            ip = " ";
        }
        return ip;
    }


    /**
     * Returns the stored flag or a single space; onCreate turns the override switch on only for an
     * exact "YES".
     */
    public String readsoverideIPStatus(){
        SharedPreferences prefs = getSharedPreferences("forcefully_stop_cctv", MODE_PRIVATE);
        String ip = "";
        if(prefs.getString("forcefully_stop_cctv",null)!=null)
        {
            ip = prefs.getString("forcefully_stop_cctv", " ");

        }
        else
        {
            ip = " ";
        }
        return ip;
    }


    /**
     * commit blocks until the value is written to disk, unlike the camera switch listener's apply.
     */
    public void writeCameraStyle(String value){
        SharedPreferences prefs = getSharedPreferences("camerastyle", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("camerastyle", value); //value to store
        editor.commit();
    }

    /**
     * A result of " " (never saved) or "old" leaves the camera switch off in onCreate; only "new"
     * turns it on.
     */
    public String readsCameraStyle(){
        SharedPreferences prefs = getSharedPreferences("camerastyle", MODE_PRIVATE);
        String ip = "";
        if(prefs.getString("camerastyle",null)!=null)
        {
            ip = prefs.getString("camerastyle", " ");

        }
        else
        {
            ip = " ";
        }
        return ip;
    }

    /**
     * commit returns only after the disk write completes.
     */
    public void writeDHCPIP(String value){
        SharedPreferences prefs = getSharedPreferences("dhcp_ip", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dhcp_ip", value); //value to store
        editor.commit();
    }

    public void writeoverideIPStatus(String value){
        SharedPreferences prefs = getSharedPreferences("forcefully_stop_cctv", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("forcefully_stop_cctv", value); //value to store
        editor.commit();
    }
}
