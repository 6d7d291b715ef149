/*
 * Drives the V2 unknown-visitor screens end to end against a stub backend and a stub barrier
 * relay. setUp clears the backend, opens the relay on a free port and grants camera and storage
 * permissions. It also writes the shared preferences the screens read, then stores one resident
 * locally so the resident search has a suggestion. Each test builds a screen, follows the intent
 * it started with next, and polls with waitFor until the backend, the relay or a view reaches the
 * expected state. guardAlertsResident walks from the entry tile to the resident's answer, and both
 * the approve and refuse tests share it.
 */
package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.pelnonix.society.societyserviceprovider.VisitorManagement.ResidentSearchQuickest;
import com.pelnonix.society.societyserviceprovider.VisitorManagement.V2UnknownGuestMain;
import com.pelnonix.society.societyserviceprovider.VisitorManagement.V2UnknownGuestPage2;
import com.pelnonix.society.societyserviceprovider.VisitorManagement.V2UnknownGuestPage3;
import com.pelnonix.society.societyserviceprovider.VisitorManagement.VMSFailureScreen;
import com.pelnonix.society.societyserviceprovider.VisitorManagement.VMSPlaceCall;
import com.pelnonix.society.societyserviceprovider.VisitorManagement.VMSPlaceWebIntercom;
import com.pelnonix.society.societyserviceprovider.VisitorManagement.VMSSuccessScreen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubhost.backend.Backend;
import stubhost.backend.PushRoutes;
import stubhost.devices.BarrierRelay;

