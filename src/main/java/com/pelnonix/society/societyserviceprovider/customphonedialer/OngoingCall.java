package com.pelnonix.society.societyserviceprovider.customphonedialer;

import android.telecom.Call;
import android.telecom.VideoProfile;

import io.reactivex.subjects.BehaviorSubject;

/**
 * The call in progress, shared by CallService, which receives it from telecom, and CallActivity,
 * which shows it. Every state the call goes through is pushed to state; a new subscriber gets the
 * latest one first.
 */
public class OngoingCall {

    public static final BehaviorSubject<Integer> state = BehaviorSubject.create();

    private static Call call;

    private static final Call.Callback callback = new Call.Callback() {
        @Override
        public void onStateChanged(Call changed, int newState) {
            state.onNext(newState);
        }
    };

    /**
     * Follows the given call from now on (null when telecom removed it). The call's present state
     * is pushed at once.
     */
    public static void setCall(Call value) {
        if (call != null) {
            call.unregisterCallback(callback);
        }
        call = value;
        if (value != null) {
            value.registerCallback(callback);
            state.onNext(value.getState());
        }
    }

    public void answer() {
        if (call != null) {
            call.answer(VideoProfile.STATE_AUDIO_ONLY);
        }
    }

    public void hangup() {
        if (call != null) {
            call.disconnect();
        }
    }
}
