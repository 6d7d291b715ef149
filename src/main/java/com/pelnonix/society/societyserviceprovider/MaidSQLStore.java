/*
 * Keeps a local SQLite table of maid records keyed by QR code text. SQLiteOpenHelper creates the
 * table on first open and rebuilds it when the version changes. addMaidVerified inserts a row
 * stamped with the current time, getContactByQRCode reads one row back into a Maid, updateContact
 * rewrites a row, and the delete methods remove one row or all of them. Each method opens the
 * database itself, and the add and delete methods close it when they are done.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Each Maid is one row, and the QR code text is the primary key, so a code can appear at most
 * once.
 */
public class MaidSQLStore extends SQLiteOpenHelper
{

    // Database Version
    private static final int DATABASE_VERSION = 4;

    // Database Name
    private static final String DATABASE_NAME = "society_maids";

    // Contacts table name
    private static final String TABLE_CONTACTS = "maid_dtls";

    // Contacts Table Columns names
    private static final String KEY_ID = "qr_code";

    private static final String KEY_CARD_NO = "card_no";
    private static final String KEY_MAID_NAME = "maid_name";
    private static final String KEY_MAID_ACCESS_STATUS = "access_status";

    private static final String KEY_MAIL_TO = "mail_to_string";
    private static final String KEY_WORKS_AT = "maid_works_at";
    private static final String KEY_MAID_PHOTO_URL = "maid_pic_url";

    /**
     * Holds a yyyy-MM-dd HH:mm:ss string, which addMaidVerified sets to the insert time but
     * updateContact copies from the Maid.
     */
    private static final String KEY_TIMESTAMP = "timestamp_db_update";

    private static final String KEY_MAID_DOSE_1 = "maid_dose_1";
    private static final String KEY_MAID_DOSE_2 = "maid_dose_2";

    public MaidSQLStore(Context context) {
        // Version 4 is passed here; changing it makes SQLiteOpenHelper call onUpgrade, which drops
        // the table and recreates it empty, so stored rows do not survive a version bump.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is TEXT; the order here differs from the read projection, which is harmless
        // because queries name their columns.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_CONTACTS + "("
                + KEY_ID + " TEXT PRIMARY KEY,"
                + KEY_CARD_NO + " TEXT,"
                + KEY_MAID_NAME + " TEXT,"
                + KEY_MAID_ACCESS_STATUS + " TEXT,"
                + KEY_MAIL_TO + " TEXT,"
                + KEY_TIMESTAMP + " TEXT,"
                + KEY_WORKS_AT + " TEXT,"
                + KEY_MAID_PHOTO_URL + " TEXT,"
                + KEY_MAID_DOSE_1 + " TEXT,"
                + KEY_MAID_DOSE_2 + " TEXT"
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

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    private String getDateTime() {
        // Formats the current device time with the default time zone and locale as year-month-day
        // and 24-hour hour:minute:second.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    // Adding new contact
    public void addMaidVerified(Maid contactmaid) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The QR code becomes the primary key; insertOrThrow raises an SQLException to the caller
        // if a row with the same code already exists.
        values.put(KEY_ID, contactmaid.getQR());

        values.put(KEY_CARD_NO, contactmaid.getCardNo());
        values.put(KEY_MAID_NAME, contactmaid.getMaidName());
        values.put(KEY_MAID_ACCESS_STATUS, contactmaid.getMaidAccessStatus());
        values.put(KEY_MAIL_TO, contactmaid.getMailTo());

        values.put(KEY_WORKS_AT, contactmaid.getWorksAt());
        values.put(KEY_MAID_PHOTO_URL, contactmaid.getPicURL());
        // Unlike updateContact, the stored time is the moment of insertion, not a value taken from
        // the Maid.
        values.put(KEY_TIMESTAMP, getDateTime());

        values.put(KEY_MAID_DOSE_1, contactmaid.getDose1());
        values.put(KEY_MAID_DOSE_2, contactmaid.getDose2());

        // Inserting Row
        db.insertOrThrow(TABLE_CONTACTS, null, values);
        db.close(); // Closing database connection
    }

    // Getting single contact
    public Maid getContactByQRCode(String qr_code) {
        SQLiteDatabase db = this.getReadableDatabase();

        // This projection order fixes the Maid constructor argument order below: index 5 is
        // works-at and index 7 is the timestamp, unlike the table's column order.
        Cursor cursor = db.query(TABLE_CONTACTS, new String[] { KEY_ID, KEY_CARD_NO, KEY_MAID_NAME, KEY_MAID_ACCESS_STATUS, KEY_MAIL_TO, KEY_WORKS_AT,KEY_MAID_PHOTO_URL, KEY_TIMESTAMP, KEY_MAID_DOSE_1, KEY_MAID_DOSE_2 }, KEY_ID + "=?",
                new String[] { qr_code }, null, null, null, null);

        // moveToFirst returns false when no row matches; the getString calls below then throw, and
        // that is how a missing code ends as null.
        if (cursor != null)
            cursor.moveToFirst();

        Maid contact = null;

        try {
            contact = new Maid(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),cursor.getString(7),cursor.getString(8),cursor.getString(9));

        }
        catch (Exception e)
        {
            // No matching row: the contact stays null
        }
        if (cursor != null)
            cursor.close();
        // return contact
        return contact;
    }

    // Deleting single contact
    public void deleteContact(Visitor contact) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches the qr_code column against the text form of the visitor's registration number.
        db.delete(TABLE_CONTACTS, KEY_ID + " = ?",
                new String[] { String.valueOf(contact.getRegisrationNo()) });
        db.close();
    }

    // Deleting all contracts
    public void deleteAllContact()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row but keeps the table, so later inserts need no re-creation.
        db.execSQL("delete from "+ TABLE_CONTACTS);
        db.close();
    }

    // Updating single contact
    public int updateContact(Maid contactmaid) {
        // Returns the number of rows changed: 1 when the QR code exists and 0 when it does not,
        // since the code is the primary key.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The key column is written too, with the same value used in the WHERE clause, so the row
        // keeps its key.
        values.put(KEY_ID, contactmaid.getQR());

        values.put(KEY_CARD_NO, contactmaid.getCardNo());
        values.put(KEY_MAID_NAME, contactmaid.getMaidName());
        values.put(KEY_MAID_ACCESS_STATUS, contactmaid.getMaidAccessStatus());
        values.put(KEY_MAIL_TO, contactmaid.getMailTo());

        values.put(KEY_WORKS_AT, contactmaid.getWorksAt());
        values.put(KEY_MAID_PHOTO_URL, contactmaid.getPicURL());
        // Stored as given, so a caller that wants a fresh time must set it on the Maid first.
        values.put(KEY_TIMESTAMP, contactmaid.getTS());

        values.put(KEY_MAID_DOSE_1, contactmaid.getDose1());
        values.put(KEY_MAID_DOSE_2, contactmaid.getDose2());

        // updating row
        return db.update(TABLE_CONTACTS, values, KEY_ID + " = ?",
                new String[] { contactmaid.getQR() });
    }


}
