/*
 * Tests a delivery person's entry on two resident-search screens. ResidentSearchQuick is built
 * directly with the extras AddDeliveryPerson passes; ResidentSearchQuickest is reached from the
 * dashboard's vendor tile through UnknownVisitorNewUI and SelectVendorBrand. setUp clears the stub
 * backend, opens a barrier relay on a free port, points the app at it, enables ensure_exit and
 * stores one resident. Picking a whitelisted vendor posts an entry and opens the barrier, while
 * "Not in the List" posts an alert and waits for the resident's push answer, delivered as a
 * broadcast. The exit card scans a QR code and links it to the visit; pickFirstSuggestion is
 * static and also used by UnknownVisitorV2Test.
 */
package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.society.societyserviceprovider.VisitorManagement.ResidentSearchQuickest;
import com.pelnonix.society.societyserviceprovider.VisitorManagement.SelectVendorBrand;
import com.pelnonix.society.societyserviceprovider.VisitorManagement.VMSSuccessScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubhost.backend.Backend;
import stubhost.backend.PushRoutes;
import stubhost.devices.BarrierRelay;

/** A delivery person at the gate: from the dashboard's vendor tile, and from the quick resident search (as AddDeliveryPerson opens it). */
@RunWith(RobolectricTestRunner.class)
public class VendorEntryTest {
    /**
     * Must be set in setUp before pref, the local store or any screen uses it.
     */
    private Application app;
    /**
     * Records the barrier commands the app sends; tearDown closes it.
     */
    private BarrierRelay relay;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        // Port 0 lets the system choose; the chosen port goes to TCPPORT below.
        relay = new BarrierRelay(0);
        app = RuntimeEnvironment.getApplication();
        // Loopback address plus the relay's port in TCPPORT is where "open" commands arrive.
        app.getSharedPreferences("CCTV", 0).edit().putString("ipaddress", "127.0.0.1").commit();
        pref("TCPPORT", String.valueOf(relay.port()));
        // Set for every test here, including the exit-card QR test.
        pref("ensure_exit", "ENABLED");
        // The residents as the dashboard stores them after sign-in.
        new ResidentSQLStore(app).saveResident(new ResidentSociety("asha@residents.example", "Asha Menon", "A-101",
                "9100000001", "", "call", "Asha Menon A-101", "2026-12-17 10:00:00"));
    }

    @After
    public void tearDown() throws Exception {
        // Frees the relay's port after each test.
        relay.close();
    }

    @Test
    public void whitelistedVendorIsLetInAndTheVisitRecorded() throws Exception {
        ResidentSearchQuick search = searchVendorsOfAsha();
        // Row 0 is "Not in the List", so row 1 is the first whitelisted vendor.
        tapVendorRow(search, 1);

        // Waits for both the barrier command and the entry post; they arrive from separate work.
        waitFor(() -> relay.commands().contains("open") && Backend.lastRequest("services/karyakarta/visitor_entry_new") != null);
        JSONObject entry = Backend.data().getJSONArray("visitor_entries").getJSONObject(0);
        assertEquals("swiggy", entry.getString("vendor_name"));
        assertEquals("PRE_APPROVED_VENDOR", entry.getString("approval_state"));
        assertEquals("9100000001", entry.getString("resident_mobile"));
        assertEquals("9876500001", entry.getString("guest_mobile"));

        // Starting the success screen is what the whitelisted path ends on.
        Intent success = shadowOf(search).getNextStartedActivity();
        assertEquals(SuccessWhitelistedVendor.class.getName(), success.getComponent().getClassName());
        // The success screen gets the vendor data as a serialized HashMap under "data".
        HashMap<?, ?> data = (HashMap<?, ?>) success.getSerializableExtra("data");
        assertEquals("swiggy", data.get("vendor_name"));
        // The stored visit id is the extra with "visitid[" in front: an extra of "42" would be
        // stored as "visitid[42".
        assertEquals("visitid[" + success.getStringExtra("visit_id"), entry.getString("visit_id"));
        // The search screen finishes itself once it hands over to the success screen.
        assertTrue(search.isFinishing());
        // Building the success screen from that intent checks it sets up with those extras.
        Robolectric.buildActivity(SuccessWhitelistedVendor.class, success).setup();
    }

    @Test
    public void deliveryFromTheDashboardTileEndsOnTheWhitelistedVendorsSuccess() throws Exception {
        ResidentSearchQuickest search = swiggySearchFromTheDashboardTile();
        pickFirstSuggestion(search.myAutoComplete, "Asha");
        // Row 1 of this screen's vendor list, the first row after "Not in the List".
        tapRow(search.findViewById(R.id.recycler_view_vendor), 1);

        // Both the started screen and the posted entry are awaited, since either may come first.
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null && Backend.data().has("visitor_entries"));
        // This path ends on VMSSuccessScreen, not SuccessWhitelistedVendor.
        assertEquals(VMSSuccessScreen.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        JSONObject entry = Backend.data().getJSONArray("visitor_entries").getJSONObject(0);
        // The four fields are joined into one string so a mismatch shows all of them at once.
        assertEquals("swiggy PRE_APPROVED_VENDOR 9100000001 9876500001", entry.getString("vendor_name") + " "
                + entry.getString("approval_state") + " " + entry.getString("resident_mobile") + " " + entry.getString("guest_mobile"));
        // The brand tile stores its capitalised name under vms_brand, while the entry's
        // vendor_name is the lower-case vendor name.
        assertEquals("Swiggy", app.getSharedPreferences("vms_brand", 0).getString("vms_brand", null));
    }

    @Test
    public void aLaterSuggestionIsTheVisitsResident() throws Exception {
        // A second resident, so one letter matches two suggestions.
        new ResidentSQLStore(app).saveResident(new ResidentSociety("rahul@residents.example", "Rahul Verma", "B-202",
                "9100000002", "", "call", "Rahul Verma B-202", "2026-12-17 10:00:00"));
        ResidentSearchQuickest search = swiggySearchFromTheDashboardTile();
        AutoCompleteTextView box = search.myAutoComplete;
        // "a" matches both stored residents; position 1 holds the second one.
        box.setText("a");
        assertEquals("Rahul Verma B-202", box.getAdapter().getItem(1));
        ListView shown = new ListView(box.getContext());
        shown.setAdapter(box.getAdapter());
        // Picking position 1 must make that resident the visit's resident, not the first
        // suggestion.
        box.getOnItemClickListener().onItemClick(shown, null, 1, 1);
        // the visit's resident, whom the next screens message and log
        assertEquals("Rahul Verma B-202", app.getSharedPreferences("address_name", 0).getString("address_name", null));
    }

    /**
     * Builds the dashboard as a signed-in service provider, taps its vendor tile by label, fills
     * the visitor screen and picks the brand tile.
     */
    private ResidentSearchQuickest swiggySearchFromTheDashboardTile() throws Exception {
        pref("selected_society_id", "101");
        Activity dashboard = Robolectric.buildActivity(ServiceOptionsDashboard.class, new Intent().putExtra("role", "sp")
                .putExtra("society_name", "Green Meadows").putExtra("society_id", "101").putExtra("sp_mobile", "9000000001")
                .putExtra("incomingJSON", DashboardTest.signIn("9000000001", "guard123", "sp"))).setup().get();
        DashboardTest.touch(dashboard, "Vendor / Delivery Entry");
        UnknownVisitorNewUI visitor = (UnknownVisitorNewUI) next(dashboard, UnknownVisitorNewUI.class);
        visitor.findViewById(R.id.radio_delivery).performClick();
        visitor.findViewById(R.id.walk).performClick();
        // Submit stays hidden until a mobile number is typed.
        assertEquals(View.GONE, visitor.findViewById(R.id.submit_layout).getVisibility());
        ((EditText) visitor.findViewById(R.id.input_mobile)).setText("9876500001");
        // A ten-digit mobile makes submit appear.
        assertEquals(View.VISIBLE, visitor.findViewById(R.id.submit_layout).getVisibility());
        visitor.findViewById(R.id.submit_layout).performClick();

        Activity brands = next(visitor, SelectVendorBrand.class);
        brands.findViewById(R.id.llout_swiggy).performClick();
        return (ResidentSearchQuickest) next(brands, ResidentSearchQuickest.class);
    }

    @Test
    public void notInTheListAlertsTheResident() throws Exception {
        // With the web intercom enabled, the not-in-list path shows the intercom card while it
        // waits.
        pref("web_intercom", "ENABLED");
        ResidentSearchQuick search = searchVendorsOfAsha();
        // Row 0 is "Not in the List".
        tapVendorRow(search, 0);

        waitFor(() -> search.findViewById(R.id.card_intercom).getVisibility() == View.VISIBLE);
        JSONObject alert = Backend.data().getJSONArray("visitor_alerts").getJSONObject(0);
        // The alert's guest type combines the guest type and the brand in brackets.
        assertEquals("delivery [Swiggy]", alert.getString("guest_type"));
        assertEquals("9100000001", alert.getString("resident_mobile"));
        assertEquals("9876500001", alert.getString("guest_mobile_number"));
        // Before the resident answers, no entry is posted and the barrier gets no command.
        assertNull(Backend.data().optJSONArray("visitor_entries"));
        assertTrue(relay.commands().isEmpty());

        // The resident lets the delivery in from the push; the answer reaches the screen as its broadcast.
        String visitId = alert.getString("visit_id");
        // The stub push route must accept the answer for this visit id.
        assertTrue(PushRoutes.answerVisitor(visitId, "yes"));
        // The action and extra key this screen listens for, with a JSON object holding visit_id
        // and status.
        app.sendBroadcast(new Intent("NotiServiceToActivityAction").putExtra("ServiceToActivityKey",
                new JSONObject().put("visit_id", visitId).put("status", "yes").toString()));
        // Lets the screen handle the broadcast before the polling below.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // A "yes" both shows the access-granted card and opens the barrier.
        waitFor(() -> search.findViewById(R.id.access_granted_card).getVisibility() == View.VISIBLE
                && relay.commands().contains("open"));
    }

    @Test
    public void scannedExitQrIsLinkedToTheVisit() throws Exception {
        // Built without visible(), since no list row is tapped here.
        ResidentSearchQuick search = Robolectric.buildActivity(ResidentSearchQuick.class, fromAddDeliveryPerson()).setup().get();
        View exitCard = search.findViewById(R.id.layout_ensure_exit);

        // Only exit cards ("unknown_v...") are linked; another code is dropped.
        exitCard.performClick();
        // Tapping the exit card starts the generic barcode scanner.
        Intent scan = shadowOf(search).getNextStartedActivity();
        assertEquals(BarCodeGeneric.class.getName(), scan.getComponent().getClassName());
        // The scan result is given with result code -2222 and the scanned text under qr_code.
        shadowOf(search).receiveResult(scan, -2222, new Intent().putExtra("qr_code", "maid-0042"));
        // A code that does not begin "unknown_v" sends no link request.
        assertNull(Backend.lastRequest("services/link/visit_id_to_qr"));

        exitCard.performClick();
        shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivity(), -2222,
                new Intent().putExtra("qr_code", "unknown_v-0042"));
        // The exit card hides once the link succeeds.
        waitFor(() -> exitCard.getVisibility() == View.GONE);
        assertEquals("Linking Successful", ShadowToast.getTextOfLatestToast());
        JSONObject link = Backend.data().getJSONArray("qr_links").getJSONObject(0);
        assertEquals("unknown_v-0042", link.getString("qr_code"));
        // The link uses the screen's own m_visit_id.
        assertEquals(search.m_visit_id, link.getString("visit_id"));
    }

    /** The extras AddDeliveryPerson passes for a walk-in Swiggy delivery. */
    private Intent fromAddDeliveryPerson() {
        // A walk-in has no registration number, so that extra is null; the photo id is passed as
        // "NA".
        return new Intent(app, ResidentSearchQuick.class).putExtra("society_id", "101").putExtra("vehicle_type", "walk")
                .putExtra("guest_type", "delivery").putExtra("guest_mobile_number", "9876500001").putExtra("brand", "Swiggy")
                .putExtra("vehicle_registration_number", (String) null).putExtra("scan_type", "Entry")
                .putExtra("scan_location", "Main Gate").putExtra("photo_uuid", "NA");
    }

    /** Types the resident's name, picks her from the suggestions and waits for her whitelisted vendors. */
    private ResidentSearchQuick searchVendorsOfAsha() throws Exception {
        // visible() attaches the screen's window so the vendor list lays out rows for tapRow to
        // find.
        ResidentSearchQuick search = Robolectric.buildActivity(ResidentSearchQuick.class, fromAddDeliveryPerson()).setup().visible().get();
        // Typing the resident's first name fills the suggestions; the ListView wraps the adapter
        // for the click listener.
        search.m_acview.setText("Asha");
        ListView shown = new ListView(search);
        shown.setAdapter(search.m_acview.getAdapter());
        assertEquals("Asha Menon A-101", shown.getAdapter().getItem(0));
        search.m_acview.getOnItemClickListener().onItemClick(shown, null, 0, 0);

        // The vendor card shows once the resident's whitelisted vendors have loaded.
        waitFor(() -> search.findViewById(R.id.card_vendor_details).getVisibility() == View.VISIBLE);
        JSONArray asked = new JSONArray();
        for (VendorData v : search.vendorlist) asked.put(v.getVendorName());
        // "Not in the List" always comes first, followed by the vendors the backend returned for
        // the resident.
        assertEquals("[\"Not in the List\",\"swiggy\",\"dominos\"]", asked.toString());
        return search;
    }

    /** A finger tap on a row of the vendor list. */
    private void tapVendorRow(ResidentSearchQuick search, int position) throws Exception {
        tapRow(search.findViewById(R.id.recycler_view), position);
    }

    /** Types text into a resident search box and picks its first suggestion, as a tap on the drop-down does. */
    static void pickFirstSuggestion(AutoCompleteTextView box, String text) {
        // The click listener needs an AdapterView holding the suggestions, so a ListView is made
        // around the box's adapter instead of opening the drop-down popup.
        box.setText(text);
        ListView shown = new ListView(box.getContext());
        shown.setAdapter(box.getAdapter());
        box.getOnItemClickListener().onItemClick(shown, null, 0, 0);
    }

    private void tapRow(RecyclerView list, int position) throws Exception {
        // Waits until the list has laid out the row at that position.
        waitFor(() -> list.getLayoutManager() != null && list.getLayoutManager().findViewByPosition(position) != null);
        View row = list.getLayoutManager().findViewByPosition(position);
        // The centre of the row, in the list's own coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and then an up 50 ms later at the same point make a tap, which the list turns
        // into a row click.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Starts the screen the activity started (it must be of the given class). */
    private Activity next(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity consumes the intent, so each started screen is followed once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Unlike the helper in UnknownVisitorV2Test, this one also makes the screen visible so its
        // lists lay out.
        return Robolectric.buildActivity(expected, intent).setup().visible().get();
    }

    private void pref(String name, String value) {
        // File name and key are the same; commit writes at once so the next screen sees the value.
        app.getSharedPreferences(name, 0).edit().putString(name, value).commit();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 15 seconds, running main-looper work each round, since backend and relay
        // replies come from other threads.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Checks once more, so a wait that ended by timeout fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }
}
