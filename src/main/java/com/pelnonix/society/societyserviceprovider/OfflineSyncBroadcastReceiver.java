package com.pelnonix.society.societyserviceprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fired every minute by the alarm AuthSuccessDashboard sets. Uploads the scan logs stored while the
 * device was offline to the same endpoint as the dashboard's "Sync Offline Attendance" tile, and
 * clears them once the server has taken them.
 */
public class OfflineSyncBroadcastReceiver extends BroadcastReceiver implements AsyncResponse {
    private Context context;
    private PendingResult pendingResult;
    private int sentCount;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context.getApplicationContext();
        JSONArray jsonArray = new JSONArray();
        try {
            List<OfflineLogs> allLogs = new OfflineSQLStore(this.context).getAllLogs();
            for (int i = 0; i < allLogs.size(); i++) {
                OfflineLogs ol = allLogs.get(i);
                JSONObject obj = new JSONObject();
                obj.put("log_key", ol.getLogKey());
                obj.put("scan_type", ol.getScanType());
                obj.put("scan_location", ol.getScanLocation());
                obj.put("access_key", ol.getAccessStatus());
                obj.put("timestamp", ol.getTimestamp());
                obj.put("description1", ol.getDescription1());
                obj.put("description2", ol.getDescription2());
                obj.put("description3", ol.getDescription3());
                jsonArray.put(obj);
            }
        } catch (Exception ex) {
            Log.e("OfflineSync", "Could not read the offline logs", ex);
            return;
        }
        // Nothing stored offline: no request.
        if (jsonArray.length() == 0) {
            return;
        }
        sentCount = jsonArray.length();

        HashMap<String, String> data = new HashMap<String, String>();
        String urlPath = "https://backend.example/" + "service/maids/entry/sync";
        data.put("array", jsonArray.toString());
        data.put("society_id", readsSelectedSocietyId());

        // Keeps the receiver alive until the reply arrives.
        pendingResult = goAsync();
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute(urlPath);
    }

    /**
     * The logs are deleted only when the server answered without an error; otherwise they stay for
     * the next alarm.
     */
    @Override
    public void processFinish(String output) {
        try {
            if (output != null && !new JSONObject(output).has("error")) {
                // Only the rows sent are deleted; rows stored while the request was out stay for the
                // next alarm.
                new OfflineSQLStore(context).deleteOldestLogs(sentCount);
            }
        } catch (Exception ex) {
            Log.e("OfflineSync", "Offline sync was not accepted", ex);
        }
        if (pendingResult != null) {
            pendingResult.finish();
        }
    }

    private String readsSelectedSocietyId() {
        SharedPreferences sharedPref = context.getSharedPreferences("selected_society_id", Context.MODE_PRIVATE);
        return sharedPref.getString("selected_society_id", " ");
    }
}
