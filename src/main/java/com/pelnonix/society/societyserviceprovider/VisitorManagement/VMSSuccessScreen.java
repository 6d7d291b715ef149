/*
 * Activity shown after a visitor has been let in: it opens the gate relay, then offers a notify
 * step that messages the resident, and after that reveals buttons to issue a QR pass, record more
 * deliveries for other residents, and finish. Every visit detail is read from its own single-key
 * SharedPreferences file, and Done resets those values to "NA". Network calls go through
 * AsyncHttpPost with this activity as delegate, and the pendingAction field tells processFinish
 * which request a reply belongs to. A resident picked in the more-deliveries dialog replaces
 * selectedResident, so later messages and entries use that resident.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.AsyncHttpPost;
import com.pelnonix.society.societyserviceprovider.AsyncResponse;
import com.pelnonix.society.societyserviceprovider.BarCodeGeneric;
import com.pelnonix.society.societyserviceprovider.CustomAutoCompleteView;
import com.pelnonix.society.societyserviceprovider.R;
import com.pelnonix.society.societyserviceprovider.ResidentSQLStore;
import com.pelnonix.society.societyserviceprovider.ResidentSociety;
import com.pelnonix.society.societyserviceprovider.SendCommandToRelay;
import com.pelnonix.society.societyserviceprovider.SendWhatsappMessage;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class VMSSuccessScreen extends AppCompatActivity implements AsyncResponse{
    /**
     * Created in onCreate; resident lookups by name-address text and by search term both go
     * through it.
     */
    ResidentSQLStore residentStore;
    public CustomAutoCompleteView myAutoComplete;
    public ArrayAdapter<String> myAdapter;
    Dialog dialog;
    DMoreDeliveries moreDeliveries;

    /**
     * Stays "NA" when onCreate finds no resident for the stored address name, and the pre-approval
     * label then reads "VENDOR_PRE_APPROVED_BY NA [ NA]".
     */
    String approvedByName="NA";
    String approvedByAddress="NA";
    AutoCompleteTextChangeInDialog autoCompleteWatcher=null;
    /**
     * Starts with a single placeholder. getItemsFromDb replaces it with search results, and each
     * new dialog adapter starts from whatever array it holds at that moment.
     */
    public String[] item = new String[] {
            "Please search..."
    };
    /**
     * Null when no resident matches, which sendAuthorisationMessage handles by using the stored
     * customer mobile instead.
     */
    ResidentSociety selectedResident=null;
    /**
     * Set only by linkVisitToQr. processFinish compares it to decide whether a reply is the
     * QR-link result and clears it once handled.
     */
    String pendingAction="";
    RelativeLayout moreDeliveriesLayout=null;
    RelativeLayout issueQrPassLayout=null;
    RelativeLayout notifyLayout=null;
    RelativeLayout doneLayout=null;
    ImageView doneDot=null;
    ImageView notifyDot=null;
    ImageView issuePassDot=null;

    ImageView blankImage=null;
    private SpotsDialog progress;

    /**
     * Builds the dialog in which the guard searches residents and records one more delivery for
     * the chosen resident.
     */
    public class DMoreDeliveries {
        public void showDialog(Activity activity, String msg){
            // The dialog is stored in the activity field, so the item-click handler below
            // dismisses this particular instance.
            dialog= new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_more_deliveries);
            Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.PauseDialogAnimation;
            dialog.show();
            myAutoComplete = dialog.findViewById(R.id.myautocomplete);
            // Focus is requested first so the soft keyboard shown next attaches to the search box.
            myAutoComplete.requestFocus();
            InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.showSoftInput(myAutoComplete, InputMethodManager.SHOW_IMPLICIT);

            // The watcher is created once per dialog and is given this activity, so it can reach
            // the public members such as getItemsFromDb and myAdapter.
            autoCompleteWatcher=new AutoCompleteTextChangeInDialog(VMSSuccessScreen.this,"");
            myAutoComplete.addTextChangedListener( autoCompleteWatcher);
            // Create the adapter and set it to the AutoCompleteTextView
            myAdapter = new
                    ArrayAdapter<String>(VMSSuccessScreen.this,
                    android.R.layout.simple_dropdown_item_1line, item);
            myAutoComplete.setAdapter(myAdapter);
            myAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String selected = (String) parent.getItemAtPosition(position);
                    // The auth type is written before sendAuthorisationMessage runs, because that
                    // method reads it back from preferences; the message title then becomes this
                    // pre-approval label instead of "Authorised".
                    writeVMSAuthorisationType("VENDOR_PRE_APPROVED_BY "+approvedByName+" [ "+approvedByAddress+"]");
                    // The picked text is a name-address string from getItemsFromDb, so the same
                    // form is used for the lookup.
                    selectedResident=residentStore.getDetailByNameAddress(selected);
                    sendAuthorisationMessage();
                    // Runs after selectedResident is replaced, so the entry carries the picked
                    // resident's email, address, mobile and name.
                    postVisitorEntry();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * The empty body swallows the back key, so the screen is left only through Done or through
     * onActivityResult calling finish().
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Visibility depends on the "ensure_exit" preference holding exactly "ENABLED"; a missing key
     * reads as a single space and hides the button.
     */
    void setupIssuePassButton(){
        if(readEnsureExit().equals("ENABLED")){
            issueQrPassLayout.setVisibility(View.VISIBLE);
        }
        else{
            issueQrPassLayout.setVisibility(View.GONE);
        }
        issueQrPassLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                issuePassDot.setImageResource(R.drawable.green_dot);
                // Request code 1 is what onActivityResult checks to treat the reply as a scanned
                // barcode.
                Intent intent = new Intent(VMSSuccessScreen.this, BarCodeGeneric.class);
                startActivityForResult(intent, 1);
            }
        });
    }


    void setupMoreDeliveriesButton(){
        // Only guests stored with type "delivery" get the more-deliveries option.
        if(readsGuestType().equals("delivery")){
            moreDeliveriesLayout.setVisibility(View.VISIBLE);
        }
        else{
            moreDeliveriesLayout.setVisibility(View.GONE);
        }
        moreDeliveriesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moreDeliveries =new DMoreDeliveries();
                // The message argument is not used by showDialog's body.
                moreDeliveries.showDialog(VMSSuccessScreen.this,"We will soon enable this feature for you");
            }
        });
    }

    /**
     * Done clears twelve of the visit values to "NA" so the next visit starts clean; gate, scan
     * location, society and ensure-exit settings are kept.
     */
    void setupDoneButton(){
        doneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doneDot.setImageResource(R.drawable.green_dot);
                writeBrand("NA");
                writeGuestReference("NA");
                writeGuestMobile("NA");
                writePicBase64("NA");
                writeVehicleNumber("NA");
                writeVehicleType("NA");
                writeGuestType("NA");
                writeAddressName("NA");
                writeVMSVisitId("NA");
                writeVMSPhotoId("NA");
                // Resetting to "NA" makes sendAuthorisationMessage fall back to
                // "full_verification" for the next visit unless another value is written first.
                writeVMSAuthorisationType("NA");
                writeVMSCustomerMobile("NA");

                finish();
            }
        });
    }

    /**
     * Notify is the only action wired in onCreate, and the other three buttons become active only
     * through this click handler.
     */
    void setupNotifyButton(){
        notifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyDot.setImageResource(R.drawable.green_dot);
                // All three are shown first, and then setupIssuePassButton and
                // setupMoreDeliveriesButton may hide theirs again from the stored settings. The
                // Done button always stays visible.
                doneLayout.setVisibility(View.VISIBLE);
                issueQrPassLayout.setVisibility(View.VISIBLE);
                moreDeliveriesLayout.setVisibility(View.VISIBLE);
                sendAuthorisationMessage();
                // enable other buttons now
                setupIssuePassButton();
                setupMoreDeliveriesButton();
                setupDoneButton();
            }
        });
    }
    /**
     * Sends the visit id and scanned QR code to the link service. A non-cancelable progress dialog
     * stays up until processFinish dismisses it.
     */
    void linkVisitToQr(String qrCode, String visitId){
        String url = "https://portal.example/" + "services/link/visit_id_to_qr";
        HashMap<String, String> data = new HashMap<>();
        progress = new SpotsDialog(this, R.style.BallsDialog);
        progress.show();
        progress.setMessage("Authenticating....");
        progress.setCancelable(false);

        data.put("visit_id",visitId);
        data.put("qr_code",qrCode);
        // Set before execute so the delegate callback can recognise this reply.
        pendingAction="link_to_qr";
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
        asyncHttpPost.delegate = VMSSuccessScreen.this;//this reference will be used to send results to Activity

        //Finally execute http request
        asyncHttpPost.execute(url);

    }
    /**
     * Posts an entry record that marks the vendor as pre-approved for selectedResident, combining
     * that resident's details with the stored visit values.
     */
    void postVisitorEntry(){
        String url = "https://portal.example/" + "services/karyakarta/visitor_entry_new";
        HashMap<String, String> data = new HashMap<>();
        data.put("visit_id",readsVMSVisitId());
        data.put("email",selectedResident.getEmail());
        data.put("address",selectedResident.getAddress());
        data.put("vendor_name",readsBrand());
        // Walk-in visitors send "NOT_ON_VEHICLE" instead of the stored vehicle number; every other
        // vehicle type sends the stored number.
        if(readsVehicleType().equals("walk"))
        data.put("vehicle_registration_number","NOT_ON_VEHICLE");
        else
        data.put("vehicle_registration_number",readsVehicleNumber());
        data.put("guest_mobile",readsGuestMobile());
        // The same guest mobile is sent under two keys.
        data.put("guest_mobile_number",readsGuestMobile());
        data.put("guest_type",readsGuestType());
        data.put("society_id",readsSelectedSocietyId());
        data.put("scan_location",readsLocationOfScan());
        data.put("scan_type","Entry");
        data.put("vehicle_type",readsVehicleType());
        data.put("resident_mobile",selectedResident.getMobile());
        data.put("resident_name",selectedResident.getName());
        data.put("approval_state","PRE_APPROVED_VENDOR");

        // pendingAction is not set here, so processFinish treats this reply as belonging to
        // whatever action is already pending.
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
        asyncHttpPost.delegate = VMSSuccessScreen.this;//this reference will be used to send results to Activity
        //Finally execute http request
        asyncHttpPost.execute(url);

    }

    /**
     * Sends a WhatsApp notice to the resident about this visit, using the stored visit values and
     * skipping the send when no usable mobile is found.
     */
    void sendAuthorisationMessage(){
        String reason = readsVMSAuthorisationType();
        String title = reason;
        // Example: a stored "NA" becomes reason "full_verification" with title "Authorised"; a
        // stored "VENDOR_PRE_APPROVED_BY NA [ NA]" is used as both reason and title.
        if(reason.equals("NA")) {
            reason = "full_verification";
            title = "Authorised";
        }
        String customer_mobile="";
        // A resident found by lookup takes precedence over the mobile stored with the visit.
        if(selectedResident!=null)
            customer_mobile= selectedResident.getMobile();
        else
            customer_mobile=readsVMSCustomerMobile();

        // Sends only when the mobile is non-empty and not the "NA" reset value.
        if(!customer_mobile.isEmpty() && !customer_mobile.equals("") && !customer_mobile.equals("NA"))
        {
            SendWhatsappMessage message= new SendWhatsappMessage();
            // The trailing 0 and blankImage are passed through unchanged to SendWhatsappMessage.
            message.sendMessageToResident(VMSSuccessScreen.this,reason,title,customer_mobile, readsLocationOfScan(),readsGuestType(),readsGuestMobile()
                    ,readsVehicleNumber(),readsVMSVisitId(),readsGuestReference(),readsBrand(),readsVehicleType(),readsPicBase64(),readsVMSPhotoId(),0,blankImage);
        }
    }
    /**
     * Fills the shared item array with the name-address string of each resident returned by
     * readBy. An empty result yields an empty array, which replaces the placeholder entry.
     */
    public String[] getItemsFromDb(String _searchTerm){
        List<ResidentSociety> residentList;
        // add items on the array dynamically
        residentList = residentStore.readBy(_searchTerm);
        int rowCount = residentList.size();

        // The field itself is replaced, not just the returned value, so later adapters built from
        // item see these results.
        item = new String[rowCount];
        int x = 0;

        for (ResidentSociety cn : residentList) {
            item[x] = cn._name_address;
            x++;
        }

        return item;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the barcode scan started by the issue-pass button.
        if(requestCode==1){ // barcode result

            // -2222 is the result code this screen expects from BarCodeGeneric for a scanned QR
            // code; other codes on request 1 leave the screen open.
            if (resultCode == -2222) {
                // process this qr code
                String qrCode = data.getStringExtra("qr_code");
                // Only codes containing "unknown_v" are linked to the current visit; other scanned
                // codes are ignored.
                if (qrCode.contains("unknown_v")){
                    linkVisitToQr(qrCode,readsVMSVisitId());
                }

            }

        }
        else
        {
        // A result for any request code other than 1 closes the screen.
        finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vmssuccess_screen);
        blankImage=findViewById(R.id.blank_image);
        moreDeliveriesLayout = findViewById(R.id.layout_more_deliveries);
        issueQrPassLayout = findViewById(R.id.layout_issue_qr_pass);
        notifyLayout = findViewById(R.id.layout_notify);
        doneLayout = findViewById(R.id.layout_done);
        doneDot= findViewById(R.id.done_dot);
        notifyDot= findViewById(R.id.notify_dot);
        issuePassDot= findViewById(R.id.issue_pass_dot);

        residentStore = new ResidentSQLStore(this);
        // The address name was stored earlier in the visit and has the same name-address form that
        // getDetailByNameAddress expects.
        selectedResident=residentStore.getDetailByNameAddress(readsAddressName());
        // The approver is taken only once, from this resident, before a pick in more deliveries
        // replaces selectedResident, so every extra delivery is credited to this resident.
        if(selectedResident!=null){
            approvedByName=selectedResident.getName();
            approvedByAddress=selectedResident.getAddress();
        }
        // Only the notify button is usable at first; the others are revealed by its click handler.
        issueQrPassLayout.setVisibility(View.GONE);
        doneLayout.setVisibility(View.GONE);
        moreDeliveriesLayout.setVisibility(View.GONE);
        setupNotifyButton();

        // The barrier is opened unless dhcp_ip is exactly "DISABLED". A missing key reads as a
        // single space, so the barrier is opened in that case too.
        if(!readsDHCPIP().equals("DISABLED")){
            SendCommandToRelay sendCommand= new SendCommandToRelay();
            sendCommand.OpenBarrier(VMSSuccessScreen.this,"open");
        }
    }
    @Override
    public void processFinish(String output){
        if(pendingAction.equals("link_to_qr")){
            // Cleared first so a later reply is not taken for another QR-link result.
            pendingAction="";
            progress.dismiss();
            if(output!=null) {
                Toast.makeText(this, "Linking successful", Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(this, "Linking error", Toast.LENGTH_SHORT).show();
        }

        //Here you will receive the result fired from async class
        //of onPostExecute(result) method.
    }

    /**
     * Each reader opens a preferences file named after its key and returns a single space when the
     * key is absent. The first lookup with a null default tells whether the key exists, and only
     * then is the stored value read.
     */
    public String readEnsureExit(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("ensure_exit",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("ensure_exit",null);
        if(stored!=null)
            name=preferencesReader.getString("ensure_exit", " ");

        return name;
    }
    /**
     * This reader has no caller in this class.
     */
    public String readScanType(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("scan_type",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("scan_type",null);
        if(stored!=null)
            name=preferencesReader.getString("scan_type", " ");

        return name;
    }


    public String readsAddressName(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("address_name",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("address_name",null);
        if(stored!=null)
            name=preferencesReader.getString("address_name", " ");

        return name;
    }
    public String readsBrand(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("vms_brand",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("vms_brand",null);
        if(stored!=null)
            name=preferencesReader.getString("vms_brand", " ");

        return name;
    }
    /**
     * Returns the "dhcp_ip" value that onCreate compares against "DISABLED" to decide whether to
     * open the barrier.
     */
    public String readsDHCPIP(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("dhcp_ip",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("dhcp_ip",null);
        if(stored!=null)
            name=preferencesReader.getString("dhcp_ip", " ");

        return name;
    }
    public String readsGuestMobile(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("vms_guest_mobile",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("vms_guest_mobile",null);
        if(stored!=null)
            name=preferencesReader.getString("vms_guest_mobile", " ");

        return name;
    }
    public String readsGuestReference(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("vms_guest_reference",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("vms_guest_reference",null);
        if(stored!=null)
            name=preferencesReader.getString("vms_guest_reference", " ");

        return name;
    }
    /**
     * Returns the guest type that both decides whether the more-deliveries button appears and is
     * sent with the entry and message.
     */
    public String readsGuestType(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("vms_guest_type",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("vms_guest_type",null);
        if(stored!=null)
            name=preferencesReader.getString("vms_guest_type", " ");

        return name;
    }
    public String readsLocationOfScan(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("location_of_scan",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("location_of_scan",null);
        if(stored!=null)
            name=preferencesReader.getString("location_of_scan", " ");

        return name;
    }
    public String readsPicBase64(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("vms_pic_base_64",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("vms_pic_base_64",null);
        if(stored!=null)
            name=preferencesReader.getString("vms_pic_base_64", " ");

        return name;
    }
    public String readsSelectedSocietyId(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("selected_society_id",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("selected_society_id",null);
        if(stored!=null)
            name=preferencesReader.getString("selected_society_id", " ");

        return name;
    }
    /**
     * Returns the auth type, which holds "NA" after Done or a pre-approval label written by the
     * more-deliveries pick.
     */
    public String readsVMSAuthorisationType(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("vms_auth_type",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("vms_auth_type",null);
        if(stored!=null)
            name=preferencesReader.getString("vms_auth_type", " ");

        return name;
    }
    public String readsVMSCustomerMobile(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("vms_customer_mobile",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("vms_customer_mobile",null);
        if(stored!=null)
            name=preferencesReader.getString("vms_customer_mobile", " ");

        return name;
    }
    public String readsVMSPhotoId(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("vms_photo_id",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("vms_photo_id",null);
        if(stored!=null)
            name=preferencesReader.getString("vms_photo_id", " ");

        return name;
    }
    /**
     * Returns the visit id that keys both the entry post and the QR link for this visit.
     */
    public String readsVMSVisitId(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("vms_visit_id",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("vms_visit_id",null);
        if(stored!=null)
            name=preferencesReader.getString("vms_visit_id", " ");

        return name;
    }
    public String readsVehicleNumber(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("vms_vehicle_no",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("vms_vehicle_no",null);
        if(stored!=null)
            name=preferencesReader.getString("vms_vehicle_no", " ");

        return name;
    }
    /**
     * Returns the vehicle type that postVisitorEntry compares against "walk".
     */
    public String readsVehicleType(){
        String name=" ";
        SharedPreferences preferencesReader = getSharedPreferences("vms_vehicle_type",Context.MODE_PRIVATE);
        String stored = preferencesReader.getString("vms_vehicle_type",null);
        if(stored!=null)
            name=preferencesReader.getString("vms_vehicle_type", " ");

        return name;
    }

    /**
     * Each writer stores one value under the same key in a preferences file of that name. apply()
     * updates memory at once and writes to disk in the background, so a read right after the write
     * in this process, as in the more-deliveries click, already sees the new value.
     */
    public void writeAddressName(String qrData){
        SharedPreferences pref =getSharedPreferences("address_name",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("address_name", qrData);
        editor.apply();
    }
    public void writeBrand(String qrData){
        SharedPreferences pref =getSharedPreferences("vms_brand",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("vms_brand", qrData);
        editor.apply();
    }
    public void writeGuestMobile(String qrData){
        SharedPreferences pref =getSharedPreferences("vms_guest_mobile",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("vms_guest_mobile", qrData);
        editor.apply();
    }
    public void writeGuestReference(String qrData){
        SharedPreferences pref =getSharedPreferences("vms_guest_reference",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("vms_guest_reference", qrData);
        editor.apply();
    }
    public void writeGuestType(String qrData){
        SharedPreferences pref =getSharedPreferences("vms_guest_type",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("vms_guest_type", qrData);
        editor.apply();
    }
    public void writePicBase64(String qrData){
        SharedPreferences pref =getSharedPreferences("vms_pic_base_64",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("vms_pic_base_64", qrData);
        editor.apply();
    }
    /**
     * Written both by the more-deliveries pick and by Done, and read by sendAuthorisationMessage.
     */
    public void writeVMSAuthorisationType(String qrData){
        SharedPreferences pref =getSharedPreferences("vms_auth_type",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("vms_auth_type", qrData);
        editor.apply();
    }
    /**
     * Used by sendAuthorisationMessage only when no resident lookup succeeded.
     */
    public void writeVMSCustomerMobile(String qrData){
        SharedPreferences pref =getSharedPreferences("vms_customer_mobile",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("vms_customer_mobile", qrData);
        editor.apply();
    }
    public void writeVMSPhotoId(String qrData){
        SharedPreferences pref =getSharedPreferences("vms_photo_id",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("vms_photo_id", qrData);
        editor.apply();
    }
    public void writeVMSVisitId(String qrData){
        SharedPreferences pref =getSharedPreferences("vms_visit_id",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("vms_visit_id", qrData);
        editor.apply();
    }
    public void writeVehicleNumber(String qrData){
        SharedPreferences pref =getSharedPreferences("vms_vehicle_no",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("vms_vehicle_no", qrData);
        editor.apply();
    }
    public void writeVehicleType(String qrData){
        SharedPreferences pref =getSharedPreferences("vms_vehicle_type",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("vms_vehicle_type", qrData);
        editor.apply();
    }
}
