/*
 * Records how a resident answered a phone call about a visitor at the gate: approve, reject, or
 * fall back to a one-time entry code. Each choice posts the visit to the backend and then closes
 * or changes the screen. onCreate loads the visit context from SharedPreferences, where every
 * value has its own preference file keyed by the same name, and loads the resident from
 * ResidentSQLStore before wiring the buttons. Requests go through AsyncHttpPost with this activity
 * as delegate, and pendingRequestTag, set just before a request, is the only thing processFinish
 * uses to tell replies apart. The ensure-exit path runs a barcode scan, then onActivityResult,
 * then linkVisitToQr.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.pelnonix.society.societyserviceprovider.AsyncBitmapResponse;
import com.pelnonix.society.societyserviceprovider.AsyncHttpPost;
import com.pelnonix.society.societyserviceprovider.AsyncResponse;
import com.pelnonix.society.societyserviceprovider.BarCodeGeneric;
import com.pelnonix.society.societyserviceprovider.CallPermissionScreen;
import com.pelnonix.society.societyserviceprovider.R;
import com.pelnonix.society.societyserviceprovider.ResidentSQLStore;
import com.pelnonix.society.societyserviceprovider.ResidentSociety;
import com.pelnonix.society.societyserviceprovider.SendCommandToRelay;
import com.pelnonix.society.societyserviceprovider.SendWhatsappMessage;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

/**
 * Acts as both callback targets: processFinish receives text replies from AsyncHttpPost, and
 * getBitmap receives an image for the WhatsApp share.
 */
public class ResidentResponseOnCall extends AppCompatActivity implements AsyncResponse, AsyncBitmapResponse {
    /**
     * Opened in onCreate and used once there to look up the resident by the stored address name.
     */
    ResidentSQLStore residentSqlStore;
    CardView residentDetailsCard;
    /**
     * These four resident fields are filled from the ResidentSQLStore record in onCreate and are
     * then sent with every visitor entry post.
     */
    String residentMobile = null;
    String residentName = null;
    String residentEmail = null;
    String residentAddress = null;
    String societyId = null;
    /**
     * The read helpers never return null: a missing preference comes back as a single space. So
     * the equals("walk") and equals("delivery") checks on these fields cannot throw once onCreate
     * has run.
     */
    String vehicleType = null;
    String guestType = null;
    /**
     * Stays null for walk-in visitors, because onCreate reads it only for other vehicle types.
     * submitVisitorEntry sends NOT_ON_VEHICLE in its place.
     */
    String vehicleNumber = null;
    /**
     * The "NA" default is replaced in onCreate by whatever readsGuestMobile returns, which is a
     * single space when nothing is stored.
     */
    String guestMobile = "NA";
    LinearLayout otpLayout;
    LinearLayout recallLayout;
    CardView accessGrantedCard;
    CardView ensureExitLayout;
    CardView okLayout;
    private SpotsDialog progress;
    /**
     * Kept at "NA" if readsBrand throws. It is passed through to the WhatsApp message.
     */
    String vmsBrand = "NA";
    String scanType = null;
    String scanLocation = null;
    /**
     * Shared by every generatePin call. Because it is a SecureRandom, entry codes are not
     * predictable from earlier codes.
     */
    private final static Random generator = new SecureRandom();
    /**
     * Recomputed on each OTP click from the sms_via_pelnonix preference before openOtpScreen is
     * called.
     */
    boolean useSmsOtp = true;
    /**
     * Starts as a space, which matches no branch in processFinish, so a reply that arrives before
     * any tagged request is ignored.
     */
    String pendingRequestTag = " ";
    /**
     * Stays "NA" if reading the photo id throws. It is forwarded unchanged to the WhatsApp
     * message.
     */
    String photoId = "NA";
    Uri sharedImageUri = null;
    String shareText = null;
    /**
     * Replaced by the stored visit id when submitVisitorEntry runs. onActivityResult later relies
     * on this field when it links the scanned QR to the visit.
     */
    String visitId = "NA";
    ResidentSociety residentRecord = null;
    String picBase64 = null;
    String guestReference = null;
    ImageView blankImage = null;
    PackageManager packageManager = null;
    /**
     * getBitmap uses whatsappPhone, shareText, whatsappIntent and packageManager together, so all
     * four must be set before that callback fires.
     */
    Intent whatsappIntent = null;
    String whatsappPhone = null;
    /**
     * Returns a six-digit code. nextInt(900000) gives 0 to 899999, and adding 100000 shifts that
     * to 100000 to 999999, so there is never a leading zero.
     */
    public static int generatePin() {
        int low = 100000;
        int high = 1000000;
        return generator.nextInt(high-low) + low;
    }
    /**
     * Checks the permission before building the intent. If it is missing, the guard is sent to
     * CallPermissionScreen instead, and no call is placed.
     */
    void callResident(String phoneNo) {
        if (isPermissionGranted()) {
            final Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" +phoneNo));
            // This runs only after the check above has passed, but the Permissive request still
            // routes the dial through its granted/refused listeners.
            launchCallWithPermission(intent);
        } else {
            Intent permissionScreen = new Intent(ResidentResponseOnCall.this, CallPermissionScreen.class);
            startActivity(permissionScreen);
        }
    }

