/*
 * Reads and writes GATE_LOGS rows as GateEntryRow objects. open() must run before save, search or
 * delete, because those use the db field that open() sets. search fetches the columns in a fixed
 * order, and toGateLog copies them by position. save builds a ContentValues map from the getters,
 * and delete removes a row by its _id.
 */
package com.pelnonix.society.societyserviceprovider.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class GateLogsDao {

    private SQLiteDatabase db;
    private GateLogsDatabaseHelper dbHelper = null;

    /**
     * toGateLog reads by position, so this order must match its indexes 0 to 9. This order is not
     * the CREATE TABLE order, but the query's projection decides the cursor's column order.
     */
    private String[] columns = {
            GateLogsDatabaseHelper.COL_ID,
            GateLogsDatabaseHelper.COL_DEVICE,
            GateLogsDatabaseHelper.COL_ACCESS_TYPE,
            GateLogsDatabaseHelper.COL_NAME,
            GateLogsDatabaseHelper.COL_EMAIL,
            GateLogsDatabaseHelper.COL_DETAILS,
            GateLogsDatabaseHelper.COL_SOCIETY_ID,
            GateLogsDatabaseHelper.COL_DATETIME,
            GateLogsDatabaseHelper.COL_USER_ROLE,
            GateLogsDatabaseHelper.COL_VEHICLE
    };

    public GateLogsDao(Context context) {
        dbHelper = new GateLogsDatabaseHelper(context);
    }

    /**
     * Reads whichever row the cursor is on. The cursor must be on a valid row.
     */
    private GateEntryRow toGateLog(Cursor cursor) {
        GateEntryRow gateLog = new GateEntryRow();
        gateLog.setId(cursor.getLong(0)); //id
        gateLog.setDevice(cursor.getString(1));
        gateLog.setAccessType(cursor.getString(2));
        gateLog.setUserName(cursor.getString(3));
        gateLog.setEmail(cursor.getString(4));
        gateLog.setDetails(cursor.getString(5));
        gateLog.setSocietyId(cursor.getString(6));
        gateLog.setDatetime(cursor.getString(7));
        gateLog.setUserRole(cursor.getString(8));
        gateLog.setVehicles(cursor.getString(9));

        return gateLog;
    }

    public void close() {
        // After this, open() must be called again before any other use. The factory hands out one
        // shared instance, so this affects every caller.
        db.close();
    }

    public void delete(GateEntryRow row) {
        long id = row.getId();
        System.out.println("Gate Entry Row deleted with id: " + id);
        // The numeric id goes straight into the WHERE clause. An id with no row deletes nothing.
        db.delete(GateLogsDatabaseHelper.TABLE, GateLogsDatabaseHelper.COL_ID + " = " + id, null);
    }

    public void open() {
        // getWritableDatabase creates the file through the helper's onCreate on first use.
        db = dbHelper.getWritableDatabase();
    }

    /**
     * The row's id is not written, because AUTOINCREMENT assigns a new _id.
     */
    public long save(GateEntryRow gateEntry) {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();

        values.put(GateLogsDatabaseHelper.COL_DEVICE, gateEntry.getDevice());
        values.put(GateLogsDatabaseHelper.COL_ACCESS_TYPE, gateEntry.getAccessType());
        values.put(GateLogsDatabaseHelper.COL_DETAILS, gateEntry.getDetails());
        values.put(GateLogsDatabaseHelper.COL_NAME, gateEntry.getUserName());
        values.put(GateLogsDatabaseHelper.COL_EMAIL, gateEntry.getEmail());
        values.put(GateLogsDatabaseHelper.COL_SOCIETY_ID, gateEntry.getSocietyId());

        // When datetime or vehicles is null, it is left out and its column stays NULL.
        if (gateEntry.getDatetime() != null) {
            values.put(GateLogsDatabaseHelper.COL_DATETIME, gateEntry.getDatetime().toString());
        }
        if (gateEntry.getVehicles() != null) {
            values.put(GateLogsDatabaseHelper.COL_VEHICLE, gateEntry.getVehicles());
        }
        if (gateEntry.getDetails() != null) {
            values.put(GateLogsDatabaseHelper.COL_DETAILS, gateEntry.getDetails());
        }
        values.put(GateLogsDatabaseHelper.COL_USER_ROLE, gateEntry.getUserRole());
        // Insert the new row, returning the primary key value of the new row
        long id = db.insert(GateLogsDatabaseHelper.TABLE, null, values);
        // This is the new _id, or -1 if SQLite rejected the insert.
        return id;
    }

    /**
     * sortOrder is the ORDER BY clause. For example, "_id DESC" lists the newest rows first, and
     * null leaves the order to SQLite.
     */
    public List<GateEntryRow> search(String sortOrder) {
        List<GateEntryRow> list = new ArrayList<>();

        Cursor cursor = db.query(GateLogsDatabaseHelper.TABLE, columns, null, null, null, null, null, sortOrder);
        // On an empty table moveToFirst fails, isAfterLast is then true, and an empty list comes
        // back.
        cursor.moveToFirst();
        GateEntryRow item;
        while (!cursor.isAfterLast()) {
            item = toGateLog(cursor);
            list.add(item);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return list;
    }

}
