/*
 * Records a resident's verdict on a visitor after a phone call, and lets the guard redial the
 * resident or switch to an OTP challenge. onCreate looks up the resident by the address name
 * stored in shared preferences, then wires four controls. The yes and no images each save an
 * authorisation type, post the visit entry with an approval state and open a success or failure
 * screen. The recall layout phones the resident again, and the OTP layout opens the guest OTP
 * screen. submitVisitEntry builds its request body from visit details held in shared preferences,
 * each under a preference file and key of the same name. A call-state listener is registered on
 * the first call and removed in onDestroy.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.AsyncHttpPost;
import com.pelnonix.society.societyserviceprovider.AsyncResponse;
import com.pelnonix.society.societyserviceprovider.CallPermissionScreen;
import com.pelnonix.society.societyserviceprovider.R;
import com.pelnonix.society.societyserviceprovider.ResidentSQLStore;
import com.pelnonix.society.societyserviceprovider.ResidentSociety;
import com.pelnonix.society.societyserviceprovider.customphonedialer.DialerActivityJava;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

import java.util.HashMap;

/**
 * Implements AsyncResponse so the visit-entry post reports back through processFinish.
 */
public class V2ResidentResponseOnCall extends AppCompatActivity implements AsyncResponse {
    ImageView noButton=null,yesButton=null;
    LinearLayout recallLayout=null, otpLayout=null;
    ResidentSQLStore residentStore;
    /**
     * Set in onCreate from the stored address name. The recall handler checks it for null, and
     * submitVisitEntry falls back to placeholder values when reading it throws.
     */
    ResidentSociety resident=null;
    /**
     * Created lazily by makeCall, so no more than one listener is ever registered. onDestroy
     * unregisters it and clears the field.
     */
    PhoneCallListener phoneListener=null;

