package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Counterpart of AllowAccess: shown by the scanners when a code is not accepted (the server sent
 * nothing back or refused it). The launching intent carries "status" = "denied".
 */
public class DenyAccess extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deny_access);

        Intent callingIntent = getIntent();
        String status = callingIntent.getStringExtra("status");

        ImageView imageView = (ImageView) findViewById(R.id.deny_image);
        TextView accessStatus = (TextView) findViewById(R.id.deny_access);
        imageView.setImageResource(R.drawable.acces_denied);

        if (status != null && status.equals("denied")) {
            accessStatus.setText("Access Denied");
        } else {
            accessStatus.setText("Access Denied -- " + status);
        }

        // A longer buzz than AllowAccess, and the failure sound, so the guard notices at once.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(4000);
        MediaPlayer mp = MediaPlayer.create(this, R.raw.scan_fail);
        if (mp != null) {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }

        // Tapping the screen closes it, back to the scanner's caller.
        findViewById(R.id.deny_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
