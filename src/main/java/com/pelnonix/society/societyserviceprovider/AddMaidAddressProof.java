/*
 * Handles the address-proof step of a partial maid registration. An existing proof image named by
 * the "maid_address_proof_url" extra is shown if that extra is non-empty; tapping the capture area
 * requests camera permissions and opens the camera app, whose returned thumbnail replaces it and
 * is kept in addressProof. Next posts the society id and name, card number, the photo and document
 * Base64 strings passed in by the launching intent, and the captured proof as JPEG quality 60
 * Base64. processFinish then opens ResultPartialRegistration with a success or fail status and the
 * society details and closes this screen.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

public class AddMaidAddressProof extends AppCompatActivity implements AsyncResponse{
    Bitmap photo = null;
    ImageView photoView = null;
    String photoPath;

    private SpotsDialog progress;
    /**
     * Filled in on the Next click and read again in processFinish, which runs after the request
     * and forwards them to the result screen.
     */
    String societyId = null;
    String societyName = null;
    /**
     * Null until a capture succeeds on this screen; only then is address_proof_base_64 added to
     * the post.
     */
    Bitmap addressProof = null;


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
     * No EXTRA_OUTPUT is given, so the camera app returns only a small thumbnail under the result
     * extra "data" instead of writing a file; request code 0 is what onActivityResult checks.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, 0);
    }

    /**
     * Compresses into memory at the given format and quality and Base64-encodes the bytes with
     * DEFAULT flags, which wrap lines.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    private void setPic() {
        // Get the dimensions of the View
        int targetW = photoView.getWidth();
        int targetH = photoView.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, bmOptions);

        // Decode the image file into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPurgeable = true;

        photo = BitmapFactory.decodeFile(photoPath, bmOptions);
        photoView.setImageBitmap(photo);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if(requestCode == 0) {
                Bitmap thumbnail = null;
                String content = null;
                try {
                    // A null result intent, missing extras or a non-bitmap value throws here and
                    // lands in the catch, which only shows a toast; Glide is not reached, so the
                    // view keeps its earlier image.
                    thumbnail = (Bitmap) data.getExtras().get("data");
                    addressProof=thumbnail;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 70, bytes);
                    // The thumbnail, not a full-size file, is what is displayed and later
                    // uploaded.
                    Glide.with(this).load(thumbnail).into(photoView);
                    content = new String(bytes.toByteArray());
                } catch (Exception e) {
                    Toast.makeText(AddMaidAddressProof.this, "Picture not stored. Please try again", Toast.LENGTH_LONG).show();
                }
            }
        }
    }





    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", photoPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photoPath");
        }
        setContentView(R.layout.activity_add_maid_address_proof);

        photoView = (ImageView) findViewById(R.id.imageView1);
        Intent myintent = getIntent();
        // The launching intent has to supply this extra, an empty string when there is no proof
        // yet, because equals is called on it directly.
        String file_name = myintent.getStringExtra("maid_address_proof_url");


        if (!file_name.equals("")) {
            // Loads the image behind the URL with AppController.getInstance() passed as Glide's
            // context.
            Glide.with(AppController.getInstance()).load(file_name).into(photoView);
        }



        RelativeLayout capturePhoto = (RelativeLayout) findViewById(R.id.maid_rel_layout);
        capturePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both permissions are requested; the camera opens from the granted callback, and
                // a refusal only shows a toast.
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
                                Toast.makeText(AddMaidAddressProof.this, "Allow " +
                                        "GateApp to use camera to take picture", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .execute(AddMaidAddressProof.this);

            }
        });


        RelativeLayout registerRequest = (RelativeLayout) findViewById(R.id.rellayout_next);

        registerRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent myIntent = getIntent();
                // Read at click time; the society fields go into members so processFinish can
                // reuse them.
                societyId = myIntent.getStringExtra("society_id");
                societyName = myIntent.getStringExtra("society_name");
                String maidName = myIntent.getStringExtra("card_no");
                String photoString = myIntent.getStringExtra("maid_pic_base64");
                String docString = myIntent.getStringExtra("doc_base_64");


                //start loading
                progress = new SpotsDialog(AddMaidAddressProof.this, R.style.BallsDialog);
                // The dialog cannot be cancelled and stays until processFinish dismisses it.
                progress.show();
                progress.setCancelable(false);

                HashMap<String, String> postData = new HashMap<>();
                String urlAddress = "https://visitor-portal.example/" + "service/society/maid/partial/register";

                postData.put("society_id", societyId);
                postData.put("society_name", societyName);
                postData.put("card_no", maidName);
                // maid_pic_base64 and doc_base_64 must be present in the intent since equals is
                // called on them; an empty string leaves the field out of the post.
                if(!photoString.equals("")) {
                    postData.put("photo_base_64", photoString);
                }
                if(!docString.equals("")) {
                    postData.put("doc_base_64", docString);
                }

                // A proof shown from the URL is not re-sent; only a proof captured here is
                // encoded, as JPEG at quality 60.
                if(addressProof!=null){
                    String base64String = encodeToBase64(addressProof, Bitmap.CompressFormat.JPEG, 60);
                    postData.put("address_proof_base_64",base64String);
                }
                AsyncHttpPost asyncTask = new AsyncHttpPost(postData);
                // Set before execute so the response is delivered to processFinish.
                asyncTask.delegate = AddMaidAddressProof.this;
                asyncTask.execute(urlAddress);
            }
        });

    }


    @Override
    public void processFinish(String serverResponse) {
        progress.dismiss();
        String status = "fail";
        // Any non-null response, whatever its content, counts as success; only null yields fail.
        if (serverResponse != null) {
            status = "success";
        }
        Intent intent = new Intent(AddMaidAddressProof.this, ResultPartialRegistration.class);
        intent.putExtra("status", status);
        intent.putExtra("society_id", societyId);
        intent.putExtra("society_name", societyName);
        // If a ResultPartialRegistration is already in the task, the activities above it are
        // removed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing drops this screen so back navigation from the result does not return to the
        // form.
        finish();

    }


}
