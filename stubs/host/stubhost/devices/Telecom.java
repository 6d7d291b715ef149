// Stand-in for the phone's telecom and the far end of its calls (there is no phone line here).
// The phone's own dialer is the default phone app until the person lets the app take that role
// (ACTION_CHANGE_DEFAULT_DIALER, answered with allow/deny). ACTION_CALL then reaches the app's
// InCallService as a real android.telecom.Call; answer/hang-up from the app come back here through
// the call's InCallAdapter, and the person plays the far end with `callee answer|busy|hangup`.
// `ring NUMBER` brings in a call from NUMBER.
package stubhost.devices;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.InCallAdapter;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.telecom.Phone;
import android.telecom.TelecomManager;

import com.android.internal.telecom.IInCallAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;

import stubhost.AppHost;

public final class Telecom {
    public static final String PHONE_DIALER = "com.android.dialer";

    private static InCallService service;
    private static Call call;
    private static Uri handle;
    private static boolean outgoing;

    private Telecom() {}

    /** Called by AppHost: the phone's dialer is the default phone app; commands and intents plug in. */
    public static void plugIn() {
        reset();
        AppHost.INTENT_HANDLERS.add(Telecom::take);
        AppHost.COMMANDS.put("callee", (host, args) -> {
            if (call == null) throw new IllegalStateException("no call");
            if (args.equals("answer")) update(Call.STATE_ACTIVE, DisconnectCause.UNKNOWN);
            else if (args.equals("busy")) end(DisconnectCause.BUSY);
            else if (args.equals("hangup")) end(DisconnectCause.REMOTE);
            else throw new IllegalArgumentException("callee answer|busy|hangup");
        });
        AppHost.COMMANDS.put("ring", (host, number) -> ring(Uri.parse("tel:" + number), false));
    }

    /** The phone as it comes: its own dialer is the default phone app, no call. */
    public static void reset() {
        TelecomManager tm = RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class);
        shadowOf(tm).setSystemDialerPackage(PHONE_DIALER);
        shadowOf(tm).setDefaultDialerPackage(PHONE_DIALER);
        service = null;
        call = null;
    }

    static boolean take(AppHost host, Activity from, Intent i, int requestCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelecomManager tm = app.getSystemService(TelecomManager.class);
        if (TelecomManager.ACTION_CHANGE_DEFAULT_DIALER.equals(i.getAction())) {
            String pkg = i.getStringExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME);
            if (pkg == null || pkg.equals(tm.getDefaultDialerPackage())) return true;
            host.ask("make " + pkg + " the default phone app?",
                    (h, a) -> { shadowOf(tm).setDefaultDialerPackage(pkg); h.reply(from, i, requestCode, Activity.RESULT_OK, null); },
                    (h, a) -> h.reply(from, i, requestCode, Activity.RESULT_CANCELED, null));
            return true;
        }
        if (!Intent.ACTION_CALL.equals(i.getAction()) || i.getData() == null) return false;
        if (app.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            System.out.println("-> telecom refuses " + i.getData() + ": no CALL_PHONE permission");
        } else if (!app.getPackageName().equals(tm.getDefaultDialerPackage())) {
            System.out.println("-> another app: the phone's dialer calls " + i.getData());
        } else {
            System.out.println("-> telecom places the call to " + i.getData() + " (the app is the default phone app)");
            ring(i.getData(), true);
        }
        return true;
    }

    /** Telecom hands a new call (outgoing: dialing, else ringing) to the default dialer's InCallService. */
    public static Call ring(Uri number, boolean isOutgoing) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (!app.getPackageName().equals(app.getSystemService(TelecomManager.class).getDefaultDialerPackage()))
            throw new IllegalStateException("the app is not the default phone app");
        if (service == null) {
            ResolveInfo ri = app.getPackageManager().queryIntentServices(
                    new Intent(InCallService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).get(0);
            service = Robolectric.buildService(Class.forName(ri.serviceInfo.name).asSubclass(InCallService.class)).create().get();
        }
        IInCallAdapter line = (IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                new Class<?>[] {IInCallAdapter.class}, (proxy, m, args) -> {
                    if (m.getName().equals("answerCall")) update(Call.STATE_ACTIVE, DisconnectCause.UNKNOWN);
                    if (m.getName().equals("disconnectCall") || m.getName().startsWith("rejectCall")) end(DisconnectCause.LOCAL);
                    return null;
                });
        handle = number;
        outgoing = isOutgoing;
        InCallAdapter adapter = new InCallAdapter(line);
        Phone phone = ReflectionHelpers.callConstructor(Phone.class, ClassParameter.from(InCallAdapter.class, adapter),
                ClassParameter.from(String.class, app.getPackageName()), ClassParameter.from(int.class, 34));
        call = ReflectionHelpers.callConstructor(Call.class,
                ClassParameter.from(Phone.class, phone),
                ClassParameter.from(String.class, "call" + System.nanoTime()),
                ClassParameter.from(InCallAdapter.class, adapter),
                ClassParameter.from(String.class, app.getPackageName()),
                ClassParameter.from(int.class, 34));
        update(isOutgoing ? Call.STATE_DIALING : Call.STATE_RINGING, DisconnectCause.UNKNOWN);
        service.onCallAdded(call);
        return call;
    }

    /** The call in progress, or null. */
    public static Call current() { return call; }

    /** Telecom tells the call its new state, as it does over its binder. */
    public static void update(int state, int cause) {
        ParcelableCall p = new ParcelableCall.ParcelableCallBuilder()
                .setId(ReflectionHelpers.<String>getField(call, "mTelecomCallId"))
                .setState(state)
                .setDisconnectCause(new DisconnectCause(cause))
                .setHandle(handle)
                .setHandlePresentation(TelecomManager.PRESENTATION_ALLOWED)
                .setCallDirection(outgoing ? Call.Details.DIRECTION_OUTGOING : Call.Details.DIRECTION_INCOMING)
                .setChildCallIds(Collections.emptyList())
                .setConferenceableCallIds(Collections.emptyList())
                .setCannedSmsResponses(Collections.emptyList())
                .setExtras(new Bundle())
                .setIntentExtras(new Bundle())
                .createParcelableCall();
        ReflectionHelpers.callInstanceMethod(call, "internalUpdate",
                ClassParameter.from(ParcelableCall.class, p), ClassParameter.from(java.util.Map.class, new HashMap<String, Call>()));
    }

    /** The call ends (cause: who ended it); telecom then removes it from the InCallService. */
    public static void end(int cause) {
        Call ended = call;
        if (ended == null) return;
        update(Call.STATE_DISCONNECTED, cause);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (call != ended) return;
            call = null;
            service.onCallRemoved(ended);
        });
    }
}
