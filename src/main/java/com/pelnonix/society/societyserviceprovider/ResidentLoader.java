/*
 * Downloads the residents of one society and saves each to the local ResidentDao. load stores the
 * society id and starts an AsyncHttpPost with this loader as delegate. The response later arrives
 * in processFinish, which parses the "data" array, converts each object with toResident and saves
 * it. toResident reads the societyId field when the response is parsed, so it uses whatever id the
 * most recent load call stored.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.util.Log;

import com.pelnonix.society.societyserviceprovider.db.Resident;
import com.pelnonix.society.societyserviceprovider.db.ResidentDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResidentLoader implements AsyncResponse{
    private final static String TAG = "ResidentLoader";
    private ResidentDao db = null;
    private String societyId = null;

    public ResidentLoader(Context context) {
        db = new ResidentDao(context);
    }
    /**
     * Gathers the "registration_no" of each object in the array under key. On any parse error it
     * logs and returns what it has so far, possibly empty but never null.
     */
    private List<String> getStringArray(JSONObject obj, String key) {
        List<String> strArray = new ArrayList<>();
        try {
            JSONArray arr = obj.getJSONArray(key);
            for (int i=0; i<arr.length(); i++) {
                JSONObject objValue = (JSONObject) arr.get(i);
                String strValue = objValue.getString("registration_no");
                strArray.add(strValue);
            }
        } catch (JSONException e) {
            Log.e(TAG, "getStringArray: Could not parse vehicle array", e);
        }
        return strArray;
    }

    /**
     * Returns null, after logging, when the key is missing or its value cannot be read as a
     * string.
     */
    private String getStringValue(JSONObject obj, String key) {
        String strValue = null;
        try {
            strValue = obj.getString(key);
        } catch (JSONException e) {
            Log.e(TAG, "getStringValue: Could not get json value " + key, e);
        }
        return strValue;
    }

    /**
     * Any missing field becomes null rather than failing the whole resident.
     */
    private Resident toResident(JSONObject obj) {
        Resident resident = new Resident();
        resident.setEmail(getStringValue(obj, "email"));
        resident.setFirstName(getStringValue(obj, "firstname"));
        resident.setLastName(getStringValue(obj, "lastname"));
        resident.setShortId(getStringValue(obj, "shortId"));
        resident.setUserRole(getStringValue(obj, "role"));
        resident.setSocietyId(societyId);
        resident.setVehicles(getStringArray(obj, "vehicle"));
        return resident;
    }

    /**
     * The society id goes both into the URL path and into the posted form field "society_id".
     */
    public void load(String societyId) {
        this.societyId = societyId;
        String url = "https://society-service.example/service/societies/" + societyId + "/residents";
        HashMap<String, String> mapData = new HashMap<>();

        mapData.put("society_id", societyId);
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(mapData);
        // Setting the delegate is what routes the response back to processFinish.
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute(url);
    }

    @Override
    public void processFinish(String response) {
        // A null response saves nothing and never opens the database.
        if (response != null) {
            // Opened once for the whole batch rather than once per resident.
            db.open();
            try {
                JSONObject jsonObj = new JSONObject(response);
                JSONArray arr = jsonObj.getJSONArray("data");
                for (int i=0; i<arr.length(); i++) {
                    JSONObject obj = (JSONObject) arr.get(i);
                    Resident resident = toResident(obj);
                    long seq = db.save(resident);
                    Log.i(TAG, "processFinish: Saved resident with seq " + seq);
                }
            } catch (JSONException e) {
                Log.e(TAG, "processFinish: Exception occurred while loading residents", e);
            }
            // Reached after the loop or after a caught JSONException, so the database opened above
            // is closed in both cases.
            db.close();
        }
    }
}
