/*
 * Checks that GateLogUpdateService uploads the stored gate entries and deletes only those the
 * server echoes back. AllowAccess is built twice, for societies 101 and 102, and each time stores
 * an entry row in GateLogsDao. The service's onHandleIntent then runs on its own thread for
 * society 101, while the main thread polls the rows and the Backend's requests. In the end one
 * row, society 102's, must be left, with exactly one gate log held by the server carrying the
 * entry's access type, device, details and a timestamp.
 */
package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelnonix.society.societyserviceprovider.db.GateEntryRow;
import com.pelnonix.society.societyserviceprovider.db.GateLogsDao;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubhost.backend.Backend;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GateLogUpdateServiceTest {

    /** The guard lets someone in: AllowAccess shows the entry and keeps its row for the upload. */
    static void allowAccess(String societyId) {
        // The extras describe an entry scan at "Gate"; the entry_or_exit JSON is what the server
        // later holds as "details".
        Intent shown = new Intent(RuntimeEnvironment.getApplication(), AllowAccess.class).putExtra("society_id", societyId)
                .putExtra("entry_or_exit", "{\"data\":\"successful_entry\"}").putExtra("scan_type", "Entry")
                .putExtra("scan_location", "Gate").putExtra("service_type", "not_maid_not_vehicle");
        // setup() runs onCreate, which records the entry row; the screen itself is not used after
        // that.
        Robolectric.buildActivity(AllowAccess.class, shown).setup();
    }

    @Test
    public void echoedEntriesAreDeletedAndAMismatchedOneStays() throws Exception {
        Backend.start();
        Backend.reset();
        allowAccess("101");
        allowAccess("102");   // another society's entry: the server does not echo it
        GateLogsDao dao = new GateLogsDao(RuntimeEnvironment.getApplication());
        // The DAO is opened before it is searched.
        dao.open();

        GateLogUpdateService service = Robolectric.buildService(GateLogUpdateService.class).create().get();
        // onHandleIntent runs on a daemon thread so the main thread stays free to drain its
        // looper, and an unfinished loop can't keep the JVM alive. The extra key is "societyId",
        // not "society_id".
        Thread loop = new Thread(() -> service.onHandleIntent(new Intent().putExtra("societyId", "101")));
        loop.setDaemon(true);
        loop.start();
        // search("10") is expected to cover the rows of both 101 and 102; polling stops once at
        // most one row is left or 15 s pass.
        for (long end = System.currentTimeMillis() + 15000; dao.search("10").size() > 1 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // both were posted; only the matching echo removed its row
        for (long end = System.currentTimeMillis() + 5000; Backend.requests().size() < 2 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<GateEntryRow> left = dao.search("10");
        // The rows are read before the service is destroyed.
        service.onDestroy();
        assertEquals(1, left.size());
        assertEquals("102", left.get(0).getSocietyId());
        assertEquals(1, Backend.data().getJSONArray("gate_logs").length());
        JSONObject uploaded = Backend.data().getJSONArray("gate_logs").getJSONObject(0);
        assertEquals("Entry", uploaded.getString("accessType"));
        assertEquals("Gate", uploaded.getString("device"));
        assertEquals("{\"data\":\"successful_entry\"}", uploaded.getString("details"));
        // The time must be "yyyy-MM-dd HH:mm:ss" shaped: four year digits, then two digits for
        // each other field.
        assertTrue(uploaded.getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("", uploaded.getString("userName"));
    }
}
