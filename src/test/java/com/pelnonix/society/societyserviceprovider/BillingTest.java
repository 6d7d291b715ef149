/*
 * Robolectric tests for the billing screens. The first takes a meter reading from unit search
 * through bill generation to a printed receipt. The second enters mismatched readings, which must
 * be refused before any request goes out. The third marks a bill paid through the payment dialog.
 * Shared helpers provide a polling wait, a wait for the next started activity, a unit search that
 * returns the screen it opens, and a depth-first button finder by label.
 */
package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubhost.backend.Backend;
import stubhost.devices.BluetoothPrinter;
import stubhost.devices.StillCamera;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BillingTest {

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }

    /**
     * Polls for up to 10 s, running queued main-looper tasks and then sleeping 50 ms so replies
     * from background calls can post back. It fails with "timed out".
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Waits with peek, then takes the intent so it is consumed, and the next call sees only later
     * starts.
     */
    static Intent nextStarted(Activity a) throws InterruptedException {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The unit search as the dashboard opens it after get_society_prefix. */
    static Intent search(String societyName, String feature, String unit) throws InterruptedException {
        // Written with commit, which stores it at once rather than in the background, before the
        // search screen is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("selected_society_name", 0).edit()
                .putString("selected_society_name", societyName).commit();
        SearchBillDetails search = Robolectric.buildActivity(SearchBillDetails.class, new Intent()
                .putExtra("society_name", societyName).putExtra("society_id", "101")
                .putExtra("feature", feature).putExtra("prefix", "GM")).setup().get();
        ((EditText) search.findViewById(R.id.bill_entity_id)).setText(unit);
        // The search click is expected to start the next screen, and that intent is returned for
        // the caller to build.
        search.findViewById(R.id.layout_search).performClick();
        return nextStarted(search);
    }

    static Intent meterScreen() {
        // Extras for opening the meter screen directly without a search: unit GMC12 with a
        // previous reading of 1520.
        return new Intent().putExtra("society_id", "101").putExtra("entity_id", "GMC12").putExtra("previous_meter_reading", "1520");
    }

    @Test
    public void aNewReadingGivesABillThatPrints() throws Exception {
        V2CommercialDtlsShow details = Robolectric.buildActivity(V2CommercialDtlsShow.class,
                search("Green Meadows Plaza (Commercial)", "bill", "c12")).setup().get();
        details.findViewById(R.id.card_view_submit).performClick();
        V2CaptureMeterReading capture = Robolectric.buildActivity(V2CaptureMeterReading.class, nextStarted(details)).setup().get();
        // The previous reading must survive the trip through search and details to the capture
        // screen.
        assertEquals("1520", capture.getIntent().getStringExtra("previous_meter_reading"));

        ((EditText) capture.findViewById(R.id.meter_reading)).setText("1600");
        ((EditText) capture.findViewById(R.id.meter_reading_plain)).setText("1600");
        // Granted just before the photo click so the capture screen can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        StillCamera.install();
        capture.findViewById(R.id.meter_rel_layout).performClick();
        // A start for result is also recorded as a plain started activity. That second entry is
        // drained here so nextStarted later returns the bill screen, not the camera.
        ShadowActivity.IntentForResult photo = shadowOf(capture).getNextStartedActivityForResult();
        shadowOf(capture).getNextStartedActivity();
        // Produces the photo for that intent with the reading 1600, then delivers RESULT_OK with
        // no data, as a camera app returns it.
        StillCamera.take(capture, photo.intent, "1600");
        shadowOf(capture).receiveResult(photo.intent, Activity.RESULT_OK, null);
        capture.findViewById(R.id.card_view_submit).performClick();

        // The two 9% taxes on 2250 are 202.50 each, so 2250 + 405 = 2655.00, read from data in the
        // bill's output JSON.
        Intent bill = nextStarted(capture);
        // 80 units x 12.50 + sewerage 10 x 5 + maintenance 400 sqft x 3 = 2250, + 9% CGST + 9% SGST
        assertEquals("2655.00", new JSONObject(bill.getStringExtra("output")).getJSONObject("data").getString("Net Payable"));

        V2PrintBill print = Robolectric.buildActivity(V2PrintBill.class, bill).setup().get();
        // The printer is paired and the receipt count taken before the click, so only the new
        // receipt is read.
        BluetoothPrinter.pair();
        int before = BluetoothPrinter.receipts().size();
        print.findViewById(R.id.card_view_print).performClick();
        waitFor(() -> BluetoothPrinter.receipts().size() > before);
        String receipt = BluetoothPrinter.receipts().get(before);
        assertTrue(receipt, receipt.contains("New Reading : 1600"));
        assertTrue(receipt, receipt.contains("Rs 2655.00"));
    }

    @Test
    public void readingsThatDifferAreRefused() throws Exception {
        V2CaptureMeterReading capture = Robolectric.buildActivity(V2CaptureMeterReading.class, meterScreen()).setup().get();
        ((EditText) capture.findViewById(R.id.meter_reading)).setText("1600");
        ((EditText) capture.findViewById(R.id.meter_reading_plain)).setText("1610");
        capture.findViewById(R.id.card_view_submit).performClick();
        // getError returns a CharSequence, so it is turned into a String before comparing.
        assertEquals("Does not match", String.valueOf(((TextInputLayout) capture.findViewById(R.id.meter_text_layout)).getError()));
        // Gives any request time to go out, then checks that none reached the bill generation
        // path.
        Thread.sleep(300);
        assertNull(Backend.lastRequest("services/payment/commercial/generate_inst_bill"));
    }

    /**
     * Depth-first search of the view tree for the first Button whose text equals the label. It
     * returns null if there is none, so callers get an exception on a missing button.
     */
    static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    @Test
    public void aPaymentIsConfirmedAgainstTheBill() throws Exception {
        V2BillingInfo info = Robolectric.buildActivity(V2BillingInfo.class, search("Green Meadows", "payment", "a101")).setup().get();
        // Found by label within the window's decor view rather than by id.
        button(info.getWindow().getDecorView(), "Mark as Paid").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner mode = dialog.findViewById(R.id.spinnerMode);
        mode.setSelection(2);   // Cash
        // Runs the spinner's posted selection callback before the amounts are typed.
        ShadowLooper.idleMainLooper();
        ((EditText) dialog.findViewById(R.id.amount)).setText("3540");
        ((EditText) dialog.findViewById(R.id.confirm_amount)).setText("3540");
        ((EditText) dialog.findViewById(R.id.date_payment_edittext)).setText("16/12/2026");
        dialog.findViewById(R.id.layout_mark_as_paid).performClick();
        // The dialog closing is taken as the sign that the payment request has finished.
        waitFor(() -> !dialog.isShowing());
        // Read back from the backend's stored bills to see what the app sent.
        JSONObject bill = Backend.find("bills", "entity_id", "GMA101");
        assertEquals("3540", bill.getString("paid"));
        assertEquals("Cash", bill.getJSONArray("payments").getJSONObject(0).getString("mode"));
    }
}
