/*
 * Shows a courier-arrival screen for one customer read from the JSON in the "output" extra. The
 * guard can call the customer, photograph the parcel and send a notice with that photo to the
 * com.whatsapp app. The picture tap asks for camera permissions and launches the camera into a
 * temp file. onActivityResult then decodes that file into capturedBitmap, which the notify tap
 * needs. The notify tap builds the message and a fallback link intent, then hands a recompressed
 * copy of the bitmap to shareImageOnWhatsApp, which writes it to a PNG and shares it, or opens the
 * link if that fails.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GTSSuccessScreen extends AppCompatActivity {
    /**
     * Full-size bitmap decoded from the camera file by setPic; it stays null until a capture
     * succeeds, and the notify tap refuses to share while it is null.
     */
    Bitmap capturedBitmap = null;
    ImageView pictureView = null;
    /**
     * Path of the latest temp file given to the camera; written by createImageFile, saved in
     * onSaveInstanceState and restored in onCreate so setPic still finds the file if the activity
     * is recreated while the camera is open.
     */
    String imagePath;
    /**
     * The package manager and fallbackIntent are assigned by the notify tap before
     * shareImageOnWhatsApp runs, which uses them on its failure paths.
     */
    PackageManager packageManager = null;
    Intent fallbackIntent = null;
    Uri sharedImageUri = null;
    String shareMessage = null;
    String customerName = null;
    /**
     * Read from the first data entry; the notify tap adds +91 when it is missing, and both the
     * call and share paths use this value.
     */
    String customerMobile = null;
    String customerAddress = null;


    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getUriForFile throws IllegalArgumentException if this directory is not covered by the
        // provider's configured paths.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents

        imagePath = image.getAbsolutePath();


        return image;
    }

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
                Toast.makeText(GTSSuccessScreen.this, "Unable to create image file", Toast.LENGTH_SHORT).show();

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.pelnonix.society.societyserviceprovider.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request code 1 is the only value onActivityResult reacts to.
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    /**
     * Compresses into memory and returns DEFAULT Base64, which inserts line breaks; the notify tap
     * passes JPEG at quality 20 and decodes the result straight back, so the shared image is that
     * low-quality copy.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    private void setPic() {
        // Get the dimensions of the View
        pictureView.getWidth();
        pictureView.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This decode only fills outWidth and outHeight and returns no bitmap; no sample size is
        // set afterwards, so the second decode loads the full resolution.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bmOptions);

        // Decode the image file into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
        // Storing the bitmap here is what lets the notify tap go ahead.
        capturedBitmap = bitmap;

        pictureView.setImageBitmap(bitmap);
    }

    /**
     * Shares the bitmap as a file plus text to the com.whatsapp app, addressed to customerMobile;
     * fallbackIntent and packageManager must already be set, and a null image does nothing.
     */
    void shareImageOnWhatsApp(Bitmap image) {

        String mobileMessage = customerMobile.replace("+", "");
        mobileMessage = mobileMessage.replace(" ", "");

        Intent shareIntent = new Intent("Intent.ACTION_VIEW");
        if (image != null) {
            try {
                // A null URI, or any exception while building or starting the intent, opens the
                // fallback link instead, if some app can handle it.
                sharedImageUri = getBitmapFromDrawable(image);
                if(sharedImageUri != null) {
                    shareIntent.setAction(Intent.ACTION_SEND);

                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, sharedImageUri);
                    // This call replaces text/plain, so the intent goes out as image/jpeg with the
                    // message carried in EXTRA_TEXT.
                    shareIntent.setType("image/jpeg");
                    shareIntent.setPackage("com.whatsapp");
                    shareIntent.putExtra("jid", mobileMessage + "@s.whatsapp.net");

                    startActivity(shareIntent);
                }else{
                    if( fallbackIntent.resolveActivity(packageManager) != null) {
                        startActivity(fallbackIntent);
                    }
                }
            } catch (Exception e) {
                if( fallbackIntent.resolveActivity(packageManager) != null) {
                    startActivity(fallbackIntent);
                }
            }
        }
    }

    /**
     * Writes the bitmap to a new PNG in the app's external pictures directory and returns a URI
     * for other apps, or null if writing fails.
     */
    public Uri getBitmapFromDrawable(Bitmap bmp) {

        Uri bmpUri = null;
        try {
            // The millisecond timestamp gives each share its own file; earlier files are not
            // removed here.
            File file = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");

            FileOutputStream out = new FileOutputStream(file);

            // PNG is lossless, so the quality of 50 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 50, out);

            out.close();

            // From API 24 a file URI handed to another app throws FileUriExposedException, so a
            // provider content URI is used there.
            if(Build.VERSION.SDK_INT>=24){
                bmpUri = FileProvider.getUriForFile(
                        this, "com.pelnonix.society.societyserviceprovider.fileprovider", file); // use this version for API >= 24
            }else {
                bmpUri = Uri.fromFile(file); // use this version for API < 24
            }

        } catch (IOException e) {
            // Only logged; null is returned, which the caller treats as a reason to use the
            // fallback.
            e.printStackTrace();
        }

        return bmpUri;

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves capturedBitmap unchanged, so an earlier photo stays
        // shareable.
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
    public void onBackPressed() {
        // Back press is ignored; the screen is left through the "Done" button
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        }
        setContentView(R.layout.activity_g_t_s_success_screen);

        pictureView = (ImageView) findViewById(R.id.imageView1);

        TextView name = findViewById(R.id.name);
        TextView customerAddressTxtView = findViewById(R.id.address);
        RelativeLayout callMobileLayout =  findViewById(R.id.call_now_layout);
        // Asks for CALL_PHONE and dials customerMobile directly once granted; a refusal only shows
        // a toast.
        callMobileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Permissive.Request callpermissions = new Permissive.Request(Manifest.permission.CALL_PHONE);
                callpermissions.whenPermissionsGranted(new PermissionsGrantedListener() {
                            @Override
                            public void onPermissionsGranted(String[] permissions) {
                                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + customerMobile));
                                startActivity(callIntent);
                            }
                        }).whenPermissionsRefused(new PermissionsRefusedListener() {
                            @Override
                            public void onPermissionsRefused(String[] permissions) {
                                Toast.makeText(GTSSuccessScreen.this, "Allow Gatekeep app to use Phone Call", Toast.LENGTH_SHORT).show();
                            }
                        }).execute(GTSSuccessScreen.this);
            }
        });

        String gtsResponse = null;

        try {
            // A missing key or bad JSON is caught and ignored, leaving the fields null; an empty
            // data array closes the screen.
            gtsResponse = getIntent().getStringExtra("output");
            JSONObject jsonGTSResponse = new JSONObject(gtsResponse);
            JSONArray jDataArray = jsonGTSResponse.getJSONArray("data");
            if (jDataArray.length() > 0) {
                JSONObject jData = jDataArray.getJSONObject(0);
                customerName = jData.getString("customer_name");
                name.setText(customerName);
                customerMobile = jData.getString("customer_mobile");
                customerAddress = jData.getString("customer_address");
                customerAddressTxtView.setText(customerAddress);
            }
            else {
                finish();
            }
        } catch (Exception e) {

        }

        RelativeLayout notifyResidentLayout = findViewById(R.id.layout_notify_resident);
        RelativeLayout courierPicLayout = (RelativeLayout) findViewById(R.id.courier_pic_rel_layout);
        RelativeLayout doneLayout = (RelativeLayout) findViewById(R.id.layout_done);

        notifyResidentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (capturedBitmap == null) {
                    Toast.makeText(GTSSuccessScreen.this, "Pls take picture first", Toast.LENGTH_SHORT).show();
                } else {
                    String encoded = encodeToBase64(capturedBitmap, Bitmap.CompressFormat.JPEG, 20);

                    packageManager = getPackageManager();
                    fallbackIntent = new Intent(Intent.ACTION_VIEW);

                    try {
                        // readsLocationOfScan gives a single space when nothing is stored, which
                        // leaves a double space in the sentence.
                        shareMessage = "Dear Sir/Madam, \n\n" +
                                " We have received a courier at "+readsLocationOfScan()+" as per the pub sub scan." +
                                " We request you to kindly proceed to get the courier as per the agreed protocol." +
                                " For more details, please visit to Pub-Sub section of your Gatekeep App" +
                                "\n\n Best Regards,\n Security Team";

                        // Adds +91 only when the number does not contain it anywhere, e.g. "12345"
                        // becomes "+9112345"; the change stays in the field.
                        if (!customerMobile.contains("+91")) {
                            customerMobile = "+91" + customerMobile;
                        }

                        Bitmap image = null;
                        // The link carries the number and the URL-encoded message and is used
                        // whenever a file share is not possible.
                        String url = "https://api.whatsapp.com/send?phone=" + customerMobile + "&text=" + URLEncoder.encode(shareMessage, "UTF-8");
                        fallbackIntent.setData(Uri.parse(url));
                        if (encoded != null && !encoded.equals("NA")) {
                            byte[] imageAsBytes = Base64.decode(encoded, Base64.DEFAULT);
                            // The decoded copy, not capturedBitmap itself, is what gets shared.
                            image = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                            shareImageOnWhatsApp(image);
                        }else {
                            // Without an image the link is restricted to the com.whatsapp package
                            // and opened only if that app resolves it.
                            fallbackIntent.setPackage("com.whatsapp");
                            if (fallbackIntent.resolveActivity(packageManager) != null) {
                                startActivity(fallbackIntent);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while building or sending closes the screen.
                        finish();
                        e.printStackTrace();
                    }

                    // Runs after a failed share too, so Done appears once a share was attempted.
                    doneLayout.setVisibility(View.VISIBLE);
                }
            }
        });


        doneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        courierPicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both permissions are asked together; the notify button appears as soon as they
                // are granted, before any photo exists, so it relies on the capturedBitmap check.
                Permissive.Request camerapermissions = new Permissive.Request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
                camerapermissions.whenPermissionsGranted(new PermissionsGrantedListener() {
                            @Override
                            public void onPermissionsGranted(String[] permissions) {
                                notifyResidentLayout.setVisibility(View.VISIBLE);
                                dispatchTakePictureIntent();//start camera for taking pic

                            }
                        }).whenPermissionsRefused(new PermissionsRefusedListener() {
                            @Override
                            public void onPermissionsRefused(String[] permissions) {
                                Toast.makeText(GTSSuccessScreen.this, "Allow Gatekeep to use camera to take picture", Toast.LENGTH_SHORT).show();
                            }
                        }).execute(GTSSuccessScreen.this);

            }
        });

    }



    // Reads the stored scan location, or a blank if none is stored
    public String readsLocationOfScan() {

        SharedPreferences sharedPref_Role =  getSharedPreferences(
                "location_of_scan", Context.MODE_PRIVATE);
        String storedLocation = sharedPref_Role.getString("location_of_scan", null);
        String storedLoction;

        if (storedLocation != null){
            storedLoction = sharedPref_Role.getString("location_of_scan", " ");
        }
        else {
            storedLoction = " ";
        }

        return storedLoction;
    }
}
