/*
 * Robolectric tests that show a helper's QR code to the live scanner and follow the result to
 * MaidResultScreen. One test checks that the pass is sent for validation. The other, with the
 * backend down, checks that the scan lands in the offline log table and that the sync broadcast
 * later sends it. Setup starts and resets the backend, grants the camera permission and stores the
 * helper list, so maid-0001 is a known code.
 */
package com.pelnonix.society.societyserviceprovider.BarCodeSample;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelnonix.society.societyserviceprovider.GateScannersTest;
import com.pelnonix.society.societyserviceprovider.MaidResultScreen;
import com.pelnonix.society.societyserviceprovider.OfflineLogs;
import com.pelnonix.society.societyserviceprovider.OfflineSQLStore;
import com.pelnonix.society.societyserviceprovider.OfflineSyncBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubhost.backend.Backend;
import stubhost.devices.CameraDevice;

/** The live scanner ("Manual Entry Scan(All)", new camera style) with a helper of the local list. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LiveBarcodeScanningActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        GateScannersTest.storeMaidList(app);
    }

    /**
     * Polls for up to 15 s. Each round advances the main looper's clock by 40 ms and sleeps 20 ms
     * so background work can post back; the final assert fails the test on timeout.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(20);
        }
        assertEquals(true, done.getAsBoolean());
    }

    private Intent scanMaidPass() throws Exception {
        Intent intent = new Intent(app, LiveBarcodeScanningActivity.class).putExtra("society_id", "101")
                .putExtra("button", "entry_scan").putExtra("role", "security_guard");
        // setup() takes the activity through create, start and resume before the code is shown.
        LiveBarcodeScanningActivity activity = Robolectric.buildActivity(LiveBarcodeScanningActivity.class, intent).setup().get();
        CameraDevice.showQr("maid-0001");
        // Decoding finishes asynchronously, so wait until the scanner has started the next screen.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Takes the intent that peek only looked at, so it is consumed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MaidResultScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("success", next.getStringExtra("status"));
        return next;
    }

    @Test
    public void aValidHelperPassIsLetInAndLogged() throws Exception {
        // Building the result screen from the scan intent is what leads to the validation request
        // checked below.
        Robolectric.buildActivity(MaidResultScreen.class, scanMaidPass()).setup();
        waitFor(() -> Backend.lastRequest("service/maids/pass/validate") != null);
        assertEquals("maid-0001", Backend.lastRequest("service/maids/pass/validate").get("maid_qr_code"));
    }

    @Test
    public void withoutNetworkTheScanIsKeptOffline() throws Exception {
        // With the backend stopped, the result screen's request cannot succeed, and the test
        // expects the scan in the offline store instead.
        Backend.stop();
        try {
            Robolectric.buildActivity(MaidResultScreen.class, scanMaidPass()).setup();
            waitFor(() -> !new OfflineSQLStore(app).getAllLogs().isEmpty());
            List<OfflineLogs> logs = new OfflineSQLStore(app).getAllLogs();
            assertEquals("maid-0001", logs.get(0).getLogKey());
            assertEquals("ACCESS_GRANTED", logs.get(0).getAccessStatus());
        } finally {
            Backend.start();
        }
        // the alarm's sync sends that row; a scan stored while the request is out stays for the next one
        new OfflineSyncBroadcastReceiver().onReceive(app, new Intent());
        // A row added after the sync starts must survive it: the wait expects exactly one row
        // left, and that row must be maid-0002.
        new OfflineSQLStore(app).addOfflineLogEntry(new OfflineLogs("maid-0002", "Entry", " ", "ACCESS_DENIED", "t", "101", "NA", "NA"));
        waitFor(() -> new OfflineSQLStore(app).getAllLogs().size() == 1);
        assertEquals("maid-0002", new OfflineSQLStore(app).getAllLogs().get(0).getLogKey());
    }
}
