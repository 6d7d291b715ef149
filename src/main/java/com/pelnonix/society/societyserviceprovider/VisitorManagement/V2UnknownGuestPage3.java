/*
 * Third step of registering an unknown visitor: the guard can capture a photo, enter a mobile
 * number and a reference, and open or close the barrier through SendCommandToRelay. onCreate binds
 * the views, then wires the barrier buttons, the three toggle cards and the photo tap. The stored
 * vehicle type and guest type decide which cards start shown and locked. A camera result fills
 * photo, and submitVisitor validates the shown fields, stores picture, mobile and reference in
 * SharedPreferences ("NA" for anything not given), then opens the next screen and finishes.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnonix.society.societyserviceprovider.R;
import com.pelnonix.society.societyserviceprovider.SendCommandToRelay;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

import java.io.ByteArrayOutputStream;

public class V2UnknownGuestPage3 extends AppCompatActivity {

    /**
     * Each card works as a toggle: tapping it flips a flag, colours the card and shows or hides
     * its input.
     */
    CardView takePhotoCard = null;
    CardView mobileCard = null;
    CardView referenceCard = null;

    ImageView visitorPic = null;

    /**
     * True while the photo section is open, or after a camera result arrived; submitVisitor then
     * needs photo to be non-null.
     */
    boolean photoTaken = false;

    EditText mobileInput = null;

    /**
     * Starts false; setupCards turns it on for walk-in or delivery visitors, and submitVisitor
     * uses it to decide whether the mobile is checked and stored.
     */
    boolean mobileShown = false;

    EditText referenceInput = null;

    /**
     * Starts false; setupCards turns it on for private guests, and submitVisitor then requires a
     * non-empty reference.
     */
    boolean referenceShown = false;

    FloatingActionButton closeFab = null;
    FloatingActionButton openFab = null;

    RelativeLayout submitLayout = null;

    /**
     * Camera thumbnail set by onActivityResult; it stays null until a capture succeeds.
     */
    Bitmap photo = null;

    /**
     * Compresses the bitmap into memory with the given format and quality, then returns the bytes
     * as a Base64 string; with Base64.DEFAULT the output has line breaks.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Both barrier actions go through the same relay method, and only the command string differs.
     */
    private void closeBarrier(SendCommandToRelay relay, View view){
        relay.OpenBarrier(this,"close");
    }

    private void openBarrier(SendCommandToRelay relay, View view){
        relay.OpenBarrier(this,"open");
    }

    /*
    EXPAND COLLAPSE CARD SECTION ON CARD CLICK
     */

    private void togglePhoto(View view){
        // Only flips the flag and the visibility; the previously captured photo is kept, so hiding
        // the section does not discard it.
        photoTaken = !photoTaken;
        if (photoTaken){
            takePhotoCard.setCardBackgroundColor(getResources().getColor(R.color.orange_500));
            visitorPic.setVisibility(View.VISIBLE);
        }else {
            takePhotoCard.setCardBackgroundColor(getResources().getColor(R.color.white));
            visitorPic.setVisibility(View.GONE);
        }
    }

    private void toggleMobile(View view){
        mobileShown = !mobileShown;
        if (mobileShown){
            mobileCard.setCardBackgroundColor(getResources().getColor(R.color.orange_500));
            mobileInput.setVisibility(View.VISIBLE);
        }else {
            mobileCard.setCardBackgroundColor(getResources().getColor(R.color.white));
            mobileInput.setVisibility(View.GONE);
        }
    }

    private void toggleReference(View view){
        referenceShown = !referenceShown;
        // The guest type is checked as well, so a private guest's reference field stays visible
        // even when the flag flips to false.
        if (referenceShown || readsGuestType().equalsIgnoreCase("private")) {
            referenceCard.setCardBackgroundColor(getResources().getColor(R.color.orange_500));
            referenceInput.setVisibility(View.VISIBLE);

        } else {
            referenceCard.setCardBackgroundColor(getResources().getColor(R.color.white));
            referenceInput.setVisibility(View.GONE);
        }
    }

    private void openCameraIntent() {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Request code 0 is the value onActivityResult checks before it reads the picture.
        startActivityForResult(pictureIntent,0);
    }
    /*
    SETUP SECTION - SETUP THE VARIOUS EVENT LISTENERS
     */

    void setupRelayButtons() {
        // One relay instance is shared by both buttons for the life of the activity.
        SendCommandToRelay relay = new SendCommandToRelay();
        closeFab.setOnClickListener(view -> closeBarrier(relay, view));

        openFab.setOnClickListener(view -> openBarrier(relay, view));
    }

    void setupCards() {
        takePhotoCard.setOnClickListener(view -> togglePhoto(view));

        // For walk-in or delivery visitors the mobile field is always required. Here the vehicle
        // type must match "walk" exactly, while the guest type is matched ignoring case.
        if (readsVehicleType().equals("walk") || readsGuestType().equalsIgnoreCase("delivery")) {
            // Flips the initial false to true, which relies on setupCards running only once, from
            // onCreate.
            mobileShown = !mobileShown;
            mobileCard.setCardBackgroundColor(getResources().getColor(R.color.orange_500));
            mobileInput.setVisibility(View.VISIBLE);
            // Disabled and given no toggle listener, so the guard cannot hide the mandatory field.
            mobileCard.setEnabled(false);
        } else {
            mobileCard.setOnClickListener(view -> toggleMobile(view));
        }

        // Private guests get the same locked treatment for the reference field.
        if (readsGuestType().equalsIgnoreCase("private")) {
            referenceShown = !referenceShown;
            referenceCard.setCardBackgroundColor(getResources().getColor(R.color.orange_500));
            referenceInput.setVisibility(View.VISIBLE);
            referenceCard.setEnabled(false);
        } else {
            referenceCard.setOnClickListener(view -> toggleReference(view));
        }

    }

    void setupPhotoCapture() {

        visitorPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Asks for the camera and storage permissions each time the picture is tapped; the
                // camera opens only when both are granted, otherwise a toast explains why.
                new Permissive.Request(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                )
                        .whenPermissionsGranted(new PermissionsGrantedListener() {

                            @Override
                            public void onPermissionsGranted(String[] permissions) {
                                openCameraIntent();
                            }

                        })
                        .whenPermissionsRefused(new PermissionsRefusedListener() {

                            @Override
                            public void onPermissionsRefused(String[] permissions) {
                                Toast.makeText(
                                        V2UnknownGuestPage3.this,
                                        "Allow Gatewise to use camera to take picture",
                                        Toast.LENGTH_SHORT
                                ).show();
                            }

                        })
                        .execute(V2UnknownGuestPage3.this);

            }
        });
    }

    void submitVisitor() {
        // Starts true and is only ever combined with a check, so one failed check keeps it false.
        boolean errorFlag = true;

        // check for mobile validity
        if (readsVehicleType().equals("walk")) {
            errorFlag = errorFlag && isMobileValid();
        }

        // A walk-in with too short a number stops here; isMobileValid has already shown the toast.
        if (!errorFlag) {
            return;
        }

        if (mobileShown) {
            // For a walk-in this repeats the check that just passed. For others, a failure shows
            // both the invalid-number toast and this one.
            errorFlag = errorFlag && isMobileValid();
            if (!errorFlag) {
                Toast.makeText(
                        V2UnknownGuestPage3.this,
                        "Mobile cannot be empty",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
        }

        if (referenceShown) {
            if (referenceInput.getText().toString().isEmpty()) {
                Toast.makeText(
                        V2UnknownGuestPage3.this,
                        "Reference cannot be empty",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
        }

        // The photo section is open but no capture has arrived yet, for example when the camera
        // was cancelled.
        if (photoTaken && photo == null) {
            Toast.makeText(
                    V2UnknownGuestPage3.this,
                    "Picture is still empty",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        Intent newIntent = null;

        // Exact, case-sensitive match: "delivery" and "service" go to brand selection, and every
        // other value, including a missing " ", goes to resident search.
        if (readsGuestType().equals("delivery") || readsGuestType().equals("service")) {
            newIntent = new Intent(this, SelectVendorBrand.class);
        } else {
            newIntent = new Intent(this, ResidentSearchQuickest.class);
        }

        // "NA" marks a value that was not supplied, so the next screens always find a key.
        if (!photoTaken) {
            writePicBase64("NA");
        } else {
            // The preview from the camera is sent as JPEG at quality 70, Base64-encoded.
            String photoBase64 = encodeToBase64(photo, Bitmap.CompressFormat.JPEG, 70);
            writePicBase64(photoBase64);
        }

        if (!mobileShown) {
            writeGuestMobile("NA");
        } else {
            writeGuestMobile(mobileInput.getText().toString());
        }

        // Overrides the value written just above for walk-ins. Validation already required more
        // than 9 characters, so a 10-character entry passes 10 > 8 and is stored as typed.
        if (readsVehicleType().equals("walk")) {
            if (mobileInput.getText().toString().length() > 8) {
                writeGuestMobile(mobileInput.getText().toString());
            } else {
                writeGuestMobile("NA");
            }
        }

        if (!referenceShown) {
            writeGuestReference("NA");
        } else {
            writeGuestReference(referenceInput.getText().toString());
        }

        // All values are written before the next screen starts; apply updates the in-memory
        // preferences at once, so that screen reads them. finish removes this page from the back
        // stack.
        startActivity(newIntent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled capture leaves photo and the card state unchanged.
        if (resultCode == RESULT_OK) {
            
            if (requestCode == 0) {

                try {
                    // Without an output location, the capture intent returns a small bitmap in the
                    // "data" extra. A missing extra throws here and ends in the catch below.
                    photo = (Bitmap) data.getExtras().get("data");
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.PNG, 70, bos);

                    Glide.with(this)
                            .load(photo)
                            .into(visitorPic);
                    // Forces the section open even if the guard had toggled it closed while the
                    // camera was up.
                    photoTaken = true;
                    takePhotoCard.setCardBackgroundColor(getResources().getColor(R.color.orange_500));
                    visitorPic.setVisibility(View.VISIBLE);
                    byte[] b = bos.toByteArray();

                    String profile = new String(b);

                } catch (Exception e) {
                    // Any failure while reading or showing the result only shows this toast; photo
                    // may then be null, which submitVisitor reports.
                    Toast.makeText(this, "Picture not stored. Please try again", Toast.LENGTH_LONG).show();
                }
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_unknown_guest_page3);

        // Views must be bound before the setup methods below, because those methods dereference
        // these fields.
        takePhotoCard = findViewById(R.id.card_take_photo);
        mobileCard = findViewById(R.id.card_add_mobile);
        referenceCard = findViewById(R.id.card_add_reference);

        visitorPic = findViewById(R.id.pic_visitor);

        mobileInput = findViewById(R.id.mobile_visitor);
        referenceInput = findViewById(R.id.reference_visitor);

        closeFab = findViewById(R.id.fab_close);
        openFab = findViewById(R.id.fab_open);

        submitLayout = findViewById(R.id.submit_layout);
        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitVisitor();
            }
        });

        // setupCards reads the stored guest and vehicle type, so those must already be written by
        // earlier screens.
        setupRelayButtons();
        setupCards();
        setupPhotoCapture();
    }

    boolean isMobileValid() {
        // Only the length is checked: 10 characters pass and 9 fail, whatever the characters are.
        if (mobileInput.getText().toString().length() > 9) {
            return true;
        }

        Toast.makeText(
                V2UnknownGuestPage3.this,
                "Invalid mobile number",
                Toast.LENGTH_SHORT
        ).show();
        return false;
    }

    public String readScanType() {
        // Every reader below follows this pattern: one preferences file named like its key, with a
        // single space " " returned when the key is absent. That value never equals "walk",
        // "private" or the other types.
        SharedPreferences prefsFor = getSharedPreferences("scan_type", MODE_PRIVATE);

        if (prefsFor.getString("scan_type", null) != null) {
            return (prefsFor.getString("scan_type", " "));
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

    public String readsVehicleType(){
        SharedPreferences prefsFor = getSharedPreferences("vms_vehicle_type",MODE_PRIVATE);

        if(prefsFor.getString("vms_vehicle_type",null) != null)
        {
            return(prefsFor.getString("vms_vehicle_type", " "));
        }

        return " ";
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

    public void writePicBase64(String vms_pic_base_64) {
        SharedPreferences.Editor editor = getSharedPreferences("vms_pic_base_64", MODE_PRIVATE).edit();

        editor.putString("vms_pic_base_64", vms_pic_base_64);
        editor.apply();
    }
}
