/*
 * Collects a water meter reading with a photo of the meter, posts them to a bill-generation
 * endpoint, and opens the bill screen with the response. onCreate reads the society id, entity id
 * and previous reading from the launching intent. A null or "-" previous reading hides the reading
 * inputs and clears readingRequired, so submit then sends only the ids and a duration. Tapping the
 * photo area asks for camera and storage permission, creates a temp JPEG and hands its content URI
 * to the camera; onActivityResult then decodes that file into photo. imagePath is the state shared
 * between launching the camera and decoding its output, and processFinish receives the HTTP result
 * as the AsyncResponse delegate.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class V2CaptureMeterReading extends AppCompatActivity implements AsyncResponse{

    /**
     * Decoded camera image; stays null until setPic runs after a successful capture, and submit
     * stops with a toast while it is null and a reading is required.
     */
    Bitmap photo=null;
    ImageView photoView=null;

    /**
     * Absolute path of the file the camera writes into; set in createImageFile before the camera
     * starts and read in setPic afterwards, which is why onSaveInstanceState keeps it in case the
     * activity is recreated while the camera app is in front.
     */
    String imagePath;

    String entityId=null;
    String societyId=null;

    private SpotsDialog progress;

    /**
     * Controls whether both reading fields, their match, the photo and the reading fields of the
     * post body are required; decided once in onCreate from the previous reading extra.
     */
    boolean readingRequired=true;

    /**
     * Creates an empty .jpg in the app's external Pictures directory; createTempFile adds random
     * characters after the timestamp prefix, so two captures in the same second still get distinct
     * files. An IOException reaches dispatchTakePictureIntent, which shows a toast and skips the
     * camera.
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

        // Remember the path so the photo can be decoded later
        imagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * The camera starts only when some activity can handle ACTION_IMAGE_CAPTURE, and nothing is
     * shown otherwise. The file is exposed through FileProvider, whose authority string has to
     * match the provider configured for the app, so the camera app can write full-size output to
     * it; request code 1 is the value onActivityResult checks.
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
                Toast.makeText(V2CaptureMeterReading.this,"Unable to save the picture. Check storage and try again",Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.pelnonix.society.societyserviceprovider.fileprovider",
                        photoFile );
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    /**
     * Compresses the bitmap into memory and returns the bytes as Base64 text; the DEFAULT flag
     * inserts line breaks into the output. Submit calls it with JPEG at quality 20, trading detail
     * for a shorter posted string.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Decodes the captured file into photo and shows it in photoView. The first decode, with
     * inJustDecodeBounds set, only fills bmOptions with the image size and returns no bitmap; the
     * flag is cleared so the second decode produces pixels. No inSampleSize is set, so the bitmap
     * is full camera resolution, and decodeFile returns null for an unreadable file, leaving photo
     * null.
     */
    private void setPic() {
        // Get the dimensions of the View
        photoView.getWidth();
        photoView.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bmOptions);
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
        photo=bitmap;
        photoView.setImageBitmap(photo);
    }

    /**
     * Only a successful result for request code 1 decodes the file; if the user backs out of the
     * camera, any earlier photo is kept.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setPic();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagePath", imagePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending path so a camera result delivered after recreation can still be
        // decoded.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        }
        setContentView(R.layout.activity_v2_capture_meter_reading);

        Intent intent = getIntent();
        societyId=intent.getStringExtra("society_id");
        entityId=intent.getStringExtra("entity_id");
        String previousReading=intent.getStringExtra("previous_meter_reading");

        final EditText meterReading = findViewById(R.id.meter_reading);
        final TextInputLayout meter_TextLayout = findViewById(R.id.meter_text_layout);
        final EditText meterReadingPlain = findViewById(R.id.meter_reading_plain);
        final TextInputLayout meter_TextPlainLayout = findViewById(R.id.meter_text_plain_layout);
        final RelativeLayout meter_rel_layout = findViewById(R.id.meter_rel_layout);

        photoView=findViewById(R.id.imageView1);

        // No previous reading is treated as nothing to read: the inputs and the photo area are
        // hidden, and submit posts only ids and duration.
        if(previousReading==null || previousReading.equals("-")){
            readingRequired=false;
            meter_TextLayout.setVisibility(View.GONE);
            meter_TextPlainLayout.setVisibility(View.GONE);
            meter_rel_layout.setVisibility(View.GONE);

        }
        else{
            readingRequired=true;
            meter_TextLayout.setVisibility(View.VISIBLE);
            meter_TextPlainLayout.setVisibility(View.VISIBLE);
            meter_rel_layout.setVisibility(View.VISIBLE);

        }

        // Any edit clears the error set by the focus check or by submit.
        meterReading.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                meter_TextLayout.setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Shows the error when the field loses focus while empty; the watcher above removes it on
        // the next keystroke.
        meterReading.setOnFocusChangeListener((v, hasFocus) -> {
            if (!meterReading.hasFocus()) {
                if(meterReading.getText().toString().isEmpty() || meterReading.getText().toString().length()<1){
                    meter_TextLayout.setError("Enter valid meter reading");
                }
            }
        });


        // The confirmation field gets the same clear-on-edit and check-on-blur handling as the
        // first field.
        meterReadingPlain.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                meter_TextPlainLayout.setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        meterReadingPlain.setOnFocusChangeListener((v, hasFocus) -> {
            if (!meterReadingPlain.hasFocus()) {
                if(meterReadingPlain.getText().toString().isEmpty() || meterReadingPlain.getText().toString().length()<1){
                    meter_TextPlainLayout.setError("Enter valid meter reading");
                }
            }
        });

        CardView card_view1 = findViewById(R.id.card_view_submit);
        card_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Both emptiness checks run before returning so both fields can show errors at
                // once; for example, with readingRequired true and both empty, two errors are set
                // and then submit returns.
                boolean valid=true;
                if(meterReading.getText().toString().length()==0 && readingRequired){
                    meter_TextLayout.setError("Enter valid meter reading");
                    valid=false;
                }

                if(meterReadingPlain.getText().toString().length()==0 && readingRequired) {
                    meter_TextPlainLayout.setError("Enter valid meter(confirm) reading");
                    valid = false;
                }

                if(!valid){
                    return;
                }

                // Readings are compared as exact strings, so "0120" and "120" fail as a mismatch.
                if(!meterReading.getText().toString().equals(meterReadingPlain.getText().toString()) && readingRequired){
                    meter_TextPlainLayout.setError("Does not match");
                    meter_TextLayout.setError("Does not match");

                    return;
                }

                // The photo has no input field to hold an error, so a toast is used.
                if(photo==null && readingRequired){
                    Toast.makeText(V2CaptureMeterReading.this,"Please take image of the meter",Toast.LENGTH_SHORT).show();
                    return;
                }

                String imageStr=null;

                if(readingRequired) {
                    imageStr = encodeToBase64(photo, Bitmap.CompressFormat.JPEG, 20);
                }

                // The dialog cannot be cancelled and stays up until processFinish dismisses it.
                progress = new SpotsDialog(V2CaptureMeterReading.this, R.style.BallsDialog);
                progress.show();
                progress.setMessage("Authenticating....");
                progress.setCancelable(false);

                String apiName= "services/payment/commercial/generate_inst_bill";
                String url="https://app.example/"+apiName;

                // Reading, image and type go into the body only when a reading is required;
                // duration is always sent as "1".
                HashMap<String, String> postData = new HashMap<>();

                postData.put("society_id",societyId);
                postData.put("entity_id",entityId);
                if(readingRequired) {
                    postData.put("meter_reading", meterReading.getText().toString());
                    postData.put("meter_reading_image", imageStr);
                    postData.put("meter_reading_type", "Water");
                }

                postData.put("duration", "1");

                // The delegate is set before execute so the response comes back to processFinish
                // on this activity.
                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
                asyncHttpPost.delegate=V2CaptureMeterReading.this;

                asyncHttpPost.execute(url);
            }
        });

        // The camera is launched only after both permissions are granted; a refusal only shows a
        // toast.
        meter_rel_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Permissive.Request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .whenPermissionsGranted(new PermissionsGrantedListener() {
                            @Override
                            public void onPermissionsGranted(String[] permissions) {
                                dispatchTakePictureIntent();
                            }
                        })
                        .whenPermissionsRefused(new PermissionsRefusedListener() {
                            @Override
                            public void onPermissionsRefused(String[] permissions) {
                                Toast.makeText(V2CaptureMeterReading.this,"Allow ExampleApp to use camera to take picture",Toast.LENGTH_SHORT).show();
                            }
                        })
                        .execute(V2CaptureMeterReading.this);
            }
        });
    }

    /**
     * Any non-null response is forwarded unparsed to V2PrintBill and this screen finishes, so back
     * does not return to it; a null response keeps the entered data on screen for another try.
     */
    @Override
    public void processFinish(String output) {
        progress.dismiss();
        if(output!=null)
        {
            Intent intent1 = new Intent(this,V2PrintBill.class);
            intent1.putExtra("society_id",societyId);
            intent1.putExtra("entity_id",entityId);
            intent1.putExtra("output",output);
            startActivity(intent1);
            finish();
        }else
        {
            Toast.makeText(this, "Some error occurred while processing your request.", Toast.LENGTH_SHORT).show();
        }

    }
}
