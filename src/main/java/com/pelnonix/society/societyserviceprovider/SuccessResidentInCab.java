/*
 * Gate screen for a resident's cab after it has been cleared. Two floating buttons send "open" or
 * "close" to the barrier relay. The exit card starts a QR scan tied to the society and visit ids
 * from the launching intent, and submit simply closes the screen.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SuccessResidentInCab extends AppCompatActivity {
    FloatingActionButton closeButton = null;
    FloatingActionButton openButton = null;
    // Holds the visit for the exit-card scan; the scanner's result arrives here and is passed on.
    final LinkQRToVisit linkQR = new LinkQRToVisit();

    /**
     * Both barrier handlers call OpenBarrier, and only the string argument chooses the action:
     * "close" here, "open" below.
     */
    private void closeBarrier(SendCommandToRelay command, View v){

        command.OpenBarrier(SuccessResidentInCab.this, "close");
    }

    private void openBarrier(SendCommandToRelay command, View v){
        command.OpenBarrier(SuccessResidentInCab.this, "open");
    }

    /**
     * Runs after onCreate has looked up both buttons, because it dereferences them. A single relay
     * sender is shared by both listeners.
     */
    void setupButtons(){
        final SendCommandToRelay command = new SendCommandToRelay();
        closeButton.setOnClickListener(v -> closeBarrier(command, v));
        openButton.setOnClickListener(v -> openBarrier(command, v));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code and result is forwarded, with no filtering in this activity.
        linkQR.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_resident_in_cab);

        closeButton = findViewById(R.id.fab_close);
        openButton = findViewById(R.id.fab_open);

        setupButtons();

        Intent i = getIntent();

        // Either extra is null if the caller didn't set it. Both are held final so the click
        // listener can pass them to the scan.
        final String societyId = i.getStringExtra("society_id");
        final String visitId = i.getStringExtra("visit_id");

        CardView ensureExitCard = findViewById(R.id.layout_ensure_exit);
        ensureExitCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkQR.startQrScan(SuccessResidentInCab.this, SuccessResidentInCab.this, societyId, visitId);

            }
        });



        CardView submit = (CardView) findViewById(R.id.button_submit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