    /**
     * Compares the system's default dialer package with this app's package. True means this app
     * itself handles outgoing calls.
     */
    private boolean isDefault() {
        TelecomManager mTelecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
        String packageName = mTelecomManager.getDefaultDialerPackage();
        return packageName.equals(getPackageName());
    }
    /**
     * Without CALL_PHONE granted, it opens CallPermissionScreen and places no call. With the
     * permission, it registers the call-state listener once. It then hands the number to the
     * in-app DialerActivityJava when this app is not the default dialer, or fires ACTION_CALL when
     * it is.
     */
    void makeCall(String number) {
        if (isPermissionGranted()) {
            if (phoneListener == null) {
                phoneListener = new PhoneCallListener();
                TelephonyManager telephonyManager = (TelephonyManager) this
                        .getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
            }

            if(!isDefault()){
                openDialer(number);
            }else{
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // For the number 12345 the data URI becomes tel:12345.
                callIntent.setData(Uri.parse("tel:" + number));
                startCallIntent(callIntent);
            }
        } else {
            startActivity(new Intent(this, CallPermissionScreen.class));
        }
    }
    /**
     * The call intent starts only in Permissive's granted callback. On refusal a toast is shown
     * and no call is placed.
     */
    void startCallIntent(final Intent intent) {
                new Permissive.Request(Manifest.permission.CALL_PHONE)
                        .whenPermissionsGranted(new PermissionsGrantedListener() {
                            @Override
                            public void onPermissionsGranted(String[] permissions) {
                                startActivity(intent);
                            }
                        })
                        .whenPermissionsRefused(new PermissionsRefusedListener() {
                            @Override
                            public void onPermissionsRefused(String[] permissions) {
                                Toast.makeText(V2ResidentResponseOnCall.this, "Allow GateKeep to use phone call", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .execute(V2ResidentResponseOnCall.this);

    }

    /**
     * Posts the visit entry asynchronously. auth_type becomes approval_state, either
     * APPROVED_ON_CALL or DISAPPROVED_ON_CALL from the buttons. Every other field comes from
     * shared preferences or from the resident record. The caller opens the next screen without
     * waiting for the response.
     */
    void submitVisitEntry(String auth_type) {
        HashMap<String,String> hashMap = new HashMap<>();
        final String url = "https://api.example/"+"services/karyakarta/visitor_entry_new";
        hashMap.put("visit_id",readsVMSVisitId());
        // Any exception while reading the resident, including a null resident, stores -- for
        // email. The address block below does the same.
        try {
            hashMap.put("email", resident.getEmail());
        }catch (Exception e){
            hashMap.put("email","--");
        }
        try {
            hashMap.put("address", resident.getAddress());
        }catch (Exception e){
            hashMap.put("address","--");
        }
        // A walking visitor has no vehicle, so vehicle type walk sends NOT_ON_VEHICLE. Any other
        // type, including the single-space default for an unset type, sends the stored vehicle
        // number.
        hashMap.put("vehicle_registration_number", readsVehicleType().equals("walk") ?
                "NOT_ON_VEHICLE" : readsVehicleNumber());
        hashMap.put("guest_mobile",readsGuestMobile());
        hashMap.put("guest_type",readsGuestType());
        hashMap.put("society_id",readsSelectedSocietyId());
        hashMap.put("scan_location",readsLocationOfScan());
        hashMap.put("scan_type",readScanType());
        hashMap.put("vehicle_type",readsVehicleType());

        // Both resident fields share one try block. If reading the mobile throws, the name is also
        // NA. If only the name throws, the mobile already put is overwritten with NA.
        try {
            hashMap.put("resident_mobile", resident.getMobile());
            hashMap.put("resident_name", resident.getName());
        }catch (Exception e){
            hashMap.put("resident_mobile","NA");
            hashMap.put("resident_name","NA");
        }
        hashMap.put("approval_state", auth_type);
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(hashMap);
        // Setting the delegate before execute routes the result to this activity's processFinish.
        asyncHttpPost.delegate = V2ResidentResponseOnCall.this;
        asyncHttpPost.execute(url);
    }

    /**
     * DialerActivityJava receives the number under the extra key number.
     */
    void openDialer(String number){
        Intent intent = new Intent(V2ResidentResponseOnCall.this, DialerActivityJava.class);
        intent.putExtra("number",number);
        startActivity(intent);
    }

    void openGuestChallengeOtp(){
        Intent intent = new Intent(V2ResidentResponseOnCall.this, GuestChallengeOTP.class);
        startActivity(intent);
        // Finishing removes this screen, so pressing back on the OTP screen does not return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_resident_response_on_call);

        noButton = findViewById(R.id.image_no);
        yesButton = findViewById(R.id.image_yes);
        recallLayout = findViewById(R.id.recall_layout);
        otpLayout = findViewById(R.id.layout_otp);

        residentStore = new ResidentSQLStore(V2ResidentResponseOnCall.this);
        // If no address name was stored, the lookup key is a single space.
        resident = residentStore.getDetailByNameAddress(readsAddressName());

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved authorisation type uses MANUAL_CALL_ names, while the posted
                // approval_state uses _ON_CALL names. They are separate values.
                writeVMSAuthorisationType("MANUAL_CALL_DENIED");
                submitVisitEntry("DISAPPROVED_ON_CALL");
                // The failure screen opens straight away without waiting for the post. finish
                // keeps this decision screen out of the back stack.
                Intent intent = new Intent(V2ResidentResponseOnCall.this, VMSFailureScreen.class);
                startActivity(intent);
                finish();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeVMSAuthorisationType("MANUAL_CALL_APPROVED");
                submitVisitEntry("APPROVED_ON_CALL");
                // Same pattern as the no button: save, post, open the success screen, then finish.
                Intent intent = new Intent(V2ResidentResponseOnCall.this, VMSSuccessScreen.class);
                startActivity(intent);
                finish();
            }
        });

        recallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This check must come before trim, since resident is null when the lookup found
                // no record.
                if (resident == null) {
                    Toast.makeText(V2ResidentResponseOnCall.this, "Resident details not found", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Leading and trailing whitespace is trimmed before the number becomes a call
                // target.
                makeCall(resident.getMobile().trim());
            }
        });

        otpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGuestChallengeOtp();
            }
        });
    }

    /**
     * The body is empty, so the server response, whether success or failure, has no effect on this
     * screen.
     */
    @Override
    public void processFinish(String output) {
    }

    /**
     * Stops call-state updates with LISTEN_NONE so the listener does not outlive the activity.
     * This is skipped when no call was placed.
     */
    @Override
    protected void onDestroy() {
        if (phoneListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            phoneListener = null;
        }
        super.onDestroy();
    }

    /**
     * Tracks call state only to log it. isPhoneCalling turns true on OFFHOOK and is reset on the
     * next IDLE. That flag separates the end of a call from the IDLE reported when listening
     * starts.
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
     * The runtime check applies from API 23. Below that, true is returned without a check.
     */
    public boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {

                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation

            return true;
        }
    }

    /**
     * Each preference helper uses a file and key of the same name. These names match
     * V2UnknownGuestMain, so values written there are read here.
     */
    public void writeGuestType(String guest_type) {
        SharedPreferences sharedPreferences = getSharedPreferences("vms_guest_type", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vms_guest_type", guest_type);
        editor.apply();
    }
    public String readsGuestType(){
        SharedPreferences prefs = getSharedPreferences(
                "vms_guest_type", MODE_PRIVATE);
        // The first getString tests whether the key is present and the second reads its value.
        // When nothing is stored, a single space is returned instead of null. The other readers
        // below follow this same pattern.
        return prefs.getString("vms_guest_type", null)!=null ? prefs.getString("vms_guest_type", " ").toString() : " ";
    }

    /**
     * apply updates the in-memory value at once and writes to disk in the background, so later
     * reads in this process see the new value.
     */
    public void writeVMSAuthorisationType(String auth_type) {
        SharedPreferences sharedPreferences = getSharedPreferences("vms_auth_type", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vms_auth_type", auth_type);
        editor.apply();
    }

    /**
     * Sent as scan_location, or a single space when nothing was stored.
     */
    public String readsLocationOfScan() {
        SharedPreferences prefs = getSharedPreferences(
                "location_of_scan", MODE_PRIVATE);
        return prefs.getString("location_of_scan", null)!=null ? prefs.getString("location_of_scan", " ").toString() : " ";
    }

    /**
     * Sent as scan_type.
     */
    public String readScanType(){
        SharedPreferences prefs = getSharedPreferences(
                "scan_type", MODE_PRIVATE);
        return prefs.getString("scan_type", null)!=null ? prefs.getString("scan_type", " ").toString() : " ";
    }

    /**
     * Same single-space default as the other readers.
     */
    public String readEnsureExit(){
        SharedPreferences prefs = getSharedPreferences(
                "ensure_exit", MODE_PRIVATE);
        return prefs.getString("ensure_exit", null)!=null ? prefs.getString("ensure_exit", " ").toString() : " ";
    }

    public void writeVehicleNumber(String vehicle_no) {
        SharedPreferences sharedPreferences = getSharedPreferences("vms_vehicle_no", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vms_vehicle_no", vehicle_no);
        editor.apply();
    }

    /**
     * Sent as vehicle_registration_number unless the vehicle type is walk.
     */
    public String readsVehicleNumber(){
        SharedPreferences prefs = getSharedPreferences(
                "vms_vehicle_no", MODE_PRIVATE);
        return prefs.getString("vms_vehicle_no", null)!=null ? prefs.getString("vms_vehicle_no", " ").toString() : " ";
    }
    public void writeVMSVisitId(String visitId) {
        SharedPreferences sharedPreferences = getSharedPreferences("vms_visit_id", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vms_visit_id", visitId);
        editor.apply();
    }

    /**
     * Sent as visit_id. V2UnknownGuestMain writes it under the same file and key when a visit
     * starts.
     */
    public String readsVMSVisitId(){
        SharedPreferences prefs = getSharedPreferences(
                "vms_visit_id", MODE_PRIVATE);
        return prefs.getString("vms_visit_id", null)!=null ? prefs.getString("vms_visit_id", " ").toString() : " ";
    }

    /**
     * Reads the stored base64 picture string, with the same single-space default.
     */
    public String readsPicBase64(){
        SharedPreferences prefs = getSharedPreferences(
                "vms_pic_base_64", MODE_PRIVATE);
        return prefs.getString("vms_pic_base_64", null)!=null ? prefs.getString("vms_pic_base_64", " ").toString() : " ";
    }

    public void writePicBase64(String picBase64) {
        SharedPreferences sharedPreferences = getSharedPreferences("vms_pic_base_64", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vms_pic_base_64", picBase64);
        editor.apply();
    }

    public String readsVMSPhotoId(){
        SharedPreferences prefs = getSharedPreferences(
                "vms_photo_id", MODE_PRIVATE);
        return prefs.getString("vms_photo_id", null)!=null ? prefs.getString("vms_photo_id", " ").toString() : " ";
    }

    public void writeVMSPhotoId(String photoId) {
        SharedPreferences sharedPreferences = getSharedPreferences("vms_photo_id", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vms_photo_id", photoId);
        editor.apply();
    }

    public String readsVehicleType() {
        SharedPreferences prefs = getSharedPreferences(
                "vms_vehicle_type", MODE_PRIVATE);
        return prefs.getString("vms_vehicle_type", null)!=null ? prefs.getString("vms_vehicle_type", " ").toString() : " ";
    }

    public void writeVehicleType(String vehicle_type) {
        SharedPreferences sharedPreferences = getSharedPreferences("vms_vehicle_type", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vms_vehicle_type", vehicle_type);
        editor.apply();
    }

    public String readsBrand() {
        SharedPreferences prefs = getSharedPreferences(
                "vms_brand", MODE_PRIVATE);
        return prefs.getString("vms_brand", null)!=null ? prefs.getString("vms_brand", " ").toString() : " ";
    }

    public void writeBrand(String brand) {
        SharedPreferences sharedPreferences = getSharedPreferences("vms_brand", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vms_brand", brand);
        editor.apply();
    }

    /**
     * Unlike the string writers, this stores an int and uses commit, which writes synchronously
     * and blocks until the value is saved.
     */
    public void writecountofCall(int count)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("call_count", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("call_count", count);
        editor.commit();
    }

    /**
     * Sent as society_id.
     */
    public String readsSelectedSocietyId(){
        SharedPreferences prefs = getSharedPreferences(
                "selected_society_id", MODE_PRIVATE);
        return prefs.getString("selected_society_id", null)!=null ? prefs.getString("selected_society_id", " ").toString() : " ";
    }

    /**
     * Sent as guest_mobile.
     */
    public String readsGuestMobile(){
        SharedPreferences prefs = getSharedPreferences(
                "vms_guest_mobile", MODE_PRIVATE);
        return prefs.getString("vms_guest_mobile", null)!=null ? prefs.getString("vms_guest_mobile", " ").toString() : " ";
    }

    public void writeGuestMobile(String mobile){
        SharedPreferences sharedPreferences = getSharedPreferences("vms_guest_mobile", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vms_guest_mobile", mobile);
        editor.apply();
    }

    public String readsGuestReference(){
        SharedPreferences prefs = getSharedPreferences(
                "vms_guest_reference", MODE_PRIVATE);
        return prefs.getString("vms_guest_reference", null)!=null ? prefs.getString("vms_guest_reference", " ").toString() : " ";
    }

    public void writeGuestReference(String readsGuestReference){
        SharedPreferences sharedPreferences = getSharedPreferences("vms_guest_reference", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vms_guest_reference", readsGuestReference);
        editor.apply();
    }

    /**
     * Provides the lookup key for the resident record in onCreate.
     */
    public String readsAddressName(){
        SharedPreferences prefs = getSharedPreferences(
                "address_name", MODE_PRIVATE);
        return prefs.getString("address_name", null)!=null ? prefs.getString("address_name", " ").toString() : " ";
    }
}
