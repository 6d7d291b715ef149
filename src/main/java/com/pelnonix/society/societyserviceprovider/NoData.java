package com.pelnonix.society.societyserviceprovider;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown when a lookup comes back with nothing to show (no bill or unit for the id, or no reply
 * for a dashboard option). Back takes the user to the screen that asked.
 */
public class NoData extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_data);
        RelativeLayout rel_back = (RelativeLayout) findViewById(R.id.rel_back);
        rel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
