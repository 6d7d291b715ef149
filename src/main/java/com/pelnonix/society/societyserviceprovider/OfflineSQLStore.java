package com.pelnonix.society.societyserviceprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans logged while the server could not be reached (table offline_logs). Rows are read in the
 * order they were stored and removed together once the server has taken them.
 */
public class OfflineSQLStore extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "society_offline_logs";

    // Logs table name
    private static final String TABLE_LOGS = "offline_logs";

    // Logs Table Columns names
    private static final String KEY_ROW = "row_id";
    private static final String KEY_LOG_KEY = "log_key";
    private static final String KEY_SCAN_TYPE = "scan_type";
    private static final String KEY_SCAN_LOCATION = "scan_location";
    private static final String KEY_ACCESS_STATUS = "access_status";
    private static final String KEY_TIMESTAMP = "scan_ts";
    private static final String KEY_DESCRIPTION_1 = "description1";
    private static final String KEY_DESCRIPTION_2 = "description2";
    private static final String KEY_DESCRIPTION_3 = "description3";

    public OfflineSQLStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_LOGS_TABLE = "CREATE TABLE " + TABLE_LOGS + "("
                + KEY_ROW + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_LOG_KEY + " TEXT,"
                + KEY_SCAN_TYPE + " TEXT,"
                + KEY_SCAN_LOCATION + " TEXT,"
                + KEY_ACCESS_STATUS + " TEXT,"
                + KEY_TIMESTAMP + " TEXT,"
                + KEY_DESCRIPTION_1 + " TEXT,"
                + KEY_DESCRIPTION_2 + " TEXT,"
                + KEY_DESCRIPTION_3 + " TEXT"
                + ")";
        db.execSQL(CREATE_LOGS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGS);
        onCreate(db);
    }

    // Adding one scan; the same code may be stored many times (one row per scan)
    public void addOfflineLogEntry(OfflineLogs log) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LOG_KEY, log.getLogKey());
        values.put(KEY_SCAN_TYPE, log.getScanType());
        values.put(KEY_SCAN_LOCATION, log.getScanLocation());
        values.put(KEY_ACCESS_STATUS, log.getAccessStatus());
        values.put(KEY_TIMESTAMP, log.getTimestamp());
        values.put(KEY_DESCRIPTION_1, log.getDescription1());
        values.put(KEY_DESCRIPTION_2, log.getDescription2());
        values.put(KEY_DESCRIPTION_3, log.getDescription3());
        db.insert(TABLE_LOGS, null, values);
        db.close();
    }

    // All stored scans, oldest first; an empty list when none
    public List<OfflineLogs> getAllLogs() {
        List<OfflineLogs> logs = new ArrayList<OfflineLogs>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_LOGS, new String[] { KEY_LOG_KEY, KEY_SCAN_TYPE, KEY_SCAN_LOCATION,
                        KEY_ACCESS_STATUS, KEY_TIMESTAMP, KEY_DESCRIPTION_1, KEY_DESCRIPTION_2, KEY_DESCRIPTION_3 },
                null, null, null, null, KEY_ROW);
        if (cursor.moveToFirst()) {
            do {
                logs.add(new OfflineLogs(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                        cursor.getString(7)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return logs;
    }

    // Removes every stored scan once they are synced
    public void deleteAllLog() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_LOGS, null, null);
        db.close();
    }

    // Removes the given number of oldest stored scans, the ones a sync sent
    public void deleteOldestLogs(int count) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_LOGS, KEY_ROW + " IN (SELECT " + KEY_ROW + " FROM " + TABLE_LOGS + " ORDER BY " + KEY_ROW + " LIMIT ?)",
                new String[] { String.valueOf(count) });
        db.close();
    }
}
