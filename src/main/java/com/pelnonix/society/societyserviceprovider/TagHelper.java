/*
 * Screen that completes tagging a household helper to a resident after a helper QR scan. The
 * launching intent carries an "output" string. "error" or an unparsable body hides the form and
 * shows an error, while a JSON reply whose data.bPromptForQuestion is false shows success at once.
 * When the flag is true, the form stays up: the name and mobile fields validate on focus loss and
 * on submit, and the camera button captures a thumbnail into capturedPicture through
 * onActivityResult. Submit posts the details with a base64 JPEG of the photo, and processFinish
 * then swaps the form for the success view or shows a toast.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TagHelper extends AppCompatActivity implements AsyncResponse {

    /**
     * Created only when submit posts, and dismissed in processFinish.
     */
    private SpotsDialog progress;

    ImageView photoView = null;

    /**
     * Shows the missing-picture error raised by submit.
     */
    TextInputLayout captureLayout = null;

    /**
     * Set by onActivityResult from the camera thumbnail. Submit won't post while it is null, once
     * the mobile number has passed.
     */
    Bitmap capturedPicture = null;

    /**
     * Decodes with default flags; Base64.decode throws IllegalArgumentException on bad input, and
     * BitmapFactory returns null when the bytes aren't an image.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedBytes = Base64.decode(input, 0);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Request code 0 is what onActivityResult checks to pick up the photo. With no output URI
     * given, the camera returns only a small thumbnail in the "data" extra.
     */
    private void dispatchTakePictureIntent() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, 0);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful camera result is handled. A cancelled capture leaves any earlier
        // picture in place.
        if(resultCode == RESULT_OK && requestCode == 0){
            try {
                // A null intent or missing extra makes the lines below throw into the catch,
                // leaving capturedPicture null and showing the toast.
                capturedPicture = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                capturedPicture.compress(Bitmap.CompressFormat.PNG, 70, stream);

                // Glide shows the bitmap; the bitmap itself is kept in the field for encoding at
                // submit time.
                Glide.with(this)
                        .load(capturedPicture)
                        .into(photoView);

                byte[] byteArray = stream.toByteArray();
                String str = new String(byteArray);

            }

            catch(Exception e){
                Toast.makeText(this, "Picture not stored. Please try again", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Compresses into memory in the given format and quality. Base64 with default flags (0) wraps
     * lines every 76 characters, so the result contains newlines.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), 0);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_tag_helper);

        photoView = (ImageView) findViewById(R.id.imageView1);
        captureLayout = (TextInputLayout) findViewById(R.id.capture_layout);

        Intent i = getIntent();

        // The launcher must pass "output", since it is compared with equals directly below.
        final String output = i.getStringExtra("output");

        final TextInputLayout mobileLayout, nameLayout;
        mobileLayout = (TextInputLayout) findViewById(R.id.textlayout);
        nameLayout = (TextInputLayout) findViewById(R.id.textlayout2);

        // The literal "error" is checked before any parsing, so it never reaches the JSON path.
        if(output.equals("error")){
            final EditText nameText = (EditText) findViewById(R.id.input_name);
            nameText.setVisibility(View.GONE);

            final EditText mobileText = (EditText) findViewById(R.id.input_mobile);
            mobileText.setVisibility(View.GONE);

            final Button submit = (Button) findViewById(R.id.btn_submit_form);
            submit.setVisibility(View.GONE);

            final TextInputLayout tagName = (TextInputLayout) findViewById(R.id.textlayout);
            tagName.setVisibility(View.GONE);

            TextInputLayout tagMobile = (TextInputLayout) findViewById(R.id.textlayout2);
            tagMobile.setVisibility(View.GONE);

            Button capturePicture = (Button) findViewById(R.id.btnCapturePicture);
            capturePicture.setVisibility(View.GONE);

            TextView infoText = (TextView) findViewById(R.id.info_text2);
            infoText.setText("There has been an error while we tried to tag your helper with your society & your account. Please try back later.");
            infoText.setTextColor(getResources().getColor(R.color.unavailable_red));
        } else {


            final String maidQRCode = i.getStringExtra("maid_qr_code");
            final String societyId = i.getStringExtra("society_id");
            final String residentEmail = i.getStringExtra("resident_email");
            final String societyName = i.getStringExtra("society_name");

            try {
                // Expects {"data": {"bPromptForQuestion": true|false}}. A malformed body is
                // logged and shown with the same error message as the "error" output.
                JSONObject response = new JSONObject(output);
                JSONObject data = response.getJSONObject("data");
                Boolean bPromptForQuestion = data.getBoolean("bPromptForQuestion");
                // True means the helper still needs details, so the form is wired up. False means
                // tagging is already complete.
                if (bPromptForQuestion.booleanValue()) {

                    final EditText nameText = (EditText) findViewById(R.id.input_name);
                    final EditText mobileText = (EditText) findViewById(R.id.input_mobile);

                    // Clears the name error on any edit, so an error set on blur or at submit
                    // disappears as soon as typing starts.
                    nameText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            nameLayout.setError(null);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }

                    });

                    nameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Runs when focus leaves the field. An empty name gets the error, and
                            // a filled one leaves the layout untouched.
                            if(!nameText.hasFocus()){
                                if(nameText.getText().toString().isEmpty()){
                                    nameLayout.setError("Please fill name of the helper");

                                }

                            }
                        }
                    });

                    mobileText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Any edit clears the mobile error, including one set for a short
                            // number at submit.
                            mobileLayout.setError(null);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }

                    });

                    mobileText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Leaving the field checks only emptiness; the 10-character minimum is
                            // enforced only at submit.
                            if(!mobileText.hasFocus()){
                                if(mobileText.getText().toString().isEmpty()){
                                    mobileLayout.setError("Please fill mobile number correctlyr");
                                }

                            }
                        }
                    });



                    Button capturePicture = (Button) findViewById(R.id.btnCapturePicture);

                    capturePicture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the camera; the result comes back to onActivityResult with
                            // request code 0.
                            dispatchTakePictureIntent();
                        }
                    });

                    final Button submit = (Button) findViewById(R.id.btn_submit_form);
                    submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The name and mobile checks both run, so both errors can show at
                            // once. The picture is checked only when the mobile check passes.
                            boolean allGoodToSubmit = true;
                            if(nameText.getText().toString().isEmpty()){
                                nameLayout.setError("Please fill name of the helper");
                                allGoodToSubmit = false;
                            }

                            // Length counts any characters, so "98765 4321" (10 characters) passes
                            // and "987654321" (9) fails.
                            if(mobileText.getText().toString().isEmpty() || mobileText.getText().toString().length() < 10){
                                mobileLayout.setError("Please fill mobile number correctly");
                                allGoodToSubmit = false;
                            } else if(capturedPicture == null){
                                // the picture is only checked once the mobile number is valid
                                captureLayout.setError("Take picture of the helper");
                                allGoodToSubmit = false;
                            }

                            if(allGoodToSubmit){
                                // Reached only with a name, a mobile of 10 or more characters and
                                // a captured picture. The photo is sent as base64 JPEG at quality
                                // 40.
                                String encodedImage = encodeToBase64(capturedPicture, Bitmap.CompressFormat.JPEG, 40);
                                // The dialog can't be cancelled, so the screen waits for
                                // processFinish to dismiss it.
                                progress = new SpotsDialog(TagHelper.this, R.style.BallsDialog);
                                progress.show();
                                progress.setCancelable(false);

                                HashMap<String, String> postData = new HashMap<String, String>();
                                String urlStr = "https://gatewise.example/";
                                String url = urlStr + "service/maids/submit/extra/details";

                                // These values are read from the intent again at submit time.
                                // customer_address and customer_name are sent as well, and
                                // getStringExtra gives null for any the launcher omitted.
                                postData.put("maid_qr_code", i.getStringExtra("maid_qr_code"));
                                postData.put("society_id", i.getStringExtra("society_id"));
                                postData.put("resident_email", i.getStringExtra("resident_email"));
                                postData.put("society_name", i.getStringExtra("society_name"));
                                postData.put("maid_name", nameText.getText().toString());
                                postData.put("maid_mobile", mobileText.getText().toString());
                                postData.put("maid_picture", encodedImage);
                                postData.put("customer_address", i.getStringExtra("customer_address"));
                                postData.put("customer_name", i.getStringExtra("customer_name"));

                                // The reply goes to processFinish because this activity is the
                                // delegate.
                                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
                                asyncHttpPost.delegate = TagHelper.this;
                                asyncHttpPost.execute(url);
                            }


                        }
                    });

                } else {
                    // Tagging is already complete: the form is hidden and the success image and
                    // texts are shown without another request.
                    EditText nameText = (EditText) findViewById(R.id.input_name);
                    nameText.setVisibility(View.GONE);

                    EditText mobileText = (EditText) findViewById(R.id.input_mobile);
                    mobileText.setVisibility(View.GONE);

                    Button submit = (Button) findViewById(R.id.btn_submit_form);
                    submit.setVisibility(View.GONE);

                    TextInputLayout tagName = (TextInputLayout) findViewById(R.id.textlayout);
                    tagName.setVisibility(View.GONE);

                    TextInputLayout tagMobile = (TextInputLayout) findViewById(R.id.textlayout2);
                    tagMobile.setVisibility(View.GONE);

                    Button capturePicture = (Button) findViewById(R.id.btnCapturePicture);
                    capturePicture.setVisibility(View.GONE);

                    ImageView capturedImage = (ImageView) findViewById(R.id.imageView1);
                    capturedImage.setVisibility(View.INVISIBLE);

                    ImageView successImg = (ImageView) findViewById(R.id.checkSuccess);
                    successImg.setVisibility(View.VISIBLE);

                    TextView infoText = (TextView) findViewById(R.id.info_text);
                    infoText.setText("Tagging Completed");

                    infoText = (TextView) findViewById(R.id.info_text2);
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText("Your helper has been tagged successfully. Thank you for tagging your helper. " +
                            "This would us enabling better security system for your Society.");


                }
            } catch (JSONException e) {
                // getJSONObject and getBoolean also throw JSONException, so a missing data object
                // or flag ends up here as well.
                e.printStackTrace();
                findViewById(R.id.input_name).setVisibility(View.GONE);
                findViewById(R.id.input_mobile).setVisibility(View.GONE);
                findViewById(R.id.btn_submit_form).setVisibility(View.GONE);
                findViewById(R.id.textlayout).setVisibility(View.GONE);
                findViewById(R.id.textlayout2).setVisibility(View.GONE);
                findViewById(R.id.btnCapturePicture).setVisibility(View.GONE);
                TextView infoText = (TextView) findViewById(R.id.info_text2);
                infoText.setText("There has been an error while we tried to tag your helper with your society & your account. Please try back later.");
                infoText.setTextColor(getResources().getColor(R.color.unavailable_red));
            }
        }
    }

    /**
     * Reached only after a submit post, the one request this screen makes, so progress has been
     * created by then.
     */
    @Override
    public void processFinish(String output){

        progress.dismiss();

        // Any non-null reply counts as success, and its content isn't read. The same views are
        // hidden as in the no-prompt branch.
        if(output != null){
            EditText nameText = (EditText) findViewById(R.id.input_name);
            nameText.setVisibility(View.GONE);

            EditText mobileText = (EditText) findViewById(R.id.input_mobile);
            mobileText.setVisibility(View.GONE);

            Button submit = (Button) findViewById(R.id.btn_submit_form);
            submit.setVisibility(View.GONE);

            Button capturePicture = (Button) findViewById(R.id.btnCapturePicture);
            capturePicture.setVisibility(View.GONE);

            TextInputLayout tagName = (TextInputLayout) findViewById(R.id.textlayout);
            tagName.setVisibility(View.GONE);

            TextInputLayout tagMobile = (TextInputLayout) findViewById(R.id.textlayout2);
            tagMobile.setVisibility(View.GONE);

            ImageView capturedImage = (ImageView) findViewById(R.id.imageView1);
            capturedImage.setVisibility(View.INVISIBLE);

            ImageView successImg = (ImageView) findViewById(R.id.checkSuccess);
            successImg.setVisibility(View.VISIBLE);

            TextView infoText = (TextView) findViewById(R.id.info_text2);

            infoText.setText("Your helper has been tagged successfully. Thank you for tagging your helper. " +
                    "This would us enabling better security system for your Society.");

        } else {
            // The form stays visible, so the user can submit again.
            Toast.makeText(this, "Error while an attempt to tag passes. Are these passes generated by Gatewise?", Toast.LENGTH_SHORT).show();
        }

    }

}
