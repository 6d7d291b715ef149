/*
 * Screen with one retry control, which starts SplashScreen afresh and then finishes this screen,
 * so the app's start-up sequence runs again.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown by SplashScreen when AppStatus reports no network. Retry starts the app again.
 */
public class NoNetwork extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_network);
        RelativeLayout rel_retry = (RelativeLayout) findViewById(R.id.rel_retry);
        rel_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NoNetwork.this, SplashScreen.class));
                // Finishing removes this screen from the back stack, so Back from the restarted
                // splash does not return here.
                finish();
            }
        });
    }
}
