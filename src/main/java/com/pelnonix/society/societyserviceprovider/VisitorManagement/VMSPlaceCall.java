/*
 * Shows the resident found under the saved address name and lets the guard phone them, with a
 * limit on taps for each visit id. onCreate registers a broadcast receiver, loads the resident
 * from ResidentSQLStore, fills the views, sets the attempt count for the saved visit id to 1 and
 * binds the call button. Each allowed tap runs placeCall, which checks CALL_PHONE, asks the system
 * to make this app the default dialer if it is not one yet, and then starts an ACTION_CALL intent.
 * A "CallDisconnectedAfterAcceptance" broadcast moves on to V2ResidentResponseOnCall, and
 * onDestroy detaches the phone-state listener and the receiver.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pelnonix.society.societyserviceprovider.CallPermissionScreen;
import com.pelnonix.society.societyserviceprovider.R;
import com.pelnonix.society.societyserviceprovider.ResidentSQLStore;
import com.pelnonix.society.societyserviceprovider.ResidentSociety;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

import java.util.ArrayList;
import java.util.HashMap;

public class VMSPlaceCall extends AppCompatActivity
{
    ResidentSQLStore residentStore;
    /**
     * Stays null until onCreate looks it up; when the lookup finds nothing, no views are bound.
     */
    ResidentSociety resident=null;
    private CallServiceToActivity serviceReceiver;
    private PhoneCallListener phoneCallListener;
    /**
     * Set by showResident to either the landline or the mobile number, depending on the resident's
     * communication preference.
     */
    String phoneNumber=null;
    TextView residentNameView;
    TextView addressView;
    TextView preferencesView;
    RelativeLayout callLayout;

    String email;

    /**
     * Keyed by visit id; the value is the number of the next attempt, starting at 1 in onCreate.
     */
    HashMap<String,Integer> attemptCounts;

    /**
     * Holds only the resident's email, rebuilt on each showResident call.
     */
    private ArrayList<Object> listOfEmails;

    /*
    This array collects the attempts by scan id
    {
    "abcde":1,
    "fghij":3
    }
     */


    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Returns true only on API 23 or later when the system default dialer package equals this
     * app's package; below API 23 the name stays null, so the result is false.
     */
    private boolean isDefault() {
        TelecomManager manager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        String name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? manager.getDefaultDialerPackage() : null;
        return name != null && name.equals(getPackageName());
    }


    /**
     * Only the branch where this app is already the default dialer starts the call directly; the
     * other branch continues in onActivityResult once the user answers the dialer prompt.
     */
    void placeCall(String phoneNumber) {
        if (isPermissionGranted()) {
            // One listener is registered for this screen and removed in onDestroy. The listener only logs call states.
            if (phoneCallListener == null) {
                phoneCallListener = new PhoneCallListener();
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(getApplicationContext().TELEPHONY_SERVICE);
                telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            // Request code 2004 is the one onActivityResult checks, so both codes must change
            // together.
            if (!isDefault()) {
                Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                        .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                                getPackageName());
                startActivityForResult(intent, 2004);

            } else {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                startCallWithPermission(intent);
            }
        }
        else{
            // Without CALL_PHONE no call is attempted, although the click handler has already
            // counted this tap.
            startActivity(new Intent(VMSPlaceCall.this,CallPermissionScreen.class));
        }
    }


    /**
     * Runs the CALL_PHONE request through Permissive and starts the given call intent only in the
     * granted callback; a refusal shows a toast and places no call.
     */
    void startCallWithPermission(final Intent callIntent){
        new Permissive.Request(Manifest.permission.CALL_PHONE)
                .whenPermissionsGranted(new PermissionsGrantedListener() {
                    @Override
                    public void onPermissionsGranted(String[] permissions) {
                        startActivity(callIntent);
                    }
                }).whenPermissionsRefused(new PermissionsRefusedListener() {
            @Override
            public void onPermissionsRefused(String[] permissions) {
                Toast.makeText(VMSPlaceCall.this,"Allow GateKeeper to use phone call",Toast.LENGTH_SHORT).show();
            }
        }).execute(this);
    }

    /**
     * Tap trace, starting from 1: the first tap sees 1, stores 2 and calls; the second sees 2,
     * stores 3 and calls; the third sees 3 and opens GuestChallengeOTP, closing this screen.
     */
    void bindCallButton()
    {
        callLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The key is seeded in onCreate before this listener is bound, so the visit id
                // read then has a value to unbox.
                int count=attemptCounts.get(readsVMSVisitId());

                if(count<3)
                {
                    attemptCounts.put(readsVMSVisitId(),count+1);
                    placeCall(phoneNumber);
                }
                else
                {
                    Intent i=new Intent(VMSPlaceCall.this, GuestChallengeOTP.class);
                    startActivity(i);
                    finish();
                }
            }
        });
    }


    /**
     * Registered with RECEIVER_NOT_EXPORTED, so only broadcasts sent from this app reach it; it is
     * removed either on receipt or in onDestroy.
     */
    void registerCallReceiver()
    {
        serviceReceiver=new VMSPlaceCall.CallServiceToActivity();
        IntentFilter intentFilter=new IntentFilter("CallDisconnectedAfterAcceptance");
        registerReceiver(serviceReceiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
    }


    /**
     * Only the exact preference "Landline" selects the landline number; any other value, such as
     * "Mobile", selects the mobile number.
     */
    void showResident(ResidentSociety resident)
    {
        residentNameView.setText(resident.getName());
        addressView.setText(resident.getAddress());
        preferencesView.setText("prefer calls on "+resident.getCommPref()+" ***");

        if(resident.getCommPref().equals("Landline"))
        {
            phoneNumber=resident.getLandline();
        }
        else
        {
            phoneNumber=resident.getMobile();
        }

        String mobile=resident.getMobile();
        String name=resident.getName();
        String address=resident.getAddress();

        this.email=resident.getEmail();

        listOfEmails=new ArrayList<Object>();
        listOfEmails.add(email);
    }


    /**
     * Below API 23, permissions are granted at install time, so true is returned without checking.
     */
    public boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            // Marshmallow+
            return checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }


    /**
     * Re-checks isDefault rather than relying on resultCode; if the app is still not the default,
     * it opens the default-apps settings with request code 0, which nothing here handles.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2004) {
            if (!isDefault()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                startActivityForResult(intent, 0);
            } else {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                startCallWithPermission(intent);
            }
        }
    }


    /**
     * The receiver is registered before the lookup, so it exists, and onDestroy can remove it,
     * even when no resident is found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vmsplace_call);

        registerCallReceiver();

        try {
            VMSPlaceCall.hideKeyboard(this);
        }
        catch (Exception ex){}

        attemptCounts=new HashMap<>();

        this.residentStore=new ResidentSQLStore(this);

        // readsAddressName gives a single space when nothing is saved, so the lookup is never
        // passed null.
        this.resident=this.residentStore.getDetailByNameAddress(readsAddressName());

        if(resident!=null)
        {
            residentNameView=findViewById(R.id.resident_name);
            preferencesView=findViewById(R.id.preferences);
            addressView=findViewById(R.id.resident_address);
            callLayout=findViewById(R.id.call_layout);

            showResident(resident);

            // Seeds the counter read by the click handler; it must happen before bindCallButton.
            attemptCounts.put(readsVMSVisitId(),1);
            this.bindCallButton();

        }
        else
        {
            Toast.makeText(this,"Start afresh",Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Setting LISTEN_NONE stops call-state callbacks for this listener; the unregister call sits
     * in a try because the receiver may already have unregistered itself in onReceive.
     */
    @Override
    protected void onDestroy()
    {
        if (phoneCallListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
            phoneCallListener = null;
        }

        try {
            unregisterReceiver(serviceReceiver);
        }
        catch (Exception ex)
        {

        }

        super.onDestroy();
    }


    /**
     * Handles the first disconnect broadcast only: it unregisters itself so later broadcasts do
     * nothing, then replaces this screen with V2ResidentResponseOnCall.
     */
    public class CallServiceToActivity extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle data = intent.getExtras();

            try {
                unregisterReceiver(serviceReceiver);
            }
            catch (Exception ex)
            {

            }

            Intent i=new Intent(VMSPlaceCall.this,V2ResidentResponseOnCall.class);
            startActivity(i);
            finish();
        }
    }


    /**
     * Only logs call states; isPhoneCalling records that OFFHOOK was seen, so an IDLE event after
     * a call logs "restart app" once and clears the flag.
     */
    private class PhoneCallListener extends PhoneStateListener {

        private boolean isPhoneCalling = false;

        String LOG_TAG = "LOGGING 123";

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {


            if (TelephonyManager.CALL_STATE_RINGING == state) {
                // phone ringing
                Log.i(LOG_TAG, "RINGING, number: " + incomingNumber);
            }

            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                // active
                Log.i(LOG_TAG, "OFFHOOK");

                isPhoneCalling = true;
            }

            if (TelephonyManager.CALL_STATE_IDLE == state) {
                // run when class initial and phone call ended,
                // need detect flag from CALL_STATE_OFFHOOK
                Log.i(LOG_TAG, "IDLE");

                if (isPhoneCalling) {

                    Log.i(LOG_TAG, "restart app");

                    isPhoneCalling = false;
                }

            }
        }
    }



    /**
     * Returns a single space instead of null when the key was never written.
     */
    public String readsAddressName()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("address_name",MODE_PRIVATE);
        if(sharedPreferences.getString("address_name",null)!=null)
            return sharedPreferences.getString("address_name"," ");
        else
            return " ";
    }

    /**
     * Same pattern; when no visit id was saved, the single space becomes the attemptCounts key.
     */
    public String readsVMSVisitId()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("vms_visit_id",MODE_PRIVATE);
        if(sharedPreferences.getString("vms_visit_id",null)!=null)
            return sharedPreferences.getString("vms_visit_id"," ");
        else
            return " ";
    }


}
