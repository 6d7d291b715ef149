/*
 * Collects a new vehicle's registration number, brand, model, colour, type and photo, checks them,
 * and posts them to the backend. On a non-null reply it posts a second request for that vehicle's
 * passes. The photo comes from the camera (request code 0) or a gallery chooser (request code 1),
 * each launched only after Permissive grants the needed permissions. onActivityResult shows the
 * photo and keeps it as a Base64 JPEG in imageBase64, which the register button checks, while
 * onRadioButtonClicked supplies the type. The requestType field tells processFinish which of the
 * two chained posts a reply belongs to, so it must match the request in flight.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;

public class AddVehicle extends AppCompatActivity implements AsyncResponse {

    /**
     * societyId and email come from the launching intent and go into the posts; registrationNumber
     * holds the uppercased number for the pass request; requestType is "add_vehicle" or
     * "request_pass".
     */
    String societyId=null, email=null,
            registrationNumber, requestType =null;
    /**
     * Spinner shown while a post is running; a new one replaces it for the pass request, and
     * processFinish dismisses whichever is current.
     */
    private SpotsDialog progress;
    private Intent pictureActionIntent = null;
    ImageView imageView;
    /**
     * Last image received from the gallery and from the camera; only the Base64 copy is sent.
     */
    Bitmap pickedBitmap, capturedBitmap=null;
    /**
     * imageBase64 stays null until onActivityResult stores a picture; vehicleType is "2w" or "4w"
     * once a radio button is checked, else null.
     */
    String imageBase64=null, vehicleType=null;
    /**
     * Layouts on which the picture and vehicle-type errors are set and cleared.
     */
    TextInputLayout imageLayout=null, radioLayout=null;

    /**
     * Compresses the bitmap into an in-memory buffer at the given format and quality (0 to 100)
     * and returns it as Base64 text; the DEFAULT flag breaks the output into lines.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Opens the content URI read-only, decodes the whole image at full size, and closes the
     * descriptor before returning; the result is null if the data is not a decodable image.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException
    {
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Asks where the picture should come from: Gallery is the positive button and Camera the
     * negative one. Each button first requests its runtime permissions through Permissive and
     * launches the picker only when they are granted. The request codes used here, 1 for the
     * gallery and 0 for the camera, are what onActivityResult switches on.
     */
    private void startDialog() {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(AddVehicle.this);
        myAlertDialog.setTitle("Upload Pictures Option");
        myAlertDialog.setMessage("How do you want to set your picture?");

        myAlertDialog.setPositiveButton("Gallery",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Both storage permissions are requested together; on refusal only a toast
                        // is shown and no picker opens.
                        new Permissive.Request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                                .whenPermissionsGranted(new PermissionsGrantedListener() {
                                    @Override
                                    public void onPermissionsGranted(String[] permissions) {
                                        Intent pictureActionIntent = null;

                                        pictureActionIntent = new Intent(
                                                Intent.ACTION_GET_CONTENT);
                                        pictureActionIntent.setType("image/*");
                                        Intent pictureActionIntent2 = new Intent(
                                                Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        pictureActionIntent2.setType("image/*");
                                        // The chooser wraps the generic GET_CONTENT intent and
                                        // adds the MediaStore PICK intent as an extra initial
                                        // entry, so the user can pick from either kind of app.
                                        Intent chooserIntent = Intent.createChooser(pictureActionIntent, "Select Image");
                                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pictureActionIntent2});
                                        // Request code 1 routes the result to the gallery branch
                                        // of onActivityResult.
                                        startActivityForResult(
                                                chooserIntent,
                                                1);
                                    }
                                })
                                .whenPermissionsRefused(new PermissionsRefusedListener() {
                                    @Override
                                    public void onPermissionsRefused(String[] permissions) {
                                        //Functionality and Input taken from the User is denied as SD Card Permission is denied
                                        Toast.makeText(AddVehicle.this, "Allow GateKeeper to read/write into External Storage for this functionality", Toast.LENGTH_SHORT).show();
                                    }
                                }).execute(AddVehicle.this);
                    }
                });

        myAlertDialog.setNegativeButton("Camera",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        new Permissive.Request(Manifest.permission.CAMERA)
                                .whenPermissionsGranted(new PermissionsGrantedListener() {
                                    @Override
                                    public void onPermissionsGranted(String[] permissions) {
                                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // When no app can handle image capture, nothing is
                                        // launched and no message is shown.
                                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                            // No EXTRA_OUTPUT is given, so the camera app returns
                                            // only a small thumbnail in the "data" extra, which
                                            // onActivityResult reads.
                                            startActivityForResult(takePictureIntent, 0);
                                        }
                                    }
                                })
                                .whenPermissionsRefused(new PermissionsRefusedListener() {
                                    @Override
                                    public void onPermissionsRefused(String[] permissions) {
                                        //Functionality and Input taken from the User is denied as Camera Permission is denied
                                        Toast.makeText(AddVehicle.this, "Allow GateKeeper to access Camera for this functionality", Toast.LENGTH_SHORT).show();
                                    }
                                }).execute(AddVehicle.this);

                    }
                });
        myAlertDialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results match neither branch, leaving the previous picture and
        // imageBase64 unchanged.
        if (requestCode == 0 && resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                Bitmap imageBitmap = (Bitmap) extras.get("data");
                capturedBitmap = imageBitmap;
                imageView.setImageBitmap(imageBitmap);
                imageView.setVisibility(View.VISIBLE);

                // The camera thumbnail is encoded at JPEG quality 30 and the gallery image below
                // at 40; clearing the picture error lets a later register click pass this check.
                imageBase64 = encodeToBase64(capturedBitmap, Bitmap.CompressFormat.JPEG, 30);
                imageLayout.setError(null); // Clear Errors
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // Gallery result: the picked image is read through its content URI.
            Uri uri = data.getData();
            try {
                Bitmap bitmap = getBitmapFromUri(uri);

                pickedBitmap = bitmap;
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);

                imageBase64 = encodeToBase64(pickedBitmap, Bitmap.CompressFormat.JPEG, 40);
                imageLayout.setError(null); // Clear Errors
            } catch (IOException e)
            {
                // On a read failure only the stack trace is printed and any earlier picture stays
                // in use.
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle);

        // Keeps the soft keyboard hidden when the screen opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        imageLayout = findViewById(R.id.vehicle_image_layout);
        radioLayout = findViewById(R.id.vehicle_radio_layout);

        // society_id and email are taken as given and sent in the add request; email is also sent
        // in the pass request.
        Intent callingIntent = getIntent();
        societyId = callingIntent.getStringExtra("society_id");
        email = callingIntent.getStringExtra("email");

        imageView = (ImageView) findViewById(R.id.my_image);
        // The image view doubles as the picker button: tapping it opens the source dialog.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDialog();
            }
        });

        final EditText vehicle1 = (EditText) findViewById(R.id.vehicle_1);
        final EditText vehicleBrand = (EditText) findViewById(R.id.vehicle_brand);
        final EditText vehicleModel = (EditText) findViewById(R.id.vehicle_model);
        final EditText vehicleColour = (EditText) findViewById(R.id.vehicle_colour);
        final TextInputLayout vehicle1Layout = findViewById(R.id.vehicle1_layout);
        final TextInputLayout modelLayout = findViewById(R.id.model_layout);
        final TextInputLayout brandLayout = findViewById(R.id.brand_layout);
        final TextInputLayout colourLayout = findViewById(R.id.colour_layout);

        // Each text field gets the same pair of listeners: typing clears its error at once, and
        // losing focus re-checks it so the error reappears for an invalid value. The registration
        // number needs at least 6 characters, while brand, model and colour only need to be
        // non-empty.
        vehicle1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                vehicle1Layout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

            });
            vehicle1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The listener fires on both gaining and losing focus; the check runs only
                    // when the field has just lost it.
                    if (vehicle1.hasFocus() == false)
                    {
                        // For example "AB123" (5 characters) is flagged, while "AB1234" passes.
                        if (vehicle1.getText().toString().isEmpty() || vehicle1.getText().toString().length() < 6) {
                            vehicle1Layout.setError("Enter valid Vehicle Registration Number");

                        }
                    }
                }
            });

            vehicleBrand.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    brandLayout.setError(null);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }

            });
            vehicleBrand.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (vehicleBrand.hasFocus() == false)
                    {
                        if (vehicleBrand.getText().toString().isEmpty()) {
                            brandLayout.setError("Enter Brand of the vehicle");

                        }
                    }
                }
            });

            vehicleModel.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    modelLayout.setError(null);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }

            });
            vehicleModel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (vehicleModel.hasFocus() == false)
                    {
                        if (vehicleModel.getText().toString().isEmpty()) {
                            modelLayout.setError("Enter Model of the vehicle");

                        }
                    }
                }
            });

            vehicleColour.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    colourLayout.setError(null);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }

            });
            vehicleColour.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (vehicleColour.hasFocus() == false)
                    {
                        if (vehicleColour.getText().toString().isEmpty()) {
                            colourLayout.setError("Enter Colour of the vehicle");

                        }
                    }
                }
            });

        Button registerBtn = (Button) findViewById(R.id.btn_next);
        registerBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Every check runs even after one fails, so all invalid inputs show their error
                // together; the post is sent only when none failed.
                boolean enteredCorrect = true;

                // vehicleType is null until onRadioButtonClicked sets it.
                if(vehicleType!=null && !vehicleType.equals(null))
                {

                }
                else
                {
                    // vehicleType is not set
                    enteredCorrect = false;
                    radioLayout.setError("Select Vehicle Type");
                }

                if(vehicle1.getText().toString().isEmpty() || vehicle1.getText().toString().length() < 6)
                {
                    vehicle1Layout.setError("Enter valid Vehicle Registration Number");
                    enteredCorrect = false;
                }

                // imageBase64 is filled only by onActivityResult, so a picture must have been
                // taken or picked.
                if(imageBase64==null || imageBase64.isEmpty())
                {
                    imageLayout.setError("Take vehicle's picture");
                    enteredCorrect = false;
                }

                if((vehicleBrand==null || vehicleBrand.getText().toString().isEmpty()))
                {
                    brandLayout.setError("Enter Brand of the Vehicle");
                    enteredCorrect = false;
                }

                if((vehicleModel==null || vehicleModel.getText().toString().isEmpty()))
                {
                    modelLayout.setError("Enter Model of the Vehicle");
                    enteredCorrect = false;
                }

                if((vehicleColour==null || vehicleColour.getText().toString().isEmpty()))
                {
                    colourLayout.setError("Enter Colour of the Vehicle");
                    enteredCorrect = false;
                }

                if(enteredCorrect)
                {
                    // The spinner cannot be cancelled, keeping the user on this screen until
                    // processFinish dismisses it.
                    progress = new SpotsDialog(AddVehicle.this, R.style.BallsDialog);
                    progress.show();
                    progress.setCancelable(false);

                    HashMap<String, String> postDataParams = new HashMap<>();
                    String url = "https://backend.example/" + "service/resident/add_vehicle";
                    postDataParams.put("society_id", societyId);
                    postDataParams.put("email", email);

                    // Kept in uppercase for the pass request sent from processFinish, e.g.
                    // "ab1234" becomes "AB1234"; the same uppercase value is sent here as reg_no.
                    registrationNumber = vehicle1.getText().toString().toUpperCase();

                    postDataParams.put("reg_no", vehicle1.getText().toString().toUpperCase());
                    // The Base64 photo goes as a plain form value; brand, model and colour are
                    // sent as typed, without trimming.
                    postDataParams.put("profile_image_base_64", imageBase64);
                    postDataParams.put("brand", vehicleBrand.getText().toString());
                    postDataParams.put("model", vehicleModel.getText().toString());
                    postDataParams.put("colour", vehicleColour.getText().toString());
                    postDataParams.put("vehicle_type", vehicleType);

                    AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
                    // This activity is set as the post's AsyncResponse delegate, and requestType
                    // is set before execute so processFinish knows the reply answers the add
                    // request.
                    asyncHttpPost.delegate = AddVehicle.this;
                    requestType ="add_vehicle";
                    asyncHttpPost.execute(url);
                }
            }
        });
    }

    /**
     * Handles replies to both chained posts. Any non-null output counts as success without being
     * read: after the add request it starts the pass request, and after the pass request it shows
     * a confirmation and closes the screen. A null output from either request shows the failure
     * message and closes the screen.
     */
    @Override
    public void processFinish(String output)
    {
        // Dismisses the spinner of the request that just answered before any new one is shown.
        progress.dismiss();
        String message = "Some problem occurred while updating Car Registration Number";
        if(output!=null)
        {
            if (requestType.equals("add_vehicle"))
            {
                // The pass request needs only the email and the registration number kept from the
                // add step.
                progress = new SpotsDialog(AddVehicle.this, R.style.BallsDialog);
                progress.show();
                progress.setCancelable(false);

                HashMap<String, String> postDataParams = new HashMap<>();
                String url = "https://backend.example/" + "service/resident/vehicle/pass/request";
                postDataParams.put("email", email);
                postDataParams.put("vehicle_registration_no", registrationNumber);

                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
                asyncHttpPost.delegate = AddVehicle.this;
                asyncHttpPost.execute(url);
                // Switches the state so the next reply takes the final branch below.
                requestType = "request_pass";
            } else if (requestType.equals("request_pass"))
            {
                message = "Passes have been emailed to Residents Email Address";
                Toast.makeText(AddVehicle.this, message, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else
        {
            Toast.makeText(AddVehicle.this, message, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Handles clicks from the two vehicle-type radio buttons. It hides the keyboard, stores "2w"
     * for the bike button or "4w" for the car button when checked, and clears the type error.
     * Clicks from any other view return before the error is cleared.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radio_bike:
                if (checked)
                    vehicleType = "2w";
                break;
            case R.id.radio_car:
                if (checked)
                    // Cars
                    vehicleType = "4w";
                break;
            default:
                return;
        }

        radioLayout.setError(null); // Clear Error
    }

}
