/*
 * Runs on the main thread when the pre-approved vendor's HTTP call fails, and picks one of two
 * flows from readEnsureExit on the activity reached as callback.outer.outer. When that returns
 * "ENABLED", it logs the vendor entry and opens SuccessWhitelistedVendor with the photo, the visit
 * id and a map describing the visitor and resident. Otherwise it sends the resident a WhatsApp
 * notice marked PRE_APPROVED_VENDOR and then logs the entry. Both flows end by finishing the
 * activity.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;

import java.util.HashMap;

class ResidentSearchQuickPreApprovedFailureStep implements Runnable {

    final ResidentSearchQuickPreApprovedCallback callback;

    ResidentSearchQuickPreApprovedFailureStep(final ResidentSearchQuickPreApprovedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The comparison is exact and case-sensitive: any value other than "ENABLED" takes the
        // messaging flow, and a null return throws NullPointerException.
        String isInsideSociety = callback.outer.outer.readEnsureExit();
        if (isInsideSociety.equals("ENABLED")) {
            // In this flow the entry is logged before the success screen is built; in the other
            // flow it is logged after the message is sent.
            callback.outer.outer.logVendorEntry(callback.vendorName);
            Intent previousIntent = callback.outer.outer.getIntent();

            String societyId = previousIntent.getStringExtra("society_id");

            Intent intent = new Intent(callback.outer.outer, SuccessWhitelistedVendor.class);
            intent.putExtra("society_id", societyId);
            intent.putExtra("type", "vendor");
            intent.putExtra("photo_uuid", callback.outer.outer.m_photo_uuid);
            intent.putExtra("pic_base64", callback.outer.outer.m_pic_base64);
            intent.putExtra("visit_id", callback.outer.outer.m_visit_id);
            // HashMap is Serializable, so putExtra stores the whole map as one Serializable extra
            // under "data".
            HashMap<String, String> map = new HashMap<String, String>();
            Intent launchIntent = callback.outer.outer.getIntent();

            String vehicle_type = launchIntent.getStringExtra("vehicle_type");
            String guest_type = launchIntent.getStringExtra("guest_type");
            String scan_type = launchIntent.getStringExtra("scan_type");
            String scan_location = launchIntent.getStringExtra("scan_location");


            // Walk-in visitors get the fixed registration "NOT_ON_VEHICLE" and a visit_id entry.
            // Vehicle visitors get the registration extra and no visit_id key in the map, though
            // visit_id is still sent as a top-level extra.
            if (vehicle_type.equals("walk")) {
                callback.outer.outer.m_guest_mobile = launchIntent.getStringExtra("guest_mobile_number");
                map.put("vehicle_registration_number", "NOT_ON_VEHICLE");
                map.put("guest_mobile", callback.outer.outer.m_guest_mobile);
                map.put("visit_id", callback.outer.outer.m_visit_id);
            } else {
                try
                {
                    callback.outer.outer.m_guest_mobile = launchIntent.getStringExtra("guest_mobile_number");
                }catch (Exception x)
                {

                }
                map.put("vehicle_registration_number", launchIntent.getStringExtra("vehicle_registration_number"));
                map.put("guest_mobile", callback.outer.outer.m_guest_mobile);
            }

            map.put("guest_type", guest_type);
            map.put("society_id", societyId);
            map.put("scan_location", scan_location);
            map.put("scan_type", scan_type);
            map.put("vehicle_type", vehicle_type);
            map.put("vendor_name", callback.vendorName);
            // Resident details come from the r object on the activity, which has to be set before
            // this step runs, or getMobile throws.
            map.put("resident_mobile", callback.outer.outer.r.getMobile());
            map.put("resident_name", callback.outer.outer.r.getName());
            map.put("email", callback.outer.outer.r.getEmail());
            map.put("address", callback.outer.outer.r.getAddress());
            map.put("approval_state", "PRE_APPROVED_VENDOR");
            map.put("photo_uuid", callback.outer.outer.m_photo_uuid);

            intent.putExtra("data", map);
            // Writes 0 through writecountofCall before starting the success screen, as the
            // intercom click also does before its own screen.
            callback.outer.outer.writecountofCall(0);
            callback.outer.outer.startActivity(intent);




        } else {

            Intent previousIntent = callback.outer.outer.getIntent();

            String vehicle_type = previousIntent.getStringExtra("vehicle_type");

            String guest_type = previousIntent.getStringExtra("guest_type");

            String scan_type = previousIntent.getStringExtra("scan_type");

            String scan_location = previousIntent.getStringExtra("scan_location");
            // For walk-ins, m_vehicle_registration is not touched here, so the message carries
            // whatever value the field already held.
            if (vehicle_type.equals("walk")) {
                callback.outer.outer.m_guest_mobile = previousIntent.getStringExtra("guest_mobile_number");
            } else {
                try
                {
                    callback.outer.outer.m_guest_mobile = previousIntent.getStringExtra("guest_mobile_number");
                }catch (Exception x)
                {

                }
                callback.outer.outer.m_vehicle_registration = previousIntent.getStringExtra("vehicle_registration_number");
            }

            SendWhatsappMessage whatsappAPI = new SendWhatsappMessage();
            // The image argument is the CCTV picture when one is stored, else the guest photo in
            // m_pic_base64. This failure path never sets m_cctv_picture, so it is non-null only if
            // set earlier.
            if (callback.outer.outer.m_cctv_picture != null) {
                whatsappAPI.sendMessageToResident(callback.outer.outer, "pre_approved_vendor", "PRE_APPROVED_VENDOR", callback.outer.outer.m_customer_mobile, scan_location, guest_type, callback.outer.outer.m_guest_mobile, callback.outer.outer.m_vehicle_registration, callback.outer.outer.m_visit_id, "NA", callback.vendorName, vehicle_type, callback.outer.outer.m_cctv_picture, callback.outer.outer.m_photo_uuid, 0, callback.outer.outer.blank);
            } else
                whatsappAPI.sendMessageToResident(callback.outer.outer, "pre_approved_vendor", "PRE_APPROVED_VENDOR", callback.outer.outer.m_customer_mobile, scan_location, guest_type, callback.outer.outer.m_guest_mobile, callback.outer.outer.m_vehicle_registration, callback.outer.outer.m_visit_id, "NA", callback.vendorName, vehicle_type, callback.outer.outer.m_pic_base64, callback.outer.outer.m_photo_uuid, 0, callback.outer.outer.blank);

            callback.outer.outer.logVendorEntry(callback.vendorName);

        }
        // Runs in both flows; in the first it comes after startActivity, so the success screen
        // opens as this activity closes.
        callback.outer.outer.finish();
    }
}
