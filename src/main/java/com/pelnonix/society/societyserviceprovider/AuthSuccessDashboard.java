/*
 * Shows the societies tied to a logged-in service provider and, once one is picked, loads the data
 * the next screen needs before opening it. onCreate builds the list from the login JSON passed in
 * the intent. Taps are handled by a row click listener. In automatic mode the screen skips the
 * list and fetches the maid list straight away. Every HTTP post names this activity as its
 * delegate, so all replies arrive in processFinish, which picks a branch from the pendingAction
 * and pendingRequest fields set before each request. Replies are cached into the maid and resident
 * SQLite stores, and society feature flags and the chosen society go into SharedPreferences. Later
 * screens and this one read those preferences back through the read helpers, which return " " when
 * nothing is stored.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

import dmax.dialog.SpotsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity serves as the AsyncResponse for every request it starts. A reply has no tag of its
 * own, so the request kind must be stored in a field before execute and read back in
 * processFinish.
 */
public class AuthSuccessDashboard extends AppCompatActivity implements AsyncResponse {

    /**
     * Taken from the "role" intent extra. setListData checks it for "instructor" and the tap
     * handler checks it for "rwa_support"; every other value gets the default handling.
     */
    String role = null;
    /**
     * Raw login JSON from the intent. It is parsed once for the society list and then passed on
     * unchanged as the "incomingJSON" extra to each screen opened from here.
     */
    String incomingJson = null;
    /**
     * The rows the RecyclerView shows, one per associated society. onCreate creates the list
     * before setListData fills it.
     */
    private List<DashboardData> feedsList;
    /**
     * Each request start creates a new dialog here, and processFinish dismisses whichever dialog
     * the field holds at that moment.
     */
    private SpotsDialog progress;
    /**
     * Only loadSkillList sets this, to "skill_list". processFinish tests it only when
     * pendingAction matches neither of its two named cases.
     */
    String pendingRequest = null;
    // Tells processFinish which request the response belongs to
    String pendingAction = "server";
    /**
     * Results of the last setListData parse. currentSociety is left pointing at the last element
     * of societyArray.
     */
    JSONObject dataObject = null;
    JSONArray societyArray = null;
    JSONObject currentSociety = null;
    /**
     * Filled from the login data's "email" in both role branches of setListData.
     */
    String email = null;
    /**
     * Set only in the non-instructor branch of setListData. Startup, the tap handler and
     * processFinish each route differently when it equals "Security".
     */
    String skill = null;
    String mobile = null;
    /**
     * Filled from the tapped row. Later sent as the society extras and as society_id in the
     * resident-list request.
     */
    String societyName = null;
    String societyId = null;
    /**
     * Current time in the device's default locale and time zone, as year-month-day then 24-hour
     * hours:minutes:seconds. Each cached maid and resident row is stamped with it.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }


    /**
     * Builds a ResidentLoader on the base context and asks it to load the given society id.
     */
    private void loadSocietyResidents(String id){
        ResidentLoader residentLoader = new ResidentLoader(getBaseContext());
        residentLoader.load(id);
    }



