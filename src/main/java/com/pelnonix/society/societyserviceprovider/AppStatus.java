/*
 * Singleton that reports whether the device has an available, connected active network, using
 * ConnectivityManager. getInstance stores the application context in a static field on every call,
 * and isOnline depends on it. On any exception isOnline logs it and returns the last stored
 * result, which is false at first.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class AppStatus {

    static Context appContext;
    private static AppStatus instance = new AppStatus();
    ConnectivityManager connectivityManager;
    boolean online = false;

    public static AppStatus getInstance(Context context){
        appContext = context.getApplicationContext();
        return instance;
    }

    public boolean isOnline() {
        try {
            connectivityManager = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isAvailable()
                    && netInfo.isConnected()) {
                online = true;
            } else {
                online = false;
            }
            return online;
        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return online;
    }
}
