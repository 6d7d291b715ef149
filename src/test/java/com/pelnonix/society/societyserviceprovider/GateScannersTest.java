/*
 * Runs each scanner screen on codes shown through CameraDevice and checks which screen it opens,
 * what it hands back, and what it sends to or keeps from the Backend. setUp resets the Backend and
 * grants the camera before every test. Screens started from a scan are collected with started,
 * which waits for the intent and then takes it. Tests of the automatic scanners first call
 * storeMaidList, which reuses DashboardTest's sign-in and society pick to store the society's data
 * on the device. landingResult follows the two steps of CaptureBarcode: the category handed to
 * LandingScreen, then the result screen LandingScreen opens.
 */
package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubhost.backend.Backend;
import stubhost.devices.CameraDevice;
import stubhost.devices.Speaker;

/** Codes shown to the camera stand-in, read by each scanner screen, end on the screen it picks. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GateScannersTest {

    private Application app;

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Speaker.plugIn();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Polls for up to 15 s and fails on a timeout. idleFor moves the main looper's clock 40 ms
        // forward each pass, so delayed work posted there also runs, which idle() alone would not
        // do.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static Intent started(Activity from) throws Exception {
        // peekNextStartedActivity waits without taking the intent; getNextStartedActivity then
        // takes it, so the next call to started sees only later screens.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The society's helpers as AuthSuccessDashboard keeps them from the stand-in when the guard picks the society. */
    public static void storeMaidList(Application app) throws Exception {
        // tap reads the instance's app field, so it is set before tapping.
        DashboardTest signIn = new DashboardTest();
        signIn.app = app;
        Activity home = Robolectric.buildActivity(AuthSuccessDashboard.class, new Intent().putExtra("role", "sp")
                .putExtra("mobile", "9000000001").putExtra("incomingJSON", DashboardTest.signIn("9000000001", "guard123", "sp"))).setup().get();
        // The society's data is stored before the set-up screen starts, so a started intent means
        // the data is in place.
        assertNotNull(signIn.tap(home, "Green Meadows"));
    }

    @Test
    public void captureActivityVerifiesAVehiclePassAtTheServer() throws Exception {
        Intent intent = new Intent(app, CaptureActivity.class).putExtra("society_id", "101");
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        CameraDevice.showQr("vehicle-KA01AB1234");
        Intent next = started(activity);
        assertEquals(ResultScanVehicle.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("output").contains("KA01AB1234"));
        // the society's valid passes are then kept for scans without the server
        waitFor(() -> new DatabaseHandler(app).getContactByQRCode("vehicle-KA01AB1234") != null);
    }

    @Test
    public void anUnknownCodeIsDenied() throws Exception {
        Intent intent = new Intent(app, CaptureActivity.class).putExtra("society_id", "101");
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        CameraDevice.showQr("guest-V404");
        Intent next = started(activity);
        assertEquals(DenyAccess.class.getName(), next.getComponent().getClassName());
        DenyAccess deny = Robolectric.buildActivity(DenyAccess.class, next).setup().get();
        assertEquals("Access Denied", ((TextView) deny.findViewById(R.id.deny_access)).getText().toString());
    }

    @Test
    public void barCodeGenericReturnsTheCodeToItsCaller() throws Exception {
        BarCodeGeneric activity = Robolectric.buildActivity(BarCodeGeneric.class).setup().get();
        CameraDevice.showQr("unknown_v-7001");
        // The screen finishes itself once it has a code, after setting its result.
        waitFor(activity::isFinishing);
        // The caller gets the code under the "qr_code" extra with result code -2222.
        assertEquals(-2222, shadowOf(activity).getResultCode());
        assertEquals("unknown_v-7001", shadowOf(activity).getResultIntent().getStringExtra("qr_code"));
    }

    /** What LandingScreen opens for a code that CaptureBarcode (entry button) hands it. */
    private Intent landingResult(String code, String category) throws Exception {
        Intent intent = new Intent(app, CaptureBarcode.class).putExtra("society_id", "101")
                .putExtra("button", "entry_scan").putExtra("role", "security_guard").putExtra("society_name", "Green Meadows");
        CaptureBarcode activity = Robolectric.buildActivity(CaptureBarcode.class, intent).setup().get();
        CameraDevice.showQr(code);
        Intent landing = started(activity);
        assertEquals(category, landing.getStringExtra("category"));
        return started(Robolectric.buildActivity(LandingScreen.class, landing).setup().get());
    }

    @Test
    public void captureBarcodeSendsAGuestQrToItsResultScreen() throws Exception {
        Intent result = landingResult("guest-V1", "guest");
        assertEquals(ResultScanGuest.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getStringExtra("output").contains("Karan"));
    }

    @Test
    public void captureBarcodeVerifiesAVehiclePassNotKeptLocallyAtTheServer() throws Exception {
        Intent result = landingResult("vehicle-KA01AB1234", "vehicle");
        assertEquals(ResultScanVehicle.class.getName(), result.getComponent().getClassName());
        // The "entry_scan" button is expected to send "scan_type" as "Entry" in the vehicle check.
        assertEquals("Entry", Backend.lastRequest("service/resident/vehicle/entry/validate").get("scan_type"));
    }

    @Test
    public void captureBarcodeHandsAnOlderHelperCardToItsResultScreen() throws Exception {
        Intent result = landingResult("[maid-0001]", "maid");
        assertEquals(ResultScanMaid.class.getName(), result.getComponent().getClassName());
        // The bracketed card text is handed on unchanged as "qr_code".
        assertEquals("[maid-0001]", result.getStringExtra("qr_code"));
        ResultScanMaid shown = Robolectric.buildActivity(ResultScanMaid.class, result).setup().get();
        assertEquals("Lakshmi", ((TextView) shown.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void captureBarcodeAutoLetsInAHelperOfTheLocalList() throws Exception {
        // The helper list must be on the device first; this screen gets no intent extras at all.
        storeMaidList(app);
        CaptureBarcodeAuto activity = Robolectric.buildActivity(CaptureBarcodeAuto.class).setup().get();
        CameraDevice.showQr("maid-0001");
        assertEquals(MaidResultScreenAuto.class.getName(), started(activity).getComponent().getClassName());
        // A helper let in from the local list is still checked at the server afterwards.
        waitFor(() -> Backend.lastRequest("service/maids/pass/validate") != null);
    }

    @Test
    public void captureBarcodeAutoNewAnswersEachPassAndLogsIt() throws Exception {
        storeMaidList(app);
        Intent intent = new Intent(app, CaptureBarcodeAutoNew.class).putExtra("society_id", "101")
                .putExtra("button", "generic").putExtra("AutoFocus", true).putExtra("UseFlash", false);
        CaptureBarcodeAutoNew activity = Robolectric.buildActivity(CaptureBarcodeAutoNew.class, intent).setup().get();
        CameraDevice.showQr("maid-0001");
        TextView banner = activity.findViewById(R.id.scan_result);
        waitFor(() -> banner.getText().toString().equals("Lakshmi - Access Granted"));
        waitFor(() -> Backend.lastRequest("service/maids/pass/validate") != null);
        // The automatic screen marks its check with automatic_scan_flag "yes".
        assertEquals("yes", Backend.lastRequest("service/maids/pass/validate").get("automatic_scan_flag"));
        // a blocked helper's card is refused
        CameraDevice.showQr("maid-0002");
        waitFor(() -> banner.getText().toString().equals("Sunita - Access Denied"));
        // the server refuses it with no body, so it is kept offline as refused
        waitFor(() -> new OfflineSQLStore(app).getAllLogs().size() == 1);
        assertEquals("ACCESS_DENIED", new OfflineSQLStore(app).getAllLogs().get(0).getAccessStatus());
    }

    @Test
    public void captureBarcodeAutoNewScansThroughTheFrontCameraWhenChosen() throws Exception {
        storeMaidList(app);
        // as SelectDeviceStrategy stores it for "Automatic Entry (front camera)"
        app.getSharedPreferences("front_facing_cam", 0).edit().putString("front_facing_cam", "yes").commit();
        CaptureBarcodeAutoNew activity = Robolectric.buildActivity(CaptureBarcodeAutoNew.class,
                new Intent(app, CaptureBarcodeAutoNew.class).putExtra("society_id", "101")).setup().get();
        CameraDevice.showQr("maid-0001");
        TextView banner = activity.findViewById(R.id.scan_result);
        waitFor(() -> banner.getText().toString().equals("Lakshmi - Access Granted"));
        Camera.CameraInfo opened = new Camera.CameraInfo();
        Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), opened);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, opened.facing);
    }

    @Test
    public void maidScannerTagsAHelperWithTheResident() throws Exception {
        // The extras describe the resident the helper is tagged to.
        Intent intent = new Intent(app, MaidScanner.class).putExtra("society_id", "101").putExtra("email", "neha@residents.example")
                .putExtra("society_name", "Green Meadows").putExtra("address", "C-303").putExtra("name", "Neha Gupta");
        MaidScanner activity = Robolectric.buildActivity(MaidScanner.class, intent).setup().get();
        // a code that is no helper pass is refused, and the scanner reads on
        CameraDevice.showQr("guest-V1");
        // The screen stays open after the refusal, so the next code is still read.
        waitFor(() -> "Incorrect tagging attempted".equals(ShadowToast.getTextOfLatestToast()));
        CameraDevice.showQr("maid-0002");
        Intent next = started(activity);
        assertEquals(TagHelper.class.getName(), next.getComponent().getClassName());
        // The helper's JSON is passed on as "output", with bPromptForQuestion false.
        assertTrue(next.getStringExtra("output").contains("\"bPromptForQuestion\":false"));
    }
}
