/*
 * Drives the grocery order screens under Robolectric against the in-process Backend: from the
 * distribution menu to the pending-order list, the date-range item summary and the distance
 * filter. The @Before method starts and resets the Backend and stores society 101 as the selected
 * one, so counts such as four pending orders come from that reset data. The screens get their
 * server replies asynchronously and post them to the main thread. For that reason waitFor and
 * nextStarted pump the main looper while they poll. customer forces a layout first, so that a
 * row's view holder exists before the test reads it.
 */
package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubhost.backend.Backend;
import stubhost.devices.PlacePicker;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroceryDistributionTest {

    @Before
    public void backend() {
        Backend.start();
        // Resetting before each test keeps one test's writes, such as closing CO-1, out of the
        // counts that the next test checks.
        Backend.reset();
        // set at sign-in
        RuntimeEnvironment.getApplication().getSharedPreferences("selected_society_id", 0).edit()
                .putString("selected_society_id", "101").commit();
    }

    /**
     * Polls for up to 10000 ms, idling the main looper and then sleeping 50 ms each round, which
     * is at most about 200 rounds. The final assert checks the condition once more, so a condition
     * met during the last idle still passes; otherwise the test fails with "timed out".
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static Intent nextStarted(Activity a) throws InterruptedException {
        // Peeking leaves the queue untouched while polling; the get below then takes the intent
        // off the queue, so the next call sees the following start.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static String customer(RecyclerView list, int position) {
        // A RecyclerView creates no view holders until it is measured and laid out. Measure specs
        // of 0 are unspecified, and the 720 by 4000 px layout leaves room for every row, so
        // findViewHolderForAdapterPosition is not null.
        list.measure(0, 0);
        list.layout(0, 0, 720, 4000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.customer_name)).getText().toString();
    }

    /**
     * Reaches the list the way a user does: it opens ManageDistribution for society 101, taps the
     * pending-orders card and builds CovidOrders from the intent that the card started. Each call
     * gives a freshly loaded list, which the first test relies on after closing an order.
     */
    CovidOrders pendingOrders() throws InterruptedException {
        ManageDistribution manage = Robolectric.buildActivity(ManageDistribution.class,
                new Intent().putExtra("society_name", "Green Meadows").putExtra("society_id", "101")).setup().get();
        manage.findViewById(R.id.card_pending_orders).performClick();
        return Robolectric.buildActivity(CovidOrders.class, nextStarted(manage)).setup().get();
    }

    @Test
    public void closingAnOrderTakesItOffThePendingList() throws Exception {
        CovidOrders orders = pendingOrders();
        RecyclerView list = orders.findViewById(R.id.recycler_view);
        // The reset data holds four pending orders, and "Rohit Sharma" in row 0 is the order CO-1
        // that is checked below.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Rohit Sharma", customer(list, 0));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mark_as_complete_layout).performClick();
        // The screen finishes once the completion request has gone through. Only after that is the
        // Backend record checked, and a fresh list opened that should show 3.
        waitFor(orders::isFinishing);
        assertEquals("C", Backend.find("covid_orders", "order_id", "CO-1").getString("status"));
        assertEquals(3, pendingOrders().<RecyclerView>findViewById(R.id.recycler_view).getAdapter().getItemCount());
    }

    @Test
    public void aDateRangeGivesTheItemTotals() throws Exception {
        // The filter screen is started with no extras. The dates typed below are in day/month/year
        // form.
        FilterCovidOrderSummary filter = Robolectric.buildActivity(FilterCovidOrderSummary.class).setup().get();
        ((EditText) filter.findViewById(R.id.edit_start_date)).setText("10/12/2026");
        ((EditText) filter.findViewById(R.id.edit_end_date)).setText("13/12/2026");
        filter.findViewById(R.id.rel_submit).performClick();
        CovidOrderSummary summary = Robolectric.buildActivity(CovidOrderSummary.class, nextStarted(filter)).setup().get();
        RecyclerView list = summary.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 720, 4000);
        // the order of 12/12 only: rice 3, sugar 1 (items sorted by name)
        assertEquals(2, list.getAdapter().getItemCount());
        // Because items are sorted by name, row 0 is rice; its quantity of 3 is the total from the
        // single order that falls in the 10/12 to 13/12 range.
        TextView item = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_name);
        TextView qty = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.quantity);
        assertEquals("Rice (5 kg)", item.getText().toString());
        assertEquals("3", qty.getText().toString());
    }

    @Test
    public void pickingAPlaceReordersTheListByDistance() throws Exception {
        CovidOrders orders = pendingOrders();
        orders.findViewById(R.id.settings).performClick();
        // The settings tap starts a place search for a result. The start is taken from the
        // for-result queue here, and the next line drops the same start from the plain
        // started-activity queue, so that nextStarted below returns the refreshed list rather than
        // the search.
        ShadowActivity.IntentForResult search = shadowOf(orders).getNextStartedActivityForResult();
        shadowOf(orders).getNextStartedActivity();
        // Hands back the search result as RESULT_OK with latitude 28.4956 and longitude 77.0880;
        // the 20 km range is typed afterwards.
        shadowOf(orders).receiveResult(search.intent, Activity.RESULT_OK, PlacePicker.result("DLF Cyber Hub", 28.4956, 77.0880));
        ((EditText) orders.findViewById(R.id.km_range)).setText("20");
        orders.findViewById(R.id.submit_button).performClick();
        Intent refreshed = nextStarted(orders);
        // The longitude sent in the list request is 77.088, because the double 77.0880 prints
        // without its trailing zero.
        assertEquals("77.088", Backend.lastRequest("services/covid/order/list").get("longitude"));
        RecyclerView list = Robolectric.buildActivity(CovidOrders.class, refreshed).setup().get().findViewById(R.id.recycler_view);
        // With the picked place as origin, the list is ordered nearest first: Amit Jain is in row
        // 0 and Neha Verma in row 3, the last of the four.
        assertEquals("Amit Jain", customer(list, 0));
        assertEquals("Neha Verma", customer(list, 3));
    }
}
