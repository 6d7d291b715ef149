/*
 * A screen where a gate guard records a visit after the resident's phone went unanswered, and then
 * either verifies the guest with a one-time code or logs the entry as unanswered. onCreate copies
 * the visit details from the launching intent into fields, prefills the guest mobile and wires two
 * click layouts; both accept a number only when it has 10 or more characters. The code path sends
 * a six-digit pin by SMS and hands every field to GuestChallengeOTP. The unanswered path posts the
 * visit to the backend and alerts the resident over WhatsApp, with SMS as the fallback. Replies
 * arrive later through processFinish and getBitmap, so pendingAction, shareText and phoneNumber
 * hold the state each callback needs.
 */
package com.pelnonix.society.societyserviceprovider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.pelnonix.society.societyserviceprovider.VisitorManagement.GuestChallengeOTP;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

/**
 * Receives two kinds of callback: AsyncResponse delivers HTTP POST replies to processFinish, and
 * AsyncBitmapResponse delivers downloaded photos to getBitmap.
 */
public class ResidentPhoneNotPicked extends AppCompatActivity implements AsyncResponse, AsyncBitmapResponse {
    LinearLayout otpLayout, phoneNotPickedLayout;
    EditText  mobileField;
    TextInputLayout mobileLayout;

    /**
     * onCreate fills these from intent extras. guestMobile, brand and photoUuid start as "NA" but
     * become null when their extra is absent, which is why later checks test for both null and
     * "NA". Because vehicleType and guestType are read with equals(), the launching intent must
     * supply both.
     */
    String residentMobile = null,
           residentName = null,
           residentEmail = null,
           address = null,
           societyId = null,
           vehicleType = null,
           guestType = null,
           vehicleRegistrationNumber = null,
           guestMobile = "NA",
           brand  = "NA",
           scanType = null,
           scanLocation = null,
            pendingAction = " ",
            photoUuid = "NA";
    /**
     * Recomputed from the stored SMS delivery setting on every code request and passed to
     * openGuestChallengeOtp.
     */
    boolean smsViaPelnonix = true;
    Uri lastImageUri = null;
    /**
     * shareText keeps the message until getBitmap runs. submitVisitorEntry overwrites visitId on
     * each call.
     */
    String shareText = null, visitId = "NA";
    private SpotsDialog progress;
    PackageManager packageManager = null;
    Intent whatsAppIntent = null;
    String phoneNumber = null;

    /**
     * A single static SecureRandom shared by every pin request.
     */
    private static final Random generator = new SecureRandom();

