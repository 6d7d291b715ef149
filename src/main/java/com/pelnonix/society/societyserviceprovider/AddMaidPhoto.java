/*
 * Shows a maid's current picture from the maid_picture_url extra, lets the user take a new one
 * with the camera, and on next opens AddMaidDoc. onCreate stores maid_doc_url and
 * maid_address_proof_url in fields so the next button can forward them unchanged. A tap on the
 * picture area asks for permissions and then starts the camera with request code 0.
 * onActivityResult keeps the returned thumbnail in capturedBitmap. The next button encodes that
 * bitmap as JPEG Base64 under maid_pic_base64, or sends an empty string when no picture was taken.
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AddMaidPhoto extends AppCompatActivity {

    Bitmap decodedPic = null;
    ImageView imageView = null;
    /**
     * Set by createImageFile and kept across recreation under the "imagePath" key.
     */
    String imagePath;
    /**
     * Both URL fields are read once in onCreate and forwarded by the next button; they must be
     * non-null, because equals is called on them.
     */
    String maidDocUrl = null;
    String maidAddressProofUrl = null;
    /**
     * Thumbnail from the last successful capture; null means the next step receives an empty
     * maid_pic_base64.
     */
    Bitmap capturedBitmap=null;



    /*
     * Creates a new temp image file in the external pictures directory
     * */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile appends a random part to this timestamp prefix, so names stay unique
        // within the same second.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // If this returns null because external storage is unavailable, createTempFile falls back
        // to the default temp directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file path
        imagePath = image.getAbsolutePath();
        return image;
    }

    /*
    * Launch camera when user clicks the take picture layout
    * */
    private void dispatchTakePictureIntent() {

        // Without EXTRA_OUTPUT the camera returns only a thumbnail in the "data" extra.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


        // Request code 0 ties this launch to the branch in onActivityResult.
        startActivityForResult(takePictureIntent, 0);



    }

    /**
     * Compresses into memory, then Base64-encodes with line wrapping (Base64.DEFAULT).
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Same launch as dispatchTakePictureIntent with the same request code, so its result goes
     * through the same onActivityResult branch.
     */
    private void openCameraIntent() {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(pictureIntent, 0);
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
        // This pass only fills outWidth and outHeight; no bitmap is returned.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bmOptions);

        // Decode the image file into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        // No inSampleSize is set, so the next decode is full size whatever the view measures.
        bmOptions.inPurgeable = true;

        // Yields null if imagePath is null or unreadable, which clears the view.
        decodedPic = BitmapFactory.decodeFile(imagePath, bmOptions);
        imageView.setImageBitmap(decodedPic);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture has a non-OK result code and keeps the previous capturedBitmap.
        if(resultCode == RESULT_OK && requestCode==0){


            try{

                // A missing result Intent or extras bundle throws here and ends in the catch,
                // which shows the toast.
                capturedBitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The PNG quality value is ignored because PNG is lossless; the copy that is sent
                // is re-encoded as JPEG when next is tapped.
                capturedBitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);

                // Replaces any picture loaded from maid_picture_url with the new capture.
                Glide.with(this).load(capturedBitmap).into(imageView);
                byte[] byteArray1 =baos.toByteArray();
                String encodedImage = new String(byteArray1);



            }catch (Exception e){
                Toast.makeText(this, "Picture not stored. Please try again", Toast.LENGTH_LONG).show();
            }
        }
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate; the captured bitmap is not saved.
        outState.putString("imagePath", imagePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        }

        setContentView(R.layout.activity_add_maid_photo);

        RelativeLayout rellayout_next = (RelativeLayout) findViewById(R.id.rellayout_next);

        RelativeLayout maid_rel_layout = (RelativeLayout) findViewById(R.id.maid_rel_layout);


        Intent intent = getIntent();

        // All three URL extras must be supplied as strings; an empty string means nothing is
        // stored for that item.
        String maidPictureUrl = intent.getStringExtra("maid_picture_url");
        maidAddressProofUrl = intent.getStringExtra("maid_address_proof_url");
        maidDocUrl = intent.getStringExtra("maid_doc_url");


        imageView =  findViewById(R.id.imageView1);
        // An empty URL skips loading, leaving the view's layout default.
        if(!maidPictureUrl.equals("")){
            Glide.with(AppController.getInstance()).load(maidPictureUrl).into(imageView);
        }




        maid_rel_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // The camera launches only after both CAMERA and READ_EXTERNAL_STORAGE are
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
                                Toast.makeText(AddMaidPhoto.this, "Allow SocietyCare to use camera to take picture", Toast.LENGTH_SHORT).show();
                            }
                        }).execute(AddMaidPhoto.this);

            }
        });


        rellayout_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Society and card extras are read from the intent that opened this screen at tap
                // time and passed straight on.
                Intent next_intent = getIntent();

                String societyId = next_intent.getStringExtra("society_id");
                String societyName = next_intent.getStringExtra("society_name");
                String maidCardNo = next_intent.getStringExtra("card_no");

                Intent intent = new Intent(AddMaidPhoto.this, AddMaidDoc.class);

                intent.putExtra("society_id", societyId);
                intent.putExtra("society_name", societyName);
                intent.putExtra("card_no", maidCardNo);


                if(capturedBitmap != null){
                    // Quality 40 keeps the Base64 picture string small for the Intent; AddMaidDoc
                    // later uses 50 for its document.
                    String encodedImage = encodeToBase64(capturedBitmap, Bitmap.CompressFormat.JPEG, 40);
                    intent.putExtra("maid_pic_base64", encodedImage);
                }else{
                    intent.putExtra("maid_pic_base64", "");
                }

                // Both branches forward the same value, so this only passes the URL through
                // unchanged.
                if(maidDocUrl.equals("")){
                    intent.putExtra("maid_doc_url", "");
                }else{
                    intent.putExtra("maid_doc_url", maidDocUrl);
                }

                if(maidAddressProofUrl.equals("")){
                    intent.putExtra("maid_address_proof_url", "");
                }else{
                    intent.putExtra("maid_address_proof_url", maidAddressProofUrl);
                }

                // This screen stays on the back stack, so back from AddMaidDoc returns here with
                // the capture kept.
                startActivity(intent);


            }
        });

    }

}
