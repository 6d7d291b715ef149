/*
 * Sends a visitor alert to a push service and waits up to 30 seconds for the resident's answer,
 * falling back to the phone-call screen. onCreate registers a receiver for
 * "NotiServiceToActivityAction"; when the "web_intercom" preference is "ENABLED" it loads the
 * resident and posts the visit details through AsyncHttpPost, and otherwise it opens VMSPlaceCall
 * at once. A non-null response in processFinish starts the countdown. The receiver writes visitId
 * and authStatus into fields, and each timer tick compares them with the saved visit id to choose
 * the success, failure or call screen. Guest details come from single-key SharedPreferences files,
 * the same ones the write methods below update.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pelnonix.society.societyserviceprovider.AsyncHttpPost;
import com.pelnonix.society.societyserviceprovider.AsyncResponse;
import com.pelnonix.society.societyserviceprovider.R;
import com.pelnonix.society.societyserviceprovider.ResidentSQLStore;
import com.pelnonix.society.societyserviceprovider.ResidentSociety;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class VMSPlaceWebIntercom extends AppCompatActivity implements AsyncResponse
{
    ResidentSQLStore residentStore;
    ResidentSociety resident=null;
    private NotificationServiceToActivity serviceReceiver;
    private SpotsDialog progress;  /* used to show a progress bar asynchronously */
    /**
     * Taken from the launching intent's "address_name" extra; it may be null if the extra is
     * absent.
     */
    String addressName=null;
    /**
     * Created only in invokeTimer, so it stays null when no successful response arrives.
     */
    CountDownTimer timer;

    RelativeLayout cardIntercom=null;
    RelativeLayout callInProgress=null;

    /**
     * These three defaults hold until the receiver parses a broadcast; the timer reads visitId and
     * authStatus on every tick.
     */
    String serviceResponse="NA";
    String authStatus="no";
    String visitId="NA";

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Finishes this screen after starting VMSPlaceCall, so Back does not return to the intercom
     * wait.
     */
    void openCallScreen()
    {
        Intent i=new Intent(VMSPlaceWebIntercom.this,VMSPlaceCall.class);
        startActivity(i);
        finish();
    }


    /**
     * Registered with RECEIVER_NOT_EXPORTED, so only broadcasts sent from this app reach it.
     */
    void registerNotificationReceiver()
    {
        serviceReceiver=new VMSPlaceWebIntercom.NotificationServiceToActivity();
        IntentFilter intentFilter=new IntentFilter("NotiServiceToActivityAction");
        registerReceiver(serviceReceiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
    }


    /**
     * Builds the form fields from saved preferences and the loaded resident, then posts them; the
     * answer arrives in processFinish.
     */
    void sendVisitorAlert()
    {
        String baseString="https://visitor-service.example/";
        String requestURL= baseString+"services/send_push/visitor/alerts"; //This is the request URL
        HashMap<String,String> requestParams=new HashMap<>();

        requestParams.put("visit_id",readsVMSVisitId());

        // Any saved value other than "NA" is sent unchanged; an unset key reads as a single space,
        // which is sent as is.
        if(readsVehicleNumber()!=null&&!readsVehicleNumber().equals("NA"))
        {
            requestParams.put("vehicle_registration_number",readsVehicleNumber());
        }
        else
        {
            requestParams.put("vehicle_registration_number","NA");
        }

        String brand=readsBrand();
        String guestType="";
        // An unset brand reads as " ", so the guest type goes alone; a brand "B" with guest type
        // "Delivery" gives "Delivery [B]".
        if(brand.equals("NA")||brand.equals("")||brand.equals(" ")||brand.isEmpty())
        {
            guestType=readsGuestType();
        }
        else
        {
            guestType=readsGuestType()+" ["+readsBrand()+"]";
        }
        requestParams.put("guest_type",guestType);

        String guestMobile=readsGuestMobile();

        // An empty string or "NA" becomes "NA"; an unset key reads as " " and is sent as a single
        // space.
        if(guestMobile.equals("NA")||guestMobile.isEmpty())
        {
            guestMobile="NA";
        }

        requestParams.put("guest_mobile_number",guestMobile);

        String societyId=readsSelectedSocietyId();

        requestParams.put("society_id",societyId);

        String scanLocation=readsLocationOfScan();

        requestParams.put("scan_location",scanLocation);

        // Dereferences resident, which onCreate loads just before calling this method.
        requestParams.put("email",resident.getEmail());
        requestParams.put("address",resident.getAddress());
        requestParams.put("ts",resident.getTimestamp());

        requestParams.put("fcm_id_sender",""+readsfcmid());
        requestParams.put("vehicle_type",readsVehicleType());
        requestParams.put("resident_mobile",resident.getMobile());
        requestParams.put("resident_name",resident.getName());
        requestParams.put("guest_reference",readsGuestReference());
        requestParams.put("pic_base64",readsPicBase64());

        // pic_url is added only when a photo id is saved and not "NA", and the stored base64 is at
        // most 10 characters; an unset base64 reads as " " (length 1), so a saved photo id then
        // adds the URL.
        if(readsVMSPhotoId()!=null&&!readsVMSPhotoId().equals("NA")&&readsPicBase64().length()<=10)
        {
            String img_url="https://visitor-photos.example/folder/"+readsVMSPhotoId()+".jpg";

            requestParams.put("pic_url",img_url);
        }

        // Non-cancelable, so the guard waits until processFinish dismisses it.
        progress=new SpotsDialog(this,R.style.BallsDialog);
        progress.show();
        progress.setMessage("Authenticating....");
        progress.setCancelable(false);

        // The delegate is set before execute, so the result reaches processFinish on this
        // activity.
        AsyncHttpPost asyncHttpPost=new AsyncHttpPost(requestParams);
        asyncHttpPost.delegate=this;
        asyncHttpPost.execute(requestURL);

    }


    /***
     * Counts down while waiting for the resident's answer.
     * When a broadcast carrying the current visit id has arrived,
     * its authorisation status is taken into action.
     *
     */
    public void invokeTimer()
    {
        final TextView timerText = (TextView) findViewById(R.id.timer);
        // 30000 ms with 1000 ms ticks; each tick shows whole seconds left, for example 29500 ms
        // shows "29".
        timer=new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(final long millisUntilFinished) {
                cardIntercom.setVisibility(View.VISIBLE);
                timerText.setText(millisUntilFinished / 1000 + "");

                /*Check if authorisation is received from ServiceToActivity */
                if(visitId.contains(readsVMSVisitId()))
                {
                    // Cancelling stops later ticks and onFinish, so only one route is taken for an
                    // answer.
                    timer.cancel();
                    cardIntercom.setVisibility(View.GONE);

                    // "may_be" opens the call screen, "yes" records approval and opens the success
                    // screen, and any other status, including the default "no", records denial.
                    if(authStatus.equals("may_be"))
                    {
                        timer.cancel();
                        openCallScreen();
                    }
                    else if(authStatus.equals("yes"))
                    {
                        writeVMSAuthorisationType("WEB_INTERCOM_APPROVED");
                        Intent i=new Intent(VMSPlaceWebIntercom.this,VMSSuccessScreen.class);
                        startActivity(i);
                        finish();
                    }
                    else
                    {
                        writeVMSAuthorisationType("WEB_INTERCOM_DENIED");
                        Intent i=new Intent(VMSPlaceWebIntercom.this,VMSFailureScreen.class);
                        startActivity(i);
                        finish();
                    }
                }

            }

            // Reached only when no broadcast with a matching visit id arrived within 30 seconds.
            @Override
            public void onFinish() {
                openCallScreen();
            }


        }.start();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vmsplace_web_intercom);

        // Registered before the request is sent, so a reply broadcast that arrives during the
        // request is still stored.
        registerNotificationReceiver();

        addressName=getIntent().getStringExtra("address_name");

        cardIntercom=findViewById(R.id.card_intercom);
        callInProgress=findViewById(R.id.call_in_progress);

        this.residentStore=new ResidentSQLStore(this);

        try {
            VMSPlaceWebIntercom.hideKeyboard(this);
        }
        catch (Exception ex){

        }

        // An unset preference reads as " ", which is not "ENABLED", so the call screen opens
        // directly.
        if(readsWebIntercom().equals("ENABLED"))
        {
            //In parallel send the notification
            callInProgress.setVisibility(View.VISIBLE);
            cardIntercom.setVisibility(View.GONE);

            // Must run before sendVisitorAlert, which reads the resident's email, address,
            // timestamp, mobile and name.
            resident=this.residentStore.getDetailByNameAddress(addressName);

            sendVisitorAlert();

        }
        else
        {
            //Directly invoke call screen
            openCallScreen();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancelling the timer keeps its ticks or onFinish from opening screens after this activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(timer!=null)
            timer.cancel();
    }

    /**
     * When a broadcast is received, the visit id and the
     * authorisation status it carries are stored; the timer
     * matches them against the current visit.
     *
     */
    public class NotificationServiceToActivity extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle data = intent.getExtras();
            // The extra holds a JSON string that is expected to contain "visit_id" and "status".
            serviceResponse=data.getString("ServiceToActivityKey");

            try
            {
                // getString throws when a key is missing; visitId is assigned first, so a payload
                // with "visit_id" but no "status" updates the id while authStatus keeps its old
                // value.
                JSONObject jsonObject=new JSONObject(serviceResponse);
                visitId=jsonObject.getString("visit_id");
                authStatus=jsonObject.getString("status");
            }

            catch (Exception ex)
            {

            }
        }
    }


    /**
     * When the async request completes, appropriate
     * visibility controls are driven here
     *
     * @param result the result - ideally json response on success.
     *               A NULL response indicates a failure.
     */
    @Override
    public void processFinish(String result)
    {
        progress.dismiss();

        // A non-null result swaps the progress layout for the intercom card and starts the
        // 30-second wait; null falls back to the call screen.
        if(result!=null)
        {
            callInProgress.setVisibility(View.GONE);
            cardIntercom.setVisibility(View.VISIBLE);
            invokeTimer();
        }
        else
        {
            //Open a screen with callbutton
          openCallScreen();
        }
    }


    /**
     * Each reader uses a preferences file and key with the same name and returns a single space
     * when the key was never written.
     */
    public String readsVMSVisitId()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("vms_visit_id",MODE_PRIVATE);
        if(sharedPreferences.getString("vms_visit_id",null)!=null)
            return sharedPreferences.getString("vms_visit_id"," ");
        else
            return " ";
    }

    public String readsVehicleNumber()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("vms_vehicle_no",MODE_PRIVATE);
        if(sharedPreferences.getString("vms_vehicle_no",null)!=null)
            return sharedPreferences.getString("vms_vehicle_no"," ");
        else
            return " ";
    }

    public String readsLocationOfScan()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("location_of_scan",MODE_PRIVATE);
        if(sharedPreferences.getString("location_of_scan",null)!=null)
            return sharedPreferences.getString("location_of_scan"," ");
        else
            return " ";
    }

    public String readsGuestReference()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("vms_guest_reference",MODE_PRIVATE);
        if(sharedPreferences.getString("vms_guest_reference",null)!=null)
            return sharedPreferences.getString("vms_guest_reference"," ");
        else
            return " ";
    }

    public String readsPicBase64()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("vms_pic_base_64",MODE_PRIVATE);
        if(sharedPreferences.getString("vms_pic_base_64",null)!=null)
            return sharedPreferences.getString("vms_pic_base_64"," ");
        else
            return " ";
    }

    public String readsVehicleType()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("vms_vehicle_type",MODE_PRIVATE);
        if(sharedPreferences.getString("vms_vehicle_type",null)!=null)
            return sharedPreferences.getString("vms_vehicle_type"," ");
        else
            return " ";
    }

    public String readsGuestType()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("vms_guest_type",MODE_PRIVATE);
        if(sharedPreferences.getString("vms_guest_type",null)!=null)
            return sharedPreferences.getString("vms_guest_type"," ");
        else
            return " ";
    }

    public String readsBrand()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("vms_brand",MODE_PRIVATE);
        if(sharedPreferences.getString("vms_brand",null)!=null)
            return sharedPreferences.getString("vms_brand"," ");
        else
            return " ";
    }

    public String readsGuestMobile()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("vms_guest_mobile",MODE_PRIVATE);
        if(sharedPreferences.getString("vms_guest_mobile",null)!=null)
            return sharedPreferences.getString("vms_guest_mobile"," ");
        else
            return " ";
    }

    public String readsWebIntercom()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("web_intercom",MODE_PRIVATE);

        // Returns the stored value only when the key exists; any value other than "ENABLED",
        // including the " " fallback, makes onCreate go straight to the call screen.
        String result=sharedPreferences.getString("web_intercom",null);

        if(result!=null)
            return sharedPreferences.getString("web_intercom"," ");
        else
            return " ";
    }


    public String readsVMSPhotoId()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("vms_photo_id",MODE_PRIVATE);
        if(sharedPreferences.getString("vms_photo_id",null)!=null)
            return sharedPreferences.getString("vms_photo_id"," ");
        else
            return " ";
    }


    /* Argument writers*/
    public void writeVehicleNumber(String vehicleNumber)
    {
        // Each writer stores one value under a key in the file of the same name; apply() writes to
        // disk in the background, but later reads in this process see the new value immediately.
        SharedPreferences vehicleNo=getSharedPreferences("vms_vehicle_no",MODE_PRIVATE);
        SharedPreferences.Editor editor=vehicleNo.edit();
        editor.putString("vms_vehicle_no",vehicleNumber);
        editor.apply();
    }

    public void writeGuestType(String type)
    {
        SharedPreferences prefs=getSharedPreferences("vms_guest_type",MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putString("vms_guest_type",type);
        editor.apply();
    }

    public void writeGuestReference(String reference)
    {
        SharedPreferences prefs=getSharedPreferences("vms_guest_reference",MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putString("vms_guest_reference",reference);
        editor.apply();
    }

    public void writeGuestMobile(String mobile)
    {
        SharedPreferences prefs=getSharedPreferences("vms_guest_mobile",MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putString("vms_guest_mobile",mobile);
        editor.apply();
    }

    public void writePicBase64(String picBase64)
    {
        SharedPreferences prefs=getSharedPreferences("vms_pic_base_64",MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putString("vms_pic_base_64",picBase64);
        editor.apply();
    }

    public void writeVehicleType(String vehicleType)
    {
        SharedPreferences prefs=getSharedPreferences("vms_vehicle_type",MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putString("vms_vehicle_type",vehicleType);
        editor.apply();
    }

    public void writeBrand(String brand)
    {
        SharedPreferences prefs=getSharedPreferences("vms_brand",MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putString("vms_brand",brand);
        editor.apply();
    }

    public void writeVMSVisitId(String visitId)
    {
        SharedPreferences visitid=getSharedPreferences("vms_visit_id",MODE_PRIVATE);
        SharedPreferences.Editor editor=visitid.edit();
        editor.putString("vms_visit_id",visitId);
        editor.apply();
    }


    public void writeVMSPhotoId(String photo_id)
    {
        SharedPreferences type=getSharedPreferences("vms_photo_id",MODE_PRIVATE);
        SharedPreferences.Editor editor=type.edit();
        editor.putString("vms_photo_id",photo_id);
        editor.apply();
    }

    public void writeVMSAuthorisationType(String authType)
    {
        // Called by the timer with "WEB_INTERCOM_APPROVED" or "WEB_INTERCOM_DENIED" before it
        // opens the success or failure screen.
        SharedPreferences type=getSharedPreferences("vms_auth_type",MODE_PRIVATE);
        SharedPreferences.Editor editor=type.edit();
        editor.putString("vms_auth_type",authType);
        editor.apply();
    }

    public String readsfcmid()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("sp_fcmID",MODE_PRIVATE);
        // Unlike the other readers, this checks the preferences object rather than the key; a
        // missing key still yields " " through the getString default.
        if(sharedPreferences!=null)
        {
            return sharedPreferences.getString("sp_fcmID"," ");
        }
        else
            return " ";
    }

    public String readsSelectedSocietyId()
    {
        SharedPreferences sharedPreferences=getSharedPreferences("selected_society_id",MODE_PRIVATE);
        if(sharedPreferences.getString("selected_society_id",null)!=null)
            return sharedPreferences.getString("selected_society_id"," ");
        else
            return " ";
    }

    public String readScanType()
    {
        // Same single-key pattern, returning " " when "scan_type" was never written.
        SharedPreferences sharedPreferences=getSharedPreferences("scan_type",MODE_PRIVATE);
        if(sharedPreferences.getString("scan_type",null)!=null)
            return sharedPreferences.getString("scan_type"," ");
        else
            return " ";
    }

}
