/*
 * Click handler that hands the current visitor to the call screen. It copies launch-intent extras
 * and the activity's customer, photo and reference fields into an intent for
 * ResidentResponseOnCall, and sets m_guest_mobile on the activity along the way. It then writes 0
 * through writecountofCall and starts that screen. Delivery visitors are started for a result with
 * this activity kept open; all others replace this activity.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.view.View;

import com.pelnonix.society.societyserviceprovider.VisitorManagement.ResidentResponseOnCall;

class ResidentSearchQuickIntercomClick implements View.OnClickListener {

    final ResidentSearchQuick residentSearchQuick;

    ResidentSearchQuickIntercomClick(final ResidentSearchQuick activity) {
        this.residentSearchQuick = activity;
    }

    @Override
    public void onClick(View v) {
        Intent previousIntent = residentSearchQuick.getIntent();
        String society_id = previousIntent.getStringExtra("society_id");
        String vehicle_type = previousIntent.getStringExtra("vehicle_type");
        String guest_type = previousIntent.getStringExtra("guest_type");
        String vehicle_registration_number = null;
        // vehicle_type must be present in the launch intent; a null value throws
        // NullPointerException here, outside any catch. Only non-walk visitors carry a
        // registration number.
        if (vehicle_type.equals("walk")) {


            residentSearchQuick.m_guest_mobile = previousIntent.getStringExtra("guest_mobile_number");
        } else {

            try {

                residentSearchQuick.m_guest_mobile = previousIntent.getStringExtra("guest_mobile_number");
            } catch (Exception ex) {

            }
            vehicle_registration_number = previousIntent.getStringExtra("vehicle_registration_number");

        }
        String scanType = previousIntent.getStringExtra("scan_type");
        String scanLocation = previousIntent.getStringExtra("scan_location");

        Intent intent = new Intent(residentSearchQuick, ResidentResponseOnCall.class);
        intent.putExtra("customer_mobile", residentSearchQuick.m_customer_mobile);
        intent.putExtra("customer_name",residentSearchQuick.m_customer_name);
        intent.putExtra("customer_email",residentSearchQuick.m_customer_email);
        intent.putExtra("customer_address",residentSearchQuick.m_customer_address);
        intent.putExtra("society_id", society_id);
        intent.putExtra("vehicle_type", vehicle_type);
        intent.putExtra("guest_type", guest_type);
        intent.putExtra("photo_uuid", residentSearchQuick.m_photo_uuid);
        intent.putExtra("pic_base64", residentSearchQuick.m_pic_base64);
        intent.putExtra("reference", residentSearchQuick.reference);
        // For vehicle visitors this reads the guest mobile extra again, which gives the same value
        // already set above.
        if (!vehicle_type.equals("walk")) {
            try {

                residentSearchQuick.m_guest_mobile = previousIntent.getStringExtra("guest_mobile_number");
            } catch (Exception ex) {

            }
            intent.putExtra("vehicle_registration_number", vehicle_registration_number);
        }
        // Sent for both walk and vehicle visitors; the value is null if the launch intent had no
        // guest_mobile_number.
        intent.putExtra("guest_mobile_number", residentSearchQuick.m_guest_mobile);
        intent.putExtra("scan_type", scanType);
        intent.putExtra("scan_location", scanLocation);
        // Request code 1 lets this activity receive the call screen's result for deliveries. If
        // guest_type is null or starting the activity fails, the catch falls back to the
        // non-delivery path: start the screen and finish.
        try {
            if (guest_type.equals("delivery")) {
                residentSearchQuick.writecountofCall(0);
                residentSearchQuick.startActivityForResult(intent, 1);
            } else {
                residentSearchQuick.writecountofCall(0);
                residentSearchQuick.startActivity(intent);
                residentSearchQuick.finish();
            }
        } catch (Exception ex) {
            residentSearchQuick.writecountofCall(0);
            residentSearchQuick.startActivity(intent);
            residentSearchQuick.finish();
        }
    }
}
