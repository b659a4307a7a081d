/*
 * Keeps the advert store in the SQLite database "db_advert" with two tables. tbl_refresh is a
 * queue of adverts to show, and tbl_update logs each shown advert's impression and click. Adverts
 * enter tbl_refresh through createALLAdvertEntry or createOneAdvertEntry, and fetchAdvert hands
 * out the first row as a String array. The caller then writes a tbl_update row and deletes the
 * advert by id. fetchAllUpdateEntry reads the log back, and deleteUpdateEntry or
 * deleteAllUpdateEntry clear it; most methods open the writable database and close it before
 * returning.
 */
package com.lanlano.biola.skrin_ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

public class DBHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "db_advert";

    // Table names
    private static final String TABLE_REFRESH = "tbl_refresh";
    private static final String TABLE_UPDATE = "tbl_update";

    // Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CLIENT = "client";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_URL = "url";
    private static final String KEY_CAPTION= "caption";

    /**
     * Same value as KEY_ID, so either constant names the id column of both tables.
     */
    private static final String _KEY_ID = "id";
    private static final String _KEY_ADVERT = "advert";

    private static final String _KEY_IMPRESSION = "impression";
    private static final String _KEY_IMPRESSION_TIME = "impression_time";

    private static final String _KEY_CLICK = "click";
    private static final String _KEY_CLICK_TIME = "click_time";

    /**
     * Ids that deleteUpdateEntry removes from tbl_update; it must be assigned before that call.
     */
    int[] updateEntryIDs;


    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        // An AUTOINCREMENT id lets createALLAdvertEntry leave the id out and have SQLite assign
        // increasing values; every other column may be null.
        String REFRESH_ADVERT = "CREATE TABLE  "
                + TABLE_REFRESH + "(" + KEY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_TITLE
                + " TEXT NULL," + KEY_CLIENT + " TEXT NULL," + KEY_IMAGE
                + " TEXT NULL"+ "," + KEY_CAPTION + " TEXT NULL," + KEY_URL + " TEXT NULL "
                + ")";


        // The id here is a plain primary key supplied by the caller, the advert's id, so a second
        // row with the same id is rejected and insert returns -1.
        String UPDATE_ADVERT= "CREATE TABLE  "
                + TABLE_UPDATE + "(" + _KEY_ID
                + " INTEGER PRIMARY KEY,"+_KEY_ADVERT +" TEXT,"
                +_KEY_IMPRESSION +" TEXT,"+_KEY_IMPRESSION_TIME +" LONG,"
                +_KEY_CLICK + " TEXT,"+_KEY_CLICK_TIME
                + " )";


        db.execSQL(REFRESH_ADVERT);
        db.execSQL(UPDATE_ADVERT);

    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REFRESH);
        // Runs only when DATABASE_VERSION is raised, and every stored row of both tables is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPDATE);
        // Create tables again
        onCreate(db);
        db.close();
    }


    /**
     * Needs at least five entries in advert; the image is the media file name in advert[3], as
     * fetchAdvert reads it, and caption is left unset.
     */
    public void createOneAdvertEntry(String[] advert) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues val = new ContentValues();
        // The id is set explicitly here; an id already in the table makes insert fail and return
        // -1 without throwing.
        val.put(KEY_ID, advert[0]);
        val.put(KEY_TITLE, advert[1]);
        val.put(KEY_CLIENT, advert[2]);
        val.put(KEY_IMAGE, advert[3]);
        val.put(KEY_URL, advert[4]);
        long result = db.insert(TABLE_REFRESH, null, val);
        db.close(); // Closing database connection
    }


    public void createALLAdvertEntry(String[][] adverts) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Numbers the log lines only; it counts inserted rows starting at 1.
        int count = 1;

        for (int i = 0; i < adverts.length; i++) {
            ContentValues val = new ContentValues();

            // Rows with a null image at index 2 are skipped. The index order here is title,
            // client, image, url, caption with no id, unlike createOneAdvertEntry. For example,
            // two rows where the second has a null image insert one row.
            if (adverts[i][2] != null) {
                val.put(KEY_TITLE, adverts[i][0]);
                val.put(KEY_CLIENT, adverts[i][1]);
                val.put(KEY_IMAGE, adverts[i][2]);
                val.put(KEY_URL, adverts[i][3]);
                val.put(KEY_CAPTION, adverts[i][4]);

                long result = db.insert(TABLE_REFRESH, null, val);
                Log.e("Advert Adding to DB " + count, adverts[i][0] + " " + adverts[i][1] + " " + adverts[i][2] + " " + adverts[i][3]);
                count++;
            }
        }
        db.close(); // Closing database connection
    }


    public String[] fetchAdvert() {
        // Six slots in column order: id, title, client, image, url and caption.
        String[] advert = new String[6];
        SQLiteDatabase db = this.getWritableDatabase(); // Read the database
        String select = "SELECT * FROM " + TABLE_REFRESH;
        Cursor c = db.rawQuery(select, null);
        // With no ORDER BY, this takes the first row SQLite returns; an empty table yields null,
        // which callers must check.
        if (c.getCount() != 0) {
            c.moveToFirst();
            advert[0] = c.getInt(c.getColumnIndex(KEY_ID)) + "";
            advert[1] = c.getString(c.getColumnIndex(KEY_TITLE));
            advert[2] = c.getString(c.getColumnIndex(KEY_CLIENT));
            advert[3] = c.getString(c.getColumnIndex(KEY_IMAGE));
            advert[4] = c.getString(c.getColumnIndex(KEY_URL));
            advert[5] = c.getString(c.getColumnIndex(KEY_CAPTION));
            Log.e("Fetch", advert[0] + " " + advert[1] + " " + advert[2] + " " + advert[3] + " " + advert[4]+" Caption "+ advert[5]);
            c.close();
            db.close();
        } else {
            Log.e("Fetch", "null");
            c.close();
            db.close();
            advert = null;
        }
        return advert;
    }

    /**
     * Only logs every advert row and the total; nothing is returned.
     */
    public void fetchAllAdvertEntry() {

        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_REFRESH;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            int i = 0;
            do {
                int id = c.getInt(c.getColumnIndex(KEY_ID));
                String title = c.getString(c.getColumnIndex(KEY_TITLE));
                String client = c.getString(c.getColumnIndex(KEY_CLIENT));
                String image = c.getString(c.getColumnIndex(KEY_IMAGE));
                String url = c.getString(c.getColumnIndex(KEY_URL));
                Log.e("advert " + i, id + " " + title + " " + client + " " + image + " " + url);
                i++;
            } while (c.moveToNext());
            Log.e("Total Adverts ", i + "");
            c.close();
            db.close();
        }else{
            Log.e("Advert", "null entry");
            c.close();
        }
    }



    public void deleteAllEntry(){

        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every queued advert in one statement.
        db.execSQL("delete from "+ TABLE_REFRESH);
    }

    public void deleteAdvertEntry(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is matched through a bound argument, and an unknown id deletes nothing.
        db.delete(TABLE_REFRESH, KEY_ID + " = ?", new String[] { String.valueOf(id) });
        db.close();
    }


    public void createUpdateEntry(String[] update) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues val = new ContentValues();
        val.put(_KEY_ID, update[0]);
        val.put(_KEY_ADVERT, update[1]);
        val.put(_KEY_IMPRESSION, update[2]);
        val.put(_KEY_IMPRESSION_TIME, update[3]);
        val.put(_KEY_CLICK, update[4]);
        // click_time is always the current time in seconds, whatever update[4] holds.
        val.put(_KEY_CLICK_TIME, getCurrentTime());

        long result = db.insert(TABLE_UPDATE, null, val);
        db.close(); // Closing database connection
    }


    public String[][] fetchAllUpdateEntry() {

        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_UPDATE;
        Cursor c = db.rawQuery(selectQuery, null);
        // The array is sized from the row count with six columns each, so the loop fills every
        // row. An empty table returns null rather than an empty array.
        String[][] update = new String[c.getCount()][6];

        if (c.moveToFirst()) {
            int i = 0;
            do {
                update[i][0] = String.valueOf(c.getInt(c.getColumnIndex(_KEY_ID)));
                update[i][1] = c.getString(c.getColumnIndex(_KEY_ADVERT));
                update[i][2] = c.getString(c.getColumnIndex(_KEY_IMPRESSION));
                update[i][3] = c.getString(c.getColumnIndex(_KEY_IMPRESSION_TIME));
                update[i][4] = c.getString(c.getColumnIndex(_KEY_CLICK));
                update[i][5] = c.getString(c.getColumnIndex(_KEY_CLICK_TIME));
                Log.e("Count " + i, update[i][0] + " " + update[i][1] + " " + update[i][2] + " " + update[i][3] + " " + update[i][4]+ " "+update[i][5]);
                i++;
            } while (c.moveToNext());
            c.close();
            db.close();
        } else {
            c.close();
            db.close();
            update = null;
        }
        return update;
    }


    public void deleteUpdateEntry(){
        SQLiteDatabase db = this.getWritableDatabase();

        // Iterates updateEntryIDs: a null array throws NullPointerException and an empty one
        // deletes nothing.
        for (int id : updateEntryIDs)
            db.delete(TABLE_UPDATE, KEY_ID + " = ?", new String[] { String.valueOf(id) });
        db.close();
    }

    public void deleteAllUpdateEntry(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties the whole log in one statement.
        db.execSQL("delete from "+ TABLE_UPDATE);
        db.close();
    }

    /**
     * Returns the current Unix time in seconds as text; 12,345 ms becomes "12" because integer
     * division drops the remainder.
     */
    public String getCurrentTime(){
        Date date = new Date();
        long current = date.getTime();
        // Convert Java time to Unix time;
        long unix_time = current / 1000;
        return unix_time+"";
    }

}
