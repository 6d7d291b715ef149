/*
 * Starts a visitor entry: the guard picks a guest category and then a vehicle type, and the
 * activity stores both and moves on. onCreate mints a new visit id, plus a photo id when the
 * stored DHCP setting reads ENABLED. Both ids are saved to shared preferences before any input.
 * Click handlers for the category cards, vehicle cards and barrier buttons are attached only in
 * Permissive's granted callback. Picking a category records it in transportType and shows the
 * vehicle row; picking a vehicle saves both choices and opens page 3 for walk or page 2 otherwise.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnonix.society.societyserviceprovider.R;
import com.pelnonix.society.societyserviceprovider.SendCommandToRelay;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

import java.util.UUID;

public class V2UnknownGuestMain extends AppCompatActivity {

    /**
     * Guest category cards. The selected card is tinted green and its value is kept in
     * transportType.
     */
    CardView deliveryCard=null,cabCard=null,privateCard=null,residentInCabCard=null;
    /**
     * Set by the category handlers and passed to proceedToGuestPage as the guest type.
     */
    String transportType=null;

    LinearLayout transportLayout=null;

    CardView carCard=null,bikeCard=null,walkCard=null;
    /**
     * The vehicle handlers set this field and the value passed to proceedToGuestPage from the same
     * literal.
     */
    String vehicleType=null;

    String visitId = null;
    String photoId = null;

    FloatingActionButton closeFab=null,openFab=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_unknown_guest_main);

        // The id is the prefix visitid[ followed by a random UUID string. It is saved under
        // vms_visit_id, which V2ResidentResponseOnCall later posts as visit_id.
        visitId = "visitid["+UUID.randomUUID().toString();
        writeVMSVisitId(visitId);

        // A photo id is minted only when the stored dhcp_ip value is exactly ENABLED. Otherwise NA
        // is stored, including when the value is unset and reads as a single space.
        if(readsDHCPIP().equals("ENABLED")){
            photoId = UUID.randomUUID().toString();
        }else{
            photoId="NA";
        }
        writeVMSPhotoId(photoId);

        deliveryCard = findViewById(R.id.delivery_card);
        cabCard = findViewById(R.id.cab_card);
        privateCard = findViewById(R.id.private_card);
        residentInCabCard = findViewById(R.id.resident_in_cab_card);
        transportLayout = findViewById(R.id.transport_linear_layout);

        carCard = findViewById(R.id.car_card);
        bikeCard = findViewById(R.id.bike_card);
        walkCard = findViewById(R.id.walk_card);

        //binding the barrier relay button
        closeFab = findViewById(R.id.fab_close);
        openFab = findViewById(R.id.fab_open);
        
        // Click handlers are bound only in the granted callback. On refusal a toast is shown, and
        // the cards and barrier buttons get no listeners.
        new Permissive.Request(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA)
                .whenPermissionsGranted(new PermissionsGrantedListener() {
                    @Override
                    public void onPermissionsGranted(String[] permissions) {
                        //on permissive properly granted the permissions
                        bindTransportButtons();
                        bindVehicleButtons();
                        bindRelayButtons();
                    }
                })
                .whenPermissionsRefused(new PermissionsRefusedListener() {
                    @Override
                    public void onPermissionsRefused(String[] permissions) {
                        Toast.makeText(V2UnknownGuestMain.this, "Kindly permit the permission before continuing", Toast.LENGTH_SHORT).show();
                    }
                })
                .execute(V2UnknownGuestMain.this);

    }

    /**
     * Both barrier handlers call the relay's OpenBarrier and differ only in the close or open
     * argument. The view parameter is not read.
     */
    private void closeBarrier(SendCommandToRelay sendCommandToRelay, View view) {
        sendCommandToRelay.OpenBarrier(V2UnknownGuestMain.this, "close");
    }

    private void openBarrier(SendCommandToRelay sendCommandToRelay, View view) {
        sendCommandToRelay.OpenBarrier(V2UnknownGuestMain.this, "open");
    }

    /**
     * Each vehicle handler passes transportType as it currently stands to proceedToGuestPage,
     * which leaves this screen.
     */
    private void onCarSelected(View view) {
        carCard.setCardBackgroundColor(getResources().getColor(R.color.green_600));
        vehicleType = "car";
        proceedToGuestPage(transportType,"car");
    }

    private void onBikeSelected(View view) {
        bikeCard.setCardBackgroundColor(getResources().getColor(R.color.green_600));
        vehicleType = "bike";
        proceedToGuestPage(transportType, "bike");
    }

    private void onWalkSelected(View view) {
        walkCard.setCardBackgroundColor(getResources().getColor(R.color.green_600));
        vehicleType = "walk";
        proceedToGuestPage(transportType, "walk");
    }

    /**
     * Each category handler clears the other tints first, so only one category shows as selected.
     * Delivery and private show the walk card, while cab and resident_in_cab hide it.
     */
    private void onDeliverySelected(View view) {
        resetTransportColors();
        deliveryCard.setCardBackgroundColor(getResources().getColor(R.color.green_600));
        transportType = "delivery";
        walkCard.setVisibility(View.VISIBLE);
        transportLayout.setVisibility(View.VISIBLE);
    }

    private void onCabSelected(View view) {
        resetTransportColors();
        cabCard.setCardBackgroundColor(getResources().getColor(R.color.green_600));
        transportType = "cab";
        walkCard.setVisibility(View.GONE);
        transportLayout.setVisibility(View.VISIBLE);
    }

    private void onPrivateSelected(View view) {
        resetTransportColors();
        privateCard.setCardBackgroundColor(getResources().getColor(R.color.green_600));
        transportType = "private";
        walkCard.setVisibility(View.VISIBLE);
        transportLayout.setVisibility(View.VISIBLE);
    }

    private void onResidentInCabSelected(View view) {
        resetTransportColors();
        residentInCabCard.setCardBackgroundColor(getResources().getColor(R.color.green_600));
        transportType = "resident_in_cab";
        walkCard.setVisibility(View.GONE);
        transportLayout.setVisibility(View.VISIBLE);
    }

    void bindTransportButtons() {
        deliveryCard.setOnClickListener(v -> onDeliverySelected(v));
        cabCard.setOnClickListener(v -> onCabSelected(v));
        privateCard.setOnClickListener(v -> onPrivateSelected(v));
        residentInCabCard.setOnClickListener(v -> onResidentInCabSelected(v));
    }

    void bindVehicleButtons() {
        carCard.setOnClickListener(v -> onCarSelected(v));
        bikeCard.setOnClickListener(v -> onBikeSelected(v));
        walkCard.setOnClickListener(v -> onWalkSelected(v));
    }

    /**
     * One SendCommandToRelay instance is shared by both barrier buttons.
     */
    void bindRelayButtons() {
        SendCommandToRelay sendCommandToRelay = new SendCommandToRelay();
        closeFab.setOnClickListener(v -> closeBarrier(sendCommandToRelay, v));
        openFab.setOnClickListener(v -> openBarrier(sendCommandToRelay, v));
    }

    public void writeVMSVisitId(String visitId) {
        SharedPreferences sharedPreferences = getSharedPreferences("vms_visit_id", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vms_visit_id", visitId);
        editor.apply();
    }

    public String readsVMSVisitId(){
        SharedPreferences prefs = getSharedPreferences(
                "vms_visit_id", MODE_PRIVATE);
        return prefs.getString("vms_visit_id", null)!=null ? prefs.getString("vms_visit_id", " ").toString() : " ";
    }

    public void writeVMSPhotoId(String photoId) {
        SharedPreferences sharedPreferences = getSharedPreferences("vms_photo_id", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vms_photo_id", photoId);
        editor.apply();
    }

    public String readsVMSPhotoId(){
        SharedPreferences prefs = getSharedPreferences(
                "vms_photo_id", MODE_PRIVATE);
        return prefs.getString("vms_photo_id", null)!=null ? prefs.getString("vms_photo_id", " ").toString() : " ";
    }

    /**
     * Returns a single space when unset, which never equals ENABLED.
     */
    public String readsDHCPIP(){
        SharedPreferences prefs = getSharedPreferences(
                "dhcp_ip", MODE_PRIVATE);
        return prefs.getString("dhcp_ip", null)!=null ? prefs.getString("dhcp_ip", " ").toString() : " ";
    }
    //methods for shared preferences: write and read
    public void writeVehicleType(String vehicleType) {
        SharedPreferences sharedPreferences = getSharedPreferences("vms_vehicle_type", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vms_vehicle_type", vehicleType);
        editor.apply();
    }
    public String readsVehicleType(){
        SharedPreferences prefs = getSharedPreferences(
                "vms_vehicle_type", MODE_PRIVATE);
        return prefs.getString("vms_vehicle_type", null)!=null ? prefs.getString("vms_vehicle_type", " ").toString() : " ";
    }

    /**
     * Uses the same vms_guest_type file and key that V2ResidentResponseOnCall reads as guest_type.
     */
    public void writeGuestType(String guestType) {
        SharedPreferences sharedPreferences = getSharedPreferences("vms_guest_type", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vms_guest_type", guestType);
        editor.apply();
    }
    public String readsGuestType(){
        SharedPreferences prefs = getSharedPreferences(
                "vms_guest_type", MODE_PRIVATE);
        return prefs.getString("vms_guest_type", null)!=null ? prefs.getString("vms_guest_type", " ").toString() : " ";
    }

    /**
     * Saves the guest type and vehicle type first. It then opens V2UnknownGuestPage3 for walk, or
     * V2UnknownGuestPage2 for car and bike. finish drops this screen from the back stack.
     */
    void proceedToGuestPage(String transportType, String vehicleType){
        //save in shared preferences here

        writeGuestType(transportType);
        writeVehicleType(vehicleType);

        Intent intent;
        // vehicleType always comes from one of the three literals in the vehicle handlers, so
        // equals is never called on null.
        if(vehicleType.equals("walk")){
            intent = new Intent(V2UnknownGuestMain.this, V2UnknownGuestPage3.class);
        }else{
            intent = new Intent(V2UnknownGuestMain.this, V2UnknownGuestPage2.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Restores white on all four category cards before the new choice is tinted.
     */
    void resetTransportColors(){
        deliveryCard.setCardBackgroundColor(getResources().getColor(R.color.white));
        cabCard.setCardBackgroundColor(getResources().getColor(R.color.white));
        privateCard.setCardBackgroundColor(getResources().getColor(R.color.white));
        residentInCabCard.setCardBackgroundColor(getResources().getColor(R.color.white));
    }
}