/** The V2 unknown-visitor entry, from the dashboard tile to the resident's answer. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UnknownVisitorV2Test {
    /**
     * Must be set in setUp before any pref call, because pref and every screen built here read
     * their shared preferences from it.
     */
    private Application app;
    /**
     * Stub barrier relay; its commands list records what the app sent, so tests can assert the
     * barrier was or was not opened.
     */
    private BarrierRelay relay;

    @Before
    public void setUp() throws Exception {
        // Start then reset, so every test begins with empty backend lists and a plain
        // getJSONObject(0) picks the record made by this test.
        Backend.start();
        Backend.reset();
        // Port 0 lets the system choose a free port; the chosen port is then stored under TCPPORT
        // so the app connects to this relay.
        relay = new BarrierRelay(0);
        app = RuntimeEnvironment.getApplication();
        // Granted up front so photo capture and storage on page 3 proceed without stopping at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each preference lives in a file named like its key (see pref), so the screens look up,
        // for example, file selected_society_id, key selected_society_id.
        pref("selected_society_id", "101");
        pref("location_of_scan", "Main Gate");
        pref("web_intercom", "ENABLED");
        pref("TCPPORT", String.valueOf(relay.port()));
        // The loopback address under CCTV, paired with the relay's port in TCPPORT, is where the
        // approved visit's "open" command arrives.
        app.getSharedPreferences("CCTV", 0).edit().putString("ipaddress", "127.0.0.1").commit();
        // The residents as the dashboard stores them after sign-in.
        new ResidentSQLStore(app).saveResident(new ResidentSociety("neha@residents.example", "Neha Gupta", "C-303",
                "9100000003", "", "call", "Neha Gupta C-303", "2026-12-17 10:00:00"));
    }

    @After
    public void tearDown() throws Exception {
        // Closing the relay after each test frees its port; setUp opens a new one on another free
        // port.
        relay.close();
    }

    @Test
    public void approvedVisitorEndsOnSuccessAndTheBarrierOpens() throws Exception {
        // A "yes" answer must end on VMSSuccessScreen; the helper returns the visit id that the
        // flow stored.
        String visitId = guardAlertsResident("yes", VMSSuccessScreen.class);
        JSONObject alert = Backend.data().getJSONArray("visitor_alerts").getJSONObject(0);
        assertEquals(visitId, alert.getString("visit_id"));
        // The number was typed in lower case on page 2, so the posted alert proves the screen
        // upper-cases it before sending.
        assertEquals("KA05MN4321", alert.getString("vehicle_registration_number"));
        assertEquals("9876543210", alert.getString("guest_mobile_number"));
        // The relay is reached off the main thread, so its command is polled rather than checked
        // at once.
        waitFor(() -> relay.commands().contains("open"));
        assertEquals("open", relay.state());
    }

    @Test
    public void refusedVisitorEndsOnFailure() throws Exception {
        guardAlertsResident("no", VMSFailureScreen.class);
        // The resident's "no" is recorded as the alert's status.
        assertEquals("no", Backend.data().getJSONArray("visitor_alerts").getJSONObject(0).getString("status"));
    }

    @Test
    public void anEmptyVehicleNumberIsRefused() {
        // The guest type must be stored before page 2 is built, since the page reads it during
        // setup.
        pref("vms_guest_type", "cab");
        V2UnknownGuestPage2 page2 = Robolectric.buildActivity(V2UnknownGuestPage2.class).setup().get();
        // Submitting with the registration field left empty.
        page2.findViewById(R.id.submit_layout).performClick();
        assertEquals("Enter Valid Registration Number",
                String.valueOf(((TextInputLayout) page2.findViewById(R.id.text_input_vehicle_number)).getError()));
        // No next screen was started, so the guard stays on page 2 until a number is given.
        assertNull(shadowOf(page2).getNextStartedActivity());
    }

    @Test
    public void aResidentInACabGoesToTheExitCardWithTheVisitThatWasPosted() throws Exception {
        // These three preferences stand in for the answers the earlier pages would store, so the
        // flow starts straight at the resident search.
        pref("vms_guest_type", "resident_in_cab");
        pref("vms_vehicle_type", "car");
        pref("vms_vehicle_no", "KA05MN4321");
        ResidentSearchQuickest search = Robolectric.buildActivity(ResidentSearchQuickest.class).setup().get();
        // Types the stored resident's first name and picks the first suggestion, as the guard's
        // tap on the drop-down would.
        VendorEntryTest.pickFirstSuggestion(search.myAutoComplete, "Neha");

        // The camera capture fails (no controller here), then the entry is posted.
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null && Backend.data().has("visitor_entries"));
        // Reset emptied the list, so index 0 is the entry this visit posted.
        JSONObject entry = Backend.data().getJSONArray("visitor_entries").getJSONObject(0);
        assertEquals("RESIDENT_IN_CAB", entry.getString("approval_state"));
        Intent success = shadowOf(search).getNextStartedActivity();
        assertEquals(SuccessResidentInCab.class.getName(), success.getComponent().getClassName());
        // The exit card receives the posted visit id exactly as stored, with nothing added in
        // front.
        assertEquals(entry.getString("visit_id"), success.getStringExtra("visit_id"));
    }

    @Test
    public void theIntercomWaitOpensTheCallScreenOnlyWhileItIsOpen() throws Exception {
        // the society's web intercom setting never stored: straight to the call screen
        app.getSharedPreferences("web_intercom", 0).edit().clear().commit();
        // With the preference cleared, setup alone forwards to VMSPlaceCall; no wait card is shown
        // first.
        Activity unset = Robolectric.buildActivity(VMSPlaceWebIntercom.class).setup().get();
        assertEquals(VMSPlaceCall.class.getName(), shadowOf(unset).getNextStartedActivity().getComponent().getClassName());

        // the guard leaves the wait: its time running out opens nothing
        pref("web_intercom", "ENABLED");
        // The waiting screen needs a visit id to wait on; the value is used exactly as written.
        pref("vms_visit_id", "visitid[left");
        ActivityController<VMSPlaceWebIntercom> waiting = Robolectric.buildActivity(VMSPlaceWebIntercom.class,
                new Intent().putExtra("address_name", "Neha Gupta C-303")).setup();
        // Waiting has begun only once the intercom card is visible, so leaving earlier would not
        // test the timer.
        waitFor(() -> waiting.get().findViewById(R.id.card_intercom).getVisibility() == android.view.View.VISIBLE);
        waiting.get().onBackPressed();
        waiting.pause().stop().destroy();
        // Advances 31 seconds of main-looper time so any timer the screen posted fires after it
        // was destroyed; nothing may be started from it.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertNull(shadowOf(waiting.get()).getNextStartedActivity());
    }

    /** A cab visitor on a bike with a typed number, a photo and a mobile, for Neha Gupta; returns the visit id. */
    private String guardAlertsResident(String answer, Class<? extends Activity> endsOn) throws Exception {
        // The extras the dashboard's entry tile passes: society, scan type, gate location and
        // which button was pressed.
        Intent tile = new Intent(app, V2UnknownGuestMain.class).putExtra("society_id", "101").putExtra("scan_type", "Entry")
                .putExtra("location", "Main Gate").putExtra("button", "entry_scan");
        Activity main = Robolectric.buildActivity(V2UnknownGuestMain.class, tile).setup().get();
        // Cab, then bike: the guest type and vehicle choices that make the main screen start page
        // 2.
        main.findViewById(R.id.cab_card).performClick();
        main.findViewById(R.id.bike_card).performClick();

        Activity page2 = next(main, V2UnknownGuestPage2.class);
        ((EditText) page2.findViewById(R.id.input_vehicle_number)).setText("ka05mn4321");
        page2.findViewById(R.id.submit_layout).performClick();

        Activity page3 = next(page2, V2UnknownGuestPage3.class);
        page3.findViewById(R.id.card_add_mobile).performClick();
        ((EditText) page3.findViewById(R.id.mobile_visitor)).setText("9876543210");
        // Tapping the photo starts a camera intent, which is answered below with a 40 by 30 bitmap
        // under "data", the extra a camera thumbnail result carries.
        page3.findViewById(R.id.pic_visitor).performClick();
        Intent camera = shadowOf(page3).getNextStartedActivity();
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // receiveResult hands the photo to the page's result handler before submit is pressed.
        shadowOf(page3).receiveResult(camera, Activity.RESULT_OK, photo);
        page3.findViewById(R.id.submit_layout).performClick();

        // The cast gives access to the screen's myAutoComplete field.
        ResidentSearchQuickest search = (ResidentSearchQuickest) next(page3, ResidentSearchQuickest.class);
        VendorEntryTest.pickFirstSuggestion(search.myAutoComplete, "Neha");

        // The camera capture fails (no controller here), the vendor list is read, then the web intercom.
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent that peek only looked at in the wait above.
        Intent intercom = shadowOf(search).getNextStartedActivity();
        assertEquals(VMSPlaceWebIntercom.class.getName(), intercom.getComponent().getClassName());
        Activity waiting = Robolectric.buildActivity(VMSPlaceWebIntercom.class, intercom).setup().get();
        // Waits for both the alert push request at the stub backend and the visible wait card, so
        // the answer below cannot arrive before the screen listens.
        waitFor(() -> Backend.lastRequest("services/send_push/visitor/alerts") != null
                && waiting.findViewById(R.id.card_intercom).getVisibility() == android.view.View.VISIBLE);

        // The resident answers on his phone; the push reaches the app as its broadcast.
        String visitId = app.getSharedPreferences("vms_visit_id", 0).getString("vms_visit_id", null);
        // The stub push route must accept the answer for this visit id, or the assertion fails.
        assertTrue(PushRoutes.answerVisitor(visitId, answer));
        // The action and extra key the waiting screen listens for, carrying a JSON object with
        // visit_id and status.
        app.sendBroadcast(new Intent("NotiServiceToActivityAction").putExtra("ServiceToActivityKey",
                new JSONObject().put("visit_id", visitId).put("status", answer).toString()));
        // Two seconds of main-looper time let the screen act on the broadcast before its next
        // screen is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Activity end = next(waiting, endsOn);
        assertNotNull(end);
        return visitId;
    }

    /** Starts the screen the activity started (it must be of the given class). */
    private Activity next(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity consumes the intent, so each started screen can be followed only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent that was started, so it sees the same extras.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private void pref(String name, String value) {
        // File name and key are the same; commit writes at once, so a screen built right after
        // sees the value.
        app.getSharedPreferences(name, 0).edit().putString(name, value).commit();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 15 seconds, running pending main-looper work each round, because
        // backend replies come from other threads and are handled on the main looper.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            // The 50 ms sleep gives those threads time to post their results between rounds.
            Thread.sleep(50);
        }
        // Checks the condition once more, so a wait that ended by timeout fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }
}
