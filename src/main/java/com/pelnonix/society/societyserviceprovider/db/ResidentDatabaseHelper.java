/*
 * Creates and upgrades the RESIDENTS table in the "residents" database file. SQLiteOpenHelper
 * calls onCreate on first open, and onUpgrade when DB_VERSION is raised.
 */
package com.pelnonix.society.societyserviceprovider.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ResidentDatabaseHelper extends SQLiteOpenHelper {
    //Table name
    public static final String TABLE = "RESIDENTS";

    //Table columns
    public static final String COL_ID = "_id";
    public static final String COL_SOCIETY_ID = "society_id";
    public static final String COL_EMAIL = "email";
    public static final String COL_FIRSTNAME = "firstname";
    public static final String COL_LASTNAME = "lastname";
    public static final String COL_SHORT_ID = "short_id";
    public static final String COL_VEHICLES = "vehicles";
    public static final String COL_USER_ROLE = "role";

    private static final String DB_NAME = "residents";
    private static final int DB_VERSION = 1;


    public ResidentDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // email and short_id are NOT NULL UNIQUE, so a missing or repeated value in either one
        // makes the insert fail.
        String createQuery = "CREATE TABLE " + TABLE + " (" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_EMAIL + " TEXT NOT NULL UNIQUE, " +
                COL_FIRSTNAME + " TEXT, " +
                COL_LASTNAME + " TEXT, " +
                COL_USER_ROLE + " TEXT, " +
                COL_VEHICLES + " TEXT, " +
                COL_SOCIETY_ID + " TEXT, " +
                COL_SHORT_ID + " TEXT NOT NULL UNIQUE" +
                ");";

        db.execSQL(createQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        // An upgrade drops every stored resident and creates an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }
}
