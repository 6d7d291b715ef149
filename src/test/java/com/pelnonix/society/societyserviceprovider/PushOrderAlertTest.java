/*
 * Follows an order alert from end to end. The provider's services are stored, the app's push token
 * is saved to the Backend, and a Plumber order from B-202 is pushed to that token. The push is
 * then delivered to MyFirebaseMessagingService, which starts HeadsUpNotificationService. That
 * service's foreground notification carries a full-screen intent, and building OnCallActivityNew
 * from it must show "New Order" and the same text that PushRoutes.orderAlert returned.
 */
package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubhost.backend.Backend;
import stubhost.backend.PushRoutes;
import stubhost.devices.PushService;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushOrderAlertTest {

    @Test
    public void anOrderForTheProvidersServiceRaisesTheFullScreenAlert() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The preference is stored before anything starts, so that a Plumber order counts as one
        // of this provider's services.
        app.getSharedPreferences("service_preference", 0).edit().putString("service_preference", "Plumber,Electrician").commit();
        Backend.start();
        Backend.reset();
        // the token the phone's push service hands the app when it starts, then a resident's order pushed to it
        String token = PushService.handToken(app);
        // The push can only reach the app after the Backend has received the token save.
        GateControllerTest.waitFor(() -> Backend.lastRequest("service/society/sp/token/save") != null);
        String text = PushRoutes.orderAlert("Plumber", "B-202", false);
        List<PushRoutes.Push> pushes = PushRoutes.drain();
        // The first drained push went to the token that the app saved.
        assertEquals(token, pushes.get(0).token);

        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder(pushes.get(0).token).setData(pushes.get(0).data).build());
        // Handling the message does not show the alert itself; it starts
        // HeadsUpNotificationService, which is built here and started with flags 0 and start id 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HeadsUpNotificationService.class.getName(), started.getComponent().getClassName());
        HeadsUpNotificationService heads = Robolectric.buildService(HeadsUpNotificationService.class, started).create().startCommand(0, 1).get();

        Notification alert = shadowOf(heads).getLastForegroundNotification();
        assertNotNull(alert.fullScreenIntent);
        // The saved intent of the full-screen PendingIntent is the one that opens the call screen.
        Intent screen = shadowOf(alert.fullScreenIntent).getSavedIntent();
        OnCallActivityNew call = Robolectric.buildActivity(OnCallActivityNew.class, screen).setup().get();
        assertEquals(text, ((TextView) call.findViewById(R.id.alert_message)).getText().toString());
        assertEquals("New Order", ((TextView) call.findViewById(R.id.alert_title)).getText().toString());
    }
}
