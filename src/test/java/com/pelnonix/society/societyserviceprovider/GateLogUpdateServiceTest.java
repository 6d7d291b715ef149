package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelnonix.society.societyserviceprovider.db.GateEntryRow;
import com.pelnonix.society.societyserviceprovider.db.GateLogsDao;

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

    static GateEntryRow entry(String societyId, String name) {
        GateEntryRow row = new GateEntryRow();
        row.setDevice("gate-1");
        row.setAccessType("entry");
        row.setSocietyId(societyId);
        row.setUserName(name);
        row.setUserRole("owner");
        row.setEmail(name.toLowerCase() + "@residents.example");
        row.setVehicles("KA01AB1234");
        row.setDetails("scan");
        row.setDatetime("2026-12-17 10:00:00");
        return row;
    }

    @Test
    public void echoedEntriesAreDeletedAndAMismatchedOneStays() throws Exception {
        Backend.start();
        Backend.reset();
        GateLogsDao dao = new GateLogsDao(RuntimeEnvironment.getApplication());
        dao.open();
        dao.save(entry("101", "Asha"));
        long foreign = dao.save(entry("102", "Other"));   // another society's entry: the server does not echo it

        GateLogUpdateService service = Robolectric.buildService(GateLogUpdateService.class).create().get();
        Thread loop = new Thread(() -> service.onHandleIntent(new Intent().putExtra("societyId", "101")));
        loop.setDaemon(true);
        loop.start();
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
        service.onDestroy();
        assertEquals(1, left.size());
        assertEquals(foreign, left.get(0).getId());
        assertEquals(1, Backend.data().getJSONArray("gate_logs").length());
        assertEquals("Asha", Backend.data().getJSONArray("gate_logs").getJSONObject(0).getString("userName"));
    }
}
