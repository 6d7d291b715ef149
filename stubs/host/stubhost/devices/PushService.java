package stubhost.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import stubhost.AppHost;
import stubhost.backend.PushRoutes;

/**
 * Stand-in for the phone's push service in the start command: hands the messages the backend
 * stand-in queued (PushRoutes) to the app's FirebaseMessagingService as RemoteMessages, and shows
 * a notification's full-screen screen the way the phone does for an incoming-call style alert.
 * Commands: "order SERVICE at PLACE" and "emergency SERVICE at PLACE" (a resident orders a
 * service), "answer VISIT_ID STATUS" (the resident answers a visitor alert), "deliver".
 */
public final class PushService {
    private static final Set<Notification> SHOWN = new HashSet<>();

    private PushService() {}

    public static void plugIn() {
        AppHost.COMMANDS.put("order", (host, args) -> order(host, args, false));
        AppHost.COMMANDS.put("emergency", (host, args) -> order(host, args, true));
        AppHost.COMMANDS.put("answer", (host, args) -> {
            String[] p = args.split("\\s+", 2);
            if (p.length < 2) {
                System.out.println("usage: answer VISIT_ID STATUS");
                return;
            }
            if (!PushRoutes.answerVisitor(p[0], p[1])) System.out.println("[push] no visitor alert " + p[0]);
            deliver(host);
        });
        AppHost.COMMANDS.put("deliver", (host, args) -> deliver(host));
        // as Firebase does at the app's first start, the push service hands the app its device token
        try {
            Class<? extends Service> cls = Class.forName(RuntimeEnvironment.getApplication().getPackageName()
                    + ".MyFirebaseMessagingService").asSubclass(Service.class);
            ((FirebaseMessagingService) Robolectric.buildService(cls).create().get()).onNewToken("phone-push-token-1");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void order(AppHost host, String args, boolean emergency) throws Exception {
        String[] p = args.split("\\s+at\\s+", 2);
        if (p.length < 2) {
            System.out.println("usage: order SERVICE at PLACE");
            return;
        }
        PushRoutes.orderAlert(p[0].trim(), p[1].trim(), emergency);
        deliver(host);
    }

    /** Delivers every queued message, then lets the app react. */
    public static void deliver(AppHost host) throws Exception {
        for (PushRoutes.Push push : PushRoutes.drain()) {
            Class<? extends Service> cls = Class.forName(host.app.getPackageName() + ".MyFirebaseMessagingService")
                    .asSubclass(Service.class);
            FirebaseMessagingService svc = (FirebaseMessagingService) Robolectric.buildService(cls).create().get();
            System.out.println("[push] delivering " + push.data);
            svc.onMessageReceived(new RemoteMessage.Builder(push.token).setData(push.data).build());
            host.settle();
        }
        showFullScreen(host);
    }

    /** A new notification with a full-screen intent opens its screen, as on a phone in use. */
    static void showFullScreen(AppHost host) throws Exception {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (SHOWN.contains(n)) continue;
            SHOWN.add(n);
            System.out.println("[push] notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.fullScreenIntent != null) {
                Intent i = shadowOf(n.fullScreenIntent).getSavedIntent();
                host.open(i, host.top(), -1);
                host.settle();
            }
        }
    }
}