    void launchCallWithPermission(final Intent intent) {
        // NEW_TASK lets the dialer be started from inside the listener callback.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On refusal the call is dropped and only a toast is shown; nothing retries.
        new Permissive.Request(android.Manifest.permission.CALL_PHONE)
                .whenPermissionsGranted(new PermissionsGrantedListener() {
                    @Override
                    public void onPermissionsGranted(String[] permissions) {
                        startActivity(intent);
                        }
                })
                .whenPermissionsRefused(new PermissionsRefusedListener() {
                    @Override
                    public void onPermissionsRefused(String[] permissions) {
                        Toast.makeText(ResidentResponseOnCall.this, "Allow Gatewise to use phone call", Toast.LENGTH_SHORT).show();
                    }
                }).execute(this);
    }
    /**
     * Shows a non-cancelable progress dialog that is dismissed only in processFinish under the
     * link_to_qr tag. A reply that never arrives leaves the dialog on screen.
     */
    void linkVisitToQr(String qrLinked, String visitId) {
        HashMap<String, String> postData = new HashMap<String, String>();
        String add_car_url = "https://gatewise.example/" + "services/link/visit_id_to_qr";
        progress = new SpotsDialog(this, R.style.BallsDialog );
        progress.show();
        progress.setMessage("Authenticating....");
        progress.setCancelable(false);
        postData.put("visit_id", visitId);
        postData.put("qr_code", qrLinked);
        // The tag must be set before execute, so that processFinish recognises this reply,
        // dismisses the dialog and finishes.
        pendingRequestTag = "link_to_qr";
        AsyncHttpPost asyncTask = new AsyncHttpPost(postData);
        asyncTask.delegate = this;
        asyncTask.execute(add_car_url);
    }
    /**
     * The backend post and the resident's WhatsApp message start together, and neither waits for
     * the other. This method does not change pendingRequestTag, so its reply is handled under
     * whichever tag is current when it arrives.
     */
    void submitVisitorEntry(String approvalState) {
        // Read at call time rather than in onCreate, and stored in the field so a later QR link
        // uses the same id.
        visitId = readsVMSVisitId();
        HashMap<String, String> postData = new HashMap<String, String>();
        String add_car_url = "https://gatewise.example/" + "services/karyakarta/visitor_entry_new";
        postData.put("visit_id", visitId);
        postData.put("email", residentEmail);
        postData.put("address", residentAddress);
        // Walk-in visits have no vehicle number loaded, so the fixed NOT_ON_VEHICLE value is sent
        // instead.
        if (vehicleType.equals("walk")){
            postData.put("vehicle_registration_number", "NOT_ON_VEHICLE");
        } else postData.put("vehicle_registration_number", vehicleNumber);
        postData.put("guest_mobile", guestMobile);
        postData.put("guest_type", guestType);
        postData.put("society_id", societyId);
        postData.put("scan_location", scanLocation);
        postData.put("scan_type", scanType);
        postData.put("vehicle_type", vehicleType);
        postData.put("resident_mobile", residentMobile);
        postData.put("resident_name", residentName);
        // Both branches put approvalState as given, so the server receives exactly the state the
        // button chose, APPROVED_ON_CALL or DISAPPROVED_ON_CALL.
        if (approvalState.equals("APPROVED_ON_CALL")){
            postData.put("approval_state", "APPROVED_ON_CALL");
        } else postData.put("approval_state", approvalState);
        AsyncHttpPost asyncTask = new AsyncHttpPost(postData);
        asyncTask.delegate = this;
        asyncTask.execute(add_car_url);
        // The message carries the approval state, visit details and photo data, with 0 and
        // blankImage as the last two arguments.
        SendWhatsappMessage whatsappMessage = new SendWhatsappMessage();
        whatsappMessage.sendMessageToResident(
                this, "full_verification", approvalState, residentMobile,
                scanLocation, guestType, guestMobile, vehicleNumber, visitId, guestReference, vmsBrand, vehicleType, picBase64, photoId, 0, blankImage);
    }
    /**
     * Returns false, so the ensure-exit click opens the barcode scanner and never takes the
     * direct-link branch.
     */
    boolean isVisitLinkedToQr(){
        boolean isLinked = false;
        return isLinked;
    }
    /**
     * Only the pin reaches GuestChallengeOTP, under the extra key "otp"; useSmsOTP is not
     * forwarded. finish() removes this screen, so going back from the OTP screen does not return
     * here.
     */
    void openOtpScreen(boolean useSmsOTP, String pin){
        Intent saveData = new Intent(ResidentResponseOnCall.this, GuestChallengeOTP.class);
        saveData.putExtra("otp", pin);
        startActivity(saveData);
        finish();

    }
    /**
     * Tagged otp_verify, which processFinish has no branch for, so the SMS reply is dropped and
     * nothing on screen waits for it.
     */
    void sendOtpSms(String visitorMobile, String otp){
        HashMap<String, String> postData = new HashMap<String, String>();
        String add_car_url = "https://gatewise.example/" + "services/karyakarta/unknown_visitor/sms";
        postData.put("visitor_mobile", visitorMobile);
        postData.put("message", otp);
        pendingRequestTag = "otp_verify";
        AsyncHttpPost asyncTask = new AsyncHttpPost(postData);
        asyncTask.delegate = this;
        asyncTask.execute(add_car_url);
    }
    /**
     * Shares the visit with the resident on WhatsApp, attaching the image when it can. Any failure
     * falls back to opening a text-only api.whatsapp.com link.
     */
    @Override
    public void getBitmap(Bitmap bitmap) {
        //////----Whatsapp Part ----///////// ///

        String formatedNumber = whatsappPhone.replace("+", "").replace(" ", "");
        Intent smsIntent = new Intent("Intent.ACTION_VIEW");

        try {
            if (bitmap != null) {
                // Saving the image to MediaStore is what gives WhatsApp a URI it can read. If no
                // URI comes back, the text-only link below is used.
                sharedImageUri = getImageUri(ResidentResponseOnCall.this, bitmap);

                if (sharedImageUri != null) {
                    smsIntent.putExtra(Intent.EXTRA_STREAM, sharedImageUri);
                    smsIntent.setType("image/jpg");
                    smsIntent.putExtra("jid", formatedNumber + "@s.whatsapp.net");
                    smsIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    // The action and target package are set last, overriding the constructor's
                    // action string, so the intent goes straight to WhatsApp as an image share.
                    smsIntent.setAction(Intent.ACTION_SEND);
                    smsIntent.setPackage("com.whatsapp");
                    startActivity(smsIntent);
                } else {
                    // The text is URL-encoded so spaces and line breaks survive as query
                    // parameters. The link is opened only if some activity resolves it, which
                    // avoids an ActivityNotFoundException.
                    String toNumber = "https://api.whatsapp.com/send?phone=" + whatsappPhone + "&text=" + URLEncoder.encode(shareText, "UTF-8");
                    whatsappIntent.setPackage("com.whatsapp");
                    whatsappIntent.setData(Uri.parse(toNumber));
                    if (whatsappIntent.resolveActivity(packageManager) == null) {
                        // WhatsApp is not available; nothing to open
                    } else startActivity(whatsappIntent);
                }

            } else {
                // Without a bitmap, the same text-only link is used as in the branch above.
                String toNumber = "https://api.whatsapp.com/send?phone=" + whatsappPhone + "&text=" + URLEncoder.encode(shareText, "UTF-8");
                whatsappIntent.setPackage("com.whatsapp");
                whatsappIntent.setData(Uri.parse(toNumber));
                if (whatsappIntent.resolveActivity(packageManager) == null) {
                    // WhatsApp is not available; nothing to open
                } else startActivity(whatsappIntent);

            }
        } catch (Exception e) {

            // Runs if the image share or link building threw. It tries the text link once more,
            // and a second failure is swallowed so the callback never crashes the activity.
            try {
                String toNumber = "https://api.whatsapp.com/send?phone=" + whatsappPhone + "&text=" + URLEncoder.encode(shareText, "UTF-8");
                whatsappIntent.setPackage("com.whatsapp");
                whatsappIntent.setData(Uri.parse(toNumber));
                if (whatsappIntent.resolveActivity(packageManager) != null) {
                    startActivity(whatsappIntent);
                }
            } catch (Exception ignored) {

            }

        }
    }
    /**
     * Writes the bitmap into the device image store under the title "Title" and parses the
     * returned path as a URI.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Below API 23, permissions are granted at install time, so true is returned without asking.
     * From API 23 on, the runtime grant state of CALL_PHONE decides.
     */
    public boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else  return false;
        }
        else return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the barcode scan, is handled. Any other result closes this screen.
        // A scan with a different result code leaves the screen open.
        if (requestCode == 1) {
            // -2222 is the result code for a scanned QR code
            if (resultCode == -2222) {
                String qrResult = data.getStringExtra("qr_code");
                // Only codes containing "unknown_v" are linked to the visit. Any other scanned
                // code is ignored, and the guard can scan again.
                if (qrResult.contains("unknown_v")) {
                    linkVisitToQr(qrResult, visitId);
                }
            }
        } else finish();
    }
    /**
     * Leaving requires one of the on-screen actions, so every visit is answered before the screen
     * closes.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resident_response_on_call);
        blankImage = (ImageView) findViewById(R.id.blank_image);
        residentSqlStore = new ResidentSQLStore(ResidentResponseOnCall.this);
        // The resident is found by the address name stored in preferences. The getters below
        // assume a record comes back.
        residentRecord = residentSqlStore.getDetailByNameAddress(readsAddressName());
        residentMobile = residentRecord.getMobile();
        residentName = residentRecord.getName();
        residentEmail = residentRecord.getEmail();
        residentAddress = residentRecord.getAddress();
        societyId = readsSelectedSocietyId();
        vehicleType = readsVehicleType();
        guestType = readsGuestType();
        picBase64 = readsPicBase64();
        guestReference = readsGuestReference();
        guestMobile =readsGuestMobile();
        accessGrantedCard = (CardView) findViewById(R.id.access_granted_card);
        residentDetailsCard = (CardView) findViewById(R.id.card_resident_details);
        ensureExitLayout = (CardView) findViewById(R.id.layout_ensure_exit);
        okLayout = (CardView) findViewById(R.id.layout_ok);
        // The ENABLED preference decides whether the ensure-exit card appears at all. When it is
        // unset, readEnsureExit returns a space and the card stays hidden.
        if (readEnsureExit().equals("ENABLED")){
            ensureExitLayout.setVisibility(View.VISIBLE);
        } else ensureExitLayout.setVisibility(View.GONE);
        ensureExitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With isVisitLinkedToQr returning false, the scanner path is taken. Its result
                // comes back through onActivityResult with request code 1.
                if (isVisitLinkedToQr()) {
                    linkVisitToQr(visitId, visitId);
                } else {
                    Intent intent = new Intent(ResidentResponseOnCall.this, BarCodeGeneric.class);
                    startActivityForResult(intent,1);

                }

            }
        });
        okLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A failure while reading the photo id is ignored, and photoId keeps "NA".
        try {
            photoId = readsVMSPhotoId();

        } catch (Exception ignored) {

        }
        // Only non-walk visits load a vehicle number. The guest mobile is read again right after
        // regardless of vehicle type.
        if (vehicleType.equals("walk")){
            guestMobile = readsGuestMobile();
        } else vehicleNumber = readsVehicleNumber();
        guestMobile = readsGuestMobile() ;
        scanType = readScanType();
        scanLocation = readsLocationOfScan();
        try {
            vmsBrand = readsBrand();
        } catch (Exception e) {
            vmsBrand = "NA";
        }
        ImageView yesLayout = (ImageView) findViewById(R.id.image_yes);
        // Approval opens the barrier only for visitors on a vehicle, then posts the approved
        // entry.
        yesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!vehicleType.equals("walk")){
                    SendCommandToRelay sendCommandToRelay = new SendCommandToRelay();
                    sendCommandToRelay.OpenBarrier(ResidentResponseOnCall.this, "open");
                }
                  submitVisitorEntry("APPROVED_ON_CALL");
                  // With ensure exit enabled, the screen stays open on the access-granted card, so
                  // the guard can scan the exit QR or press OK. Without it, the screen closes
                  // right away.
                  if (readEnsureExit().equals("ENABLED")){
                      accessGrantedCard.setVisibility(View.VISIBLE);
                      residentDetailsCard.setVisibility(View.GONE);
                      // Delivery visits return RESULT_OK with result "delivery" to the caller.
                      // Other guest types overwrite the address and name session values with
                      // "Unauthorised".
                      if (guestType.equals("delivery")){
                          Intent delivery = new Intent();
                          delivery.putExtra("result", "delivery");
                          setResult(RESULT_OK,delivery);
                      } else {
                          writeAddressInSession("Unauthorised");
                          writeNameInSession("Unauthorised");
                      }
                  } else
                { if (guestType.equals("delivery")){
                    Intent delivery = new Intent();
                    delivery.putExtra("result", "delivery");
                    setResult(RESULT_OK,delivery);
                } else {
                    writeAddressInSession("Unauthorised");
                    writeNameInSession("Unauthorised");
                }
                    finish();
                }


            }
        });
        otpLayout = (LinearLayout) findViewById(R.id.layout_otp);
        otpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh code is drawn on every click, so repeated clicks send different codes.
                String otp = String.valueOf(generatePin());
                useSmsOtp = (readsSMSViaPelnonix().equals("ENABLED"));
                // The SMS is sent only to walk-in guests, with +91 prefixed: a stored "9876543210"
                // becomes "+919876543210". Every guest type still goes to the OTP screen with the
                // same code.
                if (vehicleType.equals("walk")){
                    String message = otp + " is your entry code. " + "\n \nThis premise is secured by www.gatewise.example";
                    sendOtpSms("+91"+guestMobile, message);
                }
                openOtpScreen(useSmsOtp, otp);
            }
        });

        recallLayout = (LinearLayout) findViewById(R.id.recall_layout);
        recallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the resident again, using the mobile number loaded from the resident
                // record.
                callResident(residentMobile);
            }
        });
        ImageView noLayout = (ImageView) findViewById(R.id.image_no);
        noLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                   // The rejection is posted and the screen closes at once, with no barrier
                   // command and no result set.
                   submitVisitorEntry("DISAPPROVED_ON_CALL");
                   finish();
            }
        });
    }
    /**
     * Acts only when the tag is link_to_qr. It then dismisses the dialog opened in linkVisitToQr,
     * sets the delivery result if needed and closes. Any other tag leaves the reply unused.
     */
    @Override
    public void processFinish(String output) {
      if(pendingRequestTag.equals("link_to_qr")){
            progress.dismiss();
            Toast.makeText(ResidentResponseOnCall.this, "Linking Done", Toast.LENGTH_SHORT).show();
            if (guestType.equals("delivery")){
                Intent delivery = new Intent();
                delivery.putExtra("result", "delivery");
                setResult(RESULT_OK,delivery);
            }
            finish();
      }


    }
    // Reads sessions
    public String readEnsureExit(){
        // Every read helper follows this pattern: it uses a preference file and key with the same
        // name and returns a single space when the key is absent, never null.
        String ensureExit = " ";
        SharedPreferences getData = getSharedPreferences("ensure_exit", Context.MODE_PRIVATE);
        if (getData.getString("ensure_exit", null) != null)
            ensureExit = getData.getString("ensure_exit", " ");
        else ensureExit = " ";
        return ensureExit;
    }
    public String readScanType(){
        // The scan type is sent as scan_type in the visitor entry post.
        String ensureExit = " ";
        SharedPreferences getData = getSharedPreferences("scan_type", Context.MODE_PRIVATE);
        if (getData.getString("scan_type", null) != null)
            ensureExit = getData.getString("scan_type", " ");
        else ensureExit = " ";
        return ensureExit;
    }
    public String readsAddressInSession(){
        String address = " ";
        // This reads the same file and key that writeAddressInSession sets to "Unauthorised" after
        // an approval.
        SharedPreferences getData = getSharedPreferences("address_session", Context.MODE_PRIVATE);
        if (getData.getString("address_session", null) != null)
            address = getData.getString("address_session", " ");
        else address = " ";
        return address;
    }
    public String readsAddressName(){
        String address = " ";
        // Its result is the lookup key for the resident record in onCreate.
        SharedPreferences getData = getSharedPreferences("address_name", Context.MODE_PRIVATE);
        if (getData.getString("address_name", null) != null)
            address = getData.getString("address_name", " ");
        else address = " ";
        return address;
    }
    public String readsAutoWhitelist(){
        String address = " ";
        SharedPreferences getData = getSharedPreferences("auto_whitelist", Context.MODE_PRIVATE);
        if (getData.getString("auto_whitelist", null) != null)
            address = getData.getString("auto_whitelist", " ");
        else address = " ";
        return address;
    }
    public String readsBrand(){
        String address = " ";
        // A space returned here still replaces the "NA" default. Only an exception keeps "NA".
        SharedPreferences getData = getSharedPreferences("vms_brand", Context.MODE_PRIVATE);
        if (getData.getString("vms_brand", null) != null)
            address = getData.getString("vms_brand", " ");
        else address = " ";
        return address;
    }
    public String readsGuestMobile(){
        String address = " ";
        SharedPreferences getData = getSharedPreferences("vms_guest_mobile", Context.MODE_PRIVATE);
        if (getData.getString("vms_guest_mobile", null) != null)
            address = getData.getString("vms_guest_mobile", " ");
        else address = " ";
        return address;
    }
    public String readsGuestReference(){
        String address = " ";
        // Passed to the WhatsApp message as the guest reference.
        SharedPreferences getData = getSharedPreferences("vms_guest_reference", Context.MODE_PRIVATE);
        if (getData.getString("vms_guest_reference", null) != null)
            address = getData.getString("vms_guest_reference", " ");
        else address = " ";
        return address;
    }
    public String readsGuestType(){
        String address = " ";
        SharedPreferences getData = getSharedPreferences("vms_guest_type", Context.MODE_PRIVATE);
        if (getData.getString("vms_guest_type", null) != null)
            address = getData.getString("vms_guest_type", " ");
        else address = " ";
        return address;
    }
    public String readsLocationOfScan(){
        String address = " ";
        SharedPreferences getData = getSharedPreferences("location_of_scan", Context.MODE_PRIVATE);
        if (getData.getString("location_of_scan", null) != null)
            address = getData.getString("location_of_scan", " ");
        else address = " ";
        return address;
    }
    public String readsNameInSession(){
        String address = " ";
        // This reads the same file and key that writeNameInSession sets to "Unauthorised".
        SharedPreferences getData = getSharedPreferences("name_session", Context.MODE_PRIVATE);
        if (getData.getString("name_session", null) != null)
            address = getData.getString("name_session", " ");
        else address = " ";
        return address;
    }
    public String readsPicBase64(){
        String address = " ";
        // Holds the visitor picture as base64 text, which is passed to the WhatsApp message rather
        // than posted to the server.
        SharedPreferences getData = getSharedPreferences("vms_pic_base_64", Context.MODE_PRIVATE);
        if (getData.getString("vms_pic_base_64", null) != null)
            address = getData.getString("vms_pic_base_64", " ");
        else address = " ";
        return address;
    }
    public String readsSMSViaPelnonix(){
        String address = " ";
        // Only the exact value ENABLED turns useSmsOtp on.
        SharedPreferences getData = getSharedPreferences("sms_via_pelnonix", Context.MODE_PRIVATE);
        if (getData.getString("sms_via_pelnonix", null) != null)
            address = getData.getString("sms_via_pelnonix", " ");
        else address = " ";
        return address;
    }
    public String readsSelectedSocietyId(){
        String address = " ";
        // Posted as society_id with each visitor entry.
        SharedPreferences getData = getSharedPreferences("selected_society_id", Context.MODE_PRIVATE);
        if (getData.getString("selected_society_id", null) != null)
            address = getData.getString("selected_society_id", " ");
        else address = " ";
        return address;
    }
    public String readsSelectedSocietyName(){
        String address = " ";
        SharedPreferences getData = getSharedPreferences("selected_society_name", Context.MODE_PRIVATE);
        if (getData.getString("selected_society_name", null) != null)
            address = getData.getString("selected_society_name", " ");
        else address = " ";
        return address;
    }
    public String readsVMSPhotoId(){
        String address = " ";
        SharedPreferences getData = getSharedPreferences("vms_photo_id", Context.MODE_PRIVATE);
        if (getData.getString("vms_photo_id", null) != null)
            address = getData.getString("vms_photo_id", " ");
        else address = " ";
        return address;
    }
    public String readsVMSVisitId(){
        String address = " ";
        // A missing visit id is posted as a single space.
        SharedPreferences getData = getSharedPreferences("vms_visit_id", Context.MODE_PRIVATE);
        if (getData.getString("vms_visit_id", null) != null)
            address = getData.getString("vms_visit_id", " ");
        else address = " ";
        return address;
    }
    public String readsVehicleNumber(){
        String address = " ";
        SharedPreferences getData = getSharedPreferences("vms_vehicle_no", Context.MODE_PRIVATE);
        if (getData.getString("vms_vehicle_no", null) != null)
            address = getData.getString("vms_vehicle_no", " ");
        else address = " ";
        return address;
    }
    public String readsVehicleType(){
        String address = " ";
        // The walk value read here decides whether the barrier opens, whether a vehicle number is
        // read, and whether the OTP goes out by SMS.
        SharedPreferences getData = getSharedPreferences("vms_vehicle_type", Context.MODE_PRIVATE);
        if (getData.getString("vms_vehicle_type", null) != null)
            address = getData.getString("vms_vehicle_type", " ");
        else address = " ";
        return address;
    }
    /**
     * Every write helper stores into the same file and key its matching read helper uses. apply()
     * returns at once and writes to disk in the background.
     */
    public void writeAddressInSession(String address) {
        SharedPreferences address_session = getSharedPreferences("address_session", Context.MODE_PRIVATE);
        SharedPreferences.Editor mySession =  address_session.edit();
        mySession.putString("address_session", address);
        mySession.apply();
    }
    public void writeBrand(String address) {
        SharedPreferences address_session = getSharedPreferences("vms_brand", Context.MODE_PRIVATE);
        SharedPreferences.Editor mySession =  address_session.edit();
        mySession.putString("vms_brand", address);
        mySession.apply();
    }
    public void writeGuestMobile(String address) {
        SharedPreferences address_session = getSharedPreferences("vms_guest_mobile", Context.MODE_PRIVATE);
        SharedPreferences.Editor mySession =  address_session.edit();
        mySession.putString("vms_guest_mobile", address);
        mySession.apply();
    }
    public void writeGuestReference(String address) {
        SharedPreferences address_session = getSharedPreferences("vms_guest_reference", Context.MODE_PRIVATE);
        SharedPreferences.Editor mySession =  address_session.edit();
        mySession.putString("vms_guest_reference", address);
        mySession.apply();
    }
    public void writeGuestType(String address) {
        SharedPreferences address_session = getSharedPreferences("vms_guest_type", Context.MODE_PRIVATE);
        SharedPreferences.Editor mySession =  address_session.edit();
        mySession.putString("vms_guest_type", address);
        mySession.apply();
    }
    public void writeNameInSession(String address) {
        SharedPreferences address_session = getSharedPreferences("name_session", Context.MODE_PRIVATE);
        SharedPreferences.Editor mySession =  address_session.edit();
        mySession.putString("name_session", address);
        mySession.apply();
    }
    public void writePicBase64(String address) {
        SharedPreferences address_session = getSharedPreferences("vms_pic_base_64", Context.MODE_PRIVATE);
        SharedPreferences.Editor mySession =  address_session.edit();
        mySession.putString("vms_pic_base_64", address);
        mySession.apply();
    }
    public void writeVMSPhotoId(String address) {
        SharedPreferences address_session = getSharedPreferences("vms_photo_id", Context.MODE_PRIVATE);
        SharedPreferences.Editor mySession =  address_session.edit();
        mySession.putString("vms_photo_id", address);
        mySession.apply();
    }
    public void writeVMSVisitId(String address) {
        SharedPreferences address_session = getSharedPreferences("vms_visit_id", Context.MODE_PRIVATE);
        SharedPreferences.Editor mySession =  address_session.edit();
        mySession.putString("vms_visit_id", address);
        mySession.apply();
    }
    public void writeVehicleNumber(String address) {
        SharedPreferences address_session = getSharedPreferences("vms_vehicle_no", Context.MODE_PRIVATE);
        SharedPreferences.Editor mySession =  address_session.edit();
        mySession.putString("vms_vehicle_no", address);
        mySession.apply();
    }
    public void writeVehicleType(String address) {
        SharedPreferences address_session = getSharedPreferences("vms_vehicle_type", Context.MODE_PRIVATE);
        SharedPreferences.Editor mySession =  address_session.edit();
        mySession.putString("vms_vehicle_type", address);
        mySession.apply();
    }
    /**
     * Unlike the string writers, this one stores an int and uses commit(), which writes
     * synchronously and reports success or failure as a boolean.
     */
    public void writecountofCall(int counter) {
        SharedPreferences callcounter = getSharedPreferences("call_count", Context.MODE_PRIVATE);
        SharedPreferences.Editor mySession =  callcounter.edit();
        mySession.putInt("call_count", counter);
        mySession.commit();
    }

}
