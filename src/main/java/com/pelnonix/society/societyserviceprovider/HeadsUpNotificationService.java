/*
 * Service that alerts about an incoming order when started with a "message" extra. On Android O
 * and later it picks the emergency or regular sound and title by whether the message contains
 * "EMERGENCY", then posts an insistent full-screen notification and runs in the foreground. On
 * older versions it skips the notification and opens OnCallActivityNew directly after a short
 * delay. The message and "service_preference" extras are kept in fields so showNotification can
 * attach them to the tap intent.
 */
package com.pelnonix.society.societyserviceprovider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class  HeadsUpNotificationService extends Service {

    String message = null;
    String preference=null;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            // A null intent or a null message makes a call below throw, and the catch then returns
            // START_REDELIVER_INTENT instead of START_STICKY.
            message = intent.getStringExtra("message");
            preference=intent.getStringExtra("service_preference");
            Uri alarmSound = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String title = "Order Notification";
                if (message.contains("EMERGENCY")) {
                    alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.emergency);
                    title = "!!!!!URGENT!!!!!!";
                }
                else{
                    alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.order);
                }
                showNotification(title, message, alarmSound);
            }
            else {
                Intent fsi = new Intent(HeadsUpNotificationService.this,OnCallActivityNew.class);
                fsi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fsi.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                fsi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                fsi.putExtra("message", message);
                // Posts to the main looper with a 100 ms delay instead of calling startActivity
                // straight from onStartCommand.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(fsi);
                    }
                }, 100);
            }
            return START_STICKY;
        }
        catch (Exception e) {
            return START_REDELIVER_INTENT;
        }
    }

    void showNotification(String title, String message, Uri alarmSound) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (message.contains("EMERGENCY")) {
                // Channel sound and importance cannot be changed once a channel exists, so the
                // channel is deleted and rebuilt to apply the sound chosen for this call.
                notificationManager.deleteNotificationChannel("svz_karyakarta_channel_emergency");
            }
            else{
                notificationManager.deleteNotificationChannel("svz_karyakarta_channel_order");
            }
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("NOTIFICATION - URGENT");
        // Overrides the title set on the line above; only the upper-cased title is shown.
        bigTextStyle.setBigContentTitle(title.toUpperCase());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId;
            NotificationChannel channel;
            if(message.contains("EMERGENCY")){
                channelId="svz_karyakarta_channel_emergency";
                channel = new NotificationChannel(channelId,
                        "Karyakarta Notification - Example Services",
                        NotificationManager.IMPORTANCE_HIGH);
            }
            else{
                channelId="svz_karyakarta_channel_order";
                channel = new NotificationChannel(channelId,
                        "Karyakarta Notification - Example Services",
                        NotificationManager.IMPORTANCE_HIGH);
            }
            channel.setLightColor(Color.RED);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // On O and later the channel's sound, not the builder's setSound, decides what plays.
            channel.setSound(alarmSound, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, OnCallActivityNew.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message",message);
        intent.putExtra("preference",preference);
        intent.putExtra("action","fullscreen");
        // Fixed request code plus FLAG_UPDATE_CURRENT means a new alert reuses the same
        // PendingIntent with this message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1200 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        //Vibration
        long[] vibrationPattern = new long[]{0, 100, 200, 300};
        // Same id as the channel built above, so the notification lands on the emergency or order
        // channel matching the message.
        String clientId;
        if(message.contains("EMERGENCY")){
            clientId="svz_karyakarta_channel_emergency";
        }
        else{
            clientId="svz_karyakarta_channel_order";
        }
        Notification mNotification = new NotificationCompat.Builder(this, clientId)
                .setSmallIcon(R.drawable.white_circle_pelnonix_logo)
                .setContentTitle(title.toUpperCase())
                .setStyle(bigTextStyle)
                .setContentText(message)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.white_circle_pelnonix_logo))
                .setColor(ContextCompat.getColor(this, R.color.white))
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setSound(alarmSound)
                .setAutoCancel(true)
                .setVibrate(vibrationPattern)
                .addAction(R.drawable.common_google_signin_btn_icon_light_normal, "Act Now", pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .setSound(alarmSound)
                .build();
        // Insistent keeps repeating the sound until the notification is opened or cancelled.
        mNotification.flags |= Notification.FLAG_INSISTENT;
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Notification id 120 is reused for every alert, so a new order replaces the previous
        // notification instead of stacking.
        startForeground(120,mNotification);
    }
}
