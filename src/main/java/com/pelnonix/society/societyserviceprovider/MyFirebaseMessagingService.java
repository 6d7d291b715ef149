/*
 * Receives push data and token refreshes. A data payload is parsed to JSON and routed by its
 * message text: visit messages are rebroadcast to any screen listening for them. Other messages
 * either start HeadsUpNotificationService, when the title's service matches the saved preferences
 * or the message is an emergency, or show an ordinary notification that opens SplashScreen, and
 * then play a sound. A new token is saved in two preference files and posted to the backend.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements AsyncResponse {

    private NotificationUtils notificationUtils;

    @Override
    public void onMessageReceived(@NotNull RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            try {
                // Any failure while parsing or handling is logged, and the message is dropped.
                JSONObject json = new JSONObject(remoteMessage.getData().toString());
                handleDataMessage(json);
            } catch (Exception e) {
                Log.e("MyFirebaseMessagingService", "Failed to handle push message", e);
            }
        }
    }

    @Override
    public void onNewToken(@NotNull String token) {
        // The same token is stored as "regId" in "ah_firebase" and as "sp_fcmID" in "sp_fcmID"
        // before it is sent.
        storeRegIdInPref(token);
        storeRegIdInPref2(token);

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(final String token) {
        // sending gcm token to server
        String EndPoint = "https://backend.example/" + "service/society/sp/token/save";

        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("fcm_token", token);

        // The post runs asynchronously and its reply arrives in processFinish, which discards it.
        AsyncHttpPost DequeueRequest = new AsyncHttpPost(postDataParams);
        DequeueRequest.delegate = this;
        DequeueRequest.execute(EndPoint);

    }

    @Override
    public void processFinish(String output) {

    }

    private void storeRegIdInPref(String token) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);
        editor.apply();
    }
    private void storeRegIdInPref2(String token) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("sp_fcmID", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("sp_fcmID", token);
        editor.apply();
    }

    private void handleDataMessage(JSONObject json) {

        try {
            JSONObject data = json.getJSONObject("data");

                String title = data.getString("title");
                String message = data.getString("message");


            // Visit messages are only forwarded and produce no notification or sound. All other
            // messages also need "image" and "timestamp" keys, or the JSONException handler drops
            // them.
            if(message.contains("visitid[")){
                sendMessageToActivity(message);
            }
            else
            {
                String imageUrl = data.getString("image");
                String timestamp = data.getString("timestamp");

                String AuthorizedServiceString = readServicePreferences();
                // The key is the title up to its first " needed": "Plumber needed at gate" gives
                // "Plumber", and a title without that phrase is used whole. The check below is a
                // substring test, so "Car" also matches preferences containing "Car Wash".
                String getKey = title.split(" needed", 2)[0];

                if (AuthorizedServiceString.contains(getKey) ||message.contains("EMERGENCY")) {
                    Intent mServiceIntent = new Intent(this, HeadsUpNotificationService.class);
                    mServiceIntent.putExtra("society_id",readsSelectedSocietyId());
                    mServiceIntent.putExtra("imageUrl",imageUrl);
                    mServiceIntent.putExtra("service_preference",readServicePreferences());
                    mServiceIntent.putExtra("message",message);
                    // On Android 8.0 and later a start from the background must use
                    // startForegroundService, and the service then has to call startForeground
                    // promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        startForegroundService(mServiceIntent);
                    }
                    else
                    {
                        startService(mServiceIntent);
                    }

                } else {
                    Intent pushNotification = new Intent(getApplicationContext(), SplashScreen.class);

                    showNotificationMessage(getApplicationContext(),title, message,timestamp, pushNotification);
                }
                // Reuses the instance showNotificationMessage just created; on the heads-up path
                // it is created here.
                if (notificationUtils == null) {
                    notificationUtils = new NotificationUtils(getApplicationContext());
                }
                notificationUtils.playNotificationSound();
            }
        } catch (JSONException e) {
            Log.e("MyFirebaseMessagingService", "Failed to handle push message", e);
        }
    }

    //Method to send the messages to Activity
    private void sendMessageToActivity(String msg) {
        // The broadcast names no receiver, so a screen gets it only if it registered for this
        // action.
        Intent intent = new Intent();
        intent.setAction("NotiServiceToActivityAction");
        intent.putExtra("ServiceToActivityKey", msg);
        sendBroadcast(intent);
    }


    /**
     * Showing notification with text only
     */
    private void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent) {
        notificationUtils = new NotificationUtils(context);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TASK replaces
        // any existing task when the notification is opened.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent);
    }

    /**
     * Like readServicePreferences, returns a single space when the key was never saved.
     */
    public String readsSelectedSocietyId(){
        SharedPreferences prefs = getSharedPreferences("selected_society_id", MODE_PRIVATE);
        String ip = "";
        if(prefs.getString("selected_society_id",null)!=null) {
            ip = prefs.getString("selected_society_id", " ");
        }
        else
        {
            ip = " ";
        }
        return ip;
    }


    public String readServicePreferences(){
        SharedPreferences prefs = getSharedPreferences("service_preference", MODE_PRIVATE);
        String ip = "";
        if(prefs.getString("service_preference",null)!=null)
        {
            ip = prefs.getString("service_preference", "NA");

        }
        else
        {
            ip = " ";
        }
        return ip;
    }

}
