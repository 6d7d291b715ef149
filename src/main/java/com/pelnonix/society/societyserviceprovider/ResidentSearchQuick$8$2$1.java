package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;

import java.util.HashMap;

/**
 * Main-thread step after the upload fails. The ensure-exit setting chooses between the whitelisted
 * vendor screen and messaging the resident. Both branches log the vendor entry, and the activity
 * always finishes.
 */
class ResidentSearchQuick$8$2$1 implements Runnable {

    final com.pelnonix.society.societyserviceprovider.ResidentSearchQuick$8$2 callback;

    ResidentSearchQuick$8$2$1(final ResidentSearchQuick$8$2 callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        String isInsideSociety = callback.outer.activity.readEnsureExit();
        // readEnsureExit must not return null. Any value other than "ENABLED" takes the messaging
        // branch.
        if (isInsideSociety.equals("ENABLED")) {
            // Here the entry is logged before the success screen starts. In the other branch it is
            // logged after the message is sent.
            callback.outer.activity.logVendorEntry(callback.vendorName);
            Intent previousIntent = callback.outer.activity.getIntent();

            String societyId = previousIntent.getStringExtra("society_id");

            Intent intent = new Intent(callback.outer.activity, SuccessWhitelistedVendor.class);
            intent.putExtra("society_id", societyId);
            intent.putExtra("type", "vendor");
            intent.putExtra("photo_uuid", callback.outer.activity.photoUuid);
            intent.putExtra("pic_base64", callback.outer.activity.picBase64);
            intent.putExtra("visit_id", callback.outer.activity.visitId);
            // Sent below as a Serializable extra under "data". HashMap is Serializable, so it
            // survives the intent.
            HashMap<String, String> map = new HashMap<String, String>();
            Intent launchIntent = callback.outer.activity.getIntent();

            String vehicle_type = launchIntent.getStringExtra("vehicle_type");
            String guest_type = launchIntent.getStringExtra("guest_type");
            String scan_type = launchIntent.getStringExtra("scan_type");
            String scan_location = launchIntent.getStringExtra("scan_location");


            if (vehicle_type.equals("walk")) {
                callback.outer.activity.guestMobileNumber = launchIntent.getStringExtra("guest_mobile_number");
                // Walk-ins get the fixed marker "NOT_ON_VEHICLE" and also carry visit_id inside
                // the map. Vehicle visits carry the registration number and leave visit_id only as
                // the separate extra.
                map.put("vehicle_registration_number", "NOT_ON_VEHICLE");
                map.put("guest_mobile", callback.outer.activity.guestMobileNumber);
                map.put("visit_id", callback.outer.activity.visitId);
            } else {
                try
                {
                    callback.outer.activity.guestMobileNumber = launchIntent.getStringExtra("guest_mobile_number");
                }catch (Exception x)
                {

                }
                map.put("vehicle_registration_number", launchIntent.getStringExtra("vehicle_registration_number"));
                map.put("guest_mobile", callback.outer.activity.guestMobileNumber);
            }

            map.put("guest_type", guest_type);
            map.put("society_id", societyId);
            map.put("scan_location", scan_location);
            map.put("scan_type", scan_type);
            map.put("vehicle_type", vehicle_type);
            map.put("vendor_name", callback.vendorName);
            // selectedResident must already be chosen when this runs.
            map.put("resident_mobile", callback.outer.activity.selectedResident.getMobile());
            map.put("resident_name", callback.outer.activity.selectedResident.getName());
            map.put("email", callback.outer.activity.selectedResident.getEmail());
            map.put("address", callback.outer.activity.selectedResident.getAddress());
            map.put("approval_state", "PRE_APPROVED_VENDOR");
            map.put("photo_uuid", callback.outer.activity.photoUuid);

            intent.putExtra("data", map);
            callback.outer.activity.writecountofCall(0);
            callback.outer.activity.startActivity(intent);




        } else {

            Intent previousIntent = callback.outer.activity.getIntent();

            String vehicle_type = previousIntent.getStringExtra("vehicle_type");

            String guest_type = previousIntent.getStringExtra("guest_type");

            String scan_type = previousIntent.getStringExtra("scan_type");

            String scan_location = previousIntent.getStringExtra("scan_location");
            if (vehicle_type.equals("walk")) {
                callback.outer.activity.guestMobileNumber = previousIntent.getStringExtra("guest_mobile_number");
            } else {
                try
                {
                    callback.outer.activity.guestMobileNumber = previousIntent.getStringExtra("guest_mobile_number");
                }catch (Exception x)
                {

                }
                // The registration number travels in vehicleStatus into the resident message. For
                // walk-ins, vehicleStatus keeps whatever it held before.
                callback.outer.activity.vehicleStatus = previousIntent.getStringExtra("vehicle_registration_number");
            }

            SendWhatsappMessage whatsappAPI = new SendWhatsappMessage();
            // The upload failed, so serverPicData is only non-null if an earlier call set it.
            // Otherwise the local picBase64 image is sent.
            if (callback.outer.activity.serverPicData != null) {
                whatsappAPI.sendMessageToResident(callback.outer.activity, "pre_approved_vendor", "PRE_APPROVED_VENDOR", callback.outer.activity.customerMobile, scan_location, guest_type, callback.outer.activity.guestMobileNumber, callback.outer.activity.vehicleStatus, callback.outer.activity.visitId, "NA", callback.vendorName, vehicle_type, callback.outer.activity.serverPicData, callback.outer.activity.photoUuid, 0, callback.outer.activity.blankImage);
            } else
                whatsappAPI.sendMessageToResident(callback.outer.activity, "pre_approved_vendor", "PRE_APPROVED_VENDOR", callback.outer.activity.customerMobile, scan_location, guest_type, callback.outer.activity.guestMobileNumber, callback.outer.activity.vehicleStatus, callback.outer.activity.visitId, "NA", callback.vendorName, vehicle_type, callback.outer.activity.picBase64, callback.outer.activity.photoUuid, 0, callback.outer.activity.blankImage);

            callback.outer.activity.logVendorEntry(callback.vendorName);

        }
        // Runs on both branches, after the screen starts or the message is sent.
        callback.outer.activity.finish();
    }
}
