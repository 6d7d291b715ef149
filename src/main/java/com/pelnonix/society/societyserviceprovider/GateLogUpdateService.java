/*
 * Uploads stored gate-entry rows to a backend in a loop until the service is destroyed.
 * onHandleIntent keeps the societyId extra and startService opens the shared GateLogsDao, then run
 * wakes every 30 seconds, asks the DAO for rows and posts each through AsyncHttpPost with this
 * service as delegate. processFinish handles each reply, deletes the row whose deviceSeq it echoes
 * and lowers counter. counter and hasLooped together decide whether the next pass queries the
 * table again.
 */
package com.pelnonix.society.societyserviceprovider;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.pelnonix.society.societyserviceprovider.db.GateEntryRow;
import com.pelnonix.society.societyserviceprovider.db.GateLogsDao;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GateLogUpdateService extends IntentService implements AsyncResponse {
    private static final String TAG = "GateLogUpdateService";
    /**
     * Static, so the latest onHandleIntent value is used in every upload URL.
     */
    private static String societyId;
    volatile boolean running = true;

    /**
     * Posts sent whose replies have not yet reached processFinish; reset to 0 on destroy or when
     * the sleep is interrupted.
     */
    private int counter = 0;
    private boolean hasLooped = false;

    /**
     * Static; opened in startService, closed and nulled in onDestroy under the same lock that run
     * checks.
     */
    private static GateLogsDao logDb;
    private List<GateEntryRow> rows = null;

    public GateLogUpdateService() {
        super("GateLogUpdateService");
    }


    /**
     * Returns null instead of throwing when the key is missing or not a number.
     */
    private Long getLongDataValue(JSONObject jData, String item) {
        Long result = null;
        try {
            result = jData.getLong(item);
        }
        catch (JSONException jEx) {
            jEx.printStackTrace();
        }
        return (result);
    }

    private JSONObject parseResponse(String output) {
        JSONObject jData = null;
        try {
            JSONObject jObject  = new JSONObject(output);
            JSONArray jDataArray = jObject.getJSONArray("data");
            if (jDataArray.length() > 0) {
                jData = (JSONObject) jDataArray.get(0);
            }
        } catch (Exception e) {
            Log.d(TAG, "parseResponse: exception occurred while parsing json response");
        }
        return jData;
    }

    /**
     * An interrupt ends the wait early and clears the pending-reply count.
     */
    private void scheduler (long sleepTime) {
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            synchronized (this) {
                counter = 0;
            }
        }
    }

    private void startService() {
        running = true;
        if (logDb == null) {
            logDb = new GateLogsDao(this);
            logDb.open();
        }
        // run loops until running is false, so onHandleIntent does not return and the worker
        // thread stays busy while the service lives.
        run();
    }

    private void uploadLogs() {

        for(GateEntryRow curRow : rows) {
            HashMap<String, String> data = new HashMap<>();
            data.put("device", curRow.getDevice());
            data.put("accessType", curRow.getAccessType());
            data.put("societyId", curRow.getSocietyId());
            data.put("userName", curRow.getUserName());
            data.put("userType", curRow.getUserRole());
            data.put("email", curRow.getEmail());
            data.put("vehicles", curRow.getVehicles());
            data.put("details", curRow.getDetails());
            data.put("time", curRow.getDatetime());
            // The local row id goes out as deviceSeq so processFinish can delete the row the reply
            // echoes.
            data.put("deviceSeq", Long.toString(curRow.getId()));
            counter++;
            String url = "https://backend.example/service/societies/" + societyId + "/gateLogs/";
            AsyncHttpPost logPost = new AsyncHttpPost(data);
            logPost.delegate = this;
            logPost.execute(url);
        }
        // Set after a batch is posted; processFinish clears it when counter returns to 0.
        hasLooped = true;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        synchronized (this) {
            counter = 0;
            if (logDb != null) {
                logDb.close();
                logDb = null;
            }
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        societyId = intent.getStringExtra("societyId");
        startService();

    }

    @Override
    public synchronized void processFinish(String output) {
        Log.d(TAG, "processFinish: " + output);
        // A reply that does not parse or has an empty "data" array leaves the row stored.
        JSONObject jData = parseResponse(output);
        if(jData != null) {
            GateEntryRow row = new GateEntryRow();
            Long id = getLongDataValue(jData, "deviceSeq");
            row.setId(id);
            if (logDb != null) {
                // Deletion uses a row carrying only the id.
                logDb.delete(row);
            }
        } else {
            Log.d(TAG, "processFinish: upload reply could not be used");
        }
        counter--;

        if (hasLooped == true && counter == 0) {
            hasLooped = false;
        }

    }

    public void run() {

        Log.d(TAG, "GateLogUpdateService thread running ");

        while(running) {

            synchronized (this) {
                if (!running || logDb == null) {
                    break;
                }
                // Queries when no batch is outstanding or at most 10 replies are pending; with
                // hasLooped true and counter 11 the query is skipped and rows keeps its previous
                // list.
                if (!hasLooped || (counter <= 10 && hasLooped)) {
                    rows = logDb.search(Integer.toString(10));
                }

                if (rows != null && rows.size() > 0) {
                    uploadLogs();
                }
            }

            // Sleeps outside the lock so processFinish can run during the 30-second wait.
            scheduler(30*1000);
        }
    }
}
