/*
 * Collects a helper's details (name, optional mobile, address, father's name, helper type,
 * salutation, profession and a camera photo) and forwards them to UploadHelperDocument. onCreate
 * fills the profession spinner from the data.master_skills array in the incomingJSON extra and
 * wires the listeners. The spinner listener and the radio handlers store their choices in fields,
 * and the next button checks those fields in a fixed order. A photo goes through a permission
 * request, a new temp file, the camera app and onActivityResult, which decodes that file into the
 * bitmap field. imagePath survives activity recreation through the saved instance state, so a
 * camera result can still find its file.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FillDetailsHelper extends AppCompatActivity {

    ImageView pictureView=null;
    /**
     * Decoded photo; it stays null until a capture decodes successfully, and the next button will
     * not continue while it is null.
     */
    Bitmap bitmap=null;
    /**
     * Set only by onRadioButtonClicked; null means no helper type has been chosen yet.
     */
    String helperType=null;
    /**
     * Set by the spinner listener; null while the placeholder at position 0 is selected or nothing
     * is selected.
     */
    String profession=null;
    String salutation=null;
    /**
     * Absolute path of the last file made by createImageFile; the camera app writes to it and
     * setPic reads from it.
     */
    String imagePath;

    private SpotsDialog progress;

    /**
     * Creates an empty .jpg named JPEG_yyyyMMdd_HHmmss_ plus random digits added by
     * createTempFile, so two calls in the same second still get distinct files, and stores its
     * path in imagePath.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir can return null when external storage is unavailable, and
        // createTempFile then falls back to the default temp directory.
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
     * Inverse of encodeToBase64 (flag 0 is Base64.DEFAULT); BitmapFactory returns null when the
     * bytes are not a decodable image.
     */
    public static Bitmap decodeBase64(String input)
    {
        byte[] decodedBytes = Base64.decode(input,0);
        return BitmapFactory.decodeByteArray(decodedBytes,0,decodedBytes.length);
    }

    /**
     * Request code that onActivityResult matches to recognise the camera's result.
     */
    static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * Launches the camera only when some activity can handle ACTION_IMAGE_CAPTURE; if none can,
     * the tap does nothing.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // On failure a toast is shown and photoFile stays null, so the camera is not
                // started.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(FillDetailsHelper.this, "Unable to create image file", Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app gets write access to the file through a FileProvider content URI,
                // and the authority string has to match the provider's configured authority.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.pelnonix.society.societyserviceprovider.fileprovider",
                        photoFile);
                // With EXTRA_OUTPUT set, the full-size image goes into the file rather than the
                // result Intent, which is why setPic reads imagePath and ignores the returned
                // data.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Compresses the bitmap into an in-memory buffer and Base64-encodes the bytes; quality runs 0
     * to 100 and is ignored by lossless formats such as PNG.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Loads the captured file at imagePath into the bitmap field and shows it in pictureView; it
     * runs only after a successful capture.
     */
    private void setPic() {
        // Get the dimensions of the View
        int targetW = pictureView.getWidth();
        int targetH = pictureView.getHeight();

        // Read the bounds of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This first pass reads only the image dimensions into bmOptions and allocates no pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bmOptions);

        // Decode the image file into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPurgeable = true;

        // The full decode returns null if the file is empty or unreadable, which leaves bitmap
        // null, so the next button asks for a photo again.
        bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
        pictureView.setImageBitmap(bitmap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture does not reach setPic, so any earlier photo stays in bitmap.
        if(requestCode==REQUEST_TAKE_PHOTO && resultCode==RESULT_OK)
        {
            setPic();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may run while this activity is destroyed, and saving the path lets the
        // recreated activity decode the photo in onActivityResult.
        outState.putString("imagePath", imagePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        }

        // requestWindowFeature has to be called before setContentView, which throws otherwise.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fill_details_helper);

        pictureView = (ImageView)findViewById(R.id.imageView1);

        Intent intent = getIntent();
        // Expected to hold data.master_skills, an array of objects that each have a skill string.
        String incomingJSON = intent.getStringExtra("incomingJSON");
        final Spinner profession_spinner = (Spinner)findViewById(R.id.profession_spinner);

        try
        {
            // Any failure here, including a null extra or a missing key, is caught below and
            // leaves the spinner with no adapter and no entries.
            JSONObject jsonObj = new JSONObject(incomingJSON);

            //Fetching JSONArray of "master_skills" from the "data" object
            JSONArray skills = jsonObj.getJSONObject("data").getJSONArray("master_skills");

            String parseSpinnerList[] = new String[skills.length()];

            for(int i=0; i<skills.length(); i++)
            {
                JSONObject skill = skills.getJSONObject(i);

                String skillName = skill.getString("skill");
                parseSpinnerList[i] = skillName;
            }

            // The sort runs before the placeholder is added, so the placeholder stays at position
            // 0. The order is case-sensitive: Cook, Driver, plumber sorts with both capitalised
            // names first.
            Arrays.sort(parseSpinnerList);

            List<String> spinnerList = new ArrayList<String>();

            // Position 0 is the placeholder that the listener maps to a null profession.
            spinnerList.add("-   Select Profession");

            for(String item : parseSpinnerList)
            {
                spinnerList.add(item);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            profession_spinner.setAdapter(adapter);
        }
        catch (Exception e){}

        final EditText input_name = (EditText)findViewById(R.id.input_name);
        final EditText input_mobile = (EditText)findViewById(R.id.input_mobile);
        final EditText input_address = (EditText)findViewById(R.id.input_address);
        final EditText fathers_name = (EditText)findViewById(R.id.fathers_name);

        profession_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Hides the keyboard whenever a profession is picked.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                if(position == 0) {
                    // The first entry is the placeholder
                    profession = null;
                }
                else
                {
                    profession = (String)parent.getItemAtPosition(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                profession = null;
            }
        });

        RelativeLayout maid_rel_layout = (RelativeLayout)findViewById(R.id.maid_rel_layout);

        maid_rel_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera and storage permissions are requested together, and the capture
                // starts only from the granted callback.
                new Permissive
                        .Request("android.permission.CAMERA","android.permission.READ_EXTERNAL_STORAGE")
                        .whenPermissionsGranted(new PermissionsGrantedListener() {

                            @Override
                            public void onPermissionsGranted(String[] permissions) {
                                dispatchTakePictureIntent();
                            }

                        })
                        .whenPermissionsRefused(new PermissionsRefusedListener() {

                            @Override
                            public void onPermissionsRefused(String[] permissions) {
                                Toast.makeText(FillDetailsHelper.this, "Allow ServiceApp to use camera to take picture", Toast.LENGTH_SHORT).show();
                            }

                        })
                        .execute(FillDetailsHelper.this);
            }
        });

        RelativeLayout rellayout_next = findViewById(R.id.rellayout_next);

        rellayout_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order and only the first failure is reported. Mobile is
                // optional and is sent as "-" when it is empty.
                if(input_name.getText().toString().isEmpty())
                {
                    input_name.setError("Please fill name of the helper");
                }
                else if(input_address.getText().toString().isEmpty())
                {
                    input_address.setError("Please fill address");
                }
                else if(helperType == null)
                {
                    Toast.makeText(FillDetailsHelper.this, "Please select helper type", Toast.LENGTH_SHORT).show();
                }
                else if(profession == null)
                {
                    Toast.makeText(FillDetailsHelper.this, "Please select profession", Toast.LENGTH_SHORT).show();
                }
                else if(salutation == null)
                {
                    Toast.makeText(FillDetailsHelper.this, "Please select salutation", Toast.LENGTH_SHORT).show();
                }
                else if(fathers_name.getText().toString().isEmpty())
                {
                    Toast.makeText(FillDetailsHelper.this, "Please select fathers_name", Toast.LENGTH_SHORT).show();
                }
                else if(bitmap != null)
                {
                    // The photo is passed as a Base64 string extra after JPEG compression at
                    // quality 50.
                    String baseImage = encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 50);

                    // society_id, society_name and card_no are forwarded unchanged from the Intent
                    // that started this screen.
                    String societyId = intent.getStringExtra("society_id");
                    String societyName = intent.getStringExtra("society_name");
                    String residentCardNo = intent.getStringExtra("card_no");

                    Intent nextIntent = new Intent(FillDetailsHelper.this, UploadHelperDocument.class);
                    nextIntent.putExtra("society_id", societyId);
                    nextIntent.putExtra("society_name", societyName);
                    nextIntent.putExtra("maid_name", input_name.getText().toString());
                    nextIntent.putExtra("card_no", residentCardNo);
                    nextIntent.putExtra("maid_mobile", input_mobile.getText().toString().isEmpty() ? "-" : input_mobile.getText().toString());
                    nextIntent.putExtra("maid_address", input_address.getText().toString());
                    nextIntent.putExtra("maid_picture", baseImage);
                    nextIntent.putExtra("salutation", salutation);
                    nextIntent.putExtra("fathers_name", fathers_name.getText().toString());
                    nextIntent.putExtra("helper_type", helperType);
                    nextIntent.putExtra("profession", profession);

                    startActivity(nextIntent);
                    // finish removes this form from the back stack, so pressing back on the upload
                    // screen does not return here.
                    finish();
                    return;
                }
                else
                {
                    Toast.makeText(FillDetailsHelper.this, "Please take picture of the helper", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stores helperType from radio_private or radio_rwa; an unchecked event or any other view id
     * leaves it unchanged.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        switch(view.getId()) {
            case R.id.radio_private:
                if (checked)
                {
                    helperType = "Private_Helper";
                }
                break;
            case R.id.radio_rwa:
                if (checked)
                {
                    helperType = "RWA_Helper";
                }
                break;
        }
    }

    /**
     * Uses the same pattern for salutation, which becomes Mr, Mrs or Ms; other ids leave it
     * unchanged.
     */
    public void onRadioButtonSalutation(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        switch(view.getId()) {
            case R.id.radio_mr:
                if (checked)
                {
                    salutation = "Mr";
                }
                break;
            case R.id.radio_mrs:
                if (checked)
                {
                    salutation = "Mrs";
                }
                break;
            case R.id.radio_ms:
                if (checked)
                {
                    salutation = "Ms";
                }
                break;
        }
    }
}
