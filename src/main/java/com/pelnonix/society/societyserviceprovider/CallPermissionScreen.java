package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

/**
 * Opened by the call screens when CALL_PHONE is not granted. It says why the app needs to place
 * calls and asks for the permission; once granted it closes, and the guard taps call again on the
 * screen below. When the permission is refused, the app's settings page opens, where it can still
 * be switched on.
 */
public class CallPermissionScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_permission_screen);
        Button allowButton = (Button) findViewById(R.id.allow_call_permission);
        allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Permissive.Request(Manifest.permission.CALL_PHONE)
                        .whenPermissionsGranted(new PermissionsGrantedListener() {
                            @Override
                            public void onPermissionsGranted(String[] permissions) {
                                Toast.makeText(CallPermissionScreen.this, "Phone call allowed, please call again", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        })
                        .whenPermissionsRefused(new PermissionsRefusedListener() {
                            @Override
                            public void onPermissionsRefused(String[] permissions) {
                                Toast.makeText(CallPermissionScreen.this, "Allow GateKeep to use phone call", Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", getPackageName(), null)));
                            }
                        })
                        .execute(CallPermissionScreen.this);
            }
        });
    }
}
