/*
 * Posts a general notification from a title, message and timestamp that opens the given intent
 * when tapped, and plays a bundled sound when asked; both use the Context passed to the
 * constructor. On Android 8.0 and later the channel is registered again before each post.
 * Re-registering an existing channel id does not change its importance.
 */
package com.pelnonix.society.societyserviceprovider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Posts the push messages that are not order alerts as ordinary notifications; tapping one opens
 * the intent given with it.
 */
public class NotificationUtils {
    /**
     * Every notification posted here uses this channel id; on Android 8.0 and later a notification
     * must belong to a registered channel.
     */
    private static final String CHANNEL_ID = "svz_karyakarta_channel_general";
    private static final int NOTIFICATION_ID = 100;

    private Context mContext;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * An empty message posts nothing. The fixed notification id makes a newer message replace the
     * older one.
     */
    public void showNotificationMessage(final String title, final String message, final String timeStamp, Intent intent) {
        if (TextUtils.isEmpty(message))
            return;

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the newest
        // intent's extras are the ones delivered. FLAG_IMMUTABLE sets the mutability that Android
        // 12 and later require.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Karyakarta Notification - Example Services", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // setWhen uses the parsed timestamp, so the time shown is when the message was stamped
        // rather than when it arrived. Auto-cancel removes the notification once it is tapped.
        Notification notification = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.white_circle_pelnonix_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setWhen(getTimeMilliSec(timeStamp))
                .setShowWhen(true)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    // Playing notification sound
    public void playNotificationSound() {
        try {
            // The sound is a raw resource addressed through an android.resource URI. Any failure,
            // including a null ringtone, is caught and only logged.
            Uri alarmSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.filling_inbox);
            Ringtone r = RingtoneManager.getRingtone(mContext, alarmSound);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message timestamp is "yyyy-MM-dd HH:mm:ss"; one that does not parse shows as now.
     */
    private static long getTimeMilliSec(String timeStamp) {
        // Parsing uses the device locale. A null or malformed string throws, and the catch falls
        // back to the current time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = format.parse(timeStamp);
            return date.getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }
}
