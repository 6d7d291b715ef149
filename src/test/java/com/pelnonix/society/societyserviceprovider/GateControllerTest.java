package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubhost.backend.Backend;
import stubhost.devices.BarrierRelay;
import stubhost.devices.GateController;

/** The CCTV/ANPR/barrier box on port 5000 (stand-in on 127.0.0.1) as the app finds and drives it. */
@RunWith(RobolectricTestRunner.class)
public class GateControllerTest {
    GateController box;
    Context app;

    @Before
    public void setUp() throws Exception {
        box = new GateController(5000);
        // warm the box up: the app's probes give up after 200 ms
        new java.net.URL("http://127.0.0.1:5000/anpr").openStream().close();
        app = RuntimeEnvironment.getApplication();
        // the phone's Wi-Fi: gateway 127.0.0.1, so the sweep stays on 127.0.0.x
        DhcpInfo dhcp = new DhcpInfo();
        // The same int is set as both the address and the gateway of the faked DHCP lease.
        dhcp.gateway = dhcp.ipAddress = 0x0100007f;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @After
    public void tearDown() {
        // Frees port 5000 so the next test can open a new controller on it.
        box.close();
    }

    /**
     * Polls for up to 20 s, draining the main looper every 50 ms. It does not fail on a timeout;
     * the caller's assertions report that, and the last idle delivers any callbacks queued after
     * the condition became true.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeServiceSweepFindsTheControllerAndSavesIt() throws Exception {
        // Only onCreate runs here; the test expects the sweep to begin from it and to store the
        // found address under the "CCTV" preferences.
        Robolectric.buildService(TimeService.class).create();
        waitFor(() -> app.getSharedPreferences("CCTV", 0).getString("ipaddress", null) != null);
        assertEquals("127.0.0.1", app.getSharedPreferences("CCTV", 0).getString("ipaddress", null));
        // The recorded requests prove the address was found by probing the controller's /cctv
        // path.
        assertTrue(box.calls().contains("GET /cctv"));
    }

    @Test
    public void boomControllerOpensAndClosesTheExitBoom() throws Exception {
        // Stores the controller address in advance, in place of a sweep.
        app.getSharedPreferences("CCTV", 0).edit().putString("ipaddress", "127.0.0.1").commit();
        BoomController screen = Robolectric.buildActivity(BoomController.class, new Intent()
                .putExtra("role", "sp").putExtra("society_name", "Green Meadows").putExtra("society_id", "101")
                .putExtra("button", "exit_scan")).setup().get();
        TextView status = screen.findViewById(R.id.barrier_status);

        screen.findViewById(R.id.open_boom_layout).performClick();
        // Waits for any "Exit boom" text first, so that a wrong final wording fails the exact
        // assertion below rather than timing out.
        waitFor(() -> status.getText().toString().startsWith("Exit boom"));
        assertEquals("Exit boom opened", status.getText().toString());
        assertEquals("up", box.exitBoom());

        screen.findViewById(R.id.close_boom_layout).performClick();
        waitFor(() -> status.getText().toString().equals("Exit boom closed"));
        assertEquals("down", box.exitBoom());
        // The "exit_scan" button extra means only the exit boom is driven; the entry boom stays
        // down.
        assertEquals("down", box.entryBoom());
    }

    @Test
    public void anprFetchReturnsThePlateAndARegisteredVehicleOpensTheBarrier() throws Exception {
        // Port 0 lets the OS choose a free port; relay.port() gives the real one, which is stored
        // as a string under TCPPORT for the screen to connect to.
        try (BarrierRelay relay = new BarrierRelay(0)) {
            app.getSharedPreferences("ANPR", 0).edit().putString("ipaddress_anpr", "127.0.0.1").commit();
            app.getSharedPreferences("CCTV", 0).edit().putString("ipaddress", "127.0.0.1").commit();
            app.getSharedPreferences("TCPPORT", 0).edit().putString("TCPPORT", String.valueOf(relay.port())).commit();
            Backend.start();
            Backend.reset();
            // The plate is given in lower case; the screen is expected to show it in upper case,
            // "KA01AB1234".
            box.showPlate("ka01ab1234");

            ActivityController<BackgroundScanIOS> c = Robolectric.buildActivity(BackgroundScanIOS.class, new Intent()
                    .putExtra("role", "sp").putExtra("society_name", "Green Meadows").putExtra("society_id", "101")).setup();
            TextView plate = c.get().findViewById(R.id.vehicle_number);
            // A relay command comes only after the plate has been read and matched, so once it
            // arrives the plate and owner text are also set.
            waitFor(() -> relay.commands().size() > 0);
            assertEquals("KA01AB1234", plate.getText().toString());
            // the owner comes from the society's vehicle list the screen fetched when it opened
            assertEquals("Asha", ((TextView) c.get().findViewById(R.id.vehicle_owner)).getText().toString().trim());
            assertEquals("[open]", relay.commands().toString());
            // Pauses the screen while the relay is still open, before the try block closes it.
            c.pause();
        }
    }
}
