package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The full-screen alert for a new order or an emergency that HeadsUpNotificationService raises. It
 * shows over the lock screen with the order text. "Act Now" ends the alert and opens the app at its
 * start so the order queue can be taken up; "Dismiss" only ends the alert.
 */
public class OnCallActivityNew extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.activity_on_call_new);
        showAlert(getIntent());

        RelativeLayout actNow = findViewById(R.id.act_now_layout);
        actNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlert();
                Intent intent = new Intent(OnCallActivityNew.this, SplashScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
        RelativeLayout dismiss = findViewById(R.id.dismiss_layout);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlert();
                finish();
            }
        });
    }

    /**
     * The service opens this screen with SINGLE_TOP, so a newer alert arrives here while the screen
     * is showing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showAlert(intent);
    }

    void showAlert(Intent intent) {
        String message = intent.getStringExtra("message");
        TextView title = findViewById(R.id.alert_title);
        TextView text = findViewById(R.id.alert_message);
        if (message != null && message.contains("EMERGENCY")) {
            title.setText("!!!!!URGENT!!!!!!");
        } else {
            title.setText("New Order");
        }
        text.setText(message);
    }

    // Stopping the foreground service removes its insistent notification and its sound.
    void stopAlert() {
        stopService(new Intent(this, HeadsUpNotificationService.class));
    }
}
