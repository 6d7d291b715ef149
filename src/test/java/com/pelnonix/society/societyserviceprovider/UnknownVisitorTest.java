/*
 * Walks the guard's unknown-visitor screens against the Backend, from entering the visitor's
 * mobile to the resident's approval, and also records a visitor's exit. registerVisit chains the
 * mobile screen, the resident search and whichever screen the search starts, using the one-time
 * code VisitorRoutes kept for that mobile. The tests then drive the call or waiting screen and the
 * outcome screen, and read the stored visits through visit. setUp gives every test a reset store,
 * the call permission and Main Gate as the scan location in shared preferences.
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubhost.backend.Backend;
import stubhost.backend.VisitorRoutes;

/** The older unknown-visitor flow (mobile checked by OTP, resident called) and the visitor exit. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UnknownVisitorTest {
    /**
     * The Robolectric application, set in setUp before every test.
     */
    private Application app;

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted for every test; only the permission test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // commit writes synchronously, so the screens read Main Gate as soon as they start.
        app.getSharedPreferences("location_of_scan", 0).edit().putString("location_of_scan", "Main Gate").commit();
    }

    @Test
    public void verifiedVisitorApprovedOnTheCallIsRecorded() throws Exception {
        // With the right code and no IVR setting, the search leads to UnkCallResident.
        Activity call = registerVisit("+919876543210", true);
        assertEquals(UnkCallResident.class, call.getClass());
        call.findViewById(R.id.card_1_preference).performClick();
        // The first card starts two intents, the dial and the outcome screen. The test accepts
        // them in either order and tells them apart by ACTION_CALL.
        Intent first = shadowOf(call).getNextStartedActivity(), second = shadowOf(call).getNextStartedActivity();
        Intent dial = Intent.ACTION_CALL.equals(first.getAction()) ? first : second;
        Intent outcome = dial == first ? second : first;
        assertEquals("tel:9100000001", dial.getDataString());
        assertEquals(UnkVisitFinalResult.class.getName(), outcome.getComponent().getClassName());
        Activity result = Robolectric.buildActivity(UnkVisitFinalResult.class, outcome).setup().get();
        result.findViewById(R.id.resident_allowed).performClick();
        // Allowing the visitor posts the status update. The visit at index 1 then shows
        // approved_on_call, a verified mobile, and the registration number upper-cased from the
        // typed ka01xy9999.
        waitFor(() -> Backend.lastRequest("services/resident/unknown_visitor/update_status") != null);
        waitFor(() -> "approved_on_call".equals(visit(1).optString("approval_state")));
        assertTrue(visit(1).getBoolean("mobile_verified"));
        assertEquals("KA01XY9999", visit(1).getString("vehicle_registration_no"));
    }

    @Test
    public void aWrongOtpIsRefused() throws Exception {
        // With ivr_call_resident ENABLED, the search leads to UnkVisAwaitAprvl instead of the call
        // screen.
        app.getSharedPreferences("ivr_call_resident", 0).edit().putString("ivr_call_resident", "ENABLED").commit();
        Activity waiting = registerVisit("+919876543210", false);
        assertEquals(UnkVisAwaitAprvl.class, waiting.getClass());
        TextView message = waiting.findViewById(R.id.messageedittext);
        // The screen polls the stand-in at fixed seconds of its one-minute wait.
        waitFor(() -> {
            // Each poll advances the clock by one second so the screen's timed checks fall due;
            // the loop ends when the screen shows its refusal text.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return message.getText().toString().equals("Authorisation cannot be done.");
        });
        assertEquals(1, Backend.data().getJSONArray("unknown_visits").length());
        // After the refusal the call-now button is shown, giving the guard a way to approve by
        // phone.
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.call_now_button).getVisibility());

        // "Called on mobile: approve": the outcome screen gets this visit, and "Resident allowed" records it
        waiting.findViewById(R.id.call_now_button).performClick();
        // Pressing it finishes the screen and starts two intents; the outcome screen is the one
        // with a component.
        waitFor(waiting::isFinishing);
        Intent first = shadowOf(waiting).getNextStartedActivity(), second = shadowOf(waiting).getNextStartedActivity();
        Intent outcome = first.getComponent() != null ? first : second;
        Activity result = Robolectric.buildActivity(UnkVisitFinalResult.class, outcome).setup().get();
        result.findViewById(R.id.resident_allowed).performClick();
        waitFor(() -> "approved_on_call".equals(visit(0).optString("approval_state")));
    }

    @Test
    public void theGuardRecordsAVisitorsExit() throws Exception {
        // The exit tile's extras, including Main Gate as location and Exit as scan type.
        Intent tile = new Intent(app, UnknownVisExit.class).putExtra("society_id", "101").putExtra("society_name", "Green Meadows")
                .putExtra("button", "exit_scan").putExtra("location", "Main Gate").putExtra("scan_type", "Exit");
        // The guest search waits for its answer in a busy loop: open the connection to the backend first.
        ((java.net.HttpURLConnection) new java.net.URL("https://api.example/").openConnection()).getResponseCode();
        UnknownVisExit exit = Robolectric.buildActivity(UnknownVisExit.class, tile).setup().get();
        AutoCompleteTextView search = exit.findViewById(R.id.resident_details);
        // a search that gets no answer still ends (the field shows its loading bar while it runs)
        android.widget.Filter filter = ((android.widget.Filterable) search.getAdapter()).getFilter();
        // -2 marks "no answer yet"; the filter listener replaces it with whatever count the search
        // ends with.
        AtomicInteger found = new AtomicInteger(-2);
        // The bar is shown by hand, as a running search would show it.
        exit.findViewById(R.id.pb_loading_indicator).setVisibility(View.VISIBLE);
        // Stopping the Backend leaves the search without an answer; finally restarts it even if
        // the wait fails, so later steps and tests still have a server.
        Backend.stop();
        try {
            filter.filter("98123", found::set);
            waitFor(() -> found.get() != -2);
        } finally {
            Backend.start();
        }
        // the next one starts with the bar hidden by that answer, and finds the guest
        found.set(-2);
        // With the Backend back, the full mobile must return at least one guest.
        filter.filter("9812345678", found::set);
        waitFor(() -> found.get() > 0);
        pick(search, "9812345678");
        RecyclerView rv = exit.findViewById(R.id.rv);
        // Measured and laid out at 480x800 so the rows exist as child views; row 0 is the first
        // guest found.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        View row = rv.getChildAt(0);
        assertEquals("KA03EF4455", ((TextView) row.findViewById(R.id.guest_vehicle)).getText().toString());
        // Tapping the guest row records the exit and finishes the screen. The stored visit then
        // carries the exit location and an exit time.
        tap(rv, row);
        waitFor(exit::isFinishing);
        JSONObject visit = visit(0);
        assertEquals("Main Gate", visit.getString("exit_location"));
        assertTrue(visit.has("exit_time"));
    }

    @Test
    public void withoutCallPermissionTheSecondCardStaysToAskForIt() {
        // Overrides setUp's grant for this test only.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        Intent intent = new Intent(app, UnkCallResident.class).putExtra("resident_landline", "08040000002")
                .putExtra("resident_mobile", "9100000002").putExtra("preferred_contact_resident", "call")
                .putExtra("visit_id", "1").putExtra("customer_email", "rahul@residents.example").putExtra("society_id", "101");
        UnkCallResident call = Robolectric.buildActivity(UnkCallResident.class, intent).setup().get();
        // Without the permission, the second card only opens the app's settings page and leaves
        // the screen open.
        call.findViewById(R.id.card_2_preference).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(call).getNextStartedActivity().getAction());
        assertNull(shadowOf(call).getNextStartedActivity());
        assertTrue(!call.isFinishing());
    }

    /**
     * From the tile: a private visitor whose mobile is verified (with the code texted to him, or a
     * wrong one), for Asha Menon, by car; returns the screen that follows the resident search.
     */
    private Activity registerVisit(String mobile, boolean rightCode) throws Exception {
        // The tile intent as the guard's dashboard would send it, for society 101 with the generic
        // button.
        Intent tile = new Intent(app, UnknownVisitorMobile.class).putExtra("role", "sp").putExtra("society_name", "Green Meadows")
                .putExtra("society_id", "101").putExtra("button", "generic");
        UnknownVisitorMobile first = Robolectric.buildActivity(UnknownVisitorMobile.class, tile).setup().get();
        first.findViewById(R.id.radio_private).performClick();
        first.<android.widget.Switch>findViewById(R.id.switch_take_guest_mobile).setChecked(true);
        // The mobile is typed without its first three characters: +919876543210 becomes
        // 9876543210.
        first.<EditText>findViewById(R.id.input_mobile).setText(mobile.substring(3));
        first.findViewById(R.id.btn_next).performClick();
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        Activity search = next(first, UnknownVisResidentSrch.class);
        // VisitorRoutes is looked up with the full mobile, prefix included; null would mean no
        // code went out.
        String code = VisitorRoutes.lastOtp(mobile);
        assertNotNull(code);

        pick(search.findViewById(R.id.resident_details), "Asha");
        assertEquals(View.VISIBLE, search.findViewById(R.id.linearlayout_form_unknown_visitor).getVisibility());
        search.<EditText>findViewById(R.id.vehicle_registration_no).setText("ka01xy9999");
        // A wrong code is the right one plus one, kept to six digits: 123456 gives 123457 and
        // 999999 gives 000000, so it never equals the code.
        search.<EditText>findViewById(R.id.otp).setText(rightCode ? code : String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        search.findViewById(R.id.btn_next).performClick();
        // The next screen starts at once on the click, while the register post finishes later, so
        // the test waits for that request too.
        Intent after = shadowOf(search).getNextStartedActivity();
        assertNotNull(after);
        waitFor(() -> Backend.lastRequest("services/karyakarta/unknown_visitor/register") != null);
        // The class comes from the intent because it depends on the ivr_call_resident setting.
        return Robolectric.buildActivity(Class.forName(after.getComponent().getClassName()).asSubclass(Activity.class), after).setup().get();
    }

    /** Types into a search field, waits for the stand-in's suggestions and picks the first. */
    private void pick(AutoCompleteTextView field, String text) throws Exception {
        field.requestFocus();
        field.setText(text);
        // The search starts after the field's pause; its adapter then waits for the answer in a
        // loop that logs on every turn. Robolectric keeps every log line, so they are dropped
        // while it waits, and the main looper keeps turning to hand the answer over.
        AtomicBoolean searching = new AtomicBoolean(true);
        // Clears the log in a loop until searching turns false; join makes sure the thread has
        // stopped before the test goes on.
        Thread dropLogs = new Thread(() -> { while (searching.get()) ShadowLog.clear(); });
        dropLogs.start();
        try {
            // The first 800 ms of clock covers the field's pause so the search starts. The looper
            // is then turned until the adapter has suggestions or 15 seconds pass.
            ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
            for (long end = System.currentTimeMillis() + 15000; field.getAdapter().getCount() == 0 && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper();
            }
        } finally {
            searching.set(false);
            dropLogs.join();
        }
        assertTrue("no suggestions for " + text, field.getAdapter().getCount() > 0);
        // The click listener is called directly with a ListView over the field's adapter and
        // position 0, as a tap on the first dropdown suggestion would.
        ListView list = new ListView(field.getContext());
        list.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(list, null, 0, 0);
    }

    /**
     * The same down-up tap at the row's centre as in the order tests; the caller must have laid
     * out the list first.
     */
    private static void tap(RecyclerView rv, View row) {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Reads the i-th stored visit straight from the Backend's shared data.
     */
    private static JSONObject visit(int i) {
        JSONArray visits = Backend.data().optJSONArray("unknown_visits");
        return visits.optJSONObject(i);
    }

    /**
     * Consumes the next started intent, checks that it names expected, and builds that screen from
     * it.
     */
    private Activity next(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Polls every 50 ms with a main-looper turn for up to 15 seconds, then fails with "timed out"
     * if done is still false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
