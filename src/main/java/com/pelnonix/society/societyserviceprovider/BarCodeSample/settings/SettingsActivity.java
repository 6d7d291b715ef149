package com.pelnonix.society.societyserviceprovider.BarCodeSample.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.R;

/**
 * Settings of the live scanner (its gear button): whether a code must fill enough of the frame
 * before it is taken, so that a pass held far away is not read by mistake.
 */
public class SettingsActivity extends AppCompatActivity {

    public static final String KEY_SIZE_CHECK = "live_barcode_size_check";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_barcode_settings);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Switch sizeCheck = (Switch) findViewById(R.id.size_check_switch);
        sizeCheck.setChecked(preferences.getBoolean(KEY_SIZE_CHECK, false));
        sizeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean(KEY_SIZE_CHECK, isChecked).apply();
            }
        });
    }
}