    /**
     * Parses the login JSON into feedsList, one DashboardData per entry of
     * "society_associated_with". A null json adds nothing, which leaves the list empty.
     */
    private void setListData(String json) {
        if (json != null) {
            try {
                // A malformed string or missing key throws JSONException. The catch only prints
                // it, so feedsList keeps any rows added before the failure.
                JSONObject job1 = new JSONObject(json);
                dataObject = job1.getJSONObject("data");
                if (role.equals("instructor")) {
                    // These values are not kept, but getString throws when a key is absent. Any of
                    // these keys missing therefore ends the parse before a single society row is
                    // added.
                    String mobile = dataObject.getString("mobile");
                    email = dataObject.getString("email");
                    String name = dataObject.getString("name");
                    String description = dataObject.getString("description");
                    String address = dataObject.getString("address");
                    String experience = dataObject.getString("experience");
                    String n_o_u_r = dataObject.getString("no_of_unique_ratings");
                    String instructorId = dataObject.getString("instructor_id");
                    String serviceCategoryId = dataObject.getString("service_category_id");
                    String subcategoryId = dataObject.getString("subcategory_id");

                    societyArray = dataObject.getJSONArray("society_associated_with");

                    for (int i = 0; i < societyArray.length(); ++i) {
                        currentSociety = societyArray.getJSONObject(i);
                        String society_id = currentSociety.getString("society_id");
                        String society_name = currentSociety.getString("society_name");
                        // Each row carries the society name, a fixed drawable and the society id.
                        // The tap handler later reads the name and id back from the row's two text
                        // views.
                        DashboardData auData = new DashboardData(society_name, R.drawable.mansion, society_id);
                        feedsList.add(auData);
                    }
                } else {
                    // This local mobile shadows the field, so the field keeps the value from the
                    // intent extra.
                    String mobile = dataObject.getString("mobile");
                    email = dataObject.getString("email");
                    String first = dataObject.getString("firstname");
                    String last = dataObject.getString("lastname");
                    String sk = dataObject.getString("skill");
                    // This is the only place skill is set, so the "Security" checks elsewhere
                    // depend on the login data of a non-instructor role.
                    skill = sk;

                    // As in the instructor branch, associated_type below must be present in every
                    // society object even though it is not stored.
                    societyArray = dataObject.getJSONArray("society_associated_with");

                    for (int i = 0; i < societyArray.length(); ++i) {
                        currentSociety = societyArray.getJSONObject(i);
                        String society_id = currentSociety.getString("society_id");
                        String society_name = currentSociety.getString("society_name");
                        String associated_type = currentSociety.getString("associated_type");

                        DashboardData auData = new DashboardData(society_name, R.drawable.mansion, society_id);
                        feedsList.add(auData);
                    }
                }

            } catch (JSONException e) {
                // A parse failure is only printed. The screen then shows whatever rows were added
                // before it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts GateLogUpdateService with the society id as the "societyId" extra. processFinish
     * calls this only on the Security path, once a scan type is stored.
     */
    private void startGateLogUpdateService(String societyId) {
        Intent servIntent = new Intent(this, GateLogUpdateService.class);
        servIntent.putExtra("societyId", societyId);
        startService(servIntent);
    }

    /**
     * Shows a non-cancelable dialog and posts the stored society id to the admin skill-list
     * endpoint. pendingRequest is set so that processFinish opens ServicePreferenceFetch with the
     * reply.
     */
    void loadSkillList(){
        progress = new SpotsDialog(this,R.style.BallsDialog);
        progress.show();
        progress.setCancelable(false);
        HashMap<String, String> postData = new HashMap();
        String url = "https://backend.example/";

        String endPoint = "service/society/admin/skill/list";
        url += endPoint;

        // Read back from preferences rather than from the field. The tap handler saved it with
        // apply just before this, and apply updates the in-memory preferences at once, so this
        // read sees the new id.
        String societyId = readsSelectedSocietyId();
        postData.put("society_id", societyId);

        pendingRequest = "skill_list";
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
        // The delegate must be set before execute so that the reply reaches processFinish on this
        // activity.
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute(url);
    }

    /**
     * Reads the intent extras, wires logout, builds the society list, and then either shows the
     * list or, in automatic mode, starts the maid download at once. The row click listener is
     * attached in both cases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_success_dashboard);

        Intent intent = getIntent();
        role = intent.getStringExtra("role");
        incomingJson = intent.getStringExtra("incomingJSON");
        mobile = intent.getStringExtra("mobile");

        // Logout deletes the app-private file "soc_sp", opens MainActivity and finishes this
        // screen so that Back cannot return to it.
        TextView iLink = findViewById(R.id.logout);
        iLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFile("soc_sp");
                Intent intent = new Intent(AuthSuccessDashboard.this, MainActivity.class);
                startActivity(intent);
                finish();

            }
        });


        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);

        // The list must exist before setListData adds rows and before the adapter is built around
        // it.
        feedsList = new ArrayList<>();

        setListData(incomingJson);
        MyDashBoardAdapter mAdapter = new MyDashBoardAdapter(feedsList);

        // Automatic mode needs three things: the stored button mode is "Automatic" (any case), a
        // stored society id longer than two characters, and the Security skill. With nothing
        // stored the id read returns " ", length 1, so a first launch always shows the list. A
        // stored id "12" also fails, while "123" passes.
        if (readIfAutomatic().equalsIgnoreCase("Automatic") && readsSelectedSocietyId().length() > 2 && "Security".equals(skill)) {

            String ipFlag = readsDHCPIP();

            // The IP-config service starts only when the DHCP feature flag was stored as "ENABLED"
            // and the override flag is not "YES". A failure to start it only shows a toast and
            // does not stop the maid request below.
            if (ipFlag.equals("ENABLED") && !readsoverideIPStatus().equals("YES")) {

                try {
                    Intent serviceIntent = new Intent(this, TimeService.class);
                    startService(serviceIntent);
                } catch (Exception ex) {
                    Toast.makeText(this, "Unable to create Service for IP config of the controller." , Toast.LENGTH_SHORT).show();
                }

            }

            // In this path the adapter is never attached, so the list stays blank while the maid
            // list downloads and the scanner opens.
            progress = new SpotsDialog(AuthSuccessDashboard.this, R.style.BallsDialog);
            progress.show();
            progress.setCancelable(false);
            HashMap<String, String> postData = new HashMap();
            String url = "https://backend.example/";

            String endPoint = "service/resident/get_maid_list";
            url += endPoint;
            // Routes the reply to the branch of processFinish that caches maids and then asks for
            // camera and storage permission before opening the scanner.
            pendingAction = "maid_only_sqlllite";
            postData.put("society_id", readsSelectedSocietyId());
            AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
            asyncHttpPost.delegate = this;
            asyncHttpPost.execute(url);


        } else {
            // The adapter is attached only when automatic mode does not apply.
            rv.setAdapter(mAdapter);
        }
        // On a tap, the society name and id are taken from the tapped row's two text views and
        // saved to preferences. Then either the maid and resident download starts (Security), the
        // skill list is fetched (rwa_support without a service preference), or
        // ServiceOptionsDashboard opens.
        rv.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        TextView explanationText = (TextView) view.findViewById(R.id.explanation_text);
                        TextView explanationText2 = (TextView) view.findViewById(R.id.explanation_text2);


                        societyName = explanationText.getText().toString();
                        societyId = explanationText2.getText().toString();

                        // Saved so that later reads through readsSelectedSocietyId, including
                        // automatic mode on the next launch, use this society.
                        writeSelectedSocietyId(societyId);
                        writeSelectedSocietyName(societyName);

                        // Security users must have the maid and resident caches filled first.
                        // Navigation then happens only in processFinish once both downloads
                        // finish.
                        if ("Security".equals(skill)) {

                            progress = new SpotsDialog(AuthSuccessDashboard.this, R.style.BallsDialog);
                            progress.show();
                            progress.setCancelable(false);
                            HashMap<String, String> postData = new HashMap();
                            String url = "https://backend.example/";

                            String endPoint = "service/resident/get_maid_list";
                            url += endPoint;
                            // No branch of processFinish tests this value by name. The reply falls
                            // through to the final else, which caches maids and chains the
                            // resident request.
                            pendingAction = "maid_n_resident";
                            postData.put("society_id", societyId);
                            AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
                            asyncHttpPost.delegate = AuthSuccessDashboard.this;
                            asyncHttpPost.execute(url);

                        } else {
                            Intent sos = null;
                            // For rwa_support, a missing service preference reads as " ". The
                            // skill list is then fetched and the return stops this tap from
                            // opening a screen; ServicePreferenceFetch is opened from
                            // processFinish instead.
                            if(role.equals("rwa_support")){

                                String sp = readServicePreferences();
                                if(sp.equals(" ")){
                                    loadSkillList();
                                    return;
                                }else{
                                    sos = new Intent(AuthSuccessDashboard.this, ServiceOptionsDashboard.class);
                                }

                            }else{
                                sos = new Intent(AuthSuccessDashboard.this, ServiceOptionsDashboard.class);
                            }

                            // The same five extras are sent to each screen opened from here, so
                            // the next screen gets the role, society, provider mobile and login
                            // JSON.
                            sos.putExtra("role", role);
                            sos.putExtra("society_name", societyName);
                            sos.putExtra("sp_mobile", mobile);
                            sos.putExtra("society_id", societyId);
                            sos.putExtra("incomingJSON", incomingJson);
                            startActivity(sos);
                        }
                    }
                })
        );

    }



    /**
     * Handles the reply to whichever post was started last. Branches are tried in order: maid
     * caching then the scanner, resident and feature caching then navigation, the skill-list
     * reply, and otherwise maid caching followed by a resident-list request. A null output skips
     * all caching and goes straight to the next screen.
     */
    @Override
    public void processFinish(String output) {
        if (output != null) {

            if(pendingAction.equals("maid_only_sqlllite")){
                // Cleared first so that a later reply cannot be mistaken for this request.
                pendingAction = "";
                MaidSQLStore maidSQLStore = new MaidSQLStore(this);
                try{
                    // Old maid rows are removed so the cache matches the latest reply. A failure
                    // to clear is ignored, and inserts still run.
                    maidSQLStore.deleteAllContact();
                }catch(Exception ex){

                }
                try {
                    JSONObject json = new JSONObject(output);
                    JSONArray objArray = json.getJSONArray("data");

                    for (int i = 0; i < objArray.length(); i++) {

                        JSONObject skuObj = objArray.getJSONObject(i);

                        try {

                            String maid_qr = skuObj.getString("maid_qr");
                            // Read as a number and stored as its decimal string, so a card_no sent
                            // as text that is not a number makes this entry throw and be skipped.
                            long card_no = skuObj.getLong("card_no");
                            String maid_name = skuObj.getString("maid_name");
                            String entry_status = skuObj.getString("entry_status");
                            String mail_to = skuObj.getString("mail_to");
                            String works_at = skuObj.getString("works_at");
                            String maid_pic_url = skuObj.getString("maid_pic_url");
                            // An empty mail_to is replaced by the fixed placeholder address before
                            // the row is stored.
                            if(mail_to.equals("")){
                                mail_to = "test@backend.example";
                            }
                            // Each dose defaults to "-". When dose_1 is present and dose_2 is
                            // missing, dose_1 keeps its value, the second read throws, and dose_2
                            // stays "-".
                            String dose_1 = "-";
                            String dose_2 = "-";

                            try{
                                dose_1 = skuObj.getString("dose_1");
                                dose_2 = skuObj.getString("dose_2");
                            }catch(Exception ex){

                            }


                            Log.d("Insert: ", "Inserting ..");
                            // Any required key missing from an entry throws into the catch below,
                            // which skips only that entry.
                            maidSQLStore.addMaidVerified(new Maid(maid_qr,String.valueOf(card_no),maid_name,entry_status,mail_to, works_at,maid_pic_url, getDateTime(),dose_1,dose_2));

                        } catch (Exception ex) {


                        }
                    }

                    // The scanner opens only after camera and storage permissions are granted. If
                    // they are refused the listener does nothing and the user stays on this
                    // screen.
                    Permissive.Request permissionRequest=new Permissive.Request(Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    permissionRequest.whenPermissionsGranted(new PermissionsGrantedListener() {
                        @Override
                        public void onPermissionsGranted(String[] permissions) {
                            Intent intent = new Intent(AuthSuccessDashboard.this, CaptureBarcodeAutoNew.class);
                            intent.putExtra("role", role);
                            intent.putExtra("society_name", readsSelectedSocietyName());
                            intent.putExtra("society_id", readsSelectedSocietyId());

                            intent.putExtra("button", "generic");
                            intent.putExtra("incomingJSON", incomingJson);

                            // The scanner is opened with autofocus on and flash off, and with
                            // "generic" as the button extra.
                            intent.putExtra("AutoFocus", true);
                            intent.putExtra("UseFlash", false);

                            startActivity(intent);
                        }
                    }).whenPermissionsRefused(new PermissionsRefusedListener() {
                        @Override
                        public void onPermissionsRefused(String[] permissions) {

                        }
                    }).execute(this);

                } catch (Exception ex) {
                    Log.e("dbError","Error while writing to sqllite");
                }
                // The dialog is dismissed right after the permission request starts, not after the
                // user answers it.
                progress.dismiss();

            }else if(pendingAction.equals("resident_sqllite")){
                // Reached only after the maid cache from the previous reply is written, because
                // the final else sets this value before posting the resident request.
                pendingAction = "";
                ResidentSQLStore residentSQLStore = new ResidentSQLStore(this);
                try{
                    // The resident cache is emptied before the new list is written, and a failure
                    // to empty it is ignored.
                    residentSQLStore.deleteAllContact();
                }catch(Exception ex){

                }
                try {
                    JSONObject json = new JSONObject(output);
                    // This local variable shadows the field, so the field still holds the login
                    // data parsed by setListData.
                    JSONObject dataObject = json.getJSONObject("data");
                    try {
                        // The jwt is optional. It is saved only when present, and any earlier
                        // stored token stays otherwise.
                        String bearerToken = dataObject.getString("jwt");
                        writeBearerToken(bearerToken);
                    } catch (Exception ex) {
                    }

                    // Both arrays are required. If either is missing, the outer catch skips every
                    // flag and resident write, but the code after the catch still closes the
                    // dialog and navigates.
                    JSONArray userArray = dataObject.getJSONArray("user_data");
                    JSONArray featureArray = dataObject.getJSONArray("feature_data");
                    try {
                        // Tower names are optional and are stored only when the array exists.
                        JSONArray tArray = dataObject.getJSONArray("tower_names");
                        writeTowerNamesJSON(tArray);
                    } catch (Exception ex) {

                    }

                    // Store each society feature flag as ENABLED or DISABLED
                    for (int f = 0; f < featureArray.length(); ++f) {
                        JSONObject feature = featureArray.getJSONObject(f);
                        try {
                            // Each known feature name is stored in its own preference file. Any
                            // status other than "ENABLED", for example "disabled" or "enabled" in
                            // lower case, is stored as "DISABLED". Unknown names are ignored, and
                            // an entry missing name or status is skipped.
                            String featureName = feature.getString("name");
                            String status = feature.getString("status");


                            if (featureName.equals("USE_PELNONIX_SMS_PROVIDER")) {
                                if (status.equals("ENABLED"))
                                    writeSMSViaPelnonix("ENABLED");
                                else
                                    writeSMSViaPelnonix("DISABLED");

                            } else if (featureName.equals("CAPTURE_MAID_FOOTAGE")) {
                                if (status.equals("ENABLED"))
                                    writeMaidPicCaptureEnablement("ENABLED");
                                else
                                    writeMaidPicCaptureEnablement("DISABLED");

                            } else if (featureName.equals("TOLL_FREE_GUEST_MOBILE_CAPTURE")) {
                                if (status.equals("ENABLED"))
                                    writeTollFreeOTPCapture("ENABLED");
                                else
                                    writeTollFreeOTPCapture("DISABLED");

                            } else if (featureName.equals("IVR_BASED_CALL_TO_RESIDENTS")) {
                                if (status.equals("ENABLED"))
                                    writeIVRCallResident("ENABLED");
                                else
                                    writeIVRCallResident("DISABLED");

                            } else if (featureName.equals("ENSURE_EXIT")) {
                                if (status.equals("ENABLED"))
                                    writeEnsureExit("ENABLED");
                                else
                                    writeEnsureExit("DISABLED");

                            } else if (featureName.equals("AUTO_WHITELISTING")) {
                                if (status.equals("ENABLED"))
                                    writeAutoWhitelist("ENABLED");
                                else
                                    writeAutoWhitelist("DISABLED");

                            }else if (featureName.equals("PROFILE_BASED_ENTRY")) {
                                if (status.equals("ENABLED"))
                                    writeProfileEntry("ENABLED");
                                else
                                    writeProfileEntry("DISABLED");

                            } else if (featureName.equals("DYNAMIC_IP_CONFIG_SERVICE")) {
                                if (status.equals("ENABLED"))
                                    writeDHCPIP("ENABLED");
                                else
                                    writeDHCPIP("DISABLED");

                            } else if (featureName.equals("WEB_INTERCOM_CALL")) {
                                if (status.equals("ENABLED"))
                                    writeWebIntercom("ENABLED");
                                else
                                    writeWebIntercom("DISABLED");

                            } else if (featureName.equals("STATIC_ANPR_CAMERA")) {
                                if (status.equals("ENABLED"))
                                    writeStaticANPR("ENABLED");
                                else
                                    writeStaticANPR("DISABLED");

                            }else if (featureName.equals("SYNCHRONOUS_PHOTO_CAMERA")) {
                                if (status.equals("ENABLED"))
                                    writeModeCameraSynchronous("ENABLED");
                                else
                                    writeModeCameraSynchronous("DISABLED");

                            }
                        } catch (Exception ex) {
                        }
                    }

                    // Each resident entry needs all seven keys. One missing key skips that
                    // resident only.
                    for (int i = 0; i < userArray.length(); ++i) {

                        JSONObject skuObj = userArray.getJSONObject(i);

                        try {
                            String name = skuObj.getString("name");
                            String email_a = skuObj.getString("email");
                            String address = skuObj.getString("address");
                            String mobile = skuObj.getString("mobile");
                            String landline = skuObj.getString("landline");
                            String comm_mode = skuObj.getString("comm_mode");
                            String address_string = skuObj.getString("address_string");




                            Log.d("Insert: ", "Inserting ..");
                            // The last argument joins name and address_string with a space, so
                            // "Asha" with "B-204" gives "Asha B-204".
                            residentSQLStore.saveResident(new ResidentSociety(email_a,name, address, mobile, landline, comm_mode, name+" "+address_string, getDateTime()));
                        } catch (Exception ex) {


                            Toast.makeText(this, email + "  <-- QR", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception ex) {
                    Log.e("dbError","Error while writing to sqllite");
                }
                // Dismissed whether or not the writes above succeeded, so the user always moves
                // on.
                progress.dismiss();
                Intent sos = null;
                // Security users with no stored scan type (" ") are sent to pick a device
                // strategy. Otherwise the sync alarm and gate log service start before
                // ServiceOptionsDashboard. Every other skill goes straight to
                // ServiceOptionsDashboard.
                if(skill.equals("Security")) {
                    if(readScanType().equals(" ")) {
                        sos = new Intent(AuthSuccessDashboard.this, SelectDeviceStrategy.class);
                        sos.putExtra("role", role);
                        sos.putExtra("society_name", societyName);
                        sos.putExtra("sp_mobile", mobile);
                        sos.putExtra("society_id", societyId);
                        sos.putExtra("incomingJSON", incomingJson);
                    }else{

                        // Starts the repeating offline-sync alarm for this device. It is set up
                        // only on the Security path that already has a scan type stored.
                        startAlert();
                        startGateLogUpdateService(societyId);

                        sos = new Intent(this, ServiceOptionsDashboard.class);
                        sos.putExtra("role", role);
                        sos.putExtra("society_name", societyName);
                        sos.putExtra("sp_mobile", mobile);
                        sos.putExtra("society_id", societyId);
                        sos.putExtra("incomingJSON", incomingJson);
                    }
                }else{
                    sos = new Intent(AuthSuccessDashboard.this, ServiceOptionsDashboard.class);
                    sos.putExtra("role", role);
                    sos.putExtra("society_name", societyName);
                    sos.putExtra("sp_mobile", mobile);
                    sos.putExtra("society_id", societyId);
                    sos.putExtra("incomingJSON", incomingJson);
                }

                startActivity(sos);


            }else if (pendingRequest!= null && pendingRequest.equals("skill_list")) {
                // The skill-list reply is passed unparsed as "incomingData" for
                // ServicePreferenceFetch to handle.
                pendingAction = "";
                progress.dismiss();
                Intent skillIntent = new Intent(this, ServicePreferenceFetch.class);
                skillIntent.putExtra("role", role);
                skillIntent.putExtra("society_name", readsSelectedSocietyName());
                skillIntent.putExtra("society_id", readsSelectedSocietyId());
                skillIntent.putExtra("sp_mobile", mobile);
                skillIntent.putExtra("incomingData", output);
                skillIntent.putExtra("incomingJSON", incomingJson);
                startActivity(skillIntent);

            } else {
                // Handles "maid_n_resident" and the initial "server" value. Maids are cached the
                // same way as in the first branch, but instead of opening the scanner it posts the
                // resident-list request.
                pendingAction = "";
                MaidSQLStore maidSQLStore = new MaidSQLStore(this);
                try{
                    maidSQLStore.deleteAllContact();
                }catch(Exception ex){

                }
                try {
                    JSONObject json = new JSONObject(output);
                    JSONArray objArray = json.getJSONArray("data");

                    for (int i = 0; i < objArray.length(); i++) {

                        JSONObject skuObj = objArray.getJSONObject(i);

                        try {

                            String maid_qr = skuObj.getString("maid_qr");
                            long card_no = skuObj.getLong("card_no");
                            String maid_name = skuObj.getString("maid_name");
                            String entry_status = skuObj.getString("entry_status");
                            String mail_to = skuObj.getString("mail_to");
                            String works_at = skuObj.getString("works_at");
                            String maid_pic_url = skuObj.getString("maid_pic_url");

                            if(mail_to.equals("")){
                                mail_to = "test@backend.example";
                            }

                            String dose_1 = "-";
                            String dose_2 = "-";

                            try{
                                dose_1 = skuObj.getString("dose_1");
                                dose_2 = skuObj.getString("dose_2");
                            }catch(Exception ex){

                            }

                            Log.d("Insert: ", "Inserting ..");
                            maidSQLStore.addMaidVerified(new Maid(maid_qr,String.valueOf(card_no),maid_name,entry_status,mail_to, works_at,maid_pic_url, getDateTime(),dose_1,dose_2));

                        } catch (Exception ex) {


                        }
                    }
                } catch (Exception ex) {
                    Log.e("dbError","Error while writing to sqllite");
                }


                // The dialog from the tap is left open here; the resident branch dismisses it once
                // the second reply arrives.
                HashMap<String, String> postData = new HashMap();
                String url = "https://backend.example/";

                String endPoint = "service/resident/get_resident_list";
                url += endPoint;

                postData.put("society_id", societyId);
                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
                asyncHttpPost.delegate = this;
                // Must hold "resident_sqllite" by the time the reply arrives, or the next callback
                // would land in this branch again.
                pendingAction = "resident_sqllite";
                asyncHttpPost.execute(url);


            }
        }else{
            // A null reply, from any request, leaves the caches untouched and opens the screen the
            // resident branch would choose. The Security path here does not start the alarm or the
            // gate log service.
            pendingAction = "";
            progress.dismiss();
            Intent sos = null;
            if(skill.equals("Security")) {

                if(readScanType().equals(" ")) {
                    sos = new Intent(AuthSuccessDashboard.this, SelectDeviceStrategy.class);
                }else
                {
                    sos = new Intent(AuthSuccessDashboard.this, ServiceOptionsDashboard.class);
                }
            }else{
                sos = new Intent(AuthSuccessDashboard.this, ServiceOptionsDashboard.class);

            }
            sos.putExtra("role", role);
            sos.putExtra("society_name", societyName);
            sos.putExtra("sp_mobile", mobile);
            sos.putExtra("society_id", societyId);
            sos.putExtra("incomingJSON", incomingJson);
            startActivity(sos);
        }
    }


    /**
     * Returns null when no token has been stored, unlike the other readers, which return " ".
     */
    public String readBearerToken(){
        SharedPreferences guest = getSharedPreferences("bearer_token",MODE_PRIVATE);

        String restoredText = guest.getString("bearer_token", null);
        return restoredText;
    }
    public void writeBearerToken(String token){
        SharedPreferences guest = getSharedPreferences("bearer_token",MODE_PRIVATE);
        SharedPreferences.Editor editor = guest.edit();

        editor.putString("bearer_token",token);
        // apply writes to disk in the background. Readers in this process still see the new token
        // at once through the in-memory preferences.
        editor.apply();
    }

    /**
     * Every read helper below follows this pattern: one preference file per key, " " when the key
     * is absent, otherwise the stored string. Callers test for " " to mean "never set".
     */
    public String readIVRCallResident(){
        String status = " ";
        SharedPreferences guest = getSharedPreferences("ivr_call_resident",MODE_PRIVATE);

        String restoredText = guest.getString("ivr_call_resident", null);
        if(restoredText != null){

            status = guest.getString("ivr_call_resident", " ");
        }
        return status;
    }
    public void writeIVRCallResident(String ivrCallResident){
        SharedPreferences guest = getSharedPreferences("ivr_call_resident",MODE_PRIVATE);
        SharedPreferences.Editor editor = guest.edit();

        editor.putString("ivr_call_resident",ivrCallResident);
        // commit writes synchronously on the calling thread, so the flag is on disk before the
        // feature loop moves on.
        editor.commit();
    }

    /**
     * Read at startup to decide automatic mode, which compares the result with "Automatic"
     * ignoring case.
     */
    public String readIfAutomatic(){
        String status = " ";
        SharedPreferences guest = getSharedPreferences("button_auto",MODE_PRIVATE);

        String restoredText = guest.getString("button_auto", null);
        if(restoredText != null){

            status = guest.getString("button_auto", " ");
        }
        return status;
    }



    public String readsSMSViaPelnonix(){
        String status = " ";
        SharedPreferences guest = getSharedPreferences("sms_via_pelnonix",MODE_PRIVATE);

        String restoredText = guest.getString("sms_via_pelnonix", null);
        if(restoredText != null){

            status = guest.getString("sms_via_pelnonix", " ");
        }
        return status;
    }
    public void writeSMSViaPelnonix(String smsViaPelnonix){
        SharedPreferences guest = getSharedPreferences("sms_via_pelnonix",MODE_PRIVATE);
        SharedPreferences.Editor editor = guest.edit();

        editor.putString("sms_via_pelnonix",smsViaPelnonix);
        editor.commit();
    }

    public void writeMaidPicCaptureEnablement(String maidPicCapture){
        SharedPreferences guest = getSharedPreferences("send_maid_pics_to_residents",MODE_PRIVATE);
        SharedPreferences.Editor editor = guest.edit();

        editor.putString("send_maid_pics_to_residents",maidPicCapture);
        editor.commit();
    }

    public void writeEnsureExit(String ensureExit){
        SharedPreferences guest = getSharedPreferences("ensure_exit",MODE_PRIVATE);
        SharedPreferences.Editor editor = guest.edit();

        editor.putString("ensure_exit",ensureExit);
        editor.commit();
    }

    public String readTollFreeOTPCapture(){
        String status = " ";
        SharedPreferences guest = getSharedPreferences("toll_free_otp_capture",MODE_PRIVATE);

        String restoredText = guest.getString("toll_free_otp_capture", null);
        if(restoredText != null){

            status = guest.getString("toll_free_otp_capture", " ");
        }
        return status;
    }
    public void writeTollFreeOTPCapture(String tollFreeOTPCapture){
        SharedPreferences guest = getSharedPreferences("toll_free_otp_capture",MODE_PRIVATE);
        SharedPreferences.Editor editor = guest.edit();

        editor.putString("toll_free_otp_capture",tollFreeOTPCapture);
        editor.commit();
    }

    /**
     * Checked after the caches load. " " sends Security users to SelectDeviceStrategy first.
     */
    public String readScanType(){
        String status = " ";
        SharedPreferences guest = getSharedPreferences("scan_type",MODE_PRIVATE);

        String restoredText = guest.getString("scan_type", null);
        if(restoredText != null){

            status = guest.getString("scan_type", " ");
        }
        return status;
    }

    public String readsProfileEntry(){
        String status = " ";
        SharedPreferences guest = getSharedPreferences("profile_entry",MODE_PRIVATE);

        String restoredText = guest.getString("profile_entry", null);
        if(restoredText != null){

            status = guest.getString("profile_entry", " ");
        }
        return status;
    }

    public void writeProfileEntry(String profileEntry){
        SharedPreferences guest = getSharedPreferences("profile_entry",MODE_PRIVATE);
        SharedPreferences.Editor editor = guest.edit();

        editor.putString("profile_entry",profileEntry);
        editor.apply();
    }


    /**
     * Stores the DYNAMIC_IP_CONFIG_SERVICE flag that onCreate reads back to decide whether to
     * start TimeService.
     */
    public void writeDHCPIP(String dhcpIP){
        SharedPreferences guest = getSharedPreferences("dhcp_ip",MODE_PRIVATE);
        SharedPreferences.Editor editor = guest.edit();

        editor.putString("dhcp_ip",dhcpIP);
        editor.commit();
    }

    public String readsDHCPIP(){
        String status = " ";
        SharedPreferences guest = getSharedPreferences("dhcp_ip",MODE_PRIVATE);

        String restoredText = guest.getString("dhcp_ip", null);
        if(restoredText != null){

            status = guest.getString("dhcp_ip", " ");
        }
        return status;
    }


    public String readsAutoWhitelist(){
        String status = " ";
        SharedPreferences guest = getSharedPreferences("auto_whitelist",MODE_PRIVATE);

        String restoredText = guest.getString("auto_whitelist", null);
        if(restoredText != null){

            status = guest.getString("auto_whitelist", " ");
        }
        return status;
    }
    public void writeAutoWhitelist(String autoWhitelist){
        SharedPreferences guest = getSharedPreferences("auto_whitelist",MODE_PRIVATE);
        SharedPreferences.Editor editor = guest.edit();

        editor.putString("auto_whitelist",autoWhitelist);
        editor.commit();
    }

    /**
     * Read from the "forcefully_stop_cctv" file. Only the exact value "YES" stops onCreate from
     * starting TimeService.
     */
    public String readsoverideIPStatus(){
        String status = " ";
        SharedPreferences guest = getSharedPreferences("forcefully_stop_cctv",MODE_PRIVATE);

        String restoredText = guest.getString("forcefully_stop_cctv", null);
        if(restoredText != null){

            status = guest.getString("forcefully_stop_cctv", " ");
        }
        return status;
    }

    public void writeWebIntercom(String webIntercom){
        SharedPreferences guest = getSharedPreferences("web_intercom",MODE_PRIVATE);
        SharedPreferences.Editor editor = guest.edit();

        editor.putString("web_intercom",webIntercom);
        editor.commit();
    }

    public String readsWebIntercom(){
        String status = " ";
        SharedPreferences guest = getSharedPreferences("web_intercom",MODE_PRIVATE);

        String restoredText = guest.getString("web_intercom", null);
        if(restoredText != null){

            status = guest.getString("web_intercom", " ");
        }
        return status;
    }

    public void writeStaticANPR(String staticANPR){
        SharedPreferences guest = getSharedPreferences("static_anpr",MODE_PRIVATE);
        SharedPreferences.Editor editor = guest.edit();

        editor.putString("static_anpr",staticANPR);
        editor.commit();
    }

    public String readsStaticANPR(){
        String status = " ";
        SharedPreferences guest = getSharedPreferences("static_anpr",MODE_PRIVATE);

        String restoredText = guest.getString("static_anpr", null);
        if(restoredText != null){

            status = guest.getString("static_anpr", " ");
        }
        return status;
    }

    public void writeModeCameraSynchronous(String synchronous){
        SharedPreferences guest = getSharedPreferences("camera_synchronous_mode",MODE_PRIVATE);
        SharedPreferences.Editor editor = guest.edit();

        editor.putString("camera_synchronous_mode",synchronous);
        editor.commit();
    }

    public String readsModeCameraSynchronous(){
        String status = " ";
        SharedPreferences guest = getSharedPreferences("camera_synchronous_mode",MODE_PRIVATE);

        String restoredText = guest.getString("camera_synchronous_mode", null);
        if(restoredText != null){

            status = guest.getString("camera_synchronous_mode", " ");
        }
        return status;
    }

    /**
     * apply is enough here because the in-memory preferences update at once for
     * readsSelectedSocietyId in loadSkillList.
     */
    public void writeSelectedSocietyId(String selectedSocietyId){
        SharedPreferences guest = getSharedPreferences("selected_society_id",MODE_PRIVATE);
        SharedPreferences.Editor editor = guest.edit();

        editor.putString("selected_society_id",selectedSocietyId);
        editor.apply();
    }

    /**
     * The value stored is the societyName field, which the tap handler sets just before calling
     * this.
     */
    public void writeSelectedSocietyName(String selectedSocietyName){
        SharedPreferences guest = getSharedPreferences("selected_society_name",MODE_PRIVATE);
        SharedPreferences.Editor editor = guest.edit();

        editor.putString("selected_society_name",societyName);
        editor.commit();
    }

    /**
     * Returns " " when nothing is stored. onCreate's length check above two characters relies on
     * this to treat "unset" as failing.
     */
    public String readsSelectedSocietyId(){
        String numbers = " ";
        SharedPreferences guest = getSharedPreferences("selected_society_id",MODE_PRIVATE);

        String restoredText = guest.getString("selected_society_id", null);
        if(restoredText != null){

            numbers = guest.getString("selected_society_id", " ");
        }
        return numbers;
    }

    public String readsSelectedSocietyName(){
        String numbers = " ";
        SharedPreferences guest = getSharedPreferences("selected_society_name",MODE_PRIVATE);

        String restoredText = guest.getString("selected_society_name", null);
        if(restoredText != null){

            numbers = guest.getString("selected_society_name", " ");
        }
        return numbers;
    }

    /**
     * The array is flattened into "array_size" plus "array_0" to "array_n-1". For example,
     * ["A","B"] stores 2, "A" and "B". Keys from an earlier, longer array are not removed, so
     * array_size marks how many entries are current.
     */
    public void writeTowerNamesJSON(JSONArray array){
        try {
            SharedPreferences guest = getSharedPreferences("tower_names", MODE_PRIVATE);
            SharedPreferences.Editor editor = guest.edit();
            editor.putInt("array_size", array.length());
            for (int i = 0; i < array.length(); ++i) {
                editor.putString("array_" + i, array.getString(i));
            }
            // All puts are committed together. Any exception, including a non-string element,
            // drops the whole write silently.
            editor.commit();
        }catch (Exception ex){

        }

    }

    /**
     * Returns " " when the key is absent. When the key exists it returns the stored value, so the
     * "NA" default is never returned here.
     */
    public String readServicePreferences(){
        String numbers = " ";
        SharedPreferences guest = getSharedPreferences("service_preference", MODE_PRIVATE);

        String restoredText = guest.getString("service_preference", null);
        if(restoredText != null){

            numbers = guest.getString("service_preference",  "NA");
        }
        return numbers;
    }

    /**
     * Schedules OfflineSyncBroadcastReceiver to fire every minute, starting now, and wakes the
     * device if needed.
     */
    public void startAlert() {
        int code = 234324243;
        Intent intent = new Intent(this, OfflineSyncBroadcastReceiver.class);
        // The request code is fixed, so each call builds a matching PendingIntent, and
        // AlarmManager replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), code, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Interval in milliseconds: 60000 ms is one minute.
        int interval = 60000;

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pendingIntent);
    }
}
