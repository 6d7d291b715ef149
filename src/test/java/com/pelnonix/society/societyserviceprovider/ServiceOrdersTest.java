/*
 * Drives the manager and provider screens for handyman orders against the Backend, which each test
 * starts and resets. listOrders opens ManageService with a society id and the service-preference
 * list, clicks a card and returns the intent that screen starts. Each test then builds the next
 * screen from the intent the last one started and taps list rows through tapRow, so every screen
 * gets exactly what the previous one handed on. Outcomes are checked both on the started intents
 * and on the order rows the Backend holds.
 */
package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubhost.backend.Backend;

/**
 * With ConscryptMode OFF, Robolectric does not install Conscrypt as the security provider, so the
 * screens' HTTPS posts use the JVM's own.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServiceOrdersTest {

    /**
     * JSON array text handed to ManageService as service_preference; every call of listOrders
     * passes this same value.
     */
    static final String PREFS = "[\"Maid and Vehicle Management\",\"Notification Management\",\"Plumber\",\"Electrician\"]";

    /**
     * Runs before every test; the reset matters because the tests move the seeded orders from
     * pending to picked or complete.
     */
    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }

    /**
     * Polls done, idling the main looper between checks so callbacks posted by background work
     * run, then sleeping 50 ms so those threads progress; after 10 seconds it fails with "timed
     * out" rather than letting a stalled screen hang the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * peek waits without consuming; get then removes the intent from the activity's started list,
     * so the next call returns the one after it.
     */
    static Intent nextStarted(Activity a) throws InterruptedException {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** A finger tap on the list row at position, as RecyclerTouchListener sees it. */
    static void tapRow(RecyclerView rv, int position) {
        // The list has not been laid out in the test, so it is measured and laid out at 720x1280
        // first; otherwise it has no row views for findViewByPosition to find.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        View row = rv.getLayoutManager().findViewByPosition(position);
        // The centre of the row: a row at top 0 with height 100 gives y = 50, which keeps the
        // gesture inside that row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a short tap; both go through
        // dispatchTouchEvent, so touch listeners attached to the list see them.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Opens ManageService for society 101 and clicks the given card. In these tests cv3 leads to
     * HandymanOrders, and cv4's intent carries the assigned orders in incomingData.
     */
    Intent listOrders(int card) throws InterruptedException {
        Intent start = new Intent().putExtra("society_id", "101").putExtra("service_preference", PREFS);
        ManageService manage = Robolectric.buildActivity(ManageService.class, start).setup().get();
        manage.findViewById(card).performClick();
        return nextStarted(manage);
    }

    @Test
    public void aPendingOrderIsAssignedToAnAvailableProviderAndThenListedAsAssigned() throws Exception {
        // Row 0 of the cv3 list is order HO-1001, and tapping it must start SelectnAssignSP.
        HandymanOrders orders = Robolectric.buildActivity(HandymanOrders.class, listOrders(R.id.cv3)).setup().get();
        tapRow((RecyclerView) orders.findViewById(R.id.recycler_view), 0);   // HO-1001, Plumber
        Intent pick = nextStarted(orders);
        assertEquals(SelectnAssignSP.class.getName(), pick.getComponent().getClassName());

        SelectnAssignSP assign = Robolectric.buildActivity(SelectnAssignSP.class, pick).setup().get();
        // Choosing provider row 0 records the assignment: the order becomes picked, and updated_by
        // holds the same mobile the success screen receives as sp_mobile.
        tapRow((RecyclerView) assign.findViewById(R.id.recycler_view), 0);
        Intent success = nextStarted(assign);
        assertEquals(SuccessServiceAssignment.class.getName(), success.getComponent().getClassName());
        assertEquals("HO-1001", success.getStringExtra("order_id"));
        JSONObject order = Backend.find("handyman_orders", "order_id", "HO-1001");
        assertEquals("picked", order.getString("order_status"));
        assertEquals(success.getStringExtra("sp_mobile"), order.getString("updated_by"));

        // Opening the cv4 card again shows the assignment: its data now includes HO-1001.
        assertTrue(listOrders(R.id.cv4).getStringExtra("incomingData").contains("HO-1001"));
    }

    @Test
    public void aProviderPicksTheNextOrderAndFinishesItWithTheClosureOtp() throws Exception {
        // The provider first asks the Backend for its next order through AsyncHttpPost; the reply
        // text becomes order_details_json for SPOrderQueue.
        HashMap<String, String> ask = new HashMap<>();
        ask.put("society_id", "101");
        ask.put("servicetype", "Plumber");
        ask.put("sp_mobile", "9000000004");
        String[] reply = new String[1];
        AsyncHttpPost post = new AsyncHttpPost(ask);
        post.delegate = out -> reply[0] = out;
        // execute runs the post off the main thread and calls delegate with the reply; waitFor
        // turns the main looper until that happens.
        post.execute("https://backend.example/service/society/order/next");
        waitFor(() -> reply[0] != null);

        Intent start = new Intent().putExtra("role", "sp").putExtra("society_name", "Green Meadows")
                .putExtra("skill", "Plumber").putExtra("society_id", "101").putExtra("instructor_details_json", "{}")
                .putExtra("order_details_json", reply[0]).putExtra("sp_mobile", "9000000004");
        SPOrderQueue queue = Robolectric.buildActivity(SPOrderQueue.class, start).setup().get();
        // Picking the order starts MarkOrderStatus and already marks HO-1001 as picked in the
        // Backend.
        queue.findViewById(R.id.pick_order).performClick();
        MarkOrderStatus mark = Robolectric.buildActivity(MarkOrderStatus.class, nextStarted(queue)).setup().get();
        assertEquals("picked", Backend.find("handyman_orders", "order_id", "HO-1001").getString("order_status"));

        mark.findViewById(R.id.status_complete).performClick();
        EditText otp = mark.findViewById(R.id.closure_otp);
        // A wrong closure code is refused on the screen itself. The field shows Invalid OTP, and
        // the last status-update request carries no closure_otp.
        otp.setText("0000");
        mark.findViewById(R.id.update_status).performClick();
        assertEquals("Invalid OTP", String.valueOf(otp.getError()));
        assertNull(Backend.lastRequest("service/society/status/update").get("closure_otp"));

        // With the right code the update is sent and the screen finishes itself, after which the
        // order is complete.
        otp.setText("4321");
        mark.findViewById(R.id.update_status).performClick();
        waitFor(mark::isFinishing);
        assertEquals("complete", Backend.find("handyman_orders", "order_id", "HO-1001").getString("order_status"));
    }

    @Test
    public void aPendingOrderWithNoFreeProviderStaysUnassigned() throws Exception {
        HandymanOrders orders = Robolectric.buildActivity(HandymanOrders.class, listOrders(R.id.cv3)).setup().get();
        // Row 1 is HO-1003, an Electrician order, and the available-provider request finds nobody
        // free for it.
        tapRow((RecyclerView) orders.findViewById(R.id.recycler_view), 1);   // HO-1003, Electrician: Deepak is busy
        // Waits for both the request and a toast, so the toast checked is the one shown after the
        // reply.
        waitFor(() -> Backend.lastRequest("service/society/handyman/available/list") != null && ShadowToast.getLatestToast() != null);
        assertEquals("No Service Provider Available Currently.", ShadowToast.getTextOfLatestToast());
        // No screen is started and the order row stays pending.
        assertNull(shadowOf(orders).getNextStartedActivity());
        assertNotNull(Backend.find("handyman_orders", "order_id", "HO-1003"));
        assertEquals("pending", Backend.find("handyman_orders", "order_id", "HO-1003").getString("order_status"));
    }
}
