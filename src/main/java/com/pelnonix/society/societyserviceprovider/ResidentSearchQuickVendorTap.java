/*
 * Handles a tap on the vendor list of ResidentSearchQuick, working entirely through that
 * activity's fields and its launching intent. "Not in the List" either returns to the resident
 * details or treats the visitor as an unlisted guest: it copies the guest's mobile, purpose and
 * vehicle number into the activity and alerts the resident, possibly after a CCTV capture. Any
 * other vendor first triggers OpenBarrier. Then, depending on the camera-synchronous and
 * ensure-exit settings, it logs the entry, opens SuccessWhitelistedVendor, messages the resident,
 * or posts a capture handled by ResidentSearchQuickPreApprovedCallback. Capture paths show a
 * non-cancelable progress dialog and end the tap once the request is enqueued.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener keeps no state beyond the activity reference, so each tap works only from the
 * activity's current fields and its intent.
 */
class ResidentSearchQuickVendorTap implements ClickListener {
    /**
     * This is the owning activity, whose fields every branch reads and updates; the listener
     * itself is handed to both capture callbacks.
     */
    final ResidentSearchQuick outer;

    ResidentSearchQuickVendorTap(ResidentSearchQuick quick) {
        this.outer = quick;
    }

    @Override
    public void onClick(View view, int p) {
        // p indexes vendorlist directly, so the list must still match what was shown when the tap
        // happened; the name read here selects every branch below.
        String selectedVendorName = ((VendorData) this.outer.vendorlist.get(p)).getVendorName();
        // Only the exact text "Not in the List" counts as the unlisted choice; any other name,
        // even one differing only in case, takes the listed-vendor branch that opens the barrier.
        if (selectedVendorName.equals("Not in the List")) {
            // This is true only when m_brand_name is non-null and equals "Unlisted_Vendor"; then
            // nothing is sent and the guard is taken back to the details of resident r.
            if (!(this.outer.m_brand_name == null || !this.outer.m_brand_name.equals("Unlisted_Vendor"))) {
                // 8 is View.GONE, so these cards stop taking layout space rather than only turning
                // invisible.
                this.outer.m_card_yes.setVisibility(8);
                this.outer.m_card_more_address_to_deliver.setVisibility(8);
                ResidentSearchQuick residentSearchQuick = this.outer;
                residentSearchQuick.showResidentDetails(residentSearchQuick.r);
                return;
            }
            this.outer.m_card_vendor.setVisibility(8);
            Intent intent = this.outer.getIntent();
            String vehicle_type = intent.getStringExtra("vehicle_type");
            ResidentSearchQuick residentSearchQuick = this.outer;
            // The guest fields are stored on the activity so later calls such as sendVisitorAlert
            // below can take them from there.
            residentSearchQuick.m_purpose = intent.getStringExtra("guest_type");
            intent.getStringExtra("scan_type");
            String scan_location = intent.getStringExtra("scan_location");
            // vehicle_type must be present in the intent, since equals is called on it; for "walk"
            // m_vehicle_registration keeps whatever value the activity already held.
            if (vehicle_type.equals("walk")) {
                residentSearchQuick = this.outer;
                residentSearchQuick.m_guest_mobile = intent.getStringExtra("guest_mobile_number");
            } else {
                try {
                    residentSearchQuick = this.outer;
                    residentSearchQuick.m_guest_mobile = intent.getStringExtra("guest_mobile_number");
                } catch (Exception e) {
                }
                residentSearchQuick = this.outer;
                residentSearchQuick.m_vehicle_registration = intent.getStringExtra("vehicle_registration_number");
            }
            // With the web intercom disabled, no alert is sent and the guard only sees the
            // resident details at the end of this branch.
            if (this.outer.readsWebIntercom().equals("ENABLED")) {
                // Camera-synchronous mode hands the rest of the flow to
                // ResidentSearchQuickCctvCallback after a capture; otherwise the security email is
                // sent straight away.
                if (this.outer.readsModeCameraSynchronous().equals("ENABLED")) {
                    SharedPreferences prefs = this.outer.getSharedPreferences("CCTV", Context.MODE_PRIVATE);
                    String cctv_ip = prefs.getString("ipaddress", null);
                    // An address is usable only if it is set, is not the placeholder "NA", and has
                    // at least 5 characters; for example "abcd" is rejected and leads to the
                    // toast.
                    if (cctv_ip != null && !cctv_ip.equals("NA") && cctv_ip.length() >= 5) {
                        // Ask the gate camera to capture the guest before alerting the resident
                        cctv_ip = "http://" + cctv_ip + ":5000/capture";
                        MediaType MEDIA_TYPE = MediaType.parse("application/json");
                        OkHttpClient client = new OkHttpClient();
                        // The body holds listOfEmails as its toString() text, the fixed scan type
                        // "unknown_guest" and m_photo_uuid; a JSONException only prints a trace,
                        // and the request still goes out with the keys already added.
                        JSONObject jsobj = new JSONObject();
                        try {
                            jsobj.put("email", this.outer.listOfEmails.toString());
                            jsobj.put("scan_type", "unknown_guest");
                            jsobj.put("photo_uuid", this.outer.m_photo_uuid);
                        } catch (JSONException e4) {
                            e4.printStackTrace();
                        }
                        RequestBody postBody = RequestBody.create(MEDIA_TYPE, jsobj.toString());
                        Request request = new Request.Builder().url(cctv_ip).post(postBody).header("Accept", "application/json").header("Content-Type", "application/json").build();
                        // The dialog is kept in progress1 and cannot be cancelled by the guard;
                        // nothing in this method dismisses it.
                        this.outer.progress1 = new SpotsDialog(this.outer, R.style.BallsDialog);
                        this.outer.progress1.show();
                        this.outer.progress1.setMessage("Authenticating....");
                        this.outer.progress1.setCancelable(false);
                        // enqueue returns at once and runs the call in the background, so on this
                        // path the return below ends the tap without calling sendVisitorAlert
                        // here.
                        client.newCall(request).enqueue(new ResidentSearchQuickCctvCallback(this, scan_location));
                        return;
                    }
                    // After the toast the flow continues without a capture, so the keyboard is
                    // hidden and the resident is still alerted below.
                    Toast.makeText(this.outer, "CCTV IP not visible. Please check device.", Toast.LENGTH_SHORT).show();
                } else {
                    this.outer.sendSecurityEmailUpdate();
                }
                // Failures in hideKeyboard are swallowed so they cannot stop the alert that
                // follows.
                try {
                    ResidentSearchQuick.hideKeyboard(this.outer);
                } catch (Exception e3) {
                }
                residentSearchQuick = this.outer;
                residentSearchQuick.sendVisitorAlert(residentSearchQuick.m_visit_id, this.outer.m_guest_mobile, this.outer.m_vehicle_registration, this.outer.m_purpose, scan_location);
                return;
            }
            try {
                ResidentSearchQuick.hideKeyboard(this.outer);
            } catch (Exception e) {
            }
            // With the intercom disabled, the guard goes back to the resident's details with
            // m_card_yes removed.
            this.outer.m_card_yes.setVisibility(8);
            ResidentSearchQuick residentSearchQuick2 = this.outer;
            residentSearchQuick2.showResidentDetails(residentSearchQuick2.r);
        } else {
            // The barrier command goes out before any setting is checked, so it is sent on every
            // listed-vendor path, whatever the later steps do.
            new SendCommandToRelay().OpenBarrier(this.outer, "open");
            // Without synchronous camera mode, the email update is sent first, then either the
            // full success screen opens or only a log entry is made; the activity closes in both
            // cases.
            if (!this.outer.readsModeCameraSynchronous().equals("ENABLED")) {
                this.outer.sendSecurityEmailUpdate();
                if (this.outer.readEnsureExit().equals("ENABLED")) {
                    this.outer.logVendorEntry(selectedVendorName);
                    String society_id = this.outer.getIntent().getStringExtra("society_id");
                    Intent successIntent = new Intent(this.outer, SuccessWhitelistedVendor.class);
                    successIntent.putExtra("society_id", society_id);
                    successIntent.putExtra("type", "vendor");
                    successIntent.putExtra("photo_uuid", this.outer.m_photo_uuid);
                    successIntent.putExtra("pic_base64", this.outer.m_pic_base64);
                    successIntent.putExtra("visit_id", this.outer.m_visit_id);
                    // The map travels as a Serializable extra, and a value is null wherever the
                    // matching intent extra was missing.
                    HashMap<String, String> data = new HashMap();
                    Intent intent2 = this.outer.getIntent();
                    String vehicle_type2 = intent2.getStringExtra("vehicle_type");
                    String guest_type2 = intent2.getStringExtra("guest_type");
                    String scan_type2 = intent2.getStringExtra("scan_type");
                    String scan_location2 = intent2.getStringExtra("scan_location");
                    // Walk-ins get the fixed registration "NOT_ON_VEHICLE" and a visit_id entry,
                    // while vehicle visits take the registration from the intent and carry the
                    // visit id only in the separate "visit_id" extra.
                    if (vehicle_type2.equals("walk")) {
                        this.outer.m_guest_mobile = intent2.getStringExtra("guest_mobile_number");
                        data.put("vehicle_registration_number", "NOT_ON_VEHICLE");
                        data.put("guest_mobile", this.outer.m_guest_mobile);
                        data.put("visit_id", this.outer.m_visit_id);
                    } else {
                        try {
                            this.outer.m_guest_mobile = intent2.getStringExtra("guest_mobile_number");
                        } catch (Exception e2) {
                        }
                        data.put("vehicle_registration_number", intent2.getStringExtra("vehicle_registration_number"));
                        data.put("guest_mobile", this.outer.m_guest_mobile);
                    }
                    data.put("guest_type", guest_type2);
                    data.put("society_id", society_id);
                    data.put("scan_location", scan_location2);
                    data.put("scan_type", scan_type2);
                    data.put("vehicle_type", vehicle_type2);
                    data.put("vendor_name", selectedVendorName);
                    // r must be non-null here, because the resident's mobile, name, email and
                    // address are all read from it.
                    data.put("resident_mobile", this.outer.r.getMobile());
                    data.put("resident_name", this.outer.r.getName());
                    data.put("email", this.outer.r.getEmail());
                    data.put("address", this.outer.r.getAddress());
                    data.put("approval_state", "PRE_APPROVED_VENDOR");
                    data.put("photo_uuid", this.outer.m_photo_uuid);
                    successIntent.putExtra("data", data);
                    this.outer.writecountofCall(0);
                    this.outer.startActivity(successIntent);
                } else {
                    this.outer.logVendorEntry(selectedVendorName);
                }
                this.outer.finish();
                return;
            }
            // In synchronous camera mode, a usable IP triggers a capture handled by
            // ResidentSearchQuickPreApprovedCallback. Otherwise a toast is shown and the fallbacks below run.
            SharedPreferences prefs2 = this.outer.getSharedPreferences("CCTV", Context.MODE_PRIVATE);
            String cctv_ip2 = prefs2.getString("ipaddress", null);
            // This uses the same usability rule as for unlisted guests: a null value, "NA", or
            // fewer than 5 characters means no capture is attempted.
            if (cctv_ip2 == null || cctv_ip2.equals("NA") || cctv_ip2.length() < 5) {
                Toast.makeText(this.outer, "CCTV IP not visible. Please check device.", Toast.LENGTH_SHORT).show();
                // Without a capture, the ensure-exit setting still routes the visit through the
                // success screen; otherwise the resident is messaged directly.
                if (this.outer.readEnsureExit().equals("ENABLED")) {
                    this.outer.logVendorEntry(selectedVendorName);
                    String society_id2 = this.outer.getIntent().getStringExtra("society_id");
                    Intent successIntent2 = new Intent(this.outer, SuccessWhitelistedVendor.class);
                    successIntent2.putExtra("society_id", society_id2);
                    successIntent2.putExtra("type", "vendor");
                    successIntent2.putExtra("photo_uuid", this.outer.m_photo_uuid);
                    successIntent2.putExtra("pic_base64", this.outer.m_pic_base64);
                    successIntent2.putExtra("visit_id", this.outer.m_visit_id);
                    HashMap<String, String> data2 = new HashMap();
                    Intent intent3 = this.outer.getIntent();
                    String vehicle_type3 = intent3.getStringExtra("vehicle_type");
                    String guest_type3 = intent3.getStringExtra("guest_type");
                    String scan_type3 = intent3.getStringExtra("scan_type");
                    String scan_location3 = intent3.getStringExtra("scan_location");
                    if (vehicle_type3.equals("walk")) {
                        this.outer.m_guest_mobile = intent3.getStringExtra("guest_mobile_number");
                        data2.put("vehicle_registration_number", "NOT_ON_VEHICLE");
                        data2.put("guest_mobile", this.outer.m_guest_mobile);
                        data2.put("visit_id", this.outer.m_visit_id);
                    } else {
                        try {
                            this.outer.m_guest_mobile = intent3.getStringExtra("guest_mobile_number");
                        } catch (Exception e2) {
                        }
                        data2.put("vehicle_registration_number", intent3.getStringExtra("vehicle_registration_number"));
                        data2.put("guest_mobile", this.outer.m_guest_mobile);
                    }
                    data2.put("guest_type", guest_type3);
                    data2.put("society_id", society_id2);
                    data2.put("scan_location", scan_location3);
                    data2.put("scan_type", scan_type3);
                    data2.put("vehicle_type", vehicle_type3);
                    data2.put("vendor_name", selectedVendorName);
                    data2.put("resident_mobile", this.outer.r.getMobile());
                    data2.put("resident_name", this.outer.r.getName());
                    data2.put("email", this.outer.r.getEmail());
                    data2.put("address", this.outer.r.getAddress());
                    data2.put("approval_state", "PRE_APPROVED_VENDOR");
                    data2.put("photo_uuid", this.outer.m_photo_uuid);
                    successIntent2.putExtra("data", data2);
                    this.outer.writecountofCall(0);
                    this.outer.startActivity(successIntent2);
                } else {
                    // The guest fields are refreshed from the intent so the message below uses
                    // this visit's values.
                    Intent intent4 = this.outer.getIntent();
                    String vehicle_type4 = intent4.getStringExtra("vehicle_type");
                    String guest_type4 = intent4.getStringExtra("guest_type");
                    intent4.getStringExtra("scan_type");
                    String scan_location4 = intent4.getStringExtra("scan_location");
                    if (vehicle_type4.equals("walk")) {
                        this.outer.m_guest_mobile = intent4.getStringExtra("guest_mobile_number");
                    } else {
                        try {
                            this.outer.m_guest_mobile = intent4.getStringExtra("guest_mobile_number");
                        } catch (Exception e2) {
                        }
                        this.outer.m_vehicle_registration = intent4.getStringExtra("vehicle_registration_number");
                    }
                    SendWhatsappMessage sendWhatsappMessage = new SendWhatsappMessage();
                    // Prefer the server copy of the photo, else the locally encoded one
                    String picData = this.outer.m_cctv_picture;
                    if (picData == null) {
                        picData = this.outer.m_pic_base64;
                    }
                    // The message goes to m_customer_mobile and is tagged with both
                    // "pre_approved_vendor" and "PRE_APPROVED_VENDOR"; the entry is logged only
                    // after this call returns.
                    sendWhatsappMessage.sendMessageToResident(this.outer, "pre_approved_vendor", "PRE_APPROVED_VENDOR", this.outer.m_customer_mobile, scan_location4, guest_type4, this.outer.m_guest_mobile, this.outer.m_vehicle_registration, this.outer.m_visit_id, "NA", selectedVendorName, vehicle_type4, picData, this.outer.m_photo_uuid, 0, this.outer.blank);
                    this.outer.logVendorEntry(selectedVendorName);
                }
                this.outer.finish();
                return;
            }
            cctv_ip2 = "http://" + cctv_ip2 + ":5000/capture";
            MediaType MEDIA_TYPE2 = MediaType.parse("application/json");
            OkHttpClient client3 = new OkHttpClient();
            JSONObject jsobj2 = new JSONObject();
            try {
                jsobj2.put("email", this.outer.listOfEmails.toString());
                // The scan type "unknown_guest" is sent here as well, and the vendor name reaches
                // the callback through its constructor rather than through the request body.
                jsobj2.put("scan_type", "unknown_guest");
                jsobj2.put("photo_uuid", this.outer.m_photo_uuid);
            } catch (JSONException e5) {
                e5.printStackTrace();
            }
            RequestBody postBody2 = RequestBody.create(MEDIA_TYPE2, jsobj2.toString());
            Request request2 = new Request.Builder().url(cctv_ip2).post(postBody2).header("Accept", "application/json").header("Content-Type", "application/json").build();
            this.outer.progress1 = new SpotsDialog(this.outer, R.style.BallsDialog);
            this.outer.progress1.show();
            this.outer.progress1.setMessage("Authenticating....");
            this.outer.progress1.setCancelable(false);
            // Opening the barrier is the only step this path does synchronously; logging and
            // messaging for it happen only if the callback does them.
            client3.newCall(request2).enqueue(new ResidentSearchQuickPreApprovedCallback(this, selectedVendorName));
        }
    }

    /**
     * Long presses are ignored; the method exists only because the interface requires it.
     */
    @Override
    public void onLongClick(View view, int p) {
    }
}
