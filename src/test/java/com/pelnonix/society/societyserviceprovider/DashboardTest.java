/*
 * Robolectric tests that drive the role dashboards end to end against the in-process Backend.
 * signIn posts the credentials through AsyncHttpPost and returns the server's reply, which every
 * test passes on as the "incomingJSON" extra, so a sign-in must come before any dashboard is
 * built. tap and touch press a RecyclerView row by its title and collect the activity it starts,
 * and tiles reads every row title from the adapter. All of them share the Application held in app,
 * whose started-activity queue and SharedPreferences carry each step's result into the next
 * assertion. The Backend and the faked Wi-Fi are set up again before every test.
 */
package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubhost.backend.Backend;
import stubhost.devices.GateController;

/** After sign-in: picking the society, the device set-up, and every tile of each role's dashboard. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DashboardTest {
    /**
     * Read by tap to poll for started activities; set in setUp, and set by hand in
     * GateScannersTest.storeMaidList, which calls tap on an instance it builds itself.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started and then reset before every test, so each one sees the backend data the
        // assertions rely on, such as society 101 "Green Meadows" and resident "Asha".
        Backend.start();
        Backend.reset();
        // Granted up front so screens that check camera or storage access go ahead without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the phone's Wi-Fi is 127.0.0.1 (address and gateway): device sweeps stay on 127.0.0.x
        WifiManager wifi = (WifiManager) app.getSystemService(WIFI());
        DhcpInfo dhcp = new DhcpInfo();
        // The chained assignment gives the address and the gateway the same int value.
        dhcp.gateway = dhcp.ipAddress = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The connection info carries the same address as an InetAddress, for code that reads it
        // from WifiInfo rather than from DhcpInfo.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Returns the Context constant for the Wi-Fi system service.
     */
    static String WIFI() { return android.content.Context.WIFI_SERVICE; }

    /** Signs in as MainActivity does and returns the reply it hands on. */
    static String signIn(String mobile, String password, String role) throws Exception {
        // A one-element array, so the callback lambda can store the reply in it (a lambda can't
        // assign a local variable).
        final String[] reply = {null};
        HashMap<String, String> data = new HashMap<>();
        data.put("mobile", mobile);
        data.put("password", password);
        data.put("role_user", role);
        AsyncHttpPost post = new AsyncHttpPost(data);
        post.delegate = output -> reply[0] = output;
        // The path depends on the role: "accounts" posts to the bare base URL, "instructor" to the
        // instructor login, and any other role (for example "sp" or "rwa_support") to
        // service/society/sp/login/.
        post.execute("https://api.example/" + (role.equals("accounts") ? "" : role.equals("instructor")
                ? "service/society/instructor/login/" : "service/society/sp/login/"));
        // Polls for up to 30 s; each pass drains the main looper, so a reply delivered there can
        // reach the delegate.
        for (long end = System.currentTimeMillis() + 30000; reply[0] == null && System.currentTimeMillis() < end; ) idle();
        assertNotNull("no answer to sign-in", reply[0]);
        return reply[0];
    }

    static void idle() throws InterruptedException {
        // Runs everything queued on the main looper, then sleeps 20 ms so background threads can
        // make progress between passes.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /** Taps the row whose title is text, then waits (up to 10 s) for the screen it starts. */
    Intent tap(Activity a, String text) throws Exception {
        touch(a, text);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            idle();
            // getNextStartedActivity removes the intent it returns, so each tap sees only the
            // activities started after the previous one was taken; null is returned if none
            // appears before the deadline.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    /** A finger tap on the row whose title is text. */
    static void touch(Activity a, String text) {
        RecyclerView rv = a.findViewById(R.id.rv);
        // Without a measure and layout pass the RecyclerView has no child views; an exact 480 px
        // width and an unspecified height give every row a position to hit.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        rv.layout(0, 0, 480, rv.getMeasuredHeight());
        View row = null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.explanation_text);
            // Every row is checked and the last one whose title matches wins; a missing title
            // fails the assertion below.
            if (t.getText().toString().equals(text)) row = rv.getChildAt(i);
        }
        assertNotNull("no tile " + text, row);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and then an UP at the row's centre, 40 ms apart, make a plain tap for the row's
        // click handling.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Binds a fresh view holder for each adapter position (view type 0) instead of reading the
     * laid-out children, so it lists every item in adapter order with no layout needed.
     */
    static List<String> tiles(Activity a) {
        RecyclerView rv = a.findViewById(R.id.rv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
            rv.getAdapter().bindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.explanation_text)).getText().toString());
        }
        return out;
    }

    @Test
    public void guardPicksTheSocietySetsUpTheDeviceAndReachesTheDashboard() throws Exception {
        String login = signIn("9000000001", "guard123", "sp");
        Activity home = Robolectric.buildActivity(AuthSuccessDashboard.class, new Intent()
                .putExtra("role", "sp").putExtra("mobile", "9000000001").putExtra("incomingJSON", login)).setup().get();
        assertEquals("[Green Meadows, Lake View Residency]", tiles(home).toString());

        // Choosing the society stores its data and feature flags on the device before it starts
        // the device set-up screen.
        Intent setUp = tap(home, "Green Meadows");
        assertEquals(SelectDeviceStrategy.class.getName(), setUp.getComponent().getClassName());
        // the society's helpers, residents and feature flags are now on the device
        assertEquals("ENABLED", app.getSharedPreferences("ensure_exit", 0).getString("ensure_exit", null));
        assertEquals("ENABLED", app.getSharedPreferences("send_maid_pics_to_residents", 0).getString("send_maid_pics_to_residents", null));
        assertEquals("stub-jwt-101", app.getSharedPreferences("bearer_token", 0).getString("bearer_token", null));
        assertFalse(new ResidentSQLStore(app).readBy("Asha").isEmpty());

        // The set-up screen is built from the exact intent the dashboard started, so it gets the
        // same extras.
        Activity strategy = Robolectric.buildActivity(SelectDeviceStrategy.class, setUp).setup().get();
        // Waits until the block spinner has at least two entries, so that index 1 exists;
        // selecting it stores "Tower A" as the scan location.
        for (long end = System.currentTimeMillis() + 10000; ((Spinner) strategy.findViewById(R.id.spinner_block_no)).getCount() < 2
                && System.currentTimeMillis() < end; ) idle();
        strategy.findViewById(R.id.radio_entry_exit).performClick();
        ((Spinner) strategy.findViewById(R.id.spinner_block_no)).setSelection(1);
        idle();
        strategy.findViewById(R.id.btn_next).performClick();
        // btn_next starts the next screen during the click itself, so the intent can be read at
        // once without polling.
        Intent dashboard = shadowOf(app).getNextStartedActivity();
        assertEquals(ServiceOptionsDashboard.class.getName(), dashboard.getComponent().getClassName());
        assertEquals("Tower A", app.getSharedPreferences("location_of_scan", 0).getString("location_of_scan", null));

        Activity tiles = Robolectric.buildActivity(ServiceOptionsDashboard.class, dashboard).setup().get();
        assertTrue(tiles(tiles).containsAll(java.util.Arrays.asList("Manual Entry Scan(All)", "Configure CCTV", "Present Guestlist", "More Configuration")));

        // signing out goes back to the sign-in screen and forgets the stored sign-in
        home.findViewById(R.id.logout).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(java.util.Arrays.asList(app.fileList()).contains("soc_sp"));
    }

    /**
     * Builds the tile screen straight from a fresh sign-in with society 101's extras, skipping the
     * society picker.
     */
    Activity dashboardFor(String mobile, String password, String role) throws Exception {
        String login = signIn(mobile, password, role);
        return Robolectric.buildActivity(ServiceOptionsDashboard.class, new Intent().putExtra("role", role)
                .putExtra("society_name", "Green Meadows").putExtra("society_id", "101")
                .putExtra("sp_mobile", mobile).putExtra("incomingJSON", login)).setup().get();
    }

    /**
     * Checks the entries in the map's insertion order. The package prefix is stripped, so nested
     * screens compare as "VisitorManagement.V2UnknownGuestMain" and so on, and each tile's title
     * serves as the failure message.
     */
    void eachOpens(Activity dashboard, Map<String, String> expected) throws Exception {
        for (Map.Entry<String, String> e : expected.entrySet()) {
            Intent next = tap(dashboard, e.getKey());
            assertNotNull(e.getKey() + " opened nothing", next);
            assertEquals(e.getKey(), e.getValue(), next.getComponent().getClassName().replace("com.pelnonix.society.societyserviceprovider.", ""));
        }
    }

    @Test
    public void eachTileOpensItsScreen() throws Exception {
        // Both preferences are committed before the dashboard is built, so they are stored before
        // the screen reads its settings.
        app.getSharedPreferences("ensure_exit", 0).edit().putString("ensure_exit", "ENABLED").commit();
        app.getSharedPreferences("service_preference", 0).edit()
                .putString("service_preference", "Notification Management,Maid and Vehicle Management").commit();
        Map<String, String> guard = new LinkedHashMap<>();
        guard.put("Manual Entry Scan(All)", "CaptureBarcode");
        guard.put("Unknown Visitor (Entry)", "VisitorManagement.V2UnknownGuestMain");
        guard.put("Vendor / Delivery Entry", "UnknownVisitorNewUI");
        guard.put("Unknown Visitor (Exit)", "UnknownVisExit");
        guard.put("Manual Exit Scan(All)", "CaptureBarcode");
        guard.put("Pub-Sub Scan", "BarCodeGeneric");
        guard.put("Search Vehicle", "SearchVehicle");
        guard.put("Verify Luggage", "CaptureBarcode");
        guard.put("Helper Employment", "BarCodeGeneric");
        guard.put("Present Guestlist", "PresentGuestList");
        guard.put("More Configuration", "MoreConfiguration");
        guard.put("RFID Tagger", "BarrierUtility.Server.RfidTagger");
        guard.put("Boom Controller", "BoomController");
        guard.put("RFID Reader TCP Server", "BarrierUtility.Server.RfidReaderTcpServer");
        Activity dashboard = dashboardFor("9000000001", "guard123", "sp");
        eachOpens(dashboard, guard);
        // eachOpens has already taken this tile's first intent; tapping it again gives a fresh one
        // whose extras can be checked.
        Intent vendorEntry = tap(dashboard, "Vendor / Delivery Entry");
        assertEquals("101 Entry", vendorEntry.getStringExtra("society_id") + " " + vendorEntry.getStringExtra("scan_type"));

        // the emergency calls are handed to the phone once the guard confirms
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Each call tile opens a confirmation dialog; pressing its positive button must start
        // ACTION_CALL with the number, compared as one string such as "android.intent.action.CALL
        // tel:100".
        for (String[] call : new String[][] {{"Call Police", "tel:100"}, {"Call Ambulance", "tel:108"}}) {
            touch(dashboard, call[0]);
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent placed = shadowOf(app).getNextStartedActivity();
            assertEquals(call[0], Intent.ACTION_CALL + " " + call[1], placed.getAction() + " " + placed.getData());
        }

        // the automatic strategies: "Unknown Visitor" follows the stored scan type; the vehicle scanner
        // opens once Play services finds location on
        app.getSharedPreferences("button_auto", 0).edit().putString("button_auto", "Automatic").commit();
        app.getSharedPreferences("scan_type", 0).edit().putString("scan_type", "Entry").commit();
        // A new dashboard is built because the tile list changes with button_auto; the five tiles
        // listed are the whole set for the automatic strategy.
        Activity automatic = dashboardFor("9000000001", "guard123", "sp");
        assertEquals("[Automatic Verify Guest/Resident, Sync Offline Attendance, Unknown Visitor, Automatic Vehicle Scanner (Beta), Configure ANPR Camera]",
                tiles(automatic).toString());
        Map<String, String> auto = new LinkedHashMap<>();
        auto.put("Unknown Visitor", "UnknownVisitorMobile");
        auto.put("Automatic Vehicle Scanner (Beta)", "BackgroundScanIOS");
        eachOpens(automatic, auto);
        // The same dashboard now opens UnknownVisExit, so the stored scan type is read when the
        // tile is tapped, not when the screen is built.
        app.getSharedPreferences("scan_type", 0).edit().putString("scan_type", "Exit").commit();
        eachOpens(automatic, java.util.Collections.singletonMap("Unknown Visitor", "UnknownVisExit"));

        // Configure CCTV / ANPR find the gate controller on the Wi-Fi and keep its address
        try (GateController box = new GateController(5000)) {
            // as stored from the society's DYNAMIC_IP_CONFIG_SERVICE and STATIC_ANPR_CAMERA features
            app.getSharedPreferences("dhcp_ip", 0).edit().putString("dhcp_ip", "ENABLED").commit();
            app.getSharedPreferences("static_anpr", 0).edit().putString("static_anpr", "ENABLED").commit();
            // The returned intents are ignored; only the addresses that the two screens save are
            // checked below.
            tap(dashboard, "Configure CCTV");
            tap(dashboard, "Configure ANPR Camera");
            // Polls for up to 15 s until both addresses are stored, then checks that the sweep
            // over 127.0.0.x settled on 127.0.0.1.
            for (long end = System.currentTimeMillis() + 15000; (app.getSharedPreferences("CCTV", 0).getString("ipaddress", null) == null
                    || app.getSharedPreferences("ANPR", 0).getString("ipaddress_anpr", null) == null) && System.currentTimeMillis() < end; ) idle();
            assertEquals("127.0.0.1", app.getSharedPreferences("CCTV", 0).getString("ipaddress", null));
            assertEquals("127.0.0.1", app.getSharedPreferences("ANPR", 0).getString("ipaddress_anpr", null));
        }

        Map<String, String> support = new LinkedHashMap<>();
        support.put("Covid Special (Grocery Distribution)", "ManageDistribution");
        support.put("Manage Service", "ManageService");
        support.put("Pub Sub Linking(BackEnd)", "com.GetAddressOfResident");
        support.put("Send Notification", "NotificationActivity");
        support.put("Add Vehicle (Existing Resident)", "ValidateUserAsResident");
        support.put("Tag Maid (Existing Resident)", "ValidateUserAsResident");
        support.put("Add a New Helper", "FetchCardNo");
        support.put("Add Helper Partial Details", "PartialRegistration");
        support.put("Upload Helper PV", "FetchMaidDetailsByCardNo");
        // Every other role gets its own sign-in and dashboard, and each dashboard is checked
        // against that role's own tiles.
        eachOpens(dashboardFor("9000000002", "support123", "rwa_support"), support);

        Map<String, String> accounts = new LinkedHashMap<>();
        accounts.put("Create Commercial Bill", "SearchBillDetails");
        accounts.put("Collect Payment using POS", "SearchBillDetails");
        eachOpens(dashboardFor("9000000003", "accounts123", "accounts"), accounts);

        Map<String, String> sp = new LinkedHashMap<>();
        sp.put("Order Queue", "SPOrderQueue");
        sp.put("Parked Services", "HandymanOrders");
        eachOpens(dashboardFor("9000000004", "sp123", "sp"), sp);

        Map<String, String> instructor = new LinkedHashMap<>();
        instructor.put("View Batches", "BatchesList");
        eachOpens(dashboardFor("9000000005", "teach123", "instructor"), instructor);
    }
}
