/*
 * Keeps a local SQLite copy of residents' vehicles, one row per vehicle number, so a vehicle can
 * be looked up by its exact number or by part of it. Rows arrive one at a time through
 * addVehiclesVerified, or in bulk from a JSON array that addVehicleList maps onto that same
 * insert. deleteAllVehicles empties the table. VehicleSociety carries the five column values
 * between the table and callers.
 */
package com.pelnonix.society.societyserviceprovider.BarrierUtility.Server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VehicleSQLStore extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run, which drops the table and every stored vehicle
     * before recreating it empty.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "vehicle_residents";
    private static final String TABLE_VEHICLES = "vehicle_dtls";

    /**
     * These are the column names, and their order in onCreate fixes the indices that readBy reads
     * back from SELECT *.
     */
    private static final String KEY_VEHICLE_NUMBER = "vehicle_number";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NAME = "name";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_MOBILE = "mobile";





    public VehicleSQLStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // vehicle_number is the primary key, so a second row with the same number is rejected
        // rather than replacing the first.
        String CREATE_VEHICLES_TABLE = "CREATE TABLE " + TABLE_VEHICLES + "("
                + KEY_VEHICLE_NUMBER + " TEXT PRIMARY KEY," + KEY_EMAIL + " TEXT,"
                + KEY_NAME + " TEXT,"
                + KEY_ADDRESS + " TEXT,"
                + KEY_MOBILE + " TEXT)";
        db.execSQL(CREATE_VEHICLES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLES);
        // Create tables again
        onCreate(db);
    }

    /**
     * Inserting a single vehicle Resident in DB
     */
    public void addVehiclesVerified(VehicleSociety vs) {
        // A vehicle number already in the table makes insertOrThrow throw an SQLException instead
        // of returning -1, and addVehicleList relies on that to skip the row.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_EMAIL, vs.getEmail());
        values.put(KEY_NAME, vs.getName());
        values.put(KEY_ADDRESS, vs.getAddress());
        values.put(KEY_MOBILE, vs.getMobile());
        values.put(KEY_VEHICLE_NUMBER, vs.getVehicleNumber());

        // Inserting Row
        db.insertOrThrow(TABLE_VEHICLES, null, values);

        db.close(); // Closing database connection

    }

    /**
     * Inserting each vehicle of the backend's vehicle list (service/resident/vehicle/list "data");
     * a row that lacks a field or repeats a vehicle number is skipped.
     */
    public void addVehicleList(JSONArray vehicles) {
        for (int i = 0; i < vehicles.length(); i++) {
            try {
                JSONObject vehicle = vehicles.getJSONObject(i);
                String firstname = vehicle.getString("firstname");
                String email = vehicle.getString("email");
                String registrationNo = vehicle.getString("registration_no");
                String mobile = vehicle.getString("mobile");
                Log.d("Insert: ", "Inserting ..");
                // The JSON carries no address, so a single space is stored as the address, and
                // firstname becomes the name.
                addVehiclesVerified(new VehicleSociety(email, firstname, " ", mobile, registrationNo));
            } catch (Exception ex) {}
        }
    }

    /**
     * Removing all Vehicle Records from DB
     */
    public void deleteAllVehicles() {
        SQLiteDatabase db = this.getWritableDatabase();
        // This removes the rows but keeps the table, so later inserts need no onCreate.
        db.execSQL("delete from " + TABLE_VEHICLES);
        db.close();
    }


    public VehicleSociety getDetailByVehicleNo(String vehicleNo) {

        VehicleSociety vs = null;
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_VEHICLES, new String[]{KEY_VEHICLE_NUMBER, KEY_EMAIL,
                        KEY_NAME, KEY_ADDRESS, KEY_MOBILE}, KEY_VEHICLE_NUMBER + "=?",
                new String[]{vehicleNo}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        try {
            // The constructor takes email first and the vehicle number last, so column 0 goes in
            // the final argument. With no match, moveToFirst leaves the cursor before the first
            // row, and getString throws into the catch below.
            vs = new VehicleSociety(cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(0));

        }
        catch (Exception e) {
            // No matching row: null is returned
        }
        if (cursor != null)
            cursor.close();


        return vs;
    }

    public  List<VehicleSociety> readBy(String data) {
        List<VehicleSociety> vSoc = new ArrayList<VehicleSociety>();

        String selectQuery = "" + "SELECT * FROM " + TABLE_VEHICLES;

        // The substring is bound as a parameter, so readBy("12") becomes LIKE '%12%' and matches
        // both MH12AB1234 and KA01XY0012. An empty string matches every non-null number, and any %
        // or _ in the input still acts as a wildcard.
        selectQuery = selectQuery + " WHERE "+ KEY_VEHICLE_NUMBER +" LIKE ?";

        selectQuery = selectQuery + " ORDER BY " + KEY_VEHICLE_NUMBER + " ASC" ;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + data + "%"});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                VehicleSociety vs = new VehicleSociety();
                // SELECT * returns columns in table order, so index 0 is the vehicle number and
                // index 4 is the mobile.
                vs.setVehicleNumber(cursor.getString(0));
                vs.setEmail(cursor.getString(1));
                vs.setName(cursor.getString(2));
                vs.setAddress(cursor.getString(3));
                vs.setMobile(cursor.getString(4));
                // Adding vehicle to list
                vSoc.add(vs);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return vSoc;
    }
}
