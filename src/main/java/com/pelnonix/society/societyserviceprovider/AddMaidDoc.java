/*
 * Shows a maid's stored document image and lets the user replace it with a new camera capture,
 * then passes everything gathered so far on to AddMaidAddressProof. onCreate loads the existing
 * document from the maid_doc_url extra. A tap on the picture area asks for permissions first, and
 * only then does dispatchTakePictureIntent open the camera with request code 0. onActivityResult
 * keeps the returned thumbnail in capturedBitmap, and the next button encodes it as JPEG Base64
 * next to the extras it copies from the launching intent. processFinish is the AsyncResponse
 * callback: it maps the result string to a status and opens ResultPartialRegistration with the
 * society id and name.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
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

public class AddMaidDoc extends AppCompatActivity implements AsyncResponse {

    /**
     * Assigned only by setPic, which decodes the file at imagePath into it.
     */
    Bitmap decodedPic = null;
    ImageView imageView = null;
    /**
     * Path of the temp file made by createImageFile; it is written to the saved-instance Bundle
     * under "imagePath" and read back from it in onCreate.
     */
    String imagePath;
    /**
     * societyId and societyName stay null until the next button copies them from the launching
     * intent; processFinish forwards whatever they hold at that time.
     */
    String societyId=null;
    String societyName=null;
    /**
     * Thumbnail from the last successful capture; while it is null the next button sends an empty
     * doc_base_64.
     */
    Bitmap capturedBitmap=null;



    /*
     * Creates a new temp image file in the external pictures directory
     * */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp prefix plus the random part that createTempFile adds gives names like
        // JPEG_<yyyyMMdd_HHmmss>_<random>.jpg, so two files made in the same second still differ.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir can return null when external storage is unavailable, and
        // createTempFile then uses the default temp directory.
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

        // No EXTRA_OUTPUT is set, so the camera app returns only a small thumbnail in the result
        // extras under "data", which onActivityResult reads.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Request code 0 must match the check in onActivityResult, or the result is ignored.
        startActivityForResult(takePictureIntent, 0);



    }

    /**
     * Compresses the bitmap into memory with the given format and quality and returns the bytes as
     * Base64 text; Base64.DEFAULT inserts line breaks, so the string is wrapped.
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
        // First pass: with inJustDecodeBounds set, decodeFile returns no bitmap and only fills
        // bmOptions.outWidth and outHeight, so no pixel memory is allocated.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bmOptions);

        // Decode the image file into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        // Second pass decodes the pixels at full size because no inSampleSize is set; the view
        // width and height read above do not affect the result.
        bmOptions.inPurgeable = true;

        // decodeFile returns null when imagePath is null or the file cannot be decoded, and
        // setImageBitmap(null) then clears the view.
        decodedPic = BitmapFactory.decodeFile(imagePath, bmOptions);
        imageView.setImageBitmap(decodedPic);
    }


    /**
     * Gets the file path for a content Uri by querying its DATA column and reading the first row;
     * the Uri must resolve to at least one row, and managedQuery ties the cursor to this activity.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null,null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only a successful result from the request-code-0 launch is handled; a cancelled capture
        // returns a non-OK code and leaves capturedBitmap unchanged.
        if(resultCode == RESULT_OK && requestCode==0){


            try{

                // If data or its extras are missing, the exception goes to the catch below and the
                // toast is shown.
                capturedBitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality of 70 is ignored here; the copy that is sent is
                // made separately as JPEG quality 50 when next is tapped.
                capturedBitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);

                // Shows the in-memory bitmap, replacing any image loaded from maid_doc_url.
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
            // The key must match the one read in onCreate; capturedBitmap is not saved, so a
            // recreated screen has no capture to send.
            outState.putString("imagePath", imagePath);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                imagePath = savedInstanceState.getString("imagePath");
            }
            setContentView(R.layout.activity_add_maid_doc);

            imageView = findViewById(R.id.imageView1);


            Intent intent = getIntent();

            String maidDocUrl = intent.getStringExtra("maid_doc_url");


            // The caller must supply maid_doc_url as a non-null string, because equals is called
            // on it; an empty string means no stored document, and nothing is loaded.
            if(!maidDocUrl.equals("")){
                Glide.with(AppController.getInstance()).load(maidDocUrl).into(imageView);
            }


            RelativeLayout rellayout_next = (RelativeLayout) findViewById(R.id.rellayout_next);

            RelativeLayout maid_rel_layout = (RelativeLayout) findViewById(R.id.maid_rel_layout);

            maid_rel_layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    // CAMERA and READ_EXTERNAL_STORAGE are requested together; the camera opens
                    // only in the granted callback, and a refusal only shows a toast.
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
                                    Toast.makeText(AddMaidDoc.this, "Allow SocietyCare to use camera to take picture", Toast.LENGTH_SHORT).show();
                                }
                            }).execute(AddMaidDoc.this);

                }
            });


            rellayout_next.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Extras are read again from the intent that started this screen, so they
                    // carry what the previous step sent.
                    Intent next_intent = getIntent();

                    societyId = next_intent.getStringExtra("society_id");
                    societyName = next_intent.getStringExtra("society_name");

                    String cardNo = next_intent.getStringExtra("card_no");

                    // Both extras must be non-null strings, because equals is called on them
                    // below; an empty string means none.
                    String maidPictureString = next_intent.getStringExtra("maid_pic_base64");
                    String maidAddressProofUrl = next_intent.getStringExtra("maid_address_proof_url");

                    Intent intent = new Intent(AddMaidDoc.this, AddMaidAddressProof.class);

                    intent.putExtra("society_id", societyId);
                    intent.putExtra("society_name", societyName);
                    intent.putExtra("card_no", cardNo);

                    // Both branches forward the same value, so an empty picture stays empty and a
                    // non-empty one passes through unchanged.
                    if(maidPictureString.equals("")){
                        intent.putExtra("maid_pic_base64", "");
                    }else{
                        intent.putExtra("maid_pic_base64", maidPictureString);
                    }

                    if(capturedBitmap != null){
                        // A lower JPEG quality shrinks the Base64 string carried in the Intent.
                        String encodedImage = encodeToBase64(capturedBitmap, Bitmap.CompressFormat.JPEG, 50);
                        intent.putExtra("doc_base_64", encodedImage);
                    }else{
                        // An empty string, not null, marks that no new document was captured,
                        // matching how the other image extras show absence.
                        intent.putExtra("doc_base_64", "");
                    }

                    if(maidAddressProofUrl.equals("")){
                        intent.putExtra("maid_address_proof_url", "");
                    }else{
                        intent.putExtra("maid_address_proof_url", maidAddressProofUrl);
                    }

                    // This screen is not finished, so pressing back on the next step returns here
                    // with the capture still held.
                    startActivity(intent);


                }
            });

        }


    @Override
    public void processFinish(String output) {

        // progress must have been assigned before this callback runs.
        progress.dismiss();


        Intent intent = new Intent(this, ResultPartialRegistration.class);

        String result = "fail";
        // Any non-null output, even an empty string, counts as success; only null gives "fail".
        if(output!=null){
            result = "success";
        }

        intent.putExtra("status", result);

        intent.putExtra("society_id", societyId);
        intent.putExtra("society_name", societyName);

        // If ResultPartialRegistration is already on the back stack, the activities above it are
        // cleared and it receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        startActivity(intent);

        // finish removes this screen, so back does not return to it after the result is shown.
        finish();

    }

    /**
     * Progress dialog that processFinish dismisses.
     */
    private SpotsDialog progress;


}
