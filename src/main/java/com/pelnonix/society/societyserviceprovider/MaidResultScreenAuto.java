/*
 * Acts only as a pass-through screen: it shows its layout, starts CaptureBarcodeAuto with
 * autofocus on and flash off, then finishes so that Back from the scanner skips it.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MaidResultScreenAuto extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maid_result_screen_auto);
        Intent nextintent = new Intent(MaidResultScreenAuto.this, CaptureBarcodeAuto.class);
        nextintent.putExtra("AutoFocus",true);
        nextintent.putExtra("UseFlash",false);
        startActivity(nextintent);
        finish();
    }
}
