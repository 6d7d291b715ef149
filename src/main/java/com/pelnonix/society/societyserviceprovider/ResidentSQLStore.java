/*
 * Keeps a local SQLite table of resident contacts, one row per email address. saveResident adds a
 * row stamped with the current local time; the read methods turn rows back into ResidentSociety
 * objects. The readers fetch columns by position 0 to 7, so they depend on the column order in
 * onCreate. Each method opens and closes its own database handle. The two search methods match
 * substrings with LIKE and sort by address.
 */
package com.pelnonix.society.societyserviceprovider;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ResidentSQLStore extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "society_residents";

    // Residents table name
    private static final String TABLE_RESIDENTS = "resident_dtls";

    // Residents Table Columns names
    private static final String KEY_NAME = "name";

    private static final String KEY_ADDRESS = "address";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_LANDLINE = "landline";
    private static final String KEY_PREF = "call_preference";
    private static final String KEY_EMAIL = "email";
    /**
     * The column that getDetailByNameAddress matches exactly and the search methods match by
     * substring.
     */
    private static final String KEY_NAME_ADDRESS = "name_address";
    private static final String KEY_TIMESTAMP = "date_time";

    public ResidentSQLStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Zero-padded fields in year-to-second order, so stored stamps sort by time when compared as
     * text.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Email is the primary key, so insertOrThrow throws an SQLException when a row with that email
     * already exists, instead of replacing it.
     */
    void saveResident(ResidentSociety residentDtl) {

        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_EMAIL, residentDtl.getEmail());
        values.put(KEY_NAME, residentDtl.getName());
        values.put(KEY_ADDRESS, residentDtl.getAddress());
        values.put(KEY_MOBILE, residentDtl.getMobile());
        values.put(KEY_LANDLINE, residentDtl.getLandline());
        values.put(KEY_PREF, residentDtl.getCommPref());
        values.put(KEY_NAME_ADDRESS, residentDtl.getNameAddress());
        values.put(KEY_TIMESTAMP, getDateTime());

        // Inserting Row
        database.insertOrThrow(TABLE_RESIDENTS, null, values);
        database.close(); // Closing database connection
    }

    /**
     * Removes every row but keeps the table, so later saves work without recreating it.
     */
    public void deleteAllContact() {
        String selectQuery = "delete from " +TABLE_RESIDENTS;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(selectQuery);
        db.close();
    }

    /**
     * There is no ORDER BY, so rows come back in whatever order SQLite returns them. An empty
     * table gives an empty list.
     */
    public List<ResidentSociety> getAllResidents() {
        List<ResidentSociety> residentList = new ArrayList<ResidentSociety>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_RESIDENTS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ResidentSociety resident = new ResidentSociety();
                resident.setEmail(cursor.getString(0));
                resident.setName(cursor.getString(1));
                resident.setAddress(cursor.getString(2));
                resident.setMobile(cursor.getString(3));
                resident.setLandline(cursor.getString(4));
                resident.setCommPref(cursor.getString(5));
                resident.setNameAddress(cursor.getString(6));
                resident.setTimestamp(cursor.getString(7));
                residentList.add(resident);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return resident list
        db.close();
        return residentList;
    }

    public ResidentSociety getDetailByNameAddress(String name_address) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Reads the same eight columns as onCreate defines, in the same order, so the positional
        // getString calls below line up.
        Cursor cursor = db.query(TABLE_RESIDENTS, new String[] { KEY_EMAIL,
                        KEY_NAME, KEY_ADDRESS, KEY_MOBILE, KEY_LANDLINE, KEY_PREF, KEY_NAME_ADDRESS, KEY_TIMESTAMP }, KEY_NAME_ADDRESS + "=?",
                new String[] { name_address }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        ResidentSociety contact = null;
        try {
            // When nothing matches, moveToFirst fails and getString throws. The empty catch leaves
            // contact as null, which is what the method returns. When several rows match, only the
            // first is used.
            contact = new ResidentSociety(cursor.getString(0), cursor.getString(1),
                    cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7));
        }
        catch (Exception e){

        }
        cursor.close();
        db.close();
        return contact;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The order of these columns (email, name, address, mobile, landline, preference,
        // name_address, timestamp) is the order every reader relies on for indexes 0 to 7.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_RESIDENTS + "("
                + KEY_EMAIL + " TEXT PRIMARY KEY,"+ KEY_NAME + " TEXT,"
                + KEY_ADDRESS+ " TEXT," + KEY_MOBILE + " TEXT,"
                + KEY_LANDLINE + " TEXT," + KEY_PREF + " TEXT," + KEY_NAME_ADDRESS + " TEXT,"  + KEY_TIMESTAMP + " TEXT" +
                ")";
        db.execSQL(CREATE_CONTACTS_TABLE);
    }

    /**
     * Deletes all stored rows rather than migrating them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESIDENTS);
        // Create tables again
        onCreate(db);
    }

    /**
     * Wraps the input in "%", so "A-1" matches any name_address containing "A-1", and an empty
     * string matches every row with a non-null name_address. SQLite LIKE ignores case for ASCII
     * letters, and any "%" or "_" in the input acts as a wildcard.
     */
    public List<ResidentSociety> readBy(String name_add){
        List<ResidentSociety> theCalculateTempFYTAList = new ArrayList<ResidentSociety>();
        String selectQuery ="";
        selectQuery += "SELECT * FROM " + TABLE_RESIDENTS;
        selectQuery += " WHERE name_address LIKE ?";
        selectQuery += " ORDER BY address ASC";
        SQLiteDatabase db = getWritableDatabase();
        @SuppressLint("Recycle") Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + name_add + "%" });

        if (cursor.moveToFirst()) {
            do {
                ResidentSociety transaction = new ResidentSociety();
                transaction.setEmail(cursor.getString(0));
                transaction.setName(cursor.getString(1));
                transaction.setAddress(cursor.getString(2));
                transaction.setMobile(cursor.getString(3));
                transaction.setLandline(cursor.getString(4));
                transaction.setCommPref(cursor.getString(5));
                transaction.setNameAddress(cursor.getString(6));
                transaction.setTimestamp(cursor.getString(7));

                theCalculateTempFYTAList.add(transaction);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return theCalculateTempFYTAList;
    }

    /**
     * Note the order of the arguments: the first placeholder, for name_address, receives
     * filter_resident, and the second, for address, receives address_filter, which is the reverse
     * of the parameter order. Both filters must match.
     */
    public List<ResidentSociety> readByTowerFilter(String address_filter, String filter_resident){
        List<ResidentSociety> theCalculateTempFYTAList = new ArrayList<ResidentSociety>();
        String selectQuery ="";
        selectQuery += "SELECT * FROM " + TABLE_RESIDENTS;
        selectQuery += " WHERE name_address LIKE ?";
        selectQuery += " AND address LIKE ?";
        selectQuery += " ORDER BY address ASC";
        SQLiteDatabase db = getWritableDatabase();
        @SuppressLint("Recycle") Cursor cursor = db.rawQuery(selectQuery,
                new String[] { "%" + filter_resident + "%", "%" + address_filter + "%" });

        if (cursor.moveToFirst()) {
            do {
                ResidentSociety transaction = new ResidentSociety();
                transaction.setEmail(cursor.getString(0));
                transaction.setName(cursor.getString(1));
                transaction.setAddress(cursor.getString(2));
                transaction.setMobile(cursor.getString(3));
                transaction.setLandline(cursor.getString(4));
                transaction.setCommPref(cursor.getString(5));
                transaction.setNameAddress(cursor.getString(6));
                transaction.setTimestamp(cursor.getString(7));

                theCalculateTempFYTAList.add(transaction);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return theCalculateTempFYTAList;
    }


}
