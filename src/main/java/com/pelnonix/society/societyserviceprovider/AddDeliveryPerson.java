/*
 * Records a delivery visitor at the gate: the user picks the delivery company from an icon
 * spinner, photographs the person with the camera app after a runtime permission request, and
 * types an OTP. On submit the inputs are checked in order (photo, OTP present, company chosen),
 * the typed OTP is compared with the "otp" extra of the launching intent, and on a match the
 * mobile number, guest type, society id, Base64 JPEG and brand are posted through AsyncHttpPost.
 * The post's callback, processFinish, resets a stored call count and forwards the launching
 * intent's extras plus the brand to ResidentSearchQuick, then closes this screen.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class AddDeliveryPerson extends AppCompatActivity implements AsyncResponse {

    private SpotsDialog progress;
    /**
     * Spinner labels; entry 0 is a placeholder that submit rejects, so a company must be picked
     * explicitly.
     */
    String companies[] = {"-- Select Company","Amazon", "Big Basket", "Dominos", "Flipkart","Grofers","Milk Basket","Swiggy","Zomato","Others"};
    /**
     * One drawable per label in companies, in the same order, ten of each; both arrays go to
     * SpinnerAdapter together, so adding a company means adding to both.
     */
    Integer[] companyIcons={
            R.drawable.tap,
            R.drawable.amazon,
            R.drawable.bigbasket,
            R.drawable.dominos,
            R.drawable.flipkart,
            R.drawable.grofers,
            R.drawable.milkbasket,
            R.drawable.swiggy,
            R.drawable.zomato,
            R.drawable.acces_denied
    };

    /**
     * Set by the spinner listener; it stays null until a selection event fires, and submit treats
     * null like the placeholder.
     */
    String selectedCompany=null;

    /**
     * Full-size decoded capture; a non-null value is what submit takes as proof that a picture was
     * taken.
     */
    Bitmap photo=null;
    ImageView photoView=null;
    TextInputLayout imageLayout=null;
    String requestType;
    /**
     * Absolute path of the file the camera app writes into; set by createImageFile and carried
     * through onSaveInstanceState.
     */
    String photoPath;

    /**
     * Creates an empty, uniquely named file in the app's external Pictures directory and records
     * its path in photoPath; the name is JPEG_ plus a yyyyMMdd_HHmmss stamp and an underscore,
     * then a part File.createTempFile generates, then .jpg.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save the file path
        photoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Launches the camera app to write a full-size photo into a new file; if no app can handle the
     * capture intent, or the file cannot be created, nothing is launched.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(AddDeliveryPerson.this, "Unable to create image file", Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string has to match the FileProvider declared for the app, or
                // getUriForFile throws; the content URI lets the camera app write into this app's
                // own file.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.pelnonix.society.societyserviceprovider.fileprovider",
                        photoFile);
                // With EXTRA_OUTPUT the image goes to the file rather than into the result intent,
                // which is why onActivityResult ignores data; request code 1 below is the value it
                // checks.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }


    /**
     * Compresses the bitmap into memory at the given format and quality (0 to 100), then
     * Base64-encodes the bytes; DEFAULT flags wrap the output with line breaks.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Decodes the file at photoPath at its full size into photo and shows it; if decoding fails,
     * photo becomes null and submit asks for a picture again.
     */
    private void setPic() {
        // Get the dimensions of the View
        int targetW = photoView.getWidth();
        int targetH = photoView.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A bounds-only decode fills in the image's width and height without allocating pixels and
        // returns null.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, bmOptions);

        // Decode the image file into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPurgeable = true;

        photo = BitmapFactory.decodeFile(photoPath, bmOptions);
        photoView.setImageBitmap(photo);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture returns a non-OK code, so the previous photo, if any, stays in
        // place.
        if(resultCode== Activity.RESULT_OK) {
            if(requestCode == 1) {
                setPic();
            }
        }
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The activity can be destroyed while the camera app is in front; keeping the path lets
        // the recreated instance find the captured file. The bitmap itself is not saved.
        outState.putString("photoPath", photoPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored here because onActivityResult is delivered after onCreate of a recreated
        // activity.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photoPath");
        }
        setContentView(R.layout.activity_add_delivery_person);

        photoView = (ImageView) findViewById(R.id.my_image);
        imageLayout = (TextInputLayout) findViewById(R.id.image_layout);
        final TextView spinnerTextView = (TextView) findViewById(R.id.spinnerTextView);
        final ImageView spinnerImages = (ImageView) findViewById(R.id.spinnerImages);

        final Spinner mySpinner = (Spinner) findViewById(R.id.mySpinner);
        SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.spinner_value_layout, companies, companyIcons);
        mySpinner.setAdapter(adapter);


        RelativeLayout capturePhoto = (RelativeLayout) findViewById(R.id.photo_rel_layout);
        capturePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the missing-photo error from an earlier submit as soon as a new capture
                // is started.
                imageLayout.setError(null);
                // Camera and storage-read permissions are requested together; the capture starts
                // from the granted callback, and a refusal only shows a toast.
                new Permissive.Request(Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE)
                        .whenPermissionsGranted(new PermissionsGrantedListener() {
                            @Override
                            public void onPermissionsGranted(String[] permissions) {
                                dispatchTakePictureIntent();
                            }
                        })
                        .whenPermissionsRefused(new PermissionsRefusedListener() {
                            @Override
                            public void onPermissionsRefused(String[] permissions) {
                                Toast.makeText(AddDeliveryPerson.this, "Allow " +
                                        "GateApp to use camera to take picture", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .execute(AddDeliveryPerson.this);
            }
        });

        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                Object item = arg0.getItemAtPosition(position);
                // Position 0 stores the placeholder label here; the check in submit turns that
                // back into a "Select the company" prompt.
                selectedCompany = (String) item;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });




        final TextInputLayout otpLayout = (TextInputLayout) findViewById(R.id.otp_layout);
        final EditText otp = (EditText) findViewById(R.id.otp);
        otp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the OTP error as soon as the field changes, so a stale "Enter the OTP" or
                // "Incorrect OTP" message does not linger.
                otpLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });




        CardView submit = (CardView) findViewById(R.id.card_view_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Only the first failing check is reported: photo and empty-OTP errors show inline
                // on their layouts, while a missing company shows a toast.
                String errorMessage=null;

                if(photo==null) {
                    errorMessage = "Take picture of the person";
                    imageLayout.setError(errorMessage);
                }
                else if(otp.getText().toString().isEmpty()) {
                    errorMessage = "Enter the OTP";
                    otpLayout.setError(errorMessage);
                }
                else if(selectedCompany==null || selectedCompany.equals("-- Select Company")){
                    Toast.makeText(AddDeliveryPerson.this,"Select the company",Toast.LENGTH_SHORT).show();
                    return;
                }
                else{
                    // Values come from the intent that opened this screen; guest_mobile_number is
                    // read into both mobile-number variables.
                    Intent intent = getIntent();
                    String ten_digit_mobile_number = intent.getStringExtra("guest_mobile_number");
                    String guest_type = intent.getStringExtra("guest_type");
                    String society_id = intent.getStringExtra("society_id");
                    String vehicle_type=intent.getStringExtra("vehicle_type");
                    String guest_mobile_number=intent.getStringExtra("guest_mobile_number");
                    String vehicle_registration_number=intent.getStringExtra("vehicle_registration_number");
                    String scan_type=intent.getStringExtra("scan_type");
                    String scan_location=intent.getStringExtra("scan_location");
                    String myOtp=intent.getStringExtra("otp");

                    otpLayout.setError(null);
                    imageLayout.setError(null);
                    // JPEG at quality 40, Base64-encoded for the pic_base_64 field.
                    String base64String = encodeToBase64(photo, Bitmap.CompressFormat.JPEG, 40);

                    // A missing otp extra makes myOtp null, and equals then returns false, so
                    // every entry would be reported as incorrect.
                    if(otp.getText().toString().equals(myOtp)) {

                        otpLayout.setError(null);
                        //start loading
                        progress = new SpotsDialog(AddDeliveryPerson.this, R.style.BallsDialog);
                        progress.show();
                        progress.setCancelable(false);

                        HashMap<String, String> postData = new HashMap<>();
                        String urlAddress = "https://visitor-portal.example/" + "service/visitor/delivery/write_brand/";

                        postData.put("ten_digit_mobile_number", ten_digit_mobile_number);
                        postData.put("guest_type", guest_type);
                        postData.put("society_id", society_id);
                        postData.put("pic_base_64", base64String);
                        postData.put("brand", selectedCompany);

                        AsyncHttpPost asyncTask = new AsyncHttpPost(postData);
                        // The delegate must be set before execute so the response reaches
                        // processFinish on this activity.
                        asyncTask.delegate = AddDeliveryPerson.this;
                        requestType = "fetch_delivery_brand";
                        asyncTask.execute(urlAddress);
                        return;
                    }
                    else {
                        errorMessage="Incorrect OTP";
                        otpLayout.setError(errorMessage);
                        return;
                    }
                }
            }
        });
    }

    @Override
    public void processFinish(String serverResponse) {
        progress.dismiss();
        // The extras are read again from the launching intent because the submit handler kept them
        // only in local variables.
        Intent intent = getIntent();
        String society_id           = intent.getStringExtra("society_id");
        String vehicle_type         = intent.getStringExtra("vehicle_type");
        String guest_type           = intent.getStringExtra("guest_type");
        String guest_mobile_number  = intent.getStringExtra("guest_mobile_number");
        String vehicle_registration_number  = intent.getStringExtra("vehicle_registration_number");
        String scan_type    = intent.getStringExtra("scan_type");
        String scan_location    = intent.getStringExtra("scan_location");
        String photo_uuid="NA";
        try {
            photo_uuid = intent.getStringExtra("photo_uuid");
        }
        catch (Exception e){
        }


        //reset the call count
        writecountofCall(0);

        Intent residentSearchQuickIntent = new Intent(AddDeliveryPerson.this, ResidentSearchQuick.class);

        residentSearchQuickIntent.putExtra("society_id", society_id);
        residentSearchQuickIntent.putExtra("vehicle_type", vehicle_type);
        residentSearchQuickIntent.putExtra("guest_type", guest_type);
        residentSearchQuickIntent.putExtra("guest_mobile_number", guest_mobile_number);
        // brand is the company that passed validation on submit, held in the field since the
        // click.
        residentSearchQuickIntent.putExtra("brand",selectedCompany);
        residentSearchQuickIntent.putExtra("vehicle_registration_number", vehicle_registration_number);
        residentSearchQuickIntent.putExtra("scan_type", scan_type);
        residentSearchQuickIntent.putExtra("scan_location", scan_location);
        residentSearchQuickIntent.putExtra("photo_uuid", photo_uuid);

        startActivity(residentSearchQuickIntent);
        // Finishing removes this screen from the back stack, so returning from ResidentSearchQuick
        // does not show it again.
        finish();
    }

    /**
     * Stores callcount under call_count in the private call_count preferences (mode 0 is
     * MODE_PRIVATE); commit writes synchronously, and its success result is ignored.
     */
    public void writecountofCall(int callcount) {
        SharedPreferences sharedPref = getSharedPreferences("call_count", 0);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putInt("call_count", callcount);
        edit.commit();
    }


}
