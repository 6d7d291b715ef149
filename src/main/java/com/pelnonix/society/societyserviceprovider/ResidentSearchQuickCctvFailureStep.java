/*
 * Runs on the main thread after the CCTV request fails. It logs the error, hides the keyboard, and
 * still sends the visitor alert with the fields stored on outer.outer and the callback's vendor
 * name.
 */
package com.pelnonix.society.societyserviceprovider;

import android.util.Log;

import java.io.IOException;

class ResidentSearchQuickCctvFailureStep implements Runnable {

    final ResidentSearchQuickCctvCallback callback;

    final IOException e;

    ResidentSearchQuickCctvFailureStep(final ResidentSearchQuickCctvCallback callback, final IOException e) {
        this.callback = callback;
        this.e = e;
    }

    @Override
    public void run() {
        // String.valueOf turns a null message into "null", so Log.w receives a non-null string.
        String errorString = String.valueOf(e.getMessage());
        Log.w("failure Response", errorString);

        try
        {
            ResidentSearchQuick.hideKeyboard( callback.outer.outer);
        }catch (Exception ex){}
        callback.outer.outer.sendVisitorAlert(callback.outer.outer.m_visit_id,callback.outer.outer.m_guest_mobile,callback.outer.outer.m_vehicle_registration,callback.outer.outer.m_purpose,callback.vendorName);
    }
}
