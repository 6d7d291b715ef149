/*
 * Fetches the current guest list from the Backend the way the dashboard tile does, then opens
 * PresentGuestList with that reply. It checks that the screen shows the one guest still inside,
 * with the guest's name, the resident's name and the vehicle number.
 */
package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.HashMap;

import stubhost.backend.Backend;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PresentGuestListTest {

    @Test
    public void showsTheGuestsStillInside() throws Exception {
        Backend.start();
        Backend.reset();
        // the dashboard's "Present Guestlist" tile posts this and hands the reply on
        final String[] reply = {null};
        HashMap<String, String> data = new HashMap<>();
        data.put("society_id", "101");
        AsyncHttpPost post = new AsyncHttpPost(data);
        post.delegate = output -> reply[0] = output;
        post.execute("https://backend.example/services/current/guest/list");
        // Polls for up to 10 s, idling the main looper each round so that the delegate can run
        // when the post hands back its reply.
        for (long end = System.currentTimeMillis() + 10000; reply[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        PresentGuestList screen = Robolectric.buildActivity(PresentGuestList.class, new Intent()
                .putExtra("society_name", "Green Meadows").putExtra("society_id", "101")
                .putExtra("incomingData", reply[0])).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        // Measuring and laying out the list creates its rows; without this, getChildAt(0) would
        // have no row to read.
        list.layout(0, 0, 480, 2000);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The reset data has exactly one guest inside, so the list shows one row.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Karan", ((TextView) row.findViewById(R.id.guest_name)).getText().toString());
        assertEquals("Asha Menon", ((TextView) row.findViewById(R.id.resident_name)).getText().toString());
        assertEquals("KA03EF9012", ((TextView) row.findViewById(R.id.guest_vehicle)).getText().toString());
    }
}
