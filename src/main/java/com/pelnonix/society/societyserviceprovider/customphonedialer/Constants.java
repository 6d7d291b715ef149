package com.pelnonix.society.societyserviceprovider.customphonedialer;

import android.telecom.Call;

/**
 * Names of the call states, as CallActivity shows them.
 */
public class Constants {

    /** The name of a Call.STATE_ value; anything else (CallActivity starts with -1) is "UNKNOWN". */
    public static String asString(int state) {
        switch (state) {
            case Call.STATE_NEW:
                return "NEW";
            case Call.STATE_DIALING:
                return "DIALING";
            case Call.STATE_RINGING:
                return "RINGING";
            case Call.STATE_HOLDING:
                return "HOLDING";
            case Call.STATE_ACTIVE:
                return "ACTIVE";
            case Call.STATE_DISCONNECTED:
                return "DISCONNECTED";
            case Call.STATE_SELECT_PHONE_ACCOUNT:
                return "SELECT_PHONE_ACCOUNT";
            case Call.STATE_CONNECTING:
                return "CONNECTING";
            case Call.STATE_DISCONNECTING:
                return "DISCONNECTING";
            default:
                return "UNKNOWN";
        }
    }
}
