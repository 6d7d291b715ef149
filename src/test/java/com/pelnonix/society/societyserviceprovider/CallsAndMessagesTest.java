/*
 * Robolectric tests for calling a resident and for the alert sent about a denied visitor. Setup
 * starts the backend, resets telecom state and stores one resident whose phone number has spaces
 * around it; every dialing test expects tel:9000000101. The call tests follow the dial intent
 * through the in-app dialer and CallActivity's state label. The last two fill the shared
 * preferences the failure screen uses and check the share intent with a picture and the text link
 * without one.
 */
package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.pelnonix.society.societyserviceprovider.VisitorManagement.V2ResidentResponseOnCall;
import com.pelnonix.society.societyserviceprovider.VisitorManagement.VMSFailureScreen;
import com.pelnonix.society.societyserviceprovider.customphonedialer.CallActivity;
import com.pelnonix.society.societyserviceprovider.customphonedialer.DialerActivityJava;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;

import stubhost.devices.OtherApps;
import stubhost.devices.Telecom;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallsAndMessagesTest {
    /**
     * The test application, on which permissions are granted and started activities are read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void residentToCall() {
        stubhost.backend.Backend.start();
        Telecom.reset();
        // Stored with spaces on both sides, so each expected tel: URI and messaging id below
        // relies on the number being trimmed.
        new ResidentSQLStore(app).saveResident(new ResidentSociety("asha@flat.example", "Asha Rao", "A-101",
                " 9000000101 ", "", "call", "Asha Rao A-101", ""));
        // The selected resident's label, in a preferences file named after its key.
        app.getSharedPreferences("address_name", 0).edit().putString("address_name", "Asha Rao A-101").commit();
    }

    @Test
    public void aCallFromTheVisitorScreenGoesThroughItsStatesOnCallActivity() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // This app is made the default dialer here. The search test below leaves it unset and is
        // routed through the in-app dialer instead.
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
        V2ResidentResponseOnCall screen = Robolectric.buildActivity(V2ResidentResponseOnCall.class).setup().get();
        screen.findViewById(R.id.recall_layout).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:9000000101", dial.getDataString());

        // Ringing with the dialed URI produces the call, after which CallActivity is the next
        // started activity.
        Telecom.ring(dial.getData(), true);
        CallActivity call = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView info = call.findViewById(R.id.callInfo);
        // Idles the main looper so state changes posted there reach the label before each check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DIALING", info.getText().toString());
        Telecom.update(Call.STATE_ACTIVE, DisconnectCause.UNKNOWN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ACTIVE", info.getText().toString());

        call.findViewById(R.id.hangup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DISCONNECTED", info.getText().toString());
        // After hang-up the button is hidden, not merely disabled.
        assertEquals(View.GONE, call.findViewById(R.id.hangup).getVisibility());
        // The screen finishes some time after disconnecting, so this polls for up to 5 s, idling
        // the looper each round.
        for (long end = System.currentTimeMillis() + 5000; !call.isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(call.isFinishing());
    }

    @Test
    public void theDialerAsksForTheCallPermissionThenPlacesTheCall() throws Exception {
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
        DialerActivityJava dialer = Robolectric.buildActivity(DialerActivityJava.class,
                new Intent(app, DialerActivityJava.class).putExtra("number", " 9000000101 ")).setup().get();
        ((TextView) dialer.findViewById(R.id.phoneNumberInput)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowActivity.PermissionsRequest asked = shadowOf(dialer).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, asked.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant is delivered by hand with the request code the dialer used, after which the
        // dialer places the call.
        dialer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:9000000101", dial.getDataString());
        Telecom.ring(dial.getData(), true);
        // The ringing call opens CallActivity, as in the visitor-screen test.
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callingTheResidentFromTheVisitorSearchDialsHerNumber() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The visitor details a guard has gathered before the search: a private walk-in guest at
        // the main gate with no photo.
        ResidentSearchQuick search = Robolectric.buildActivity(ResidentSearchQuick.class, new Intent(app, ResidentSearchQuick.class)
                .putExtra("society_id", "101").putExtra("vehicle_type", "walk").putExtra("guest_type", "private")
                .putExtra("guest_mobile_number", "9876500001").putExtra("scan_type", "Entry")
                .putExtra("scan_location", "Main Gate").putExtra("photo_uuid", "NA")).setup().get();
        // Picks the first autocomplete suggestion for the typed prefix, which selects the stored
        // resident.
        VendorEntryTest.pickFirstSuggestion(search.m_acview, "Asha");
        search.findViewById(R.id.call_layout).performClick();

        // The phone's own dialer is the default phone app, so the call goes through the in-app dialer.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DialerActivityJava.class.getName(), opened.getComponent().getClassName());
        DialerActivityJava dialer = Robolectric.buildActivity(DialerActivityJava.class, opened).setup().get();
        ((TextView) dialer.findViewById(R.id.phoneNumberInput)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:9000000101", dial.getDataString());
    }

    @Test
    public void withoutTheCallPermissionTheGuardIsSentToCallPermissionScreen() {
        // CALL_PHONE is not granted in this test, so the recall click leads to
        // CallPermissionScreen instead of dialing.
        V2ResidentResponseOnCall screen = Robolectric.buildActivity(V2ResidentResponseOnCall.class).setup().get();
        screen.findViewById(R.id.recall_layout).performClick();
        assertEquals(CallPermissionScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** VMSFailureScreen's "notify resident" with what the visitor screens saved before it. */
    private Intent notifyResidentOfDeniedVisitor(String picBase64, String guestType, String brand, String vehicleType, String vehicleNo) {
        // Each value is written to a preferences file named after its key, with NA marking fields
        // left empty.
        String[][] saved = {{"vms_pic_base_64", picBase64}, {"vms_photo_id", "NA"}, {"vms_guest_type", guestType},
                {"vms_brand", brand}, {"vms_vehicle_type", vehicleType}, {"vms_vehicle_no", vehicleNo},
                {"location_of_scan", "A-101"}, {"vms_guest_mobile", "9000000202"}, {"vms_visit_id", "78"}, {"vms_guest_reference", "NA"}};
        for (String[] kv : saved) app.getSharedPreferences(kv[0], 0).edit().putString(kv[0], kv[1]).commit();
        // Called before the screen is built, so the other apps are present when notify is clicked.
        OtherApps.plugIn();
        VMSFailureScreen screen = Robolectric.buildActivity(VMSFailureScreen.class).setup().get();
        // The notify click's started intent is what both tests inspect.
        screen.findViewById(R.id.layout_notify).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aWhatsappAlertWithAnImageSharesThePictureWithTheMessage() {
        // An 8x8 bitmap compressed to PNG and base64 encoded gives a picture value other than NA,
        // so the screen takes its image branch.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent sent = notifyResidentOfDeniedVisitor(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT),
                "private", "NA", "car", "DL01AB1234");
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Addressed to the messaging app's package directly, with the jid built from the
        // resident's trimmed number.
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("9000000101@s.whatsapp.net", sent.getStringExtra("jid"));
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The saved codes appear expanded and capitalized: private becomes "Private - Visitor" and
        // car becomes "Car", followed by the saved location, vehicle number and guest mobile.
        assertTrue(text, text.contains("Guest Type: Private - Visitor\nLocation: A-101\nApproval State: ACCESS-DENIED\n"
                + "Vehicle Type: Car\nVehicle Number: DL01AB1234\nMobile Number: 9000000202\n\nIf this is not as expected"));
    }

    @Test
    public void aWhatsappAlertWithoutAnImageOpensTheTextLink() {
        // With NA as the picture, a VIEW link to the messaging service's API host is opened
        // instead, carrying the message in the text query parameter.
        Intent link = notifyResidentOfDeniedVisitor("NA", "delivery", "Swiggy", "walk", "NOT_ON_VEHICLE");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        Uri uri = link.getData();
        assertEquals("api.whatsapp.com", uri.getHost());
        // Trimmed before comparing, so spaces around the phone parameter do not fail the test.
        assertEquals("9000000101", uri.getQueryParameter("phone").trim());
        String text = uri.getQueryParameter("text");
        // delivery becomes "Home - Delivery" with the brand in brackets, the brand line repeats
        // it, and walk becomes "Walk - Pedestrian".
        assertTrue(text, text.contains("Guest Type: Home - Delivery [ Swiggy ]\nBrand - Vendor(or Easy Reference Code): Swiggy"));
        assertTrue(text, text.contains("Vehicle Type: Walk - Pedestrian\nMobile Number: 9000000202\n\nIf this is not as expected"));
    }
}
