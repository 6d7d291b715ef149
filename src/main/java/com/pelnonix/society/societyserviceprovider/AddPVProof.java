/*
 * Shows a maid's name, address and card number together with any stored PV document, lets the user
 * photograph a new document, and uploads it. The name and address come from a JSON extra.
 * dispatchTakePictureIntent points the camera at a temp file through a FileProvider Uri with
 * request code 1, and onActivityResult calls setPic to decode that file into decodedPic. The next
 * button encodes decodedPic as JPEG Base64, shows a non-cancelable SpotsDialog, and posts it with
 * the society fields through AsyncHttpPost, whose delegate is this activity. processFinish closes
 * the dialog and opens ResultPVUpload with a success or failed status.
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
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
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

import org.json.JSONObject;

public class AddPVProof extends AppCompatActivity implements AsyncResponse {

    /**
     * Null until a capture is decoded; the next button uploads only when it is set.
     */
    Bitmap decodedPic = null;
    ImageView imageView = null;
    /**
     * Path of the file the camera writes to; saved under "image_path" so that setPic can still
     * find the file if the activity is recreated while the camera is open.
     */
    String imagePath;
    /**
     * A new dialog is created on each upload tap and dismissed in processFinish.
     */
    private SpotsDialog progress;


    /**
     * The society fields come from intent extras; they are sent as upload parameters and passed to
     * the result screen.
     */
    String societyId = null;
    String cardNo = null;
    String societyName = null;
    /**
     * maidName and maidAddress are parsed from the "data" object of the incoming_data JSON.
     */
    String maidName = null;
    String maidAddress = null;
    /**
     * Stays null when the JSON has no maid_pv_url.
     */
    String pvUrl = null;

    /*
     * Creates a new temp image file in the external pictures directory
     * */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // With the random part that createTempFile adds, this gives a name like
        // JPEG_<yyyyMMdd_HHmmss>_<random>.jpg.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // A null result here, when external storage is unavailable, makes createTempFile use the
        // default temp directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file path so setPic can decode it
        imagePath = image.getAbsolutePath();
        return image;
    }

    /*
    * Launch camera when user clicks the take picture layout
    * */
    private void dispatchTakePictureIntent() {

        // If no installed app can handle this intent, the method returns without any message.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // On IOException a toast is shown and photoFile stays null, so the camera is not
                // launched.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(AddPVProof.this, "Unable to create image file", Toast.LENGTH_SHORT).show();

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared in the manifest, and the file
                // must lie in one of its configured paths, or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.pelnonix.society.societyserviceprovider.fileprovider",
                        photoFile);
                // With EXTRA_OUTPUT set, the camera writes the full-size photo to this file
                // instead of returning a thumbnail, which is why onActivityResult reads the file
                // and ignores data.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request code 1 must match the check in onActivityResult.
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    /**
     * Compresses into memory and returns the bytes as Base64 text, wrapped with line breaks by
     * Base64.DEFAULT.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /*
    * This method gets the full resolution image and puts it in the image view
    * screen
    * */
    private void setPic() {
        // Get the dimensions of the View
        int targetW = imageView.getWidth();
        int targetH = imageView.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bmOptions);

        // Decode the image file into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        // No inSampleSize is set, so the following decode loads the photo at full camera
        // resolution.
        bmOptions.inPurgeable = true;

        // Returns null if imagePath is null or the file is unreadable, leaving decodedPic null so
        // the next button still refuses to upload.
        decodedPic = BitmapFactory.decodeFile(imagePath, bmOptions);
        imageView.setImageBitmap(decodedPic);
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request code 1 with RESULT_OK decodes; a cancel leaves the empty temp file made by
        // createTempFile and keeps the previous decodedPic.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                setPic();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putString("image_path", imagePath);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("image_path");
        }

        setContentView(R.layout.activity_add_pvproof);
        RelativeLayout rellayout_next = (RelativeLayout) findViewById(R.id.rellayout_next);

        Intent intent = getIntent();

        // incoming_data must hold a JSON object with a "data" object; e.g.
        // {"data":{"maid_name":"A","maid_address":"B"}} shows "Name: A" and "Address: B".
        String input = intent.getStringExtra("incoming_data");

        // card_no comes from the extras, not the JSON; if it is absent the label reads "Card No.:
        // null".
        societyId = intent.getStringExtra("society_id");
        cardNo = intent.getStringExtra("card_no");
        societyName = intent.getStringExtra("society_name");

        imageView =  findViewById(R.id.imageView1);

        // If parsing fails, for example when maid_name is missing, the rest of this block is
        // skipped: the labels stay unset and neither the next button nor the picture area gets a
        // click listener.
        try {

            JSONObject barcodeJson = new JSONObject(input);

            JSONObject dataJson = barcodeJson.getJSONObject("data");

            maidName = dataJson.getString("maid_name");
            maidAddress = dataJson.getString("maid_address");

            // maid_pv_url is optional; when it is absent getString throws, the inner catch
            // swallows it, pvUrl stays null and no image is loaded.
            try {
                pvUrl = dataJson.getString("maid_pv_url");
                Glide.with(AppController.getInstance()).load(pvUrl).into(imageView);
            }catch (Exception e){
            }

            TextView maidNameTV = findViewById(R.id.maid_name);

            maidNameTV.setText("Name: "+maidName);

            TextView maidAddressTV= findViewById(R.id.maid_address);

            maidAddressTV.setText("Address: "+maidAddress);

            TextView maidCardNoTV= findViewById(R.id.maid_card_no);

            maidCardNoTV.setText("Card No.: "+cardNo);



            rellayout_next.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    // Uploading needs a newly decoded capture; an image shown from pvUrl alone
                    // does not count.
                    if(decodedPic ==null){

                        // Which message appears depends on whether findViewById found imageView.
                        if(imageView!=null){

                            Toast.makeText(AddPVProof.this,
                                    "You have not taken a new picture yet.",
                                    Toast.LENGTH_SHORT).show();

                        }else{

                            Toast.makeText(AddPVProof.this,
                                    "PV Document not yet uploaded",
                                    Toast.LENGTH_SHORT).show();

                        }





                    }else{

                        // JPEG quality 50 shrinks the full-size photo before it is Base64-encoded
                        // for the request.
                        String ecodedImage = encodeToBase64(decodedPic, Bitmap.CompressFormat.JPEG, 50);

                        progress = new SpotsDialog(AddPVProof.this, R.style.BallsDialog);
                        progress.show();
                        progress.setMessage("Authenticating....");
                        // Not cancelable, so the dialog stays until processFinish dismisses it.
                        progress.setCancelable(false);


                        String url= "https://api.example/";

                        // The endpoint path is appended to the base URL above.
                        url += "service/society/pv/upload";


                        // Form fields posted: society_id, society_name, card_no and the encoded
                        // image under pv_base_64.
                        HashMap<String, String> params = new HashMap<>();

                        params.put("society_id",societyId);
                        params.put("society_name",societyName);
                        params.put("card_no",cardNo);
                        params.put("pv_base_64", ecodedImage);

                        AsyncHttpPost asyncTask = new AsyncHttpPost(params);
                        // The delegate is set before execute, so this activity is in place as the
                        // callback target, and processFinish receives the result.
                        asyncTask.delegate = AddPVProof.this;
                        asyncTask.execute(url);

                    }
                }
            });

            RelativeLayout maid_rel_layout = (RelativeLayout) findViewById(R.id.maid_rel_layout);

            maid_rel_layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    // The camera opens only after CAMERA and READ_EXTERNAL_STORAGE are both
                    // granted; a refusal only shows a toast.
                    new Permissive.Request(Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE)
                            .whenPermissionsGranted(new PermissionsGrantedListener() {
                                @Override
                                public void onPermissionsGranted(String[] permissions) {


                                    dispatchTakePictureIntent();

                                }
                            })
                            .whenPermissionsRefused(new PermissionsRefusedListener() {
                                @Override
                                public void onPermissionsRefused(final String[] permissions) {
                                    Toast.makeText(AddPVProof.this, "Allow SocietyCare to use camera to take picture", Toast.LENGTH_SHORT).show();
                                }
                            }).execute(AddPVProof.this);

                }
            });

        } catch (Exception e) {
        }



    }


    @Override
    public void processFinish(String output) {

        // Dismisses the dialog created by the most recent upload tap.
        progress.dismiss();


        // A non-null output gives "success" and null gives "failed"; both branches open
        // ResultPVUpload with the same society extras, and only the status differs.
        String result = "failed";
        Intent intent;

        if(output!=null){
            result = "success";

            intent = new Intent(this, ResultPVUpload.class);

            intent.putExtra("society_name",societyName);
            intent.putExtra("society_id",societyId);
        }else{

            intent = new Intent(this, ResultPVUpload.class);

            intent.putExtra("society_name",societyName);
            intent.putExtra("society_id",societyId);
        }

        intent.putExtra("status", result);

        startActivity(intent);

        // finish removes this screen, so back from the result does not reopen the upload form.
        finish();

    }



}
