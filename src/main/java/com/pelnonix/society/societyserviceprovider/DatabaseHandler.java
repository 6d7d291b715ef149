package com.pelnonix.society.societyserviceprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local copy of the society's vehicle passes (get_vehicle_list), one row per QR code, so that a
 * vehicle QR can be verified at the gate without the server.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "society_vehicles";

    // Vehicles table name
    private static final String TABLE_CONTACTS = "vehicle_dtls";

    // Vehicles Table Columns names
    private static final String KEY_ID = "qr_code";
    private static final String KEY_REG_NO = "registration_no";
    private static final String KEY_NAME = "name";
    private static final String KEY_PH_NO = "mobile";
    private static final String KEY_ADDRESS = "address";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_CONTACTS + "("
                + KEY_ID + " TEXT PRIMARY KEY,"
                + KEY_REG_NO + " TEXT,"
                + KEY_NAME + " TEXT,"
                + KEY_PH_NO + " TEXT,"
                + KEY_ADDRESS + " TEXT"
                + ")";
        db.execSQL(CREATE_CONTACTS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        // Create tables again
        onCreate(db);
    }

    // Adding new contact
    public void addContact(Visitor contact) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, contact.getQR());
        values.put(KEY_REG_NO, contact.getRegisrationNo());
        values.put(KEY_NAME, contact.getName());
        values.put(KEY_PH_NO, contact.getPhoneNumber());
        values.put(KEY_ADDRESS, contact.getAddress());

        // A QR listed twice keeps its last row.
        db.insertWithOnConflict(TABLE_CONTACTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing database connection
    }

    // Getting single contact: null when the QR code is not stored
    public Visitor getContactByQRCode(String qr_code) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_CONTACTS, new String[] { KEY_ID, KEY_REG_NO, KEY_NAME, KEY_PH_NO, KEY_ADDRESS },
                KEY_ID + "=?", new String[] { qr_code }, null, null, null, null);
        Visitor contact = null;
        if (cursor.moveToFirst()) {
            contact = new Visitor(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4));
        }
        cursor.close();
        db.close();
        // return contact
        return contact;
    }

    // Deleting all contacts
    public void deleteAllContact() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CONTACTS, null, null);
        db.close();
    }
}
