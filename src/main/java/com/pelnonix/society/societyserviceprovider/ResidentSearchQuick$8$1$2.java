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
            ResidentSearchQuick.hideKeyboard( callback.outer.activity);
        }catch (Exception ex){}
        callback.outer.activity.sendVisitorAlert(callback.outer.activity.visitId,callback.outer.activity.guestMobileNumber,callback.outer.activity.vehicleStatus,callback.outer.activity.guestType,callback.vendorName);
    }
}
