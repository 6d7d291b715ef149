/*
 * Places outgoing calls from a typed number. On each start it also asks the user to make this app
 * the default dialer, if it is not already. An editor action in the number field runs makeCall.
 * When the CALL_PHONE permission is missing, makeCall asks for it, and onRequestPermissionsResult
 * calls makeCall again once it is granted. The number comes from the field, or else from the
 * "number" extra.
 */
package com.pelnonix.society.societyserviceprovider.customphonedialer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.pelnonix.society.societyserviceprovider.R;

import kotlin.collections.ArraysKt;

public class DialerActivityJava extends AppCompatActivity {

    /**
     * The request code that makeCall sends and that onRequestPermissionsResult checks.
     */
    public static int REQUEST_PERMISSION  = 0;

    TextView phoneNumberInput;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);

        // The listener is attached in onStart, not here.
        phoneNumberInput = (TextView) findViewById(R.id.phoneNumberInput);


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // It goes ahead if any entry in the result is a grant. Only CALL_PHONE is requested, so
        // that means CALL_PHONE was granted.
        if (requestCode == REQUEST_PERMISSION && ArraysKt.contains(grantResults, PackageManager.PERMISSION_GRANTED)) {
            makeCall();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the system prompt opens again each time until the user accepts
        // it.
        offerReplacingDefaultDialer();

        // findViewById gives null when the layout has no such id, and then there is nothing to
        // listen to.
        if (phoneNumberInput != null) {
            phoneNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Every editor action starts a call, whatever its actionId, and returning true
                    // consumes the event.
                    makeCall();
                    return true;
                }
            });
        }
    }

    private void makeCall() {
        // Without CALL_PHONE it asks for it; onRequestPermissionsResult comes back here once granted.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            // The number comes from the text field, or from the "number" intent extra when the
            // field is empty. " 555 " becomes "tel:555".
            CharSequence typed = phoneNumberInput != null ? phoneNumberInput.getText() : null;
            String number = typed != null && typed.length() > 0 ? typed.toString() : getIntent().getStringExtra("number");
            Uri uri = Uri.parse("tel:" + (number == null ? "" : number.trim()));
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            // ACTION_CALL places the call at once, with no confirmation step, which is why
            // CALL_PHONE is checked first.
            startActivity(intent);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PERMISSION);
        }
    }

    private void offerReplacingDefaultDialer() {
        TelecomManager telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
        // Once this package is the default dialer, the comparison is equal and no prompt is shown.
        if (!getPackageName().equals(telecomManager.getDefaultDialerPackage())) {
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                    .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName());
            startActivity(intent);
        }
    }
}
