/*
 * Shows the denied-entry screen for a visit and lets the guard notify the resident, then clear the
 * stored visit. onCreate looks up the resident by the stored address name and hides the done
 * control, so notifying comes first. Tapping notify sends an ACCESS-DENIED message built from the
 * visit values kept in SharedPreferences, then reveals done. Tapping done overwrites those values
 * with "NA" and finishes the activity. Each value lives in its own preferences file named after
 * its key, and a missing value reads as a single space.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.R;
import com.pelnonix.society.societyserviceprovider.ResidentSQLStore;
import com.pelnonix.society.societyserviceprovider.ResidentSociety;
import com.pelnonix.society.societyserviceprovider.SendWhatsappMessage;

public class VMSFailureScreen extends AppCompatActivity {

    RelativeLayout notifyLayout;
    RelativeLayout doneLayout;

    ImageView doneDot;
    ImageView notifyDot;

    ResidentSQLStore sqlStore;
    /**
     * Looked up in onCreate; it stays null when the store has no match for the stored address
     * name.
     */
    ResidentSociety resident = null;

    /**
     * Bound in onCreate and passed as the last argument of sendMessageToResident.
     */
    ImageView blankImage = null;

    /**
     * Clear the stored visit details and close the activity
     */
    void setupDoneLayout() {
        // Runs on every notify tap; each run sets the listener again, which simply replaces the
        // previous one.
        doneLayout.setVisibility(View.VISIBLE);

        doneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doneDot.setImageResource(R.drawable.green_dot);

                // "NA" is the same marker the registration screens write for a value that was not
                // given, so the next visit starts with every field marked empty.
                writeBrand("NA");
                writeGuestReference("NA");
                writeGuestMobile("NA");
                writePicBase64("NA");
                writeVehicleNumber("NA");
                writeVehicleType("NA");
                writeGuestType("NA");
                writeAddressName("NA");

                writeVMSVisitId("NA");
                writeVMSPhotoId("NA");
                writeVMSAuthorisationType("NA");
                writeVMSCustomerMobile("NA");

                // Only the visit-specific keys are reset; the location of the scan and the
                // selected society remain for the next visit.
                finish();
            }
        });
    }

    /**
     * Send an access denied message to the resident, then show the done button
     */
    void setupNotifyLayout() {
        notifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dot turns green before sending, and done appears afterwards even when no
                // message goes out.
                notifyDot.setImageResource(R.drawable.green_dot);
                sendAccessDeniedMessage();
                setupDoneLayout();
            }
        });
    }

    void sendAccessDeniedMessage() {
        String customerMobile = readsVMSAuthorisationType();

        // A resident found by address supplies the number; otherwise the number stored for the
        // visit is used.
        if (resident != null) {
            customerMobile = resident.getMobile();
        } else {
            customerMobile = readsVMSCustomerMobile();
        }

        // A missing key reads as " ", which trims to empty, so no message is sent. The same holds
        // for an "NA" left behind by a previous done.
        if (customerMobile.trim().isEmpty() || customerMobile.equals("") || customerMobile.equals("NA")) {
            return;
        }

        SendWhatsappMessage messageSender = new SendWhatsappMessage();
        // Every visit field is read fresh from the preferences at send time, so values changed
        // elsewhere after onCreate are still picked up.
        messageSender.sendMessageToResident(
                this,
                "ACCESS-DENIED",
                "ACCESS-DENIED",
                customerMobile,
                readsLocationOfScan(),
                readsGuestType(),
                readsGuestMobile(),
                readsVehicleNumber(),
                readsVMSVisitId(),
                readsGuestReference(),
                readsBrand(),
                readsVehicleType(),
                readsPicBase64(),
                readsVMSPhotoId(),
                0,
                blankImage
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vmsfailure_screen);

        blankImage = findViewById(R.id.blank_image);
        notifyLayout = findViewById(R.id.layout_notify);
        doneLayout = findViewById(R.id.layout_done);
        doneDot = findViewById(R.id.done_dot);
        notifyDot = findViewById(R.id.notify_dot);

        sqlStore = new ResidentSQLStore(this);

        // Only this lookup runs at creation; the message itself is built later, on tap.
        resident = sqlStore.getDetailByNameAddress(readsAddressName());
        // Hidden until notify is tapped, which makes sending the message the required first step.
        doneLayout.setVisibility(View.GONE);
        setupNotifyLayout();
    }

    public String readEnsureExit(){
        // Same reading pattern as every reader below: the preferences file and key share a name,
        // and " " is returned when the key is absent.
        SharedPreferences prefsFor = getSharedPreferences("ensure_exit",MODE_PRIVATE);
        if(prefsFor.getString("ensure_exit",null) != null)
        {
            return(prefsFor.getString("ensure_exit", " "));
        }

        return " ";
    }

    public String readScanType(){
        SharedPreferences prefsFor = getSharedPreferences("scan_type",MODE_PRIVATE);
        if(prefsFor.getString("scan_type",null) != null)
        {
            return(prefsFor.getString("scan_type", " "));
        }

        return " ";
    }

    public String readsAddressName() {
        SharedPreferences prefsFor = getSharedPreferences("address_name", MODE_PRIVATE);

        if (prefsFor.getString("address_name", null) != null)
        {
            return (prefsFor.getString("address_name", " "));
        }

        return " ";
    }

    public String readsBrand(){
        SharedPreferences prefsFor = getSharedPreferences("vms_brand",MODE_PRIVATE);
        if(prefsFor.getString("vms_brand",null) != null)
        {
            return(prefsFor.getString("vms_brand", " "));
        }

        return " ";
    }

    public String readsGuestMobile() {
        SharedPreferences prefsFor = getSharedPreferences("vms_guest_mobile", MODE_PRIVATE);

        if( prefsFor.getString("vms_guest_mobile", null) != null)
        {
            return(prefsFor.getString("vms_guest_mobile", " "));
        }

        return " ";
    }

    public String readsGuestReference() {
        SharedPreferences prefsFor = getSharedPreferences("vms_guest_reference", MODE_PRIVATE);

        if( prefsFor.getString("vms_guest_reference", null) != null)
        {
            return(prefsFor.getString("vms_guest_reference", " "));
        }

        return " ";
    }

    public String readsGuestType(){
        SharedPreferences prefsFor = getSharedPreferences("vms_guest_type", MODE_PRIVATE);

        if( prefsFor.getString("vms_guest_type", null) != null)
        {
            return(prefsFor.getString("vms_guest_type", " "));
        }

        return " ";
    }

    public String readsLocationOfScan() {
        SharedPreferences prefsFor = getSharedPreferences("location_of_scan", MODE_PRIVATE);

        if (prefsFor.getString("location_of_scan", null) != null)
        {
            return (prefsFor.getString("location_of_scan", " "));
        }

        return " ";
    }

    public String readsPicBase64() {
        SharedPreferences prefsFor = getSharedPreferences("vms_pic_base_64", MODE_PRIVATE);

        if( prefsFor.getString("vms_pic_base_64", null) != null)
        {
            return(prefsFor.getString("vms_pic_base_64", " "));
        }

        return " ";
    }

    public String readsSelectedSocietyId() {
        SharedPreferences prefsFor = getSharedPreferences("selected_society_id", MODE_PRIVATE);

        if( prefsFor.getString("selected_society_id", null) != null)
        {
            return(prefsFor.getString("selected_society_id", " "));
        }

        return " ";
    }

    /**
     * Reads the same key that writeVMSAuthorisationType writes.
     */
    public String readsVMSAuthorisationType() {
        SharedPreferences prefsFor = getSharedPreferences("vms_auth_type", MODE_PRIVATE);

        if( prefsFor.getString("vms_auth_type", null) != null)
        {
            return(prefsFor.getString("vms_auth_type", " "));
        }

        return " ";
    }

    public String readsVMSCustomerMobile() {
        SharedPreferences prefsFor = getSharedPreferences("vms_customer_mobile", MODE_PRIVATE);

        if( prefsFor.getString("vms_customer_mobile", null) != null)
        {
            return(prefsFor.getString("vms_customer_mobile", " "));
        }

        return " ";
    }

    public String readsVMSPhotoId() {
        SharedPreferences prefsFor = getSharedPreferences("vms_photo_id", MODE_PRIVATE);

        if( prefsFor.getString("vms_photo_id", null) != null)
        {
            return(prefsFor.getString("vms_photo_id", " "));
        }

        return " ";
    }

    public String readsVMSVisitId() {
        SharedPreferences prefsFor = getSharedPreferences("vms_visit_id", MODE_PRIVATE);

        if( prefsFor.getString("vms_visit_id", null) != null)
        {
            return(prefsFor.getString("vms_visit_id", " "));
        }

        return " ";
    }

    public String readsVehicleNumber(){
        SharedPreferences prefsFor = getSharedPreferences("vms_vehicle_no",MODE_PRIVATE);

        if(prefsFor.getString("vms_vehicle_no",null) != null)
        {
            return(prefsFor.getString("vms_vehicle_no", " "));
        }

        return " ";
    }

    public String readsVehicleType(){
        SharedPreferences prefsFor = getSharedPreferences("vms_vehicle_type",MODE_PRIVATE);

        if(prefsFor.getString("vms_vehicle_type",null) != null)
        {
            return(prefsFor.getString("vms_vehicle_type", " "));
        }

        return " ";
    }

    /**
     * Each writer stores one string under one key with apply, which updates memory at once and
     * saves to disk in the background.
     */
    public void writeAddressName(String address_name) {
        SharedPreferences.Editor editor = getSharedPreferences("address_name", MODE_PRIVATE).edit();

        editor.putString("address_name", address_name);
        editor.apply();
    }

    public void writeBrand(String vms_brand){
        SharedPreferences.Editor editor = getSharedPreferences("vms_brand",MODE_PRIVATE).edit();

        editor.putString("vms_brand", vms_brand);
        editor.apply();
    }

    public void writeGuestMobile(String vms_guest_mobile) {
        SharedPreferences.Editor editor = getSharedPreferences("vms_guest_mobile", MODE_PRIVATE).edit();

        editor.putString("vms_guest_mobile", vms_guest_mobile);
        editor.apply();
    }

    public void writeGuestReference(String vms_guest_reference) {
        SharedPreferences.Editor editor = getSharedPreferences("vms_guest_reference", MODE_PRIVATE).edit();

        editor.putString("vms_guest_reference", vms_guest_reference);
        editor.apply();
    }

    public void writeGuestType(String vms_guest_type) {
        SharedPreferences.Editor editor = getSharedPreferences("vms_guest_type", MODE_PRIVATE).edit();

        editor.putString("vms_guest_type", vms_guest_type);
        editor.apply();
    }

    public void writePicBase64(String vms_pic_base_64) {
        SharedPreferences.Editor editor = getSharedPreferences("vms_pic_base_64", MODE_PRIVATE).edit();

        editor.putString("vms_pic_base_64", vms_pic_base_64);
        editor.apply();
    }

    /**
     * The parameter is stored under the "vms_auth_type" key, the one readsVMSAuthorisationType
     * reads.
     */
    public void writeVMSAuthorisationType(String vms_authorisation_id) {
        SharedPreferences.Editor editor = getSharedPreferences("vms_auth_type", MODE_PRIVATE).edit();

        editor.putString("vms_auth_type", vms_authorisation_id);
        editor.apply();
    }

    public void writeVMSCustomerMobile(String vms_customer_mobile) {
        SharedPreferences.Editor editor = getSharedPreferences("vms_customer_mobile", MODE_PRIVATE).edit();

        editor.putString("vms_customer_mobile", vms_customer_mobile);
        editor.apply();
    }

    public void writeVMSPhotoId(String vms_photo_id) {
        SharedPreferences.Editor editor = getSharedPreferences("vms_photo_id", MODE_PRIVATE).edit();

        editor.putString("vms_photo_id", vms_photo_id);
        editor.apply();
    }

    public void writeVMSVisitId(String vms_visit_id) {
        SharedPreferences.Editor editor = getSharedPreferences("vms_visit_id", MODE_PRIVATE).edit();

        editor.putString("vms_visit_id", vms_visit_id);
        editor.apply();
    }

    public void writeVehicleNumber(String vms_vehicle_no){
        SharedPreferences.Editor editor = getSharedPreferences("vms_vehicle_no",MODE_PRIVATE).edit();

        editor.putString("vms_vehicle_no", vms_vehicle_no);
        editor.apply();
    }

    public void writeVehicleType(String vms_vehicle_type){
        SharedPreferences.Editor editor = getSharedPreferences("vms_vehicle_type",MODE_PRIVATE).edit();

        editor.putString("vms_vehicle_type", vms_vehicle_type);
        editor.apply();
    }

}
