/*
 * SQLite-backed queue of error reports. ErrorUtils inserts each fully URL-encoded report as one
 * row. getAllErrors returns the queued rows with their ids, and deleteError removes one row by id.
 * Each method opens the writable database and closes it before returning, so no handle stays open
 * between calls.
 */
package com568e.portal568play.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ErrorDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "568play_sdk_db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME = "sdk_errors";
    private static final String ID = "id";
    private static final String CONTENT = "content";

    public ErrorDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Two columns: an auto-increment integer id and a free-text content. getAllErrors reads
        // the columns by position 0 and 1, so this column order must stay as it is.
        String sql = "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, %s TEXT)";
        sql = String.format(Locale.getDefault(), sql, TABLE_NAME, ID, CONTENT);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addError(String errorText) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CONTENT, errorText);
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    public void deleteError(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by primary key. An id with no matching row deletes nothing and raises no error.
        db.delete(TABLE_NAME, ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    public List<ErrorRecord> getAllErrors() {
        List<ErrorRecord> errors = new ArrayList<>();
        // Reads every row in the table. On an empty table moveToFirst returns false, so the method
        // returns an empty list.
        String sql = "SELECT * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                ErrorRecord record = new ErrorRecord(
                        cursor.getInt(0),
                        cursor.getString(1));
                errors.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return errors;
    }
}
