/*
 * Stores residents and finds them by email or short id. open() must run before save or either
 * search, because those use the db field it sets. A vehicle list is kept in one column as
 * comma-joined text by getVehiclesString and split back by toVehicleList. A lookup turns the first
 * matching row into a Resident through toResident, and gives null when no row matches.
 */
package com.pelnonix.society.societyserviceprovider.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ResidentDao {
    private static final String TAG = "ResidentDao";

    private SQLiteDatabase db;
    private ResidentDatabaseHelper dbHelper = null;

    /**
     * toResident reads by these positions. Index 0, the _id, is fetched but not copied into the
     * Resident.
     */
    private String[] columns = {
            ResidentDatabaseHelper.COL_ID,
            ResidentDatabaseHelper.COL_EMAIL,
            ResidentDatabaseHelper.COL_FIRSTNAME,
            ResidentDatabaseHelper.COL_LASTNAME,
            ResidentDatabaseHelper.COL_SHORT_ID,
            ResidentDatabaseHelper.COL_USER_ROLE,
            ResidentDatabaseHelper.COL_VEHICLES,
            ResidentDatabaseHelper.COL_SOCIETY_ID
    };

    public ResidentDao(Context context) {
        dbHelper = new ResidentDatabaseHelper(context);
    }

    /**
     * Each vehicle is followed by a comma, so ["A", "B"] becomes "A,B,", and an empty list becomes
     * "".
     */
    private String getVehiclesString(List<String> vehicles) {
        String result = "";

        int totalVehicles = vehicles.size();
        for (int i = 0; i < totalVehicles; i++) {
            result += vehicles.get(i);

            if (i < totalVehicles) {
                result += ",";
            }
        }

        return result;
    }

    /**
     * A cursor with no matching row makes getString throw, which is caught here, and
     * null then comes back.
     */
    private Resident toResident(Cursor cursor) {
        Resident resident = null;

        try {
            resident = new Resident();
            resident.setEmail(cursor.getString(1));
            resident.setFirstName(cursor.getString(2));
            resident.setLastName(cursor.getString(3));
            resident.setShortId(cursor.getString(4));
            resident.setUserRole(cursor.getString(5));
            // A NULL vehicles column makes split throw, so a row like that also ends in the catch
            // below and gives null.
            resident.setVehicles(toVehicleList(cursor.getString(6)));
            resident.setSocietyId(cursor.getString(7));
        } catch (Exception e) {
            Log.e(TAG, "toResident: exception reading resident from the cursor", e);
            resident = null;
        }

        return resident;
    }

    private List<String> toVehicleList(String vehicleListString) {
        // String.split drops trailing empty strings, so "A,B," becomes ["A", "B"], the same list
        // that was saved.
        String[] vehicleArr = vehicleListString.split(",");
        List<String> vehicleList = new ArrayList<>();
        int totalVehicles = vehicleArr.length;

        for (int i = 0; i < totalVehicles; i++) {
            vehicleList.add(vehicleArr[i]);
        }
        return vehicleList;
    }

    public void close() {
        db.close();
    }

    public void open() {
        // The file and its table are created here on first use.
        db = dbHelper.getWritableDatabase();
    }

    public long save(Resident resident) {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();

        values.put(ResidentDatabaseHelper.COL_EMAIL, resident.getEmail());
        values.put(ResidentDatabaseHelper.COL_FIRSTNAME, resident.getFirstName());
        values.put(ResidentDatabaseHelper.COL_LASTNAME, resident.getLastName());
        values.put(ResidentDatabaseHelper.COL_SHORT_ID, resident.getShortId());
        values.put(ResidentDatabaseHelper.COL_USER_ROLE, resident.getUserRole());
        values.put(ResidentDatabaseHelper.COL_SOCIETY_ID, resident.getSocietyId());
        values.put(ResidentDatabaseHelper.COL_VEHICLES, getVehiclesString(resident.getVehicles()));

        Long id;

        try {
            // insert returns -1 instead of throwing when a row breaks a constraint. For example, a
            // second resident with the same email or short_id gets -1.
            id = db.insert(ResidentDatabaseHelper.TABLE, null, values);
        } catch (SQLException e) {
            id = null;
            Log.e(TAG, "save: Could not save resident " + resident.getEmail(), e);
        }
        return id;
    }

    public Resident searchByEmail(String email) {
        Resident resident = null;
        try {
            // The email is bound as a parameter and must match exactly. email is UNIQUE, so at
            // most one row can match.
            Cursor cursor = db.query(ResidentDatabaseHelper.TABLE, columns, ResidentDatabaseHelper.COL_EMAIL + " = ?", new String[]{email}, null, null, null);
            cursor.moveToFirst();
            resident = toResident(cursor);
            cursor.close();
        } catch (SQLiteException e) {
            Log.e(TAG, "searchByEmail: Database not available", e);
        }
        return resident;
    }

    public Resident searchByShortId(String shortid) {
        Resident resident = null;
        try {
            // short_id is UNIQUE, so at most one row can match, and no match gives null through
            // toResident.
            Cursor cursor = db.query(ResidentDatabaseHelper.TABLE, columns, ResidentDatabaseHelper.COL_SHORT_ID + " = ?", new String[]{shortid}, null, null, null);
            cursor.moveToFirst();
            resident = toResident(cursor);
            cursor.close();
        } catch (SQLiteException e) {
            Log.e(TAG, "searchByShortId: Database not available", e);
        }
        return resident;
    }

}
