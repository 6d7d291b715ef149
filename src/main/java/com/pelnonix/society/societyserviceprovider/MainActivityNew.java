/*
 * Shows the activity_main_new layout and nothing more; it reads no extras and sets no handlers.
 */
package com.pelnonix.society.societyserviceprovider;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivityNew extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);
    }
}
