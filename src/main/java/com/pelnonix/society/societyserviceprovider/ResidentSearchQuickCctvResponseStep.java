/*
 * Runs on the main thread after the CCTV reply arrives. It hides the keyboard, ignoring any error,
 * then sends the visitor alert built from the visit id, guest mobile, vehicle and purpose fields
 * on outer.outer, plus the callback's vendor name.
 */
package com.pelnonix.society.societyserviceprovider;

class ResidentSearchQuickCctvResponseStep implements Runnable {

    final ResidentSearchQuickCctvCallback callback;

    ResidentSearchQuickCctvResponseStep(final ResidentSearchQuickCctvCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try
        {
            ResidentSearchQuick.hideKeyboard( callback.outer.outer);
        }catch (Exception ex){}
        callback.outer.outer.sendVisitorAlert(callback.outer.outer.m_visit_id,callback.outer.outer.m_guest_mobile,callback.outer.outer.m_vehicle_registration,callback.outer.outer.m_purpose,callback.vendorName);
    }
}
