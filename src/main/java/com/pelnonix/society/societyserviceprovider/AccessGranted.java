/*
 * Activity that on creation only inflates the activity_access_granted layout; it keeps no state
 * and sets no listeners.
 */
package com.pelnonix.society.societyserviceprovider;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AccessGranted extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_granted);
    }
}
