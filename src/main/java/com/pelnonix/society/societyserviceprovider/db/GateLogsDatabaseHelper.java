/*
 * Creates and upgrades the GATE_LOGS table for GateLogsDao. SQLiteOpenHelper calls onCreate when
 * the file is first made, and onUpgrade when DB_VERSION is higher than the stored version.
 */
package com.pelnonix.society.societyserviceprovider.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the "pelnonix" database file, which holds GATE_LOGS.
 */
public class GateLogsDatabaseHelper extends SQLiteOpenHelper {

    //Table name
    public static final String TABLE = "GATE_LOGS";

    //Table columns
    public static final String COL_ID = "_id";
    public static final String COL_DEVICE = "device";
    public static final String COL_ACCESS_TYPE = "access_type";
    public static final String COL_NAME = "name";
    public static final String COL_EMAIL = "email";
    public static final String COL_USER_ROLE = "user_role";
    public static final String COL_DETAILS = "details";
    public static final String COL_SOCIETY_ID = "society_id";
    public static final String COL_DATETIME = "datetime";
    public static final String COL_VEHICLE = "vehicle";

    private static final String DB_NAME = "pelnonix";
    /**
     * Raising this number makes the next open run onUpgrade, which wipes the table.
     */
    private static final int DB_VERSION = 1;


    public GateLogsDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // access_type and datetime have NUMERIC affinity, so text that looks like a number, such
        // as "42", is stored as the integer 42 and read back by getString as "42".
        String createQuery = "CREATE TABLE " + TABLE + " (" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_DEVICE + " TEXT, " +
                COL_ACCESS_TYPE + " NUMERIC, " +
                COL_NAME + " TEXT, " +
                COL_EMAIL + " TEXT, " +
                COL_USER_ROLE + " TEXT, " +
                COL_DETAILS + " TEXT, " +
                COL_SOCIETY_ID + " TEXT, " +
                COL_VEHICLE + " TEXT, " +
                COL_DATETIME + " NUMERIC" + ");";

        db.execSQL(createQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        // Every stored gate log is dropped before the table is created again, whatever the old and
        // new versions are.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }
}
