package com.pelnonix.society.societyserviceprovider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Reads a vehicle number for UnknownVisitorNewUI, which starts it for a result. Text recognition
 * stores what it reads under "detected_number" (a single space meaning nothing yet); this screen
 * watches that value for two minutes and hands the first number back as the "vno" extra. Leaving
 * with back, or running out of time, hands back a single space, which the caller ignores.
 */
public class OcrCaptureActivity extends AppCompatActivity {
    CountDownTimer timer = null;
    TextView statusText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_capture);
        statusText = (TextView) findViewById(R.id.ocr_status);
        statusText.setText("Point the camera at the number plate");

        timer = new CountDownTimer(120000, 1000) {
            public void onTick(long millisUntilFinished) {
                String number = readDetectedNumber();
                if (!number.trim().isEmpty()) {
                    timer.cancel();
                    writeDetectedNumber(" ");
                    returnNumber(number.toUpperCase());
                }
            }

            public void onFinish() {
                statusText.setText("No number found. Go back and type it");
            }
        }.start();
    }

    void returnNumber(String vehicleNumber) {
        Intent result = new Intent();
        result.putExtra("vno", vehicleNumber);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        timer.cancel();
        writeDetectedNumber(" ");
        returnNumber(" ");
    }

    public String readDetectedNumber() {
        SharedPreferences preferences = getSharedPreferences("detected_number", Context.MODE_PRIVATE);
        return preferences.getString("detected_number", null) != null ? preferences.getString("detected_number", " ") : " ";
    }

    public void writeDetectedNumber(String detectedNumber) {
        SharedPreferences.Editor editor = getSharedPreferences("detected_number", Context.MODE_PRIVATE).edit();
        editor.putString("detected_number", detectedNumber);
        editor.commit();
    }
}