    public static int generatePin() {
        // Generate a six-digit pin in the range 100000 to 999999
        int rand_int1 = generator.nextInt(900000) + 100000;
        return rand_int1;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Each call creates a new UUID visit id, so two presses post two separate entries. The POST
     * starts in the background, and the code below does not wait for the server's reply. Only the
     * "PHONE_NOT_PICKED" state alerts the resident and closes the screen.
     */
    void submitVisitorEntry(String accessState){
        visitId = UUID.randomUUID().toString();
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        String url = "https://backend.example/" + "services/karyakarta/visitor_entry_new";
        postDataParams.put("visit_id", visitId);
        postDataParams.put("email", residentEmail);
        postDataParams.put("address", address);
        // Walkers send the fixed value "NOT_ON_VEHICLE", because onCreate never reads a
        // registration number for them and leaves the field null.
        postDataParams.put("vehicle_registration_number", vehicleType.equals("walk")? "NOT_ON_VEHICLE":vehicleRegistrationNumber);
        // The value is taken from the text field at submit time, not from the guestMobile field.
        postDataParams.put("guest_mobile", mobileField.getText().toString());
        postDataParams.put("guest_type", guestType);
        postDataParams.put("society_id", societyId);
        postDataParams.put("scan_location", scanLocation);
        postDataParams.put("scan_type", scanType);
        postDataParams.put("vehicle_type", vehicleType);
        postDataParams.put("resident_mobile", residentMobile);
        postDataParams.put("resident_name", residentName);
        postDataParams.put("approval_state", accessState);
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
        // The server's reply comes back through processFinish.
        asyncHttpPost .delegate = this;
        asyncHttpPost.execute(url);
        Date currentTime = Calendar.getInstance().getTime();
        String timeStamp = DateFormat.getDateTimeInstance().format(currentTime);
        String vehicleTypeExpression = "vehicle_type";
        // Maps the stored type to a readable label. For example, "motorcycle" becomes "2 Wheeler";
        // an unrecognised type keeps the literal text "vehicle_type".
        if(vehicleType.equals("car")) vehicleTypeExpression = "4 Wheeler";
        else if(vehicleType.equals("motorcycle")) vehicleTypeExpression = "2 Wheeler";
        else if(vehicleType.equals("walk")) vehicleTypeExpression = "Walking(without any vehicle)";

        String guestTypeExpression = guestType;
        // For example, guestType "delivery" with brand "B" gives "Home - Delivery [ B ]", and with
        // brand null or "NA" gives "Home - Delivery". An unrecognised type is shown as it is.
        if(guestType.equals("private")) guestTypeExpression = "Private - Visitor";
        else if(guestType.equals("delivery")) guestTypeExpression = (brand == null || brand.equals("NA"))? "Home - Delivery" : ("Home - Delivery [ " + brand + " ]");
        else if(guestType.equals("cabs")) guestTypeExpression = (brand == null || brand.equals("NA"))? "Cab Service" : ("Cab Service [ " + brand + " ]");
        if(accessState.equals("PHONE_NOT_PICKED")){
            try {
                // A "not_sent" result is turned into an exception. That way a missing WhatsApp app
                // and any failure while building the message both reach the same SMS fallback in
                // the catch.
                if (sendWhatsAppMessage(residentMobile, "  Gatekeeper Entry Alert\n(https://www.backend.example) \n\nWe tried reaching you at least twice but was unable. " +
                        "The guard may try other means to authorise the guest's access. Here are the details of " +
                        "your visitor:\n\nEntry attempt at: " + timeStamp +
                        "\nApproval State: " + accessState +
                        "\nGuest Type: " + guestTypeExpression +
                        "\nLocation: " + scanLocation +
                        "\nVehicle Type: " + vehicleTypeExpression +
                        "\nVehicle Registration no.: " + vehicleRegistrationNumber +
                        "\nMobile Number(optional): " + mobileField.getText().toString()+
                        "\n\nIf this is not as expected, please call back at this number.\n\nRegards,\nSecurity Team,\n" + readsSelectedSocietyName()).equals("not_sent")) throw new IllegalStateException("not_sent");
            }
            catch (Exception e){
                // A shorter text for SMS. It uses guestMobile, which the click handler copied from
                // the field just before calling, so it matches the WhatsApp version.
                String messageText =  "At " + timeStamp + ", entry of type [" + guestTypeExpression + "-" + vehicleTypeExpression +"-" + guestMobile + " at " + scanLocation+"is " + accessState + " by you. If unexpected, call back here";
                sendSms(residentMobile, messageText);
            }
            // Runs after either channel has been tried. Starting WhatsApp hands control to another
            // app and returns nothing to this screen.
            finish();
        }
    }

    /**
     * Sends the visit data on under the same extra keys onCreate reads, plus the generated pin as
     * "otp". Walkers' guest number comes from guestMobile; everyone else's comes from the text
     * field. finish() removes this screen so that going back from the code screen does not return
     * here.
     */
    void openGuestChallengeOtp(boolean vS, String otp) {
        Intent otpScreenIntent = new Intent(ResidentPhoneNotPicked.this, GuestChallengeOTP.class);
        otpScreenIntent.putExtra("customer_mobile", residentMobile);
        otpScreenIntent.putExtra("customer_name", residentName);
        otpScreenIntent.putExtra("customer_email", residentEmail);
        otpScreenIntent.putExtra("customer_address", address);
        otpScreenIntent.putExtra("society_id", societyId);
        otpScreenIntent.putExtra("vehicle_type", vehicleType);
        otpScreenIntent.putExtra("guest_type", guestType);
        if(vehicleType.equals("walk")){
            otpScreenIntent.putExtra("guest_mobile_number", this.guestMobile);
        }
        else {
            otpScreenIntent.putExtra("vehicle_registration_number", vehicleRegistrationNumber);
            otpScreenIntent.putExtra("guest_mobile_number", mobileField.getText().toString());
        }
        otpScreenIntent.putExtra("scan_type", scanType);
        otpScreenIntent.putExtra("scan_location", scanLocation);
        otpScreenIntent.putExtra("otp", otp);
        otpScreenIntent.putExtra("photo_uuid", photoUuid);
        otpScreenIntent.putExtra("sendviaSVZ", "yes");
        startActivity(otpScreenIntent);
        finish();
    }

    /**
     * Sends the SMS through a backend endpoint rather than the device's messaging app.
     * pendingAction is set before the request starts, so processFinish sees "otp_verify" when the
     * reply arrives.
     */
    void sendSms(String visitor_mobile, String message) {
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        String url = "https://backend.example/" + "services/karyakarta/unknown_visitor/sms";
        postDataParams.put("visitor_mobile", visitor_mobile);
        postDataParams.put("message", message);
        pendingAction = "otp_verify";
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute(url);
    }

    /**
     * Returns "sent" once the intent is built, not when WhatsApp delivers anything. It returns
     * "not_sent" if building the URL throws or, without a photo id, no app resolves the intent.
     * shareText and phoneNumber are kept in fields for
     * the later getBitmap callback.
     */
    String sendWhatsAppMessage(String phoneNumberScan, String message){
        String status = "not_sent";

        // These fields are set before the try block so that getBitmap, which may run later, still
        // has the number and text even if the rest fails.
        packageManager = getPackageManager();
        whatsAppIntent = new Intent(Intent.ACTION_VIEW);
        shareText = message;
        phoneNumber = phoneNumberScan;
        try {
            // URLEncoder makes the message safe for the query string; for example, spaces become
            // "+" and newlines become "%0A". The phone number is appended as it is.
            String url = "https://api.whatsapp.com/send?phone="+ phoneNumberScan +"&text=" + URLEncoder.encode(message, "UTF-8");

            // Limiting the intent to the WhatsApp package makes resolveActivity return null when
            // that app is not installed.
            whatsAppIntent.setPackage("com.whatsapp");
            whatsAppIntent.setData(Uri.parse(url));
            String uri = null;
            // A photo link is built only when photoUuid is neither null nor "NA".
            if(!(photoUuid==null || photoUuid.equals("NA"))) uri = "https://media-store.example/" + "folder/"+ photoUuid + ".jpg";
            if (uri!= null)
            {
                // With a photo, the method returns "sent" as soon as the download starts. The
                // share itself happens in getBitmap, and the ACTION_VIEW intent built above is
                // never launched.
                AsyncGettingBitmapFromUrl asyncHttpPost0 = new AsyncGettingBitmapFromUrl();
                asyncHttpPost0.delegate = this;
                asyncHttpPost0.execute(uri);
            }
            else {
                if (whatsAppIntent.resolveActivity(packageManager) != null) {
                    startActivity(whatsAppIntent);
                }
                else return status;
            }
            status = "sent";
        }catch (Exception e){
            e.printStackTrace();
        }
        return status;
    }

    @Override
    public void getBitmap(Bitmap bitmap) {
        String withoutPlus = phoneNumber.replace("+","");
        String jidNumber = withoutPlus.replace(" ","");
        // Every branch below calls setAction(ACTION_SEND), which replaces the action passed to
        // this constructor before the intent is started.
        Intent shareIntent = new Intent("Intent.ACTION_VIEW");
        try {
            if (bitmap != null){
                Uri testUri = getImageUri(this, bitmap);
                lastImageUri = testUri;
                // The image MIME type and stream are attached only when the bitmap was saved to
                // MediaStore; otherwise only the text is shared.
                if(testUri != null){
                    shareIntent.putExtra(Intent.EXTRA_STREAM, testUri);
                    shareIntent.setType("image/jpg");
                }
                else {
                    shareIntent.setType("text/plain");
                }
                shareIntent.putExtra("jid",jidNumber+"@s.whatsapp.net");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareIntent.setAction(Intent.ACTION_SEND);
            }
            else {
                shareIntent.setType("text/plain");
                shareIntent.putExtra("jid",jidNumber+"@s.whatsapp.net");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareIntent.setAction(Intent.ACTION_SEND);
            }
            shareIntent.setPackage("com.whatsapp");
            startActivity(shareIntent);
        }
        catch (Exception e){
            shareIntent.setType("text/plain");
            shareIntent.putExtra("jid",jidNumber+"@s.whatsapp.net");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage("com.whatsapp");
            startActivity(shareIntent);
        }
    }

    /**
     * Saves the bitmap to the shared image store under the title "Title" and returns the content
     * Uri that insertImage gives back. Each call adds a new image to the gallery.
     */
    public Uri getImageUri(Context context, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resident_phone_not_picked);
        Intent otpScreenIntent = getIntent();
        residentMobile = otpScreenIntent.getStringExtra("customer_mobile");
        residentName = otpScreenIntent.getStringExtra("customer_name");
        residentEmail = otpScreenIntent.getStringExtra("customer_email");
        address = otpScreenIntent.getStringExtra("customer_address");
        societyId = otpScreenIntent.getStringExtra("society_id");
        vehicleType = otpScreenIntent.getStringExtra("vehicle_type");
        guestType = otpScreenIntent.getStringExtra("guest_type");
        mobileLayout = findViewById(R.id.mobile_layout);
        mobileField = findViewById(R.id.input_mobile);
        otpScreenIntent = getIntent();
        try {
            photoUuid = otpScreenIntent.getStringExtra("photo_uuid");
        }
        catch (Exception ignore){
        }
        try {
            guestMobile = otpScreenIntent.getStringExtra("guest_mobile_number");
        }
        catch (Exception ignore){
        }
        // A registration number is read only for vehicles. Walkers leave it null, and
        // submitVisitorEntry replaces that with "NOT_ON_VEHICLE".
        if(vehicleType.equals("walk")){
            guestMobile = otpScreenIntent.getStringExtra("guest_mobile_number");
        }
        else {
            vehicleRegistrationNumber = otpScreenIntent.getStringExtra("vehicle_registration_number");
        }
        scanType = otpScreenIntent.getStringExtra("scan_type");
        scanLocation = otpScreenIntent.getStringExtra("scan_location");

        // brand may be null afterwards; the label code in submitVisitorEntry treats null the same
        // as "NA".
        try {
            brand = otpScreenIntent.getStringExtra("brand");
        }
        catch (Exception ignore){
            brand = "NA";
        }

        otpLayout = findViewById(R.id.layout_otp);
        otpLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int codeLen = mobileField.getText().toString().length();

                // Both actions require more than 9 characters (10 or more), as the focus check below
                // does.
                if(codeLen>9){
                    guestMobile = mobileField.getText().toString();
                    String pin = String.valueOf(generatePin());
                    // The field holds a local number, so "9876543210" is sent as "+919876543210".
                    String mobile = "+91" + mobileField.getText().toString();
                    smsViaPelnonix = true;
                    // A missing setting reads as " ", which is not "ENABLED", so the flag becomes
                    // false.
                    if (!readsSMSViaPelnonix().equals("ENABLED")) smsViaPelnonix = false;
                    String messageText = pin + " is your entry code. \n \nThis premise is secured by www.backend.example";
                    // The pin is both texted to the guest and passed as the "otp" extra, so the
                    // next screen can compare what the guest reads back. The SMS request starts
                    // before this activity finishes.
                    sendSms( mobile, messageText);
                    openGuestChallengeOtp(smsViaPelnonix, pin);
                }
                else {
                    mobileLayout.setError("Enter Valid Mobile Number");
                }
            }
        });

        phoneNotPickedLayout = findViewById(R.id.phone_not_picked_layout);
        phoneNotPickedLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int codeLen = mobileField.getText().toString().length();
                if (codeLen > 9) {
                    guestMobile = mobileField.getText().toString();
                    // The field is copied into guestMobile first because the SMS fallback in
                    // submitVisitorEntry reads guestMobile.
                    submitVisitorEntry("PHONE_NOT_PICKED");
                } else {
                    mobileLayout.setError("Invalid mobile number");
                }
            }
        });

        // A known guest number is copied in only if it holds at least 9 characters;
        // otherwise the field is cleared.
        if(guestMobile != null && !guestMobile.equals("NA")){
            int mobileLength = guestMobile.length();
            // A 9-character number is prefilled here but still rejected by both buttons, which
            // need 10 or more.
            if(mobileLength>=9)mobileField.setText(guestMobile);
            else mobileField.setText("");
        }
        else mobileField.setText("");
        mobileField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Any edit clears a previous error, whatever the length.
                mobileLayout.setError(null);

                int codeLen = mobileField.getText().toString().length();
                if(codeLen>9){
                    mobileLayout.setError(null);
                    // Once a 10th character is typed, the keyboard is closed so the guard can
                    // reach the two action layouts.
                    hideKeyboard(ResidentPhoneNotPicked.this);
                }
            }
        });
        mobileField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checks the field only when it loses focus. Anything shorter than 10 characters,
                // including empty text, is flagged.
                if(!mobileField.hasFocus()){
                    int codeLen = mobileField.getText().toString().length();
                    if(mobileField.getText().toString().isEmpty() || codeLen<10){
                        mobileLayout.setError("Enter Valid Mobile Number");
                    }
                }
            }
        });
    }

    @Override
    public void processFinish(String requestOutput) {
        // Only the "link_to_qr" state does anything. For a delivery guest it returns RESULT_OK
        // with "result" set to "delivery" to the calling activity before closing; replies in any
        // other state are ignored.
        if (pendingAction.equals("link_to_qr")){
            progress.dismiss();
            Toast.makeText(ResidentPhoneNotPicked.this, "Linking Done", Toast.LENGTH_SHORT).show();
            if(guestType.equals("delivery")){
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result","delivery");
                setResult(Activity.RESULT_OK,returnIntent);
            }
            finish();
        }
    }

    //reads the auto whitelist setting
    public String readsAutoWhitelist() {
        // Uses a preferences file with the same name as its key. It returns a single space when
        // the key is absent, and otherwise the stored string.
        SharedPreferences accountPreferences;
        String auto_whitelist = " ";
        accountPreferences = getSharedPreferences("auto_whitelist", 0);
        if (accountPreferences.getString("auto_whitelist", null) != null)
            auto_whitelist = accountPreferences.getString("auto_whitelist", " ");
        return auto_whitelist;
    }

    //reads the SMS delivery setting
    public String readsSMSViaPelnonix() {
        SharedPreferences accountPreferences;
        String sms_via_pelnonix = " ";
        accountPreferences = getSharedPreferences("sms_via_pelnonix", 0);
        if (accountPreferences.getString("sms_via_pelnonix", null) != null)
            sms_via_pelnonix = accountPreferences.getString("sms_via_pelnonix", " ");
        return sms_via_pelnonix;
    }

    /**
     * Returns a single space when no society name is stored. That space then appears as the
     * signature line of the WhatsApp alert.
     */
    public String readsSelectedSocietyName() {
        SharedPreferences accountPreferences;
        String selected_society_name = " ";
        accountPreferences = getSharedPreferences("selected_society_name", 0);
        if (accountPreferences.getString("selected_society_name", null) != null)
            selected_society_name = accountPreferences.getString("selected_society_name", " ");
        return selected_society_name;
    }
}
