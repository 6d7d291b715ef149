/*
 * Collects a helper's details from its launch intent, lets the user photograph a document with the
 * camera app, and posts everything as one form to an identity-creation endpoint. A capture goes to
 * a temporary file whose path is held in imagePath and kept across recreation through saved state.
 * The camera result is decoded into bitmap and shown. On submit, the bitmap is encoded as base64
 * JPEG, or the user is asked to confirm sending without it. AsyncHttpPost sends the form with this
 * activity as delegate, and processFinish opens ResultHelperAdd with a success or fail status and
 * closes this screen.
 */
package com.pelnonix.society.societyserviceprovider;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class UploadHelperDocument extends AppCompatActivity implements AsyncResponse {

    /**
     * bitmap holds the last decoded photo; whether it is null decides if confirmAndSubmit asks for
     * confirmation before sending.
     */
    ImageView imageView = null;
    Bitmap bitmap = null;
    private SpotsDialog progress;

    private String society_id = null;
    private String society_name = null;
    private String maid_name = null;
    private String maid_mobile = null;
    /**
     * Filled from the "maid_picture" extra and passed through unchanged as the helper's photo.
     */
    private String maid_picture_base_64 = null;
    /**
     * Stays null until confirmAndSubmit encodes a photo; the form only includes it when non-null.
     */
    private String maid_doc_base_64 = null;
    private String maid_address = null;
    private String helper_type = null;
    private String profession = null;
    private String card_no = null;
    private String salutation = null;
    private String fathers_name = null;

    /**
     * Set by createImageFile before the camera starts and read by setPic after it returns; saved
     * in onSaveInstanceState so a recreated activity still finds the file.
     */
    String imagePath;

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // App-specific external pictures folder, so writing here needs no storage permission.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        imagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Flag 0 is Base64.DEFAULT; decodeByteArray returns null when the bytes are not a decodable
     * image.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedByte = Base64.decode(input, 0);
        return BitmapFactory
                .decodeByteArray(decodedByte, 0, decodedByte.length);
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
                Toast.makeText(UploadHelperDocument.this, "Unable to create image file", Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared for the app, otherwise
                // getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.pelnonix.society.societyserviceprovider.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request code 1 is what onActivityResult checks before decoding the file.
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    /**
     * Compresses into memory, then encodes with Base64.DEFAULT, which breaks lines every 76
     * characters; quality runs from 0 to 100.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }


    private void setPic() {
        // Get the dimensions of the View
        int targetW = imageView.getWidth();
        int targetH = imageView.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass only reads the image size into bmOptions and
        // allocates no pixels.
        BitmapFactory.decodeFile(imagePath, bmOptions);

        // Decode the image file into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPurgeable = true;

        // The second pass decodes the whole file at full size; if decoding fails it returns null
        // and bitmap becomes null again.
        Bitmap bitmap2 = BitmapFactory.decodeFile(imagePath, bmOptions);
        bitmap = bitmap2;
        imageView.setImageBitmap(bitmap);
    }


    void confirmAndSubmit() {
        if (bitmap == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(UploadHelperDocument.this);
            builder.setMessage("Are you sure you want to proceed without uploading document?");
            // Back or an outside touch cannot close the dialog, so the user must choose Yes or No.
            builder.setCancelable(false);

            builder.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Sends the form without the document key, since maid_doc_base_64 is
                            // still null.
                            submitIdentity();
                        }
                    });

            builder.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert11 = builder.create();
            alert11.show();
        } else {
            // JPEG at quality 40 keeps the base64 payload small, at some cost to image detail.
            maid_doc_base_64 = encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 40);
            submitIdentity();

        }
    }

    void initViews() {
        imageView = findViewById(R.id.imageView1);
        RelativeLayout rellayout_next = (RelativeLayout) findViewById(R.id.maid_rel_layout);
        rellayout_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap creates a new temp file and replaces imagePath, so only the latest
                // capture is used.
                dispatchTakePictureIntent();

            }
        });
    }

    void submitIdentity() {
        // A new non-cancelable dialog is created on each submit; only processFinish dismisses it.
        progress = new SpotsDialog(UploadHelperDocument.this, R.style.BallsDialog);
        progress.show();

        progress.setCancelable(false);

        HashMap<String, String> paramsStr = new HashMap<>();
        String url = "https://api.example/" + "service/maids/identity/create";
        paramsStr.put("obo_society_id", society_id);
        paramsStr.put("obo_society_name", society_name);
        // readsuserId yields a single space when no user id has been stored.
        paramsStr.put("updated_by", readsuserId());
        paramsStr.put("card_no", card_no);
        paramsStr.put("maid_name", maid_name);
        paramsStr.put("maid_mobile", maid_mobile);
        paramsStr.put("maid_address", maid_address);
        paramsStr.put("maid_picture_base_64", maid_picture_base_64);
        paramsStr.put("helper_type", helper_type);
        paramsStr.put("profession", profession);
        paramsStr.put("salutation", salutation);
        paramsStr.put("father_name", fathers_name);
        EditText perm_edit = (EditText) findViewById(R.id.permanent_address);
        // An empty field is sent as "-" rather than as an empty string.
        String perm_address = perm_edit.getText().toString().isEmpty() ? "-" : perm_edit.getText().toString();
        paramsStr.put("permanent_address", perm_address);

        if (maid_doc_base_64!=null) {
            paramsStr.put("maid_doc_base_64", maid_doc_base_64);
        }

        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(paramsStr);
        // The delegate must be set before execute so that the response reaches processFinish.
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute(url);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves the earlier bitmap and preview as they were.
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
        if (savedInstanceState != null) {
            // Restores the pending photo path so a camera result arriving after recreation can
            // still be decoded.
            imagePath = savedInstanceState.getString("imagePath");
        }
        // requestWindowFeature must be called before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_upload_helper_document);

        Intent intent = getIntent();
        // Any extra that is missing reads as null, and that null is put into the submitted form as
        // is.
        society_id = intent.getStringExtra("society_id");
        card_no = intent.getStringExtra("card_no");
        society_name = intent.getStringExtra("society_name");
        maid_name = intent.getStringExtra("maid_name");
        maid_mobile = intent.getStringExtra("maid_mobile");
        maid_picture_base_64 = intent.getStringExtra("maid_picture");
        maid_address = intent.getStringExtra("maid_address");
        helper_type = intent.getStringExtra("helper_type");
        profession = intent.getStringExtra("profession");
        salutation = intent.getStringExtra("salutation");
        fathers_name = intent.getStringExtra("fathers_name");
        initViews();

        RelativeLayout rellayout_next = (RelativeLayout) findViewById(R.id.rellayout_next);
        rellayout_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAndSubmit();

            }
        });
    }

    @Override
    public void processFinish(String output) {

        progress.dismiss();
        Intent parentActivityIntent = new Intent(UploadHelperDocument.this, ResultHelperAdd.class);
        String result = null;

        // Any non-null response counts as success, whatever its content; only a null output is
        // reported as failure.
        if (output != null) {
            result = "success";
        } else {
            result = "fail";
        }

        parentActivityIntent.putExtra("status", result);
        parentActivityIntent.putExtra("society_id", society_id);
        parentActivityIntent.putExtra("society_name", society_name);
        // CLEAR_TOP removes activities stacked above an existing ResultHelperAdd, and finish then
        // closes this screen.
        parentActivityIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(parentActivityIntent);
        finish();


    }

    public String readsuserId() {
        SharedPreferences activitySettings = getSharedPreferences("user_id_pref", MODE_PRIVATE);
        // The key is read once with a null default to test whether it exists, then read again with
        // a single space as the fallback.
        String status = activitySettings.getString("user_id_pref", null);
        String user_id = " ";
        if (status != null) {
            user_id = activitySettings.getString("user_id_pref", " ");
        }

        return user_id;
    }


}
