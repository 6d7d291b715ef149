/*
 * Runs the guard's resident lookup for a visitor who has already been scanned at the gate. The
 * guard picks a resident from a local store by typed name or address, optionally narrowed to one
 * tower, and the guest_type from the starting intent decides what happens next. Private guests get
 * a push alert and a thirty-second wait for the resident's answer, residents in a cab are let in
 * and logged, and vendors and deliveries are checked against the address's whitelist or logged as
 * pre-approved. Each AsyncHttpPost request started here is answered in processFinish, which reads
 * the shared m_fetch_vendor_state field to tell which request replied, while the broadcast
 * receiver and the countdown timer share m_tempID and m_gate_open_status.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnonix.society.societyserviceprovider.VisitorManagement.ResidentResponseOnCall;
import com.pelnonix.society.societyserviceprovider.customphonedialer.DialerActivityJava;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResidentSearchQuick extends AppCompatActivity
        implements AsyncResponse, AsyncBitmapResponse {

    ArrayList<Object> listOfEmails;
    /**
     * Base64 picture from the intent's "pic_base64" extra. Messages use it whenever no controller
     * picture has been stored, and it is also forwarded to the alert and to the response screen.
     */
    String m_pic_base64 = null;
    FloatingActionButton m_fab_close = null;
    FloatingActionButton m_fab_open = null;
    ImageView blank = null;
    /**
     * Spinner for the controller capture request only; each of the two OkHttp callbacks dismisses
     * it before routing continues.
     */
    SpotsDialog progress1;
    private VendorAdapter mAdapter;
    private RecyclerView recyclerView;
    CardView m_card_vendor;
    TextView m_purpose_title;
    /**
     * guest_type from the intent, read once at start. Only the access-granted card uses it, to
     * keep the screen open for a delivery.
     */
    String m_purpose = "NA";
    /**
     * The intent's "photo_uuid_this" value, "NA" until it is read. It is sent as the capture
     * photo_uuid, forms the alert's pic_url and goes to the next screens as "photo_uuid".
     */
    String m_picture_resident = "NA";
    /**
     * The intent's "reference" extra, passed unchanged to the alert, the messages and the next
     * screens.
     */
    String reference = null;

    /**
     * Raw visit id, taken from the intent or a random UUID. The timer looks for it inside the id
     * the broadcast reports, and QR linking and entry logs use it.
     */
    String m_visit_id = null;
    private NotificationServiceToActivity serviceReceiver;
    /**
     * Stays null until a delivery is approved once, either by a returned "result" extra or by the
     * access-granted card. After that, a delivery selection is logged under a fresh visit id and
     * messaged as approved by another resident.
     */
    String demo_starred_society = null;
    /**
     * Starts as a one-entry placeholder for the drop-down; each lookup through getItemsFromDb
     * replaces the array.
     */
    String[] m_people = {"Please search..."};

    ArrayAdapter<String> m_adapter_people;
    CardView m_card_done = null;
    CardView m_card_search = null;
    CheckBox m_cb_alpha = null;
    CustomAutoCompleteView m_acview;
    /**
     * Created in SetupSearchResidentView. The tower buttons write its m_tower_name, so it has to
     * exist by the time any of them is clicked.
     */
    CustomAutoCompleteTextChangedListener m_customListener = null;

    RelativeLayout framelayout_callicon;
    /**
     * Countdown started by invokeTimer after a successful alert; onTick cancels it once the
     * matching broadcast answer arrives.
     */
    CountDownTimer t_intercom;
    String m_customer_mobile;
    String m_customer_name;
    String m_customer_email;
    String m_customer_address;
    /**
     * Empty until a tower button is clicked, then holds that button's label, including the "  ALL
     * " label.
     */
    String m_selected_tower_name = "";
    /**
     * Gate decision taken from the broadcast JSON "status". sendVisitorAlert resets it to "no",
     * and the timer acts on "yes", on "may_be" or on anything else.
     */
    String m_gate_open_status = "no";

    boolean m_call_placed_local = false;
    /**
     * Registered at most once, by the first placeCall that has permission, and removed in
     * onDestroy.
     */
    PhoneCallListener phoneListener = null;
    CardView m_card_yes = null;
    CardView m_card_no = null;
    CardView m_card_no_ensure_exit;
    CardView m_card_access_denied;
    CardView m_card_access_granted;
    CardView m_card_no_entry = null;
    /**
     * During routing it holds the intent's "profile_exists" flag, where "yes" means a pre-approved
     * vendor; later it holds the name of a tapped vendor row.
     */
    String m_vendor_name = "NA";
    CardView m_card_more_address_to_deliver = null;

    /**
     * Local resident store used by both drop-down lookups and by the selection lookup.
     */
    ResidentSQLStore dataSource;
    /**
     * Resident chosen from the drop-down, null until the first selection. Alerts, logs, messages
     * and the details card all read it.
     */
    ResidentSociety r = null;

    /**
     * Tells processFinish which request a reply belongs to. "notification", "link_to_qr" and
     * "read_status" replies get handled, while "log_at_server" and "log_resident_in_cab" replies
     * are skipped. Each request method sets it just before starting its request.
     */
    String m_fetch_vendor_state = "";
    CardView m_card_resident;
    TextView m_name;
    TextView m_address;
    /**
     * Number dialled by the call button: the landline when the resident prefers "Landline",
     * otherwise the mobile.
     */
    String m_number_call = null;

    List<VendorData> vendorlist = new ArrayList<>();
    /**
     * Visit id last reported by the broadcast receiver. It is reset to "NA" before each alert so
     * that an older reply cannot match the new visit.
     */
    String m_tempID = "NA";

    private SpotsDialog progress;

    /**
     * Raw payload of the last broadcast, either "call_accepted" or a JSON text.
     */
    String m_timeOutStatus = "NA";
    /**
     * Visit id used in messages and handed to the success screen. After sendVisitorAlert runs, it
     * carries the "visitid[" prefix.
     */
    String m_visit_id_temp = null;
    /**
     * Re-read from the intent's "brand" extra by most flows. sendVisitorAlert appends it to the
     * guest type when it holds text.
     */
    String m_brand_name = null;
    /**
     * Visitor's mobile from "guest_mobile_number", re-read from the intent by each flow before
     * use.
     */
    String m_guest_mobile = "NA";
    /**
     * Read from the same "photo_uuid_this" extra as m_picture_resident and passed as the photo id
     * in every message.
     */
    String m_photo_uuid = null;
    // picture returned by the CCTV controller, preferred over the intent's base64 picture
    String m_cctv_picture = null;
    String m_vehicle_registration = "NOT_ON_VEHICLE";


    /**
     * Reads the intent before wiring the views, because the search, call and routing handlers
     * depend on the visit fields. SetupTowerButtons runs before SetupSearchResidentView creates
     * m_customListener; the tower click handlers still work because no click can arrive before
     * onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resident_search_quick);

        // The receiver fills m_timeOutStatus, m_tempID and m_gate_open_status, which the countdown
        // in invokeTimer polls.
        registerNotificationReceiver();

        readIntentExtras();
        blank = (ImageView) findViewById(R.id.blank_image);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        m_card_more_address_to_deliver = (CardView) findViewById(R.id.card_more_address_to_deliver);
        m_card_yes = (CardView) findViewById(R.id.card_intercom);
        m_card_access_denied = (CardView) findViewById(R.id.access_denied_card);
        m_card_access_granted = (CardView) findViewById(R.id.access_granted_card);
        m_card_no = (CardView) findViewById(R.id.dlayout_ok);
        m_card_no_entry = (CardView) findViewById(R.id.layout_ok);
        m_card_no_ensure_exit = (CardView) findViewById(R.id.layout_ensure_exit);
        m_card_resident = (CardView) findViewById(R.id.card_resident_details);
        m_card_vendor = (CardView) findViewById(R.id.card_vendor_details);
        m_name = (TextView) findViewById(R.id.resident_name);
        m_purpose_title = (TextView) findViewById(R.id.preferences);
        m_address = (TextView) findViewById(R.id.resident_address);
        framelayout_callicon = (RelativeLayout) findViewById(R.id.call_layout);

        LinearLayout intercom = (LinearLayout) findViewById(R.id.intercom_layout);
        TextView inter = (TextView) findViewById(R.id.intercom);
        inter.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        intercom.setOnClickListener(new ResidentSearchQuickIntercomClick(this));
        m_acview = (CustomAutoCompleteView) findViewById(R.id.myautocomplete);
        m_cb_alpha = (CheckBox) findViewById(R.id.checkbox_alphanumeric);
        m_card_done = (CardView) findViewById(R.id.done);
        m_card_search = (CardView) findViewById(R.id.add_card);
        m_fab_close = (FloatingActionButton) findViewById(R.id.fab_close);
        m_fab_open = (FloatingActionButton) findViewById(R.id.fab_open);

        // Must exist before SetupSearchResidentView, because its item-click handler looks the
        // selected resident up here.
        dataSource = new ResidentSQLStore(this);

        SetupTowerButtons();

        SetupFabs();
        SetupSearchResidentView();
        SetupVendorList();
        SetupCallFab();

        // The ensure-exit card starts visible; processFinish hides it only after a QR link
        // succeeds.
        m_card_no_ensure_exit.setVisibility(View.VISIBLE);
        m_card_no_ensure_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Request code 1 is shared with the dialer and response screens. onActivityResult
                // tells a scan apart by result code -2222 and its "qr_code" extra.
                Intent barcode_intent = new Intent(ResidentSearchQuick.this, BarCodeGeneric.class);

                // Resets the stored attempt count so that the next call sequence starts from zero.
                writecountofCall(0); // write count to persistent memory
                startActivityForResult(barcode_intent, 1);

            }
        });

        m_card_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { // Access Denied due to automatic scan
                // onBackPressed only resets the count and finishes. The denial message is still
                // built afterwards from the intent and the selected resident.
                onBackPressed();
                String action = "INTERCOM_DENIED";
                constructWhatsAppMessage(action);
            }

        });
        m_card_no_entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { // Access Granted due to automatic scan
                // For a delivery the screen stays open so that more addresses can be served.
                // demo_starred_society becomes non-null, so the next selected delivery address is
                // logged under a fresh id and messaged as approved by another resident.
                if (m_purpose.equals("delivery")) {

                    m_card_access_granted.setVisibility(View.GONE);
                    m_card_more_address_to_deliver.setVisibility(View.VISIBLE);
                    demo_starred_society = "not_null";
                } else {

                    onBackPressed();
                }
                String action = "INTERCOM_APPROVED";
                constructWhatsAppMessage(action);

            }

        });
        m_card_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves first, then records "Unauthorised" as both the session address and the
                // session name in shared preferences.
                onBackPressed();
                writeAddressInSession("Unauthorised");
                writeNameInSession("Unauthorised");
            }

        });
        m_card_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clears the search box, focuses it and asks for the soft keyboard so the guard
                // can type a new query.
                m_acview.replaceText("");
                m_acview.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(m_acview, InputMethodManager.SHOW_IMPLICIT);
            }

        });
    }

    @Override
    protected void onDestroy() {
        // Only a listener registered by placeCall needs removing; LISTEN_NONE stops further
        // call-state callbacks to it.
        if (phoneListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Sends "close" through the relay helper that both buttons share.
     */
    private void closeBarrier(SendCommandToRelay m, View v) {

        m.OpenBarrier(this, "close");

    }

    /**
     * Sends "open" through the same relay helper.
     */
    private void openBarrier(SendCommandToRelay m, View v) {

        m.OpenBarrier(this, "open");

    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Below API 23 defaultApp stays null, so the check fails and placeCall always uses the in-app
     * dialer screen on those versions.
     */
    private boolean isDefault() {

        TelecomManager telcomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);

        String defaultApp = null;
        if (Build.VERSION.SDK_INT >= 23) {

            defaultApp = telcomManager.getDefaultDialerPackage();
        }
        String packName = this.getPackageName();
        if (packName.equals(defaultApp)) {

            return true;
        } else {

            return false;
        }


    }

    /**
     * Asks the picture helper to capture images for the selected resident's email and photo id.
     * Any exception it throws is swallowed so that routing continues; only the non-synchronous
     * camera path calls this.
     */
    final void sendSecurityEmailUpdate() {


        try {
            SendPictureViaController m_send = new SendPictureViaController();
            m_send.takePictures(this, m_customer_email, m_picture_resident);

        } catch (Exception e) {

        }
    }

    /**
     * Listens for the action "NotiServiceToActivityAction"; RECEIVER_NOT_EXPORTED keeps broadcasts
     * from other apps out.
     */
    void registerNotificationReceiver() {

        serviceReceiver = new NotificationServiceToActivity();
        IntentFilter filter = new IntentFilter("NotiServiceToActivityAction");
        registerReceiver(serviceReceiver, filter,
                Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Tracks whether a call went off-hook, so that the idle state which follows the call can be
     * told apart from the idle state reported when listening starts. It only logs and clears
     * flags.
     */
    private class PhoneCallListener extends PhoneStateListener {

        private boolean isPhoneCalling = false;
        String LOG_TAG = "LOGGING 123";

        @Override

        public void onCallStateChanged(int state, String incomingNumber) {

            if (TelephonyManager.CALL_STATE_RINGING == state) {
                // phone ringing
                Log.i(LOG_TAG, "RINGING, number: " + incomingNumber);
            }

            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                // active
                Log.i(LOG_TAG, "OFFHOOK");
                // Marks that a call is active, so the next IDLE counts as the end of that call.
                isPhoneCalling = true;
            }

            if (TelephonyManager.CALL_STATE_IDLE == state) {
                // run when class initial and phone call ended, need detect flag
                // from CALL_STATE_OFFHOOK
                Log.i(LOG_TAG, "IDLE");
                // The first IDLE arrives right after registration, before any call has been made;
                // this flag skips it.
                if (isPhoneCalling) {

                    Log.i(LOG_TAG, "restart app");

                    isPhoneCalling = false;

                    if (m_call_placed_local) {
                        m_call_placed_local = false;
                    }
                }

            }
        }
    }


    /**
     * Every exit through back clears the attempt count, so the next visitor starts with two fresh
     * tries.
     */
    @Override
    public void onBackPressed() {

        writecountofCall(0); // reset call count to 0
        super.onBackPressed();
    }

    /**
     * With request 1, result -2222 links a scanned code, a "result" extra marks a delivery
     * approved, and anything else stops unless "call_status" is present. Request 8003 also needs
     * "call_status", and any other request code finishes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {

            if (resultCode == -2222) {

                String qr_code = data.getStringExtra("qr_code");
                // Only codes containing "unknown_v" are linked to this visit; other scanned codes
                // are dropped.
                if (qr_code.contains("unknown_v")) {

                    linkVisitToQr(qr_code, m_visit_id);
                }
                return;
            }

            if (data != null && data.getStringExtra("result") != null) {

                // Any non-null "result" counts as approval, and the resident card is replaced by
                // the more-addresses card.
                demo_starred_society = data.getStringExtra("result");
                m_card_more_address_to_deliver.setVisibility(View.VISIBLE);
                m_card_resident.setVisibility(View.GONE);
                return;
            }

            if (data == null || data.getStringExtra("call_status") == null) {

                return;
            }
        } else {

            // Only request codes 1 and 8003 keep this screen open.
            if (requestCode != 8003) {

                finish();
                return;
            }

            if (data == null || data.getStringExtra("call_status") == null) {

                return;
            }
        }

        // Reached only when a "call_status" extra came back.
        Toast.makeText(this, "I am here", Toast.LENGTH_SHORT).show();
    }

    /**
     * One relay helper serves both buttons, each sending its own command.
     */
    void SetupFabs(){

        SendCommandToRelay m = new SendCommandToRelay();
        m_fab_close.setOnClickListener(v -> closeBarrier(m, v));
        m_fab_open.setOnClickListener(v -> openBarrier(m, v));

    }
    //  ***** here starts autocomplete *****

    void SetupSearchResidentView(){
        // readsAlphanumericStatus returns " " when nothing was saved, so the search box starts
        // numeric unless "yes" was stored.
        String value = readsAlphanumericStatus();
        if (value.equals("yes")) {

            m_cb_alpha.setChecked(true);
            m_acview.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {

            m_cb_alpha.setChecked(false);
            m_acview.setInputType(InputType.TYPE_CLASS_NUMBER);
        }


        // Focus and the soft keyboard are requested so the guard can type straight away.
        m_acview.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(m_acview, InputMethodManager.SHOW_IMPLICIT);

        //set the listener so it will run the thread
        m_customListener = new CustomAutoCompleteTextChangedListener(this, m_selected_tower_name);
        // The listener was built with m_selected_tower_name, which is still "" here. Searches
        // therefore start unfiltered until a tower button changes m_tower_name.
        m_acview.addTextChangedListener(m_customListener);

        //set our adapter
        m_adapter_people = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, m_people);
        // The adapter starts out wrapping the placeholder array.
        m_acview.setAdapter(m_adapter_people);


        // Selecting a resident drives the whole visit. The handler fills the customer fields, then
        // either waits for a controller snapshot or routes at once by the intent's guest_type.
        m_acview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String selection = (String) parent.getItemAtPosition(position);

                // The lookup key is the exact drop-down text, which getItemsFromDb builds from
                // each resident's _name_address.
                r = dataSource.getDetailByNameAddress(selection);

                // A resident whose preference is "Landline" is called on the landline; any other
                // value falls back to the mobile.
                if (r.getCommPref().equals("Landline")) {

                    m_number_call = r.getLandline();
                } else {

                    m_number_call = r.getMobile();
                }


                m_customer_mobile = r.getMobile();
                m_customer_name = r.getName();
                m_customer_address = r.getAddress();
                // Address and name are also saved in shared preferences for the session.
                writeAddressInSession(m_customer_address);
                writeNameInSession(m_customer_name);

                m_customer_email = r.getEmail();
                listOfEmails = new ArrayList<Object>();
                listOfEmails.add(m_customer_email);

                // Synchronous camera mode also needs a stored controller address that is not "NA"
                // and has at least five characters. Otherwise the toast path below runs instead.
                if (readsModeCameraSynchronous().equals("ENABLED")) {

                    SharedPreferences prefs;

                    prefs = getSharedPreferences("CCTV", Context.MODE_PRIVATE);
                    String device_ip_address = prefs.getString("ipaddress", null);

                    if (null != device_ip_address && !device_ip_address.equals("NA") && device_ip_address.length() >= 5) {

                        // ask the local CCTV controller for a snapshot before continuing
                        String url_capture = "http://" + device_ip_address + ":5000/capture";
                        // The capture request goes to port 5000 of the stored address. It carries
                        // the resident email list, the scan type "unknown_guest" and the visitor
                        // photo id.
                        MediaType json_type = MediaType.parse("application/json");
                        OkHttpClient client = new OkHttpClient();
                        JSONObject capture_json = new JSONObject();
                        try {
                            capture_json.put("email", listOfEmails.toString());
                            capture_json.put("scan_type", "unknown_guest");
                            capture_json.put("photo_uuid", m_picture_resident);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        RequestBody body = RequestBody.create(json_type, capture_json.toString());
                        Request request = new Request.Builder().url(url_capture).post(body)
                                .header("Accept", "application/json")
                                .header("Content-Type", "application/json")
                                .build();

                        // The spinner cannot be cancelled, so the guard waits until one of the two
                        // callbacks dismisses it.
                        progress1 = new SpotsDialog(ResidentSearchQuick.this, R.style.BallsDialog);
                        progress1.show();
                        progress1.setMessage("Authenticating....");
                        progress1.setCancelable(false);

                        // OkHttp calls back on a worker thread, so each callback posts its routing
                        // to the main looper before touching any view.
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException failure) {

                                // On failure no snapshot is stored. Routing continues with
                                // whatever m_cctv_picture already held, so messages fall back to
                                // m_pic_base64 when it is null.
                                progress1.dismiss();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Log.w("failure Response", String.valueOf(failure.getMessage()));
                                        hideKeyboard(ResidentSearchQuick.this);
                                        Intent i = getIntent();
                                        // Each routing copy re-reads the visit details from the
                                        // starting intent instead of relying on fields set
                                        // earlier.
                                        String purpose = i.getStringExtra("guest_type");
                                        m_brand_name = i.getStringExtra("brand");
                                        String m_vehicle_type = i.getStringExtra("vehicle_type");
                                        String scan_location = i.getStringExtra("scan_location");
                                        String vehicle_registration_number = null;
                                        // A walking visitor has no vehicle, so "NOT_ON_VEHICLE" is
                                        // used as the registration.
                                        if (m_vehicle_type.equals("walk")) {

                                            m_guest_mobile = i.getStringExtra("guest_mobile_number");
                                            vehicle_registration_number = "NOT_ON_VEHICLE";
                                        } else {
                                            try{
                                                m_guest_mobile = i.getStringExtra("guest_mobile_number");
                                            } catch (Exception e1){
                                            }
                                            vehicle_registration_number = i.getStringExtra("vehicle_registration_number");

                                        }


                                        // Private guests get the push alert when web intercom is
                                        // "ENABLED"; otherwise the resident card is shown so the
                                        // guard can phone.
                                        if (purpose.equals("private")) {


                                            if (readsWebIntercom().equals("ENABLED")) {
                                                try {
                                                    hideKeyboard(ResidentSearchQuick.this);
                                                } catch (Exception e1){

                                                }
                                                sendVisitorAlert(m_visit_id, m_guest_mobile,
                                                        vehicle_registration_number, purpose, scan_location);
                                            } else {
                                                m_card_yes.setVisibility(View.GONE);
                                                m_card_more_address_to_deliver.setVisibility(View.GONE);
                                                showResidentDetails(r);
                                            }
                                        } else if (purpose.equals("resident_in_cab")) {
                                            // A resident in a cab is let through and logged, and
                                            // logResidentInCab then closes this screen.
                                            SendCommandToRelay m_cmd = new SendCommandToRelay();
                                            m_cmd.OpenBarrier(ResidentSearchQuick.this, "open");
                                            logResidentInCab();
                                        } else {

                                            try {
                                                m_brand_name = i.getStringExtra("brand");
                                                m_vendor_name = i.getStringExtra("profile_exists");
                                            } catch (Exception e1) {
                                                m_vendor_name = "NA";
                                            }

                                            // profile_exists "yes" marks a pre-approved vendor, so
                                            // the entry is logged at once and the more-addresses
                                            // card is offered.
                                            if (m_vendor_name != null && m_vendor_name.equals("yes")) {

                                                m_card_more_address_to_deliver.setVisibility(View.VISIBLE);
                                                logVendorEntry(m_brand_name);
                                            } else {

                                                if (purpose.equals("delivery")) {

                                                    // A delivery that was already approved for an
                                                    // earlier address on this visit is logged and
                                                    // messaged as approved by another resident, with no
                                                    // new check.
                                                    if (demo_starred_society != null) {

                                                        m_card_more_address_to_deliver.setVisibility(View.VISIBLE);
                                                        logVendorEntry(m_brand_name);

                                                        SendWhatsappMessage m_whatsapp = new SendWhatsappMessage();
                                                        String action = "APPROVED_BY_ANOTHER_RESIDENT";

                                                        // The controller snapshot is preferred; the intent
                                                        // picture is used when none has arrived.
                                                        if (m_cctv_picture != null) {
                                                            m_whatsapp.sendMessageToResident(
                                                                    ResidentSearchQuick.this,
                                                                    "quick_search",
                                                                    action,
                                                                    r.getMobile(),
                                                                    scan_location,
                                                                    purpose,
                                                                    m_guest_mobile,
                                                                    vehicle_registration_number,
                                                                    m_visit_id_temp,
                                                                    reference,
                                                                    m_brand_name,
                                                                    m_vehicle_type,
                                                                    m_cctv_picture,
                                                                    m_photo_uuid,
                                                                    0,
                                                                    blank);
                                                        } else {
                                                            m_whatsapp.sendMessageToResident(
                                                                    ResidentSearchQuick.this,
                                                                    "quick_search",
                                                                    action,
                                                                    r.getMobile(),
                                                                    scan_location,
                                                                    purpose,
                                                                    m_guest_mobile,
                                                                    vehicle_registration_number,
                                                                    m_visit_id_temp,
                                                                    reference,
                                                                    m_brand_name,
                                                                    m_vehicle_type,
                                                                    m_pic_base64,
                                                                    m_photo_uuid,
                                                                    0,
                                                                    blank);
                                                        }
                                                    } else {

                                                        // An "Unlisted_Vendor" brand skips the whitelist and
                                                        // goes to the resident card for a call. Named brands
                                                        // are checked against the address's whitelist.
                                                        if (!m_brand_name.equals("Unlisted_Vendor")) {
                                                            m_card_more_address_to_deliver.setVisibility(View.GONE);
                                                            checkVendorWhitelist(r);
                                                        } else {

                                                            m_card_yes.setVisibility(View.GONE);
                                                            m_card_more_address_to_deliver.setVisibility(View.GONE);
                                                            showResidentDetails(r);
                                                        }
                                                    }
                                                } else {
                                                    // Guest types other than private, resident_in_cab
                                                    // and delivery go straight to the whitelist check.
                                                    m_card_more_address_to_deliver.setVisibility(View.GONE);
                                                    checkVendorWhitelist(r);
                                                }
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                // The spinner is dismissed first; the routing below matches the
                                // failure path apart from the cab branch.
                                progress1.dismiss();
                                try {
                                    // The reply is read as JSON whose "data" string is the
                                    // picture. If parsing fails, m_cctv_picture keeps its earlier
                                    // value and routing still runs.
                                    JSONObject response_json = new JSONObject(response.body().string());
                                    m_cctv_picture = response_json.getString("data");
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        hideKeyboard(ResidentSearchQuick.this);
                                        Intent i = getIntent();
                                        String purpose = i.getStringExtra("guest_type");
                                        m_brand_name = i.getStringExtra("brand");
                                        String m_vehicle_type = i.getStringExtra("vehicle_type");
                                        String scan_location = i.getStringExtra("scan_location");
                                        String vehicle_registration_number = null;
                                        if (m_vehicle_type.equals("walk")) {

                                            m_guest_mobile = i.getStringExtra("guest_mobile_number");
                                            vehicle_registration_number = "NOT_ON_VEHICLE";
                                        } else {
                                            try{
                                                m_guest_mobile = i.getStringExtra("guest_mobile_number");
                                            } catch (Exception e1){
                                            }
                                            vehicle_registration_number = i.getStringExtra("vehicle_registration_number");

                                        }


                                        // Same private-guest choice as the failure path: push
                                        // alert with web intercom, resident card without it.
                                        if (purpose.equals("private")) {


                                            if (readsWebIntercom().equals("ENABLED")) {
                                                try {
                                                    hideKeyboard(ResidentSearchQuick.this);
                                                } catch (Exception e1){

                                                }
                                                sendVisitorAlert(m_visit_id, m_guest_mobile,
                                                        vehicle_registration_number, purpose, scan_location);
                                            } else {
                                                m_card_yes.setVisibility(View.GONE);
                                                m_card_more_address_to_deliver.setVisibility(View.GONE);
                                                showResidentDetails(r);
                                            }
                                        } else if (purpose.equals("resident_in_cab")) {
                                            // Here logResidentInCab alone sends the open command
                                            // before logging.
                                            logResidentInCab();
                                        } else {

                                            try {
                                                m_brand_name = i.getStringExtra("brand");
                                                m_vendor_name = i.getStringExtra("profile_exists");
                                            } catch (Exception e1) {
                                                m_vendor_name = "NA";
                                            }

                                            // Pre-approved vendor profiles are logged directly, as
                                            // in the failure path.
                                            if (m_vendor_name != null && m_vendor_name.equals("yes")) {

                                                m_card_more_address_to_deliver.setVisibility(View.VISIBLE);
                                                logVendorEntry(m_brand_name);
                                            } else {

                                                // Delivery handling matches the failure path; a
                                                // snapshot stored above is picked up by the picture
                                                // check below.
                                                if (purpose.equals("delivery")) {

                                                    if (demo_starred_society != null) {

                                                        m_card_more_address_to_deliver.setVisibility(View.VISIBLE);
                                                        logVendorEntry(m_brand_name);

                                                        SendWhatsappMessage m_whatsapp = new SendWhatsappMessage();
                                                        String action = "APPROVED_BY_ANOTHER_RESIDENT";

                                                        // A snapshot from the reply above makes this branch
                                                        // send the controller picture.
                                                        if (m_cctv_picture != null) {
                                                            m_whatsapp.sendMessageToResident(
                                                                    ResidentSearchQuick.this,
                                                                    "quick_search",
                                                                    action,
                                                                    r.getMobile(),
                                                                    scan_location,
                                                                    purpose,
                                                                    m_guest_mobile,
                                                                    vehicle_registration_number,
                                                                    m_visit_id_temp,
                                                                    reference,
                                                                    m_brand_name,
                                                                    m_vehicle_type,
                                                                    m_cctv_picture,
                                                                    m_photo_uuid,
                                                                    0,
                                                                    blank);
                                                        } else {
                                                            m_whatsapp.sendMessageToResident(
                                                                    ResidentSearchQuick.this,
                                                                    "quick_search",
                                                                    action,
                                                                    r.getMobile(),
                                                                    scan_location,
                                                                    purpose,
                                                                    m_guest_mobile,
                                                                    vehicle_registration_number,
                                                                    m_visit_id_temp,
                                                                    reference,
                                                                    m_brand_name,
                                                                    m_vehicle_type,
                                                                    m_pic_base64,
                                                                    m_photo_uuid,
                                                                    0,
                                                                    blank);
                                                        }
                                                    } else {

                                                        // The brand check is the same as in the failure
                                                        // path.
                                                        if (!m_brand_name.equals("Unlisted_Vendor")) {
                                                            m_card_more_address_to_deliver.setVisibility(View.GONE);
                                                            checkVendorWhitelist(r);
                                                        } else {

                                                            m_card_yes.setVisibility(View.GONE);
                                                            m_card_more_address_to_deliver.setVisibility(View.GONE);
                                                            showResidentDetails(r);
                                                        }
                                                    }
                                                } else {
                                                    m_card_more_address_to_deliver.setVisibility(View.GONE);
                                                    checkVendorWhitelist(r);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    } else {

                        // Synchronous mode with no usable controller address: the guard sees a
                        // toast, and routing proceeds with the intent picture only.
                        Toast.makeText(ResidentSearchQuick.this, "Not sending a CCTV pic", Toast.LENGTH_SHORT).show();
                        hideKeyboard(ResidentSearchQuick.this);
                        Intent i = getIntent();
                        String purpose = i.getStringExtra("guest_type");
                        m_brand_name = i.getStringExtra("brand");
                        String m_vehicle_type = i.getStringExtra("vehicle_type");
                        String scan_location = i.getStringExtra("scan_location");
                        String vehicle_registration_number = null;
                        if (m_vehicle_type.equals("walk")) {

                            m_guest_mobile = i.getStringExtra("guest_mobile_number");
                            vehicle_registration_number = "NOT_ON_VEHICLE";
                        } else {
                            try{
                                m_guest_mobile = i.getStringExtra("guest_mobile_number");
                            } catch (Exception e){
                            }
                            vehicle_registration_number = i.getStringExtra("vehicle_registration_number");

                        }


                        // Same private-guest choice as the other routing copies.
                        if (purpose.equals("private")) {


                            if (readsWebIntercom().equals("ENABLED")) {
                                try {
                                    hideKeyboard(ResidentSearchQuick.this);
                                } catch (Exception e){

                                }
                                sendVisitorAlert(m_visit_id, m_guest_mobile,
                                        vehicle_registration_number, purpose, scan_location);
                            } else {
                                m_card_yes.setVisibility(View.GONE);
                                m_card_more_address_to_deliver.setVisibility(View.GONE);
                                showResidentDetails(r);
                            }
                        } else if (purpose.equals("resident_in_cab")) {
                            logResidentInCab();
                        } else {

                            try {
                                m_brand_name = i.getStringExtra("brand");
                                m_vendor_name = i.getStringExtra("profile_exists");
                            } catch (Exception e) {
                                m_vendor_name = "NA";
                            }

                            // A "yes" profile flag logs the vendor as pre-approved.
                            if (m_vendor_name!=null && m_vendor_name.equals("yes")) {

                                m_card_more_address_to_deliver.setVisibility(View.VISIBLE);
                                logVendorEntry(m_brand_name);
                            } else {

                                // Deliveries follow the same approved or whitelist split as the
                                // other copies.
                                if (purpose.equals("delivery")) {

                                    if (demo_starred_society != null) {

                                        m_card_more_address_to_deliver.setVisibility(View.VISIBLE);
                                        logVendorEntry(m_brand_name);

                                        SendWhatsappMessage m_whatsapp = new SendWhatsappMessage();
                                        String action = "APPROVED_BY_ANOTHER_RESIDENT";

                                        // This branch passes m_pic_base64 without checking for a
                                        // controller picture.
                                        m_whatsapp.sendMessageToResident(
                                                ResidentSearchQuick.this,
                                                "quick_search",
                                                action,
                                                r.getMobile(),
                                                scan_location,
                                                purpose,
                                                m_guest_mobile,
                                                vehicle_registration_number,
                                                m_visit_id_temp,
                                                reference,
                                                m_brand_name,
                                                m_vehicle_type,
                                                m_pic_base64,
                                                m_photo_uuid,
                                                0,
                                                blank);
                                    } else {

                                        // Putting the constant first also sends a missing brand to
                                        // the whitelist check instead of throwing.
                                        if (!"Unlisted_Vendor".equals(m_brand_name)) {
                                            m_card_more_address_to_deliver.setVisibility(View.GONE);
                                            checkVendorWhitelist(r);
                                        } else {

                                            m_card_yes.setVisibility(View.GONE);
                                            m_card_more_address_to_deliver.setVisibility(View.GONE);
                                            showResidentDetails(r);
                                        }
                                    }
                                } else {
                                    m_card_more_address_to_deliver.setVisibility(View.GONE);
                                    checkVendorWhitelist(r);
                                }
                            }
                        }
                    }
                } else {

                    // Without synchronous mode, the picture request goes through the helper and
                    // routing continues without waiting for it.
                    sendSecurityEmailUpdate();

                    hideKeyboard(ResidentSearchQuick.this);
                    Intent i = getIntent();
                    String purpose = i.getStringExtra("guest_type");
                    m_brand_name = i.getStringExtra("brand");
                    String m_vehicle_type = i.getStringExtra("vehicle_type");
                    String scan_location = i.getStringExtra("scan_location");
                    String vehicle_registration_number = null;
                    if (m_vehicle_type.equals("walk")) {

                        m_guest_mobile = i.getStringExtra("guest_mobile_number");
                        vehicle_registration_number = "NOT_ON_VEHICLE";
                    } else {
                        try{
                            m_guest_mobile = i.getStringExtra("guest_mobile_number");
                        }catch (Exception e){
                        }
                        vehicle_registration_number = i.getStringExtra("vehicle_registration_number");

                    }


                    // Private guests are handled as in the synchronous paths.
                    if (purpose.equals("private")) {


                        if (readsWebIntercom().equals("ENABLED")) {
                            try {
                                hideKeyboard(ResidentSearchQuick.this);
                            } catch (Exception e){

                            }
                            sendVisitorAlert(m_visit_id, m_guest_mobile,
                                    vehicle_registration_number, purpose, scan_location);
                        } else {
                            m_card_yes.setVisibility(View.GONE);
                            m_card_more_address_to_deliver.setVisibility(View.GONE);
                            showResidentDetails(r);
                        }
                    } else if (purpose.equals("resident_in_cab")) {
                        logResidentInCab();
                    } else {

                        try {
                            m_brand_name = i.getStringExtra("brand");
                            m_vendor_name = i.getStringExtra("profile_exists");
                        } catch (Exception e) {
                            m_vendor_name = "NA";
                        }

                        // Pre-approved vendor profiles are logged at once.
                        if (m_vendor_name != null && m_vendor_name.equals("yes")) {

                            m_card_more_address_to_deliver.setVisibility(View.VISIBLE);

                            logVendorEntry(m_brand_name);
                        } else {

                            if (purpose.equals("delivery")) {

                                if (demo_starred_society != null) {

                                    m_card_more_address_to_deliver.setVisibility(View.VISIBLE);
                                    logVendorEntry(m_brand_name);

                                    SendWhatsappMessage m_whatsapp = new SendWhatsappMessage();
                                    String action = "APPROVED_BY_ANOTHER_RESIDENT";
                                    // Any controller picture already stored is preferred over the
                                    // intent picture.
                                    if (m_cctv_picture != null) {
                                        m_whatsapp.sendMessageToResident(
                                                ResidentSearchQuick.this,
                                                "quick_search",
                                                action,
                                                r.getMobile(),
                                                scan_location,
                                                purpose,
                                                m_guest_mobile,
                                                vehicle_registration_number,
                                                m_visit_id_temp,
                                                reference,
                                                m_brand_name,
                                                m_vehicle_type,
                                                m_cctv_picture,
                                                m_photo_uuid,
                                                0,
                                                blank);

                                    } else {
                                        m_whatsapp.sendMessageToResident(
                                                ResidentSearchQuick.this,
                                                "quick_search",
                                                action,
                                                r.getMobile(),
                                                scan_location,
                                                purpose,
                                                m_guest_mobile,
                                                vehicle_registration_number,
                                                m_visit_id_temp,
                                                reference,
                                                m_brand_name,
                                                m_vehicle_type,
                                                m_pic_base64,
                                                m_photo_uuid,
                                                0,
                                                blank);

                                    }
                                } else {

                                    // The "Unlisted_Vendor" brand goes to a phone call, and any
                                    // other brand to the whitelist.
                                    if (!m_brand_name.equals("Unlisted_Vendor")) {
                                        m_card_more_address_to_deliver.setVisibility(View.GONE);
                                        checkVendorWhitelist(r);
                                    } else {

                                        m_card_yes.setVisibility(View.GONE);
                                        m_card_more_address_to_deliver.setVisibility(View.GONE);
                                        showResidentDetails(r);
                                    }
                                }
                            } else {
                                // Remaining guest types go to the whitelist check.
                                m_card_more_address_to_deliver.setVisibility(View.GONE);
                                checkVendorWhitelist(r);
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Brings the resident card forward, fills in name and address, and refreshes the number to
     * call and the customer fields from the given resident. The preference line reads, for
     * example, "prefer calls on Landline ***".
     */
    void showResidentDetails(ResidentSociety resident_in) {

        m_card_vendor.setVisibility(View.GONE);
        m_card_resident.setVisibility(View.VISIBLE);
        m_name.setText(resident_in.getName());
        m_address.setText(resident_in.getAddress());

        m_purpose_title.setText("prefer calls on " + resident_in.getCommPref() + " ***");

        // Same number choice as the selection handler, so the call button dials whatever number
        // this card stands for.
        if (resident_in.getCommPref().equals("Landline")) {
            m_number_call = resident_in.getLandline();

        } else {
            m_number_call = resident_in.getMobile();
        }

        m_customer_mobile = resident_in.getMobile();
        m_customer_name = resident_in.getName();
        m_customer_address = resident_in.getAddress();
        m_customer_email = resident_in.getEmail();
        listOfEmails = new ArrayList<Object>();
        listOfEmails.add(m_customer_email);
    }

    /**
     * Handles the in-app broadcast that carries the intercom answer under the extra
     * "ServiceToActivityKey".
     */
    public class NotificationServiceToActivity extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            Bundle b = arg1.getExtras();

            m_timeOutStatus = b.getString("ServiceToActivityKey");

            // "call_accepted" means the resident took the call; the response screen opens only on
            // the first such broadcast.
            if (m_timeOutStatus.equals("call_accepted")){

                if (!curr_state) {
                    curr_state = true;
                    openResidentResponse();
                }

            } else {
                // Any other payload is parsed as JSON with "visit_id" and "status", which the
                // timer polls. A parse failure stops at that point and is ignored.
                try {
                    JSONObject json = new JSONObject(m_timeOutStatus);
                    m_tempID = json.getString("visit_id");
                    m_gate_open_status = json.getString("status");
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Builds the drop-down entries for a search term: one _name_address string per match, in the
     * order readBy returns them. No match gives an empty array, and the result also replaces
     * m_people.
     */
    public String[] getItemsFromDb(String searchTerm) {

        List<ResidentSociety> people_loaded = dataSource.readBy(searchTerm);
        m_people = new String[people_loaded.size()];
        int i = 0;
        for (ResidentSociety p : people_loaded) {
            m_people[i] = p._name_address;
            i = i + 1;
        }
        return m_people;
    }

    /**
     * Same as getItemsFromDb but narrowed to one tower through readByTowerFilter.
     */
    public String[] getItemsFromDbWithTowerFilter(String searchTerm, String towername) {

        List<ResidentSociety> people_loaded = dataSource.readByTowerFilter(searchTerm, towername);
        m_people = new String[people_loaded.size()];
        int i = 0;
        for (ResidentSociety p : people_loaded) {
            m_people[i] = p._name_address;
            i = i + 1;
        }
        return m_people;
    }

    //  ***** here ends autocomplete *****


    void SetupCallFab(){

        // The stored count tracks attempts. With count 0 or 1 a tap dials and stores the count
        // plus one; at 2 the count resets and the phone-not-picked screen opens. Starting from 0,
        // taps one and two place calls and tap three gives up.
        framelayout_callicon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int curr_count = readcountofCall();

                        // after two unanswered attempts, fall back to the "phone not picked" screen
                        if (curr_count < 2) {

                            writecountofCall(curr_count + 1);
                            placeCall(m_number_call);
                        } else {

                            writecountofCall(0); // write count to persistent memory

                            Intent i = getIntent();
                            String m_society_id = i.getStringExtra("society_id");

                            String m_vehicle_type = i.getStringExtra("vehicle_type");
                            String sc_guest_type = i.getStringExtra("guest_type");
                            // For a walking visitor the registration stays null and is not passed
                            // on.
                            String vehicle_registration_number = null;
                            if (m_vehicle_type.equals("walk")) {

                                m_guest_mobile = i.getStringExtra("guest_mobile_number");
                            } else {
                                try{
                                    m_guest_mobile = i.getStringExtra("guest_mobile_number");
                                }catch (Exception e){
                                }
                                vehicle_registration_number = i.getStringExtra("vehicle_registration_number");
                            }


                            String scan_type = i.getStringExtra("scan_type");
                            String scan_location = i.getStringExtra("scan_location");

                            // The next screen gets the resident and visitor details it needs to
                            // carry the visit on without this activity.
                            Intent dialogIntent = new Intent(ResidentSearchQuick.this, ResidentPhoneNotPicked.class);
                            dialogIntent.putExtra("customer_mobile", m_customer_mobile);
                            dialogIntent.putExtra("customer_name", m_customer_name);
                            dialogIntent.putExtra("customer_email",  m_customer_email);
                            dialogIntent.putExtra("customer_address", m_customer_address);
                            dialogIntent.putExtra("society_id", m_society_id);
                            dialogIntent.putExtra("vehicle_type", m_vehicle_type);
                            try{
                                dialogIntent.putExtra("brand", m_brand_name);
                            } catch (Exception e){

                            }
                            dialogIntent.putExtra("guest_type", sc_guest_type);

                            dialogIntent.putExtra("photo_uuid", m_picture_resident);

                            if (!m_vehicle_type.equals("walk")) {

                                try{
                                    m_guest_mobile = i.getStringExtra("guest_mobile_number");
                                }catch (Exception e){
                                }
                                dialogIntent.putExtra("vehicle_registration_number", vehicle_registration_number);
                            }

                            dialogIntent.putExtra("guest_mobile_number", m_guest_mobile);


                            dialogIntent.putExtra("scan_type", scan_type);
                            dialogIntent.putExtra("scan_location", scan_location);

                            startActivity(dialogIntent);
                            // This screen finishes so that back does not return to it.
                            finish();

                        }

                    }
                });
    }

    /**
     * vendorlist is shared with the adapter, and processFinish refills it after a whitelist
     * reply.
     */
    void SetupVendorList(){

        mAdapter = new VendorAdapter(vendorlist);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);
        // Row taps and long presses arrive with the adapter position, which indexes vendorlist
        // directly. Row 0 is the "Not in the List" entry that processFinish adds.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(),
                recyclerView, new ResidentSearchQuickVendorTap(this) {
            @Override
            public void onClick(View view, final int position) {

                // The tapped name is kept in m_vendor_name; ResidentSearchQuickVendorTap routes the tap.
                m_vendor_name = vendorlist.get(position).getVendorName();
                // The name is stored before the base handler runs, so that handler sees the tapped
                // vendor.
                super.onClick(view, position);
            }

            @Override
            public void onLongClick(View view, int position) {

                // A long press only names the vendor in a toast.
                m_vendor_name = vendorlist.get(position).getVendorName();

                Toast.makeText(getApplicationContext(), m_vendor_name + " is selected on long press- to be developed", Toast.LENGTH_SHORT).show();
            }
        }));

    }

    /**
     * Asks for CALL_PHONE at run time through Permissive. On grant the prepared call intent
     * starts; on refusal a toast asks the guard to allow calls.
     */
    void callWithPermission(final Intent callIntent) {

        new Permissive.Request(Manifest.permission.CALL_PHONE)
                .whenPermissionsGranted(new PermissionsGrantedListener() {
                    @Override
                    public void onPermissionsGranted(String[] permissions) {

                        startActivity(callIntent);
                    }
                })
                .whenPermissionsRefused(new PermissionsRefusedListener() {
                    @Override
                    public void onPermissionsRefused(String[] permissions) {

                        Toast.makeText(ResidentSearchQuick.this, "Allow GateApp to use phone call", Toast.LENGTH_SHORT).show();
                    }
                })
                .execute(this);
    }

    /**
     * Opens the in-app dialer with the number, the resident details and the visitor details as
     * extras. Deliveries expect a result on request 1, where a "result" extra marks the delivery
     * approved; other guest types hand over and this screen finishes.
     */
    void openDialler() {

        Intent i = getIntent();
        String m_society_id = i.getStringExtra("society_id");

        String m_vehicle_type = i.getStringExtra("vehicle_type");
        String purpose = i.getStringExtra("guest_type");
        String vehicle_registration_number;

        if (m_vehicle_type.equals("walk")) {

            m_guest_mobile = i.getStringExtra("guest_mobile_number");
            // Walking visitors get no registration extra at all.
            vehicle_registration_number = null;
        } else {
            try{
                m_guest_mobile = i.getStringExtra("guest_mobile_number");
            }  catch (Exception e){

            }
            vehicle_registration_number = i.getStringExtra("vehicle_registration_number");
        }


        String scan_type = i.getStringExtra("scan_type");
        String scan_location = i.getStringExtra("scan_location");

        // The brand extra replaces the " " placeholder, and a missing extra leaves null.
        m_brand_name = " ";
        try{
            m_brand_name = i.getStringExtra("brand");
        }catch (Exception e){
            m_brand_name = "NA";

        }

        Intent intent = new Intent(this, DialerActivityJava.class);

        intent.putExtra("number", m_number_call);
        intent.putExtra("customer_mobile", m_customer_mobile);
        intent.putExtra("customer_name", m_customer_name);
        intent.putExtra("customer_email",  m_customer_email);
        intent.putExtra("customer_address", m_customer_address);
        intent.putExtra("society_id", m_society_id);
        intent.putExtra("vehicle_type", m_vehicle_type);
        intent.putExtra("guest_type", purpose);
        intent.putExtra("brand", m_brand_name);
        intent.putExtra("photo_uuid", m_picture_resident);
        intent.putExtra("reference", reference);
        if (!m_vehicle_type.equals("walk")) {

            intent.putExtra("vehicle_registration_number", vehicle_registration_number);
        }

        intent.putExtra("guest_mobile_number", m_guest_mobile);
        intent.putExtra("scan_type", scan_type);
        intent.putExtra("scan_location", scan_location);

        if (purpose.equals("delivery")) {
            startActivityForResult(intent, 1);
        } else {
            startActivity(intent);
            finish();
        }

    }

    /**
     * Opens the on-call response screen after the resident accepts the call. It passes the same
     * extras as the dialer plus the intent picture, and resets the attempt count. As with the
     * dialer, deliveries wait for a result on request 1.
     */
    void openResidentResponse() {

        Intent i = getIntent();
        String m_society_id = i.getStringExtra("society_id");

        String m_vehicle_type = i.getStringExtra("vehicle_type");
        String purpose = i.getStringExtra("guest_type");
        String vehicle_registration_number;

        if (m_vehicle_type.equals("walk")) {

            m_guest_mobile = i.getStringExtra("guest_mobile_number");
            vehicle_registration_number = null;
        } else {
            try{
                m_guest_mobile = i.getStringExtra("guest_mobile_number");
            }catch (Exception e){
            }
            vehicle_registration_number = i.getStringExtra("vehicle_registration_number");
        }


        String scan_type = i.getStringExtra("scan_type");
        String scan_location = i.getStringExtra("scan_location");

        m_brand_name = " ";
        try{
            m_brand_name = i.getStringExtra("brand");
        }catch (Exception e){
            m_brand_name = "NA";

        }

        Intent intent = new Intent(this, ResidentResponseOnCall.class);

        intent.putExtra("customer_mobile", m_customer_mobile);
        intent.putExtra("customer_name", m_customer_name);
        intent.putExtra("customer_email", m_customer_email);
        intent.putExtra("customer_address", m_customer_address);
        intent.putExtra("society_id", m_society_id);
        intent.putExtra("vehicle_type", m_vehicle_type);
        intent.putExtra("guest_type", purpose);
        intent.putExtra("brand", m_brand_name);
        intent.putExtra("photo_uuid", m_picture_resident);
        intent.putExtra("pic_base64", m_pic_base64);
        intent.putExtra("reference", reference);
        intent.putExtra("guest_mobile_number", m_guest_mobile);

        if (!m_vehicle_type.equals("walk")) {

            intent.putExtra("vehicle_registration_number", vehicle_registration_number);
        }

        intent.putExtra("guest_mobile_number", m_guest_mobile);
        intent.putExtra("scan_type", scan_type);
        intent.putExtra("scan_location", scan_location);

        // The call was answered, so the attempt count starts again from zero.
        writecountofCall(0); // write count to persistent memory

        if (purpose.equals("delivery")) {
            startActivityForResult(intent, 1);
        } else {
            startActivity(intent);
            finish();
        }

    }

    /**
     * Single reply handler for the AsyncHttpPost requests started here. m_fetch_vendor_state, set
     * just before each request, picks the branch, and a null reply is treated as a failed request.
     */
    @Override
    public void processFinish(String s) {


        // The intercom card is looked up again before the branches change its visibility.
        m_card_yes = (CardView) findViewById(R.id.card_intercom);
        // Replies to entry logs need no handling, and those requests open no spinner, so they are
        // skipped.
        if (!m_fetch_vendor_state.equals("log_at_server") &&
                !m_fetch_vendor_state.equals("log_resident_in_cab")) {

            try {
                // A failure to dismiss is ignored so the reply is still handled.
                progress.dismiss();

            } catch (Exception e) {

            }


            if (m_fetch_vendor_state.equals("notification")){

                if (s != null) {

                    // The alert reached the server, so the thirty-second wait for the resident's
                    // answer begins.
                    invokeTimer();
                } else {

                    // The alert failed, so the guard falls back to a phone call from the resident
                    // card.
                    m_card_yes.setVisibility(View.GONE);
                    m_card_more_address_to_deliver.setVisibility(View.GONE);
                    showResidentDetails(r);
                }
            } else if (m_fetch_vendor_state.equals("link_to_qr")) {

                if (s != null) {

                    Toast toast = Toast.makeText(ResidentSearchQuick.this, "Linking Successful", Toast.LENGTH_SHORT);
                    toast.show();
                    // A linked code needs no further exit scan, so the ensure-exit card hides. On
                    // error the card stays so the guard can scan again.
                    m_card_no_ensure_exit.setVisibility(View.GONE);
                } else {

                    Toast toast = Toast.makeText(ResidentSearchQuick.this, "Error", Toast.LENGTH_SHORT);
                    toast.show();
                    m_card_no_ensure_exit.setVisibility(View.VISIBLE);
                }

            } else {

                // The remaining state is "read_status", the whitelist reply for the resident's
                // address.
                Intent i = getIntent();
                String sc_guest_type = i.getStringExtra("guest_type");
                m_brand_name = i.getStringExtra("brand");
                String m_vehicle_type = i.getStringExtra("vehicle_type");
                String scan_type = i.getStringExtra("scan_type");
                String scan_location = i.getStringExtra("scan_location");

                String vehicle_registration_number = null;
                if (m_vehicle_type.equals("walk")) {

                    m_guest_mobile = i.getStringExtra("guest_mobile_number");
                    vehicle_registration_number = "NOT_ON_VEHICLE";
                } else {
                    try{
                        m_guest_mobile = i.getStringExtra("guest_mobile_number");
                    }catch(Exception e){

                    }
                    vehicle_registration_number = i.getStringExtra("vehicle_registration_number");

                }


                if (s != null) {

                    try {

                        JSONObject json = new JSONObject(s);
                        // The expected reply is {"data":[{"vendor_name":...}, ...]}. For two
                        // vendors the list holds three rows, with "Not in the List" first.
                        JSONArray jsonarray_05 = json.getJSONArray("data");
                        int length_05 = jsonarray_05.length();

                        if (length_05 > 0) {

                            // A non-empty whitelist replaces the resident card with the vendor
                            // card so the guard can pick the visiting vendor.
                            m_card_resident.setVisibility(View.GONE);
                            m_card_vendor.setVisibility(View.VISIBLE);// bring the vendor card to fore-ground

                            hideKeyboard(ResidentSearchQuick.this);
                            vendorlist.clear();
                            VendorData specialvendor = new VendorData("Not in the List");
                            vendorlist.add(specialvendor);

                            for (int index_vendor = 0; index_vendor < length_05; index_vendor++) {
                                JSONObject person_vendor = jsonarray_05.getJSONObject(index_vendor);

                                String vendor_name_read = person_vendor.getString("vendor_name");
                                VendorData vendor_name_set = new VendorData(vendor_name_read);
                                vendorlist.add(vendor_name_set);

                            }
                            // vendorlist is the adapter's own list, so notifying the adapter
                            // redraws the rows.
                            mAdapter.notifyDataSetChanged();

                        } else {

                            // An empty whitelist, like a malformed or missing reply below, falls
                            // back to the intercom alert or to a phone call.
                            if (readsWebIntercom().equals("ENABLED")) {
                                try{
                                    hideKeyboard(ResidentSearchQuick.this);
                                } catch(Exception e){}


                                sendVisitorAlert(m_visit_id, m_guest_mobile,
                                        vehicle_registration_number, sc_guest_type, scan_location);
                            } else {
                                m_card_yes.setVisibility(View.GONE);
                                showResidentDetails(r);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        if (readsWebIntercom().equals("ENABLED")) {

                            try{
                                hideKeyboard(ResidentSearchQuick.this);
                            } catch(Exception e1){}
                            sendVisitorAlert(m_visit_id, m_guest_mobile,
                                    vehicle_registration_number, sc_guest_type, scan_location);
                        } else {
                            m_card_yes.setVisibility(View.GONE);
                            showResidentDetails(r);
                        }
                    }
                } else {

                    if (readsWebIntercom().equals("ENABLED")) {
                        try{
                            hideKeyboard(ResidentSearchQuick.this);
                        } catch(Exception e1){}
                        sendVisitorAlert(m_visit_id, m_guest_mobile,
                                vehicle_registration_number, sc_guest_type, scan_location);
                    } else {
                        m_card_yes.setVisibility(View.GONE);
                        showResidentDetails(r);
                    }
                }
            }
        }

    }

    /**
     * Registers a call-state listener, then calls directly only when this app is the default
     * dialer. Otherwise it opens the in-app dialer screen, which gets the number and the
     * resident's details through extras. Without CALL_PHONE permission it shows the
     * permission screen instead.
     */
    void placeCall(String customer_phone) {

        if ( isPermissionGranted() ) {

            // The listener is created and registered only on the first call from this screen, so
            // repeated taps add no further listeners.
            if (phoneListener == null) {
                phoneListener = new PhoneCallListener();
                TelephonyManager telephonyManager = (TelephonyManager) this
                        .getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
            }


            // The call is placed directly only when this app is the default dialer; otherwise the
            // in-app dialer screen takes over.
            if (!isDefault()) {
                openDialler();
            } else {

                Intent callIntent = new Intent (Intent.ACTION_CALL);
                callIntent.setData (Uri.parse ("tel:" + customer_phone));
                callWithPermission(callIntent);

            }


        } else {

            // Without permission no call is made: the permission screen opens and this screen
            // stays.
            Intent intent = new Intent(this, CallPermissionScreen.class);
            startActivity(intent);

        }
    }

    /**
     * From API 23 the CALL_PHONE permission is checked at run time.
     */
    public boolean   isPermissionGranted(){
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {

                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation

            return true;
        }
    }


    /**
     * Posts the visit id and the scanned code to the portal's QR link service. processFinish
     * reports success or failure under state "link_to_qr".
     */
    void linkVisitToQr(String qr_code, String visit_id){

        HashMap<String, String> params_quick = new HashMap<>();
        String url_quick  = "https://portal.example/" + "services/link/visit_id_to_qr";

        progress = new SpotsDialog(ResidentSearchQuick.this, R.style.BallsDialog);
        progress.show();
        progress.setMessage("Authenticating....");
        progress.setCancelable(false);

        params_quick.put("visit_id", visit_id);
        params_quick.put("qr_code", qr_code);

        m_fetch_vendor_state = "link_to_qr";

        AsyncHttpPost job_quick = new AsyncHttpPost(params_quick);
        job_quick.delegate = this;
        job_quick.execute(url_quick);

    }

    /**
     * Attempt count kept across launches in the "call_count" preferences; it reads 0 when never
     * written.
     */
    public int readcountofCall() {

        SharedPreferences prefs;
        prefs = getSharedPreferences("call_count", Context.MODE_PRIVATE);

        return prefs.getInt("call_count", 0);

    }

    /**
     * commit writes synchronously, so the next readcountofCall sees the new value at once.
     */
    public void writecountofCall(int in) {

        SharedPreferences.Editor editor_test;
        SharedPreferences prefs_test = getSharedPreferences("call_count", Context.MODE_PRIVATE);
        editor_test = prefs_test.edit();
        editor_test.putInt("call_count", in);
        editor_test.commit();
    }

    /**
     * Returns the stored choice, or " " when none is stored, so callers comparing with "yes" treat
     * unset as no.
     */
    public String readsAlphanumericStatus() {

        String text = null;

        SharedPreferences prefs;
        prefs = getSharedPreferences("alpha_keyboard", Context.MODE_PRIVATE);

        if ( null != prefs.getString("alpha_keyboard", null) ) {

            text = prefs.getString("alpha_keyboard", " ");
        } else {

            text = " ";
        }

        return text;

    }

    /**
     * Returns the stored society name, or " " when none is stored.
     */
    public String readsSelectedSocietyName() {

        String name = null;

        SharedPreferences prefs;
        prefs = getSharedPreferences("selected_society_name", Context.MODE_PRIVATE);

        if ( null != prefs.getString("selected_society_name", null) ) {

            name = prefs.getString("selected_society_name", " ");
        } else {

            name = " ";
        }

        return name;

    }

    /**
     * Returns the stored ensure-exit setting, or " " when none is stored.
     */
    public String readEnsureExit() {

        String text = null;

        SharedPreferences prefs;
        prefs = getSharedPreferences("ensure_exit", Context.MODE_PRIVATE);

        if ( null != prefs.getString("ensure_exit", null) ) {

            text = prefs.getString("ensure_exit", " ");
        } else {

            text = " ";
        }

        return text;

    }

    /**
     * Returns the camera mode, or " " when unset; only "ENABLED" turns on the synchronous capture
     * in the selection handler.
     */
    public String readsModeCameraSynchronous() {

        String text = null;

        SharedPreferences prefs;
        prefs = getSharedPreferences("camera_synchronous_mode", Context.MODE_PRIVATE);

        if ( null != prefs.getString("camera_synchronous_mode", null) ) {

            text = prefs.getString("camera_synchronous_mode", " ");
        } else {

            text = " ";
        }

        return text;

    }

    /**
     * Returns the web intercom setting, or " " when unset; only "ENABLED" sends push alerts
     * instead of showing the resident card.
     */
    public String readsWebIntercom() {

        String text = null;

        SharedPreferences prefs;
        prefs = getSharedPreferences("web_intercom", Context.MODE_PRIVATE);

        if ( null != prefs.getString("web_intercom", null) ) {

            text = prefs.getString("web_intercom", " ");
        } else {

            text = " ";
        }

        return text;

    }

    /**
     * Returns the stored messaging id, or " " when unset; sendVisitorAlert sends it as
     * "fcm_id_sender".
     */
    public String readsfcmid() {

        String fcm_id = null;

        SharedPreferences prefs;
        prefs = getSharedPreferences("sp_fcmID", Context.MODE_PRIVATE);

        if ( null != prefs.getString("sp_fcmID", null) ) {

            fcm_id = prefs.getString("sp_fcmID", " ");
        } else {

            fcm_id = " ";
        }

        return fcm_id;

    }

    /**
     * Saves the selected address for the session; the done card overwrites it with "Unauthorised".
     */
    public void writeAddressInSession(String in) {

        SharedPreferences.Editor editor_test;
        SharedPreferences prefs_test = getSharedPreferences("address_session", Context.MODE_PRIVATE);
        editor_test = prefs_test.edit();
        editor_test.putString("address_session", in);
        editor_test.commit();
    }

    /**
     * Saves the selected name for the session, alongside the address.
     */
    public void writeNameInSession(String in) {

        SharedPreferences.Editor editor_test;
        SharedPreferences prefs_test = getSharedPreferences("name_session", Context.MODE_PRIVATE);
        editor_test = prefs_test.edit();
        editor_test.putString("name_session", in);
        editor_test.commit();
    }

    /**
     * Only saves the choice. The input type comes from the saved value the next time
     * SetupSearchResidentView runs.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        if (view.getId() == R.id.checkbox_alphanumeric) {
            if (checked)

                writeAlphanumericStatus("yes");
            else

                writeAlphanumericStatus("no");
        }
    }

    public void writeAlphanumericStatus(String in) {

        SharedPreferences.Editor editor_test;
        SharedPreferences prefs_test = getSharedPreferences("alpha_keyboard", Context.MODE_PRIVATE);
        editor_test = prefs_test.edit();
        editor_test.putString("alpha_keyboard", in);
        editor_test.commit();
    }

    /**
     * Builds one button per stored tower name plus a final "  ALL   " button, four per row. With
     * array_size 5 there are 6 buttons and 6/4+1 = 2 rows: buttons 0 to 3 fill the first row,
     * which is added when c1 is 3, and buttons 4 and 5 fill the second, which is added after the
     * loop.
     */
    void SetupTowerButtons() {

        final Button[] button_tower;
        int m_total_towers = 0;
        int c1 = 0;

        TableLayout ll = (TableLayout) findViewById(R.id.tableLayoutTowerButtons);

        SharedPreferences prefs_tower;
        prefs_tower = getSharedPreferences("tower_names", Context.MODE_PRIVATE);
        m_total_towers = prefs_tower.getInt("array_size", 0);
        // One extra slot holds the "  ALL   " button.
        m_total_towers = m_total_towers + 1;

        String[] names = new String[m_total_towers];
        final String[] label_names = names;
        for (int c2 = 0; c2 < m_total_towers - 1; c2++) {

            label_names[c2] = prefs_tower.getString("array_" + c2, null);
        }

        label_names[m_total_towers - 1] = "  ALL   ";

        // four tower buttons per row
        int linearlayout_size =  (((m_total_towers)/4)) + 1;
        final LinearLayout[] linear_layout_buttons = new LinearLayout[linearlayout_size];

        int k = 0;
        button_tower = new Button[m_total_towers];
        linear_layout_buttons[k] = new LinearLayout(ll.getContext());
        for (c1 = 0; c1 < m_total_towers; c1 = c1 + 1) {

            button_tower[c1] = new Button(ll.getContext(), null, android.R.attr.buttonStyleSmall);
            // The "  ALL   " button starts red, matching the unfiltered search at start.
            if (c1 == (label_names.length - 1)) {
                button_tower[c1].setTextColor(getResources().getColor(R.color.red_900));

            }
            button_tower[c1].setText(label_names[c1]);
            button_tower[c1].setVisibility(View.VISIBLE);
            // The id equals the array index, so the click handler finds its own label and button
            // through v.getId().
            button_tower[c1].setId(c1);


            button_tower[c1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Every button is reset to black before the chosen one turns red, so only one
                    // looks selected.
                    for (int c = 0; c < label_names.length; c++) {

                        button_tower[c].setTextColor(getResources().getColor(R.color.black));
                    }

                    button_tower[v.getId()].setTextColor(getResources().getColor(R.color.red_900));

                    m_selected_tower_name = label_names[v.getId()];

                    // "  ALL   " clears the filter with an empty tower name; any other label
                    // filters by that tower.
                    if (label_names[v.getId()].equals("  ALL   ")) {

                        m_customListener.m_tower_name = "";
                    } else {

                        m_customListener.m_tower_name = m_selected_tower_name;
                    }
                }
            });

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linear_layout_buttons[k].addView(button_tower[c1], layoutParams);

            // Every fourth button closes a row and starts the next one while rows remain.
            if ((c1 + 1) % 4 == 0 && c1 != 0) {

                ll.addView(linear_layout_buttons[k]);
                k = k + 1;
                if (k < linearlayout_size) {

                    linear_layout_buttons[k] = new LinearLayout(ll.getContext());
                }

            }

        }
        // Adds the last row, which may be only partly filled.
        if (k < linearlayout_size) {

            ll.addView(linear_layout_buttons[k]);
        }



    }


    /**
     * Set once the resident accepts a call, so a repeated "call_accepted" broadcast opens the
     * response screen only the first time.
     */
    boolean curr_state = false;
    /**
     * Counts down thirty seconds and checks each second for the broadcast reply that matches this
     * visit. For example, visit "abc" matches a reported "visitid[abc" because the check uses
     * contains. "may_be" sends the guard to a phone call, "yes" opens the barrier and shows the
     * granted card, and any other status shows the denied card. If no reply arrives by the end,
     * the resident card is shown.
     */
    public void invokeTimer(){

        TextView tt = (TextView) findViewById(R.id.timer);

        // wait up to 30 seconds for the resident's answer on the intercom
        t_intercom = new CountDownTimer(30000,1000){

            @Override
            public void onFinish() {

                // No answer in time, so the guard falls back to calling the resident.
                m_card_yes.setVisibility(View.GONE);
                m_card_more_address_to_deliver.setVisibility(View.GONE);
                showResidentDetails(r);
            }


            @Override
            public void onTick(long millisUntilFinished) {

                m_card_yes.setVisibility(View.VISIBLE);
                // Shows whole seconds left; for example, 29999 ms left shows "29".
                tt.setText("" + millisUntilFinished/1000);

                if (m_tempID.contains(m_visit_id)){
                    // Cancelling inside onTick also keeps onFinish from running, so the timeout
                    // fallback does not follow a real answer.
                    t_intercom.cancel();
                    m_card_yes.setVisibility(View.GONE);
                    if (m_gate_open_status.equals("may_be")) {

                        t_intercom.cancel();

                        m_card_yes.setVisibility(View.GONE);
                        m_card_more_address_to_deliver.setVisibility(View.GONE);
                        showResidentDetails(r);

                    } else if (  m_gate_open_status.equals("yes")) {

                        SendCommandToRelay m_cmd = new SendCommandToRelay();
                        m_cmd.OpenBarrier(
                                ResidentSearchQuick.this,
                                "open");
                        m_card_access_granted.setVisibility(View.VISIBLE);
                    }
                    else {

                        m_card_access_denied.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.start();

    }

    /**
     * Both visit id fields start from the intent's "visit_id", or from a new id when the starting
     * screen passes none (none of them does). sendVisitorAlert later replaces m_visit_id_temp with
     * the prefixed form, while m_visit_id keeps the raw id.
     */
    void readIntentExtras(){

        Intent i = getIntent();
        m_purpose = i.getStringExtra("guest_type");
        m_visit_id_temp = i.getStringExtra("visit_id");
        m_visit_id = i.getStringExtra("visit_id");
        // A missing or empty id is replaced by one random UUID that both fields share.
        if (m_visit_id == null || m_visit_id.isEmpty()) {
            m_visit_id = UUID.randomUUID().toString();
            m_visit_id_temp = m_visit_id;
        }
        m_photo_uuid = i.getStringExtra("photo_uuid_this");

        try {
            m_picture_resident = i.getStringExtra("photo_uuid_this");
            if ( m_picture_resident != null &&  !m_picture_resident.equals("NA") ) {

                String intercom_image = "https://media.example/folder/" + m_picture_resident +".jpg";
            }
        } catch (Exception e) {

        }

        m_pic_base64 = i.getStringExtra("pic_base64");
        m_guest_mobile = i.getStringExtra("guest_mobile_number");
        reference = i.getStringExtra("reference");
    }

    /**
     * Sends the push alert for this visit to the portal's visitor alerts service. The id goes with
     * the "visitid[" prefix, so "abc" becomes "visitid[abc", and m_visit_id_temp takes the same
     * form. The brand is appended to the guest type when it has text, e.g. "delivery [Brand]", and
     * a missing registration or mobile becomes "NA". processFinish handles the reply under state
     * "notification".
     */
    void sendVisitorAlert(String visit_ref, String mobile_guest,
                          String registration_number, String guest_type,
                          String location) {


        HashMap<String, String> params_quick = new HashMap<>();
        String url_quick  = "https://portal.example/" + "services/send_push/visitor/alerts";
        params_quick.put("visit_id", "visitid[" + visit_ref);
        m_visit_id_temp = "visitid[" + visit_ref;

        if ( registration_number != null ) {

            params_quick.put("vehicle_registration_number", registration_number);
        } else {
            params_quick.put("vehicle_registration_number", "NA");
        }

        // A null, empty or single-space brand leaves the guest type plain.
        if ( (m_brand_name!=null && !(m_brand_name.equals("")) ) &&  !(m_brand_name.equals(" ")) && !m_brand_name.isEmpty() ) {

            params_quick.put("guest_type", guest_type + " [" + m_brand_name + "]");

        } else{

            params_quick.put("guest_type", guest_type );

        }

        if ( mobile_guest != null) {

            params_quick.put("guest_mobile_number", mobile_guest);

        } else {
            params_quick.put("guest_mobile_number", "NA");
        }

        Intent i = getIntent();

        String m_society_id_temp = i.getStringExtra("society_id");
        String m_vehicle_type_temp = i.getStringExtra("vehicle_type");

        params_quick.put("society_id", m_society_id_temp);
        params_quick.put("scan_location", location);
        params_quick.put("email", r.getEmail());
        params_quick.put("address", r.getAddress());
        params_quick.put("ts", r.getTimestamp());
        params_quick.put("fcm_id_sender", readsfcmid());
        params_quick.put("vehicle_type", m_vehicle_type_temp);
        params_quick.put("resident_mobile", r.getMobile());
        params_quick.put("resident_name", r.getName());
        params_quick.put("guest_reference", reference);
        params_quick.put("pic_base64", m_pic_base64);

        // The picture link is added only when a photo id is present and is not "NA".
        if (m_picture_resident != null && !m_picture_resident.equals("NA")) {

            params_quick.put("pic_url", "https://media.example/folder/" + m_picture_resident + ".jpg");
        }


        progress = new SpotsDialog(ResidentSearchQuick.this, R.style.BallsDialog);
        progress.show();
        progress.setMessage("Authenticating....");
        progress.setCancelable(false);


        AsyncHttpPost job_quick = new AsyncHttpPost(params_quick);
        job_quick.delegate = this;
        // The reply fields are reset before the request so that a reply for an earlier visit
        // cannot satisfy the new countdown.
        m_tempID = "NA";
        m_gate_open_status = "no";
        m_fetch_vendor_state = "notification";
        job_quick.execute(url_quick);

    }

    Uri photoUri = null;
    /**
     * Sends the resident a message for the given action, such as the approved or denied intercom
     * result, built from the intent's visit details and the selected resident. A stored controller
     * picture is used when one has arrived; otherwise the intent picture is used.
     */
    public void constructWhatsAppMessage(String action_type){

        Intent i = getIntent();

        String purpose = i.getStringExtra("guest_type");
        m_brand_name = i.getStringExtra("brand");
        String m_vehicle_type = i.getStringExtra("vehicle_type");
        String scan_location = i.getStringExtra("scan_location");
        String vehicle_registration_number = null;

        if (m_vehicle_type.equals("walk")) {

            m_guest_mobile = i.getStringExtra("guest_mobile_number");
            vehicle_registration_number = "NOT_ON_VEHICLE";
        } else {
            try{
                m_guest_mobile = i.getStringExtra("guest_mobile_number");
            }catch (Exception e){

            }
            vehicle_registration_number = i.getStringExtra("vehicle_registration_number");

        }


        // The selected resident's mobile is the recipient of the message.
        String sender = r.getMobile();
        SendWhatsappMessage m_whatsapp = new SendWhatsappMessage();
        String action = action_type;

        if (m_cctv_picture != null) {
            m_whatsapp.sendMessageToResident(
                    ResidentSearchQuick.this,
                    "quick_search",
                    action,
                    sender,
                    scan_location,
                    purpose,
                    m_guest_mobile,
                    vehicle_registration_number,
                    m_visit_id_temp,
                    reference,
                    m_brand_name,
                    m_vehicle_type,
                    m_cctv_picture,
                    m_photo_uuid,
                    0,
                    blank);
        } else {
            m_whatsapp.sendMessageToResident(
                    ResidentSearchQuick.this,
                    "quick_search",
                    action,
                    sender,
                    scan_location,
                    purpose,
                    m_guest_mobile,
                    vehicle_registration_number,
                    m_visit_id_temp,
                    reference,
                    m_brand_name,
                    m_vehicle_type,
                    m_pic_base64,
                    m_photo_uuid,
                    0,
                    blank);
        }

    }

    // receives the bitmap and shares it to the resident over WhatsApp
    String whatsapp_text = null;

    @Override
    public void getBitmap(Bitmap in) {


        String sender = r.getMobile();
        sender = sender.replace("+","").replace(" ","");

        // The action string set here is replaced by ACTION_SEND in every branch before the intent
        // starts.
        Intent share = new Intent("Intent.ACTION_VIEW");

        try {
            if ( in !=null ) {

                Uri uri = getImageUri(ResidentSearchQuick.this, in);
                // The saved image URI is also kept in photoUri.
                photoUri = uri;


                if (uri != null) {

                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.setType("image/jpg");

                } else {
                    share.setType("text/plain");
                }


                share.putExtra("jid", sender + "@s.whatsapp.net");
                share.putExtra(Intent.EXTRA_TEXT, whatsapp_text);
                share.setAction(Intent.ACTION_SEND);

            } else{

                share.setType("text/plain");
                share.putExtra("jid", sender + "@s.whatsapp.net");
                share.putExtra(Intent.EXTRA_TEXT, whatsapp_text);
                share.setAction(Intent.ACTION_SEND);

            }


            // The package restriction sends the share straight to the WhatsApp app instead of a
            // chooser.
            share.setPackage("com.whatsapp");
            startActivity(share);

        } catch (Exception e) {
            share.setType("text/plain");
            share.putExtra("jid", sender + "@s.whatsapp.net");
            share.putExtra(Intent.EXTRA_TEXT, whatsapp_text);
            share.setAction(Intent.ACTION_SEND);
            share.setPackage("com.whatsapp");
            startActivity(share);

        }


    }

    /**
     * Saves the bitmap to the device media store under the title "Title" and returns the URI that
     * insertImage reports as a string.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {


        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }



    /**
     * Lets a resident arriving in a cab through. It opens the barrier, logs the entry as
     * "RESIDENT_IN_CAB" with the resident's own mobile as the guest mobile, messages the resident,
     * then opens the success screen and finishes. processFinish skips the log reply.
     */
    void logResidentInCab(){

        String customer_mobile = r.getMobile();

        SendCommandToRelay m_cmd = new SendCommandToRelay();
        m_cmd.OpenBarrier(ResidentSearchQuick.this, "open");

        Intent i = getIntent();

        HashMap<String, String> params_quick = new HashMap<>();
        String url_quick  = "https://portal.example/" + "services/karyakarta/visitor_entry_new";
        String visitor_uuid;

        try {
            // The raw visit id is logged without the "visitid[" prefix; a missing one becomes a
            // random UUID.
            if (m_visit_id != null && m_visit_id != "" && !m_visit_id.isEmpty()){
                visitor_uuid = m_visit_id;
            } else {

                UUID uuid = UUID.randomUUID();
                visitor_uuid = uuid.toString();
            }
            params_quick.put("visit_id", visitor_uuid);
        } catch (Exception e){

            UUID uuid = UUID.randomUUID();
            visitor_uuid = uuid.toString();
            params_quick.put("visit_id", visitor_uuid);
        }

        params_quick.put("email", r.getEmail());
        params_quick.put("address", r.getAddress());


        String m_society_id_temp = i.getStringExtra("society_id");
        String m_vehicle_type_temp = i.getStringExtra("vehicle_type");
        String m_guest_type = i.getStringExtra("guest_type");
        String m_scan_type = i.getStringExtra("scan_type");
        String m_scan_location = i.getStringExtra("scan_location");
        String m_vehicle_registration_number = i.getStringExtra("vehicle_registration_number");

        params_quick.put("vehicle_registration_number", m_vehicle_registration_number);
        params_quick.put("guest_mobile", customer_mobile);
        params_quick.put("guest_mobile_number", customer_mobile);
        params_quick.put("guest_type", m_guest_type);
        params_quick.put("society_id", m_society_id_temp);
        params_quick.put("scan_location", m_scan_location);
        params_quick.put("scan_type", m_scan_type);
        params_quick.put("vehicle_type", m_vehicle_type_temp);
        params_quick.put("resident_mobile", r.getMobile());
        params_quick.put("resident_name", r.getName());
        params_quick.put("approval_state", "RESIDENT_IN_CAB");
        // Set before the request so that processFinish skips the reply.
        m_fetch_vendor_state = "log_resident_in_cab";
        AsyncHttpPost job_quick = new AsyncHttpPost(params_quick);
        job_quick.delegate = this; // sets async reply to this "activity"
        job_quick.execute(url_quick);

        SendWhatsappMessage m_whatsapp = new SendWhatsappMessage();
        String action = "APPROVED_RESIDENT_IN_CAB";

        if (m_cctv_picture != null) {
            m_whatsapp.sendMessageToResident(
                    ResidentSearchQuick.this,
                    "quick_search",
                    action,
                    customer_mobile,
                    m_scan_location,
                    m_guest_type,
                    m_guest_mobile,
                    m_vehicle_registration_number,
                    m_visit_id_temp,
                    reference,
                    m_brand_name,
                    m_vehicle_type_temp,
                    m_cctv_picture,
                    m_photo_uuid,
                    0,
                    blank);
        } else {
            m_whatsapp.sendMessageToResident(
                    ResidentSearchQuick.this,
                    "quick_search",
                    action,
                    customer_mobile,
                    m_scan_location,
                    m_guest_type,
                    m_guest_mobile,
                    m_vehicle_registration_number,
                    m_visit_id_temp,
                    reference,
                    m_brand_name,
                    m_vehicle_type_temp,
                    m_pic_base64,
                    m_photo_uuid,
                    0,
                    blank);
        }

        // The success screen receives m_visit_id_temp, which carries the prefix only if an alert
        // was sent earlier.
        Intent intent = new Intent(ResidentSearchQuick.this, SuccessResidentInCab.class);

        intent.putExtra("society_id", m_society_id_temp);
        intent.putExtra("visit_id", m_visit_id_temp);
        startActivity(intent);
        finish();
    }

    /**
     * Asks the portal for the whitelist of the resident's address in this society. The work is
     * posted to the main looper before it touches the spinner, and the spinner stays until
     * processFinish handles the "read_status" reply.
     */
    void checkVendorWhitelist(final ResidentSociety r) {

        final Handler handler_once = new Handler(Looper.getMainLooper());

        handler_once.post(new Runnable() {
            @Override
            public void run() {

                // Call the server and get the whitelist status for the address
                Intent i = getIntent();
                String  m_society_id_temp = i.getStringExtra("society_id");

                progress = new SpotsDialog(ResidentSearchQuick.this, R.style.BallsDialog);
                progress.show();
                progress.setMessage("Authenticating....");
                progress.setCancelable(false);

                HashMap<String, String> params_vendor_list = new HashMap<>();
                String url_vendor_list = "https://portal.example/" + "services/karyakarta/vendor/whitelist/status";


                params_vendor_list.put("society_id", m_society_id_temp);
                params_vendor_list.put("address", r.getAddress());
                // Set before the request so that processFinish reads the reply as a whitelist.
                m_fetch_vendor_state = "read_status";

                AsyncHttpPost job_main = new AsyncHttpPost(params_vendor_list);
                job_main.delegate = ResidentSearchQuick.this;
                job_main.execute(url_vendor_list);


            }
        });
    }

    /**
     * Logs a pre-approved vendor entry for the selected resident with approval
     * "PRE_APPROVED_VENDOR" and scan type "Entry". The visit id goes with the "visitid[" prefix,
     * and a delivery after an earlier approval gets a fresh random id, so each extra address is
     * logged as its own visit. processFinish skips the reply.
     */
    void logVendorEntry(String vendor){

        String customer_mobile = r.getMobile();

        Intent i = getIntent();
        String m_society_id_temp = i.getStringExtra("society_id");
        String m_vehicle_type = i.getStringExtra("vehicle_type");
        String purpose = i.getStringExtra("guest_type");
        String scan_type = i.getStringExtra("scan_type");
        String scan_location = i.getStringExtra("scan_location");
        String vehicle_registration_number = null;


        HashMap<String, String> params_quick = new HashMap<>();
        String url_quick  = "https://portal.example/" + "services/karyakarta/visitor_entry_new";
        try {
            if ( m_visit_id != null && m_visit_id != "" && !m_visit_id.isEmpty() ) {

                if (purpose.equals("delivery")) {

                    // The first delivery address keeps the visit's own id.
                    if (demo_starred_society == null) {

                        params_quick.put("visit_id", "visitid[" + m_visit_id);
                    } else {
                        // further deliveries on the same visit get a fresh id
                        UUID uuid = UUID.randomUUID();
                        String myRandom = uuid.toString();
                        params_quick.put("visit_id", "visitid[" + myRandom);
                    }
                } else {
                    params_quick.put("visit_id", "visitid[" + m_visit_id);
                }

            } else {
                UUID uuid = UUID.randomUUID();
                String myRandom = uuid.toString();
                params_quick.put("visit_id", "visitid[" + myRandom);
            }
        } catch (Exception e) {
            params_quick.put("visit_id", "visitid[" + UUID.randomUUID().toString());
        }

        params_quick.put("email", r.getEmail());
        params_quick.put("address", r.getAddress());
        params_quick.put("vendor_name", vendor);

        // Walking visitors are logged with "NOT_ON_VEHICLE" as the registration.
        if (m_vehicle_type.equals("walk")) {

            m_guest_mobile = i.getStringExtra("guest_mobile_number");
            vehicle_registration_number = "NOT_ON_VEHICLE";
        } else {
            try{
                m_guest_mobile = i.getStringExtra("guest_mobile_number");
            }catch (Exception e){
            }
            vehicle_registration_number = i.getStringExtra("vehicle_registration_number");

        }

        params_quick.put("vehicle_registration_number", vehicle_registration_number);
        params_quick.put("guest_mobile", m_guest_mobile);
        params_quick.put("guest_mobile_number", m_guest_mobile);
        params_quick.put("guest_type", purpose);
        params_quick.put("society_id", m_society_id_temp);
        params_quick.put("scan_location", scan_location);
        params_quick.put("scan_type", "Entry");
        params_quick.put("vehicle_type", m_vehicle_type);
        params_quick.put("resident_mobile", r.getMobile());
        params_quick.put("resident_name", r.getName());
        params_quick.put("approval_state", "PRE_APPROVED_VENDOR");



        // Set before the request so that processFinish skips the reply.
        m_fetch_vendor_state = "log_at_server";

        AsyncHttpPost job_quick = new AsyncHttpPost(params_quick);
        job_quick.delegate = ResidentSearchQuick.this;
        job_quick.execute(url_quick);

    }

}
