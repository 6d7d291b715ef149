package com.pelnonix.society.societyserviceprovider.customphonedialer;

import android.telecom.Call;
import android.telecom.InCallService;

/**
 * Telecom binds this service while the app is the default dialer and hands it every call. The call
 * goes to OngoingCall and CallActivity shows it.
 */
public class CallService extends InCallService {

    @Override
    public void onCallAdded(Call call) {
        OngoingCall.setCall(call);
        CallActivity.start(this, call);
    }

    @Override
    public void onCallRemoved(Call call) {
        OngoingCall.setCall(null);
    }
}
