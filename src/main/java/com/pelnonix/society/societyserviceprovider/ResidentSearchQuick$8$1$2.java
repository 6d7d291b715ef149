package com.pelnonix.society.societyserviceprovider;

/**
 * Main-thread step after a response. It sends the same visitor alert as the failure path.
 */
class ResidentSearchQuick$8$1$2 implements Runnable {

    final com.pelnonix.society.societyserviceprovider.ResidentSearchQuick$8$1 callback;

    ResidentSearchQuick$8$1$2(final ResidentSearchQuick$8$1 callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try
        {
            // Keyboard errors are swallowed so the alert still goes out.
            ResidentSearchQuick.hideKeyboard( callback.outer.outer);
        }catch (Exception ex){}
        callback.outer.outer.sendVisitorAlert(callback.outer.outer.m_visit_id,callback.outer.outer.m_guest_mobile,callback.outer.outer.m_vehicle_registration,callback.outer.outer.m_purpose,callback.vendorName);
    }
}
