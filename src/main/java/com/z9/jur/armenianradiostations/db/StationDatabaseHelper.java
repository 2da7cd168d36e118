/*
 * Stores the station list in a single SQLite table. The four columns are always in the order name,
 * icon id, rating, url address id. Both readers map the columns by index, so the column order in
 * onCreate must stay in step with the getString/getInt/getFloat calls. Each public method opens
 * the database, does one operation and closes it again. Changing the version number drops and
 * recreates the table, so all stored ratings are lost.
 */
package com.z9.jur.armenianradiostations.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.z9.jur.armenianradiostations.model.Station;

import java.util.ArrayList;
import java.util.List;

public class StationDatabaseHelper extends SQLiteOpenHelper {
    private static String tableName = "stations";

    public StationDatabaseHelper(Context context) {
        // Version 4: any different version passed here triggers onUpgrade, which drops the table.
        super(context, "ArmenianStationsInfo.db", null, 4);
    }

    public ArrayList<Station> getStations() {
        ArrayList<Station> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + tableName, null);
        // An empty table makes moveToFirst return false, so the result is an empty list.
        if (c != null && c.moveToFirst()) {
            do {
                Station station = new Station();
                station.setName(c.getString(0));
                station.setIconId(c.getInt(1));
                station.setRating(c.getFloat(2));
                station.setUrlAddressId(c.getInt(3));
                result.add(station);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return result;
    }

    public void updateRating(Station station) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("rating", station.getRating());
        // Rows are matched by name, so every row with that name gets the new rating, and nothing
        // changes if no row matches.
        db.update(tableName, contentValues, "station_name=?", new String[]{station.getName()});
        db.close();
    }

    public void insertStations(List<Station> stations) {
        SQLiteDatabase db = getWritableDatabase();
        // One ContentValues object is reused; each loop overwrites the same four keys before its
        // insert.
        ContentValues contentValues = new ContentValues();
        for (Station station : stations) {
            contentValues.put("station_name", station.getName());
            contentValues.put("icon_id", station.getIconId());
            contentValues.put("rating", station.getRating());
            contentValues.put("url_address_id", station.getUrlAddressId());
            db.insert(tableName, null, contentValues);
        }
        db.close();
    }

    public ArrayList<Station> getFavouriteStations() {
        ArrayList<Station> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + tableName, null);
        if (c != null && c.moveToFirst()) {
            do {
                Station station = new Station();
                // Only an exact 1.0 counts as a favourite; a rating of 0.5 is left out here,
                // although the view holder draws it as a full star.
                if (c.getFloat(2) == 1.0f) {
                    station.setName(c.getString(0));
                    station.setIconId(c.getInt(1));
                    station.setRating(c.getFloat(2));
                    station.setUrlAddressId(c.getInt(3));
                    result.add(station);
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return result;
    }

    public void clearStations() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(tableName, null, null);
        db.close();
    }

    public long countStations() {
        SQLiteDatabase db = getWritableDatabase();
        // Counts the rows in the table without loading them.
        long count = DatabaseUtils.queryNumEntries(db, tableName);
        db.close();
        return count;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + tableName + "(station_name TEXT,icon_id INTEGER,rating FLOAT,url_address_id INTEGER)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards the old table and its data instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }
}
