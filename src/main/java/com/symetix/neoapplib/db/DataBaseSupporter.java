/*
 * Wraps one SQLiteDatabase opened straight from a path made of a directory plus a file name, and
 * passes raw SQL strings to it. It extends SQLiteOpenHelper, but the create and upgrade callbacks
 * are empty and the database is opened with SQLiteDatabase static methods. So myDataBase must be
 * set by openOrCreateDataBase or openDataBase before exec, select or insert run, or those calls
 * throw NullPointerException.
 */
package com.symetix.neoapplib.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseSupporter extends SQLiteOpenHelper {
    private final String DB_PATH;
    private final String DB_NAME;
    public SQLiteDatabase myDataBase;

    public DataBaseSupporter(Context context, String db_path, String db_name) {
        // Passes version 1 and the full path as the helper's name.
        super(context, db_path + db_name, null, 1);
        DB_PATH = db_path;
        DB_NAME = db_name;
    }

    public void onCreate(SQLiteDatabase db) {
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Closes both the database opened here and whatever the superclass holds.
     */
    public void close() {
        if (myDataBase != null) {
            myDataBase.close();
        }
        super.close();
    }

    public void openDataBase()
            throws SQLException {
        String myPath = DB_PATH + DB_NAME;
        Log.d("MY", "DB PATH: " + myPath);
        this.myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Opens the file read-only only to test that it exists and is a readable database. Returns
     * false when opening throws SQLiteException; otherwise it closes the probe handle and returns
     * true.
     */
    public boolean checkDataBase()
    {
        SQLiteDatabase checkDB = null;
        try
        {
            checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    public void openOrCreateDataBase()
    {
        this.myDataBase = SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, null);
    }

    public void exec(String query) {
        myDataBase.execSQL(query);
    }

    public SQLiteCursor select (ISqlSelectMode selectMode) {
        // Takes the SQL text from the ISqlSelectMode object.
        return select(selectMode.getSelectRequest());
    }

    public SQLiteCursor select (String sqlRequest) {
        Log.d("SQL", sqlRequest);
        // With a null cursor factory the returned cursor is an SQLiteCursor; the caller closes it.
        return (SQLiteCursor) myDataBase.rawQuery(sqlRequest, null);
    }

    public void insert (String insertQuery) {
        myDataBase.execSQL(insertQuery);
    }
}
