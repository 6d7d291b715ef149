/*
 * Activity that only performs the base AppCompatActivity creation; it sets no layout and adds no
 * behaviour.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class CaptureQRActivityLatest extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
