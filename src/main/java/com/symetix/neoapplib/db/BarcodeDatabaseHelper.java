/*
 * Stores scanned barcode records, called leads, for each zone. It keeps them in an SQLite table
 * reached through the shared static DataBaseSupporter, or in an in-memory list when opening that
 * database failed. The constructor opens or creates the database under the map directory and makes
 * sure the table and its barcode and zone indexes exist. If any of those steps throws, the static
 * handle becomes null and every later method uses the list instead. Records are keyed by barcode
 * text plus zone, and the synched column separates rows still to upload (0) from rows the server
 * has confirmed (non-zero).
 */
package com.symetix.neoapplib.db;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.util.Log;

import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.data.DataSettings;

import java.util.ArrayList;

public class  BarcodeDatabaseHelper {
    /**
     * Static, so all instances share one connection. Each new instance closes the previous
     * connection and replaces it, and a failing constructor in any instance sets it to null for
     * all of them.
     */
    public static DataBaseSupporter dbHelper;
    /**
     * Fallback store, used only while dbHelper is null. It lives only as long as this instance,
     * and nothing here copies it into the database.
     */
    ArrayList<Barcode> mBarcodes;


    public BarcodeDatabaseHelper(Context ctxt, String currentMapDir) {
        try {
            if (dbHelper != null) {
                dbHelper.close();
            }
            BarcodeDatabaseHelper.dbHelper = new DataBaseSupporter(ctxt, currentMapDir + "/data/", DataSettings.getDbLocalsName());
            BarcodeDatabaseHelper.dbHelper.openOrCreateDataBase();
            // IF NOT EXISTS lets this setup run on every construction against an existing file
            // without error.
            dbHelper.exec("create table if not exists leads (id INTEGER PRIMARY KEY AUTOINCREMENT,synched INTEGER,barcode TEXT,zone INTEGER,time INTEGER,data TEXT,comment TEXT)");
            dbHelper.exec("create index if not exists lead_barcode_index ON leads (barcode)");
            dbHelper.exec("create index if not exists lead_zone_index ON leads (zone)");
        } catch (Exception e) {
            // A null handle switches every method to the in-memory list. Because the field is
            // static, this switch applies to other instances too.
            dbHelper=null;
            e.printStackTrace();
        }
        mBarcodes = new ArrayList<Barcode>();
    }

    // Doubles single quotes so a value can be embedded in an SQL string literal; no value is empty text
    private static String escape(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Reopens the database file after close; in list mode it does nothing.
     */
    public void open() {
        if (dbHelper != null)
            dbHelper.openOrCreateDataBase();
    }

    public void close() {
        if (dbHelper != null)
            dbHelper.close();
    }

    public void add(Barcode barcode) {
        if (dbHelper!=null) {
            // New rows always start with synched = 0, so they appear in getAllUnsynched until
            // update marks them. This method does not look for an existing row with the same
            // barcode and zone; the sync code in Profile calls getByBarcode first to choose
            // between add and update.
            dbHelper.exec("INSERT INTO leads (barcode, comment, data, time, zone, synched) VALUES ('" + escape(barcode.getBarcode()) + "', '" + escape(barcode.getComment()) + "', '" + escape(barcode.getData()) + "'," + barcode.getTime() + ", " + barcode.getZone() + ", 0)");
        } else {
            // In list mode the object itself is stored, so later setter calls made by update
            // change what readers get back.
            mBarcodes.add(barcode);
        }
    }

    public void update(Barcode barcode) {
        if (dbHelper==null) {
            for (Barcode barcodeItem: mBarcodes) {
                // Only the first item with the same barcode and zone is changed, because of the
                // break. Copying the zone leaves it as it was, since it already matched.
                if (barcodeItem.getBarcode().equals(barcode.getBarcode()) && barcodeItem.getZone()==barcode.getZone()) {
                    barcodeItem.setSynched(barcode.getSynched());
                    barcodeItem.setData(barcode.getData());
                    barcodeItem.setTime(barcode.getTime());
                    barcodeItem.setZone(barcode.getZone());
                    barcodeItem.setComment(barcode.getComment());
                    Log.d("MY", "BARCODE " + barcode.getBarcode() + " was updated");
                    break;
                }
            }
        } else {
            // Changes every row with this barcode and zone, leaving id and zone as they are. If no
            // row matches, nothing is inserted.
            dbHelper.exec("UPDATE leads SET synched=" + barcode.getSynched() + ", data='" + escape(barcode.getData()) + "', time=" + barcode.getTime()
                    + ", comment = '" + escape(barcode.getComment())
                    + "' WHERE barcode = '" + escape(barcode.getBarcode()) + "' AND zone = " + barcode.getZone());
        }
    }

    public ArrayList<Barcode> getAllSynched(long activeZone) {
        ArrayList<Barcode> allSynched=new ArrayList<Barcode>();
        if (dbHelper!=null) {
            Log.d("MY","FROM DB SYNCHED");
            // Rows with synched <> 0 count as confirmed. They come back newest first, with id
            // breaking ties in time.
            SQLiteCursor c = dbHelper.select("SELECT id, synched, barcode, zone, time, data, comment FROM leads WHERE synched <> 0 AND zone = " +activeZone+" ORDER BY time DESC, id");
            // moveToFirst is false on an empty result, so the list is returned empty.
            if (c.moveToFirst()) {
                do {
                    int mId = c.getInt(0);
                    int mSynched = c.getInt(1);
                    String mBarcode = c.getString(2);
                    long mZone = c.getLong(3);
                    Long mTime = c.getLong(4);
                    String mData = c.getString(5);
                    String mComment = c.getString(6);
                    allSynched.add(new Barcode(mId, mSynched, mBarcode, mZone, mTime, mData, mComment));
                } while (c.moveToNext());
            }
            c.close();
        } else {
            // List mode keeps insertion order rather than sorting by time, and it counts only
            // positive synched values.
            for (Barcode barcode: mBarcodes) {
                if (barcode.getSynched()>0 && barcode.getZone()==activeZone) {
                    allSynched.add(barcode);
                }
            }

        }
        return allSynched;
    }

    public ArrayList<Barcode> getAllUnsynched(long activeZone) {
        ArrayList<Barcode> allUnsynched=new ArrayList<Barcode>();
        if (dbHelper!=null) {
            Log.d("MY","FROM DB UNSYNCHED");
            // Under SQL rules a row with a NULL synched value matches neither this query nor the
            // synched one.
            SQLiteCursor c = dbHelper.select("SELECT id, synched, barcode, zone, time, data, comment FROM leads WHERE synched = 0 AND zone = " +activeZone+" ORDER BY time DESC, id");
            if (c.moveToFirst()) {
                do {
                    int mId = c.getInt(0);
                    int mSynched = c.getInt(1);
                    String mBarcode = c.getString(2);
                    long mZone = c.getLong(3);
                    Long mTime = c.getLong(4);
                    String mData = c.getString(5);
                    String mComment = c.getString(6);
                    allUnsynched.add(new Barcode(mId, mSynched, mBarcode, mZone, mTime, mData, mComment));
                } while (c.moveToNext());
            }
            c.close();
        } else {
            for (Barcode barcode: mBarcodes) {
                if (barcode.getSynched()==0 && barcode.getZone()==activeZone) {
                    allUnsynched.add(barcode);
                }
            }
        }
        return allUnsynched;
    }
    
    /**
     * Returns the greatest time among synched rows of the zone, or 0 when there are none. Profile
     * sends this value as from_time so that only newer server changes are fetched.
     */
    public long getLatestSynchTime(long activeZone) {
        long maxTime = 0L;
        if (dbHelper!=null) {
            Log.d("MY", "Latest synch");
            // The first row of the time-descending order holds the maximum.
            SQLiteCursor c = dbHelper.select("SELECT time FROM leads WHERE synched <> 0 AND zone = " +activeZone+" ORDER BY time DESC, id LIMIT 1");
            if (c.moveToFirst()) {
                Log.d("MY","GOT: "+c.getLong(0));
                maxTime = c.getLong(0);
            }
            c.close();
        } else {
            // List mode scans every synched record of the zone for the largest time, giving the
            // same result as the query.
            for (Barcode barcode: getAllSynched(activeZone)) {
                if (barcode.getTime() > maxTime) {
                    maxTime = barcode.getTime();
                }
            }
        }
        return maxTime;
    }

    /**
     * Returns the first record with this barcode and zone, or null when there is none.
     */
    public Barcode getByBarcode(String barcodeString, long activeZone) {
        if (dbHelper==null) {
            for (Barcode barcode: mBarcodes) {
                if (barcode.getBarcode().equals(barcodeString) && barcode.getZone()==activeZone) {
                    return barcode;
                }
            }
            return null;
        } else {
            SQLiteCursor c = dbHelper.select("SELECT id, synched, barcode, zone, time, data, comment FROM leads WHERE barcode = '" + escape(barcodeString) + "' AND zone = "+activeZone);

            if (c.moveToFirst()) {
                    int mId = c.getInt(0);
                    int mSynched = c.getInt(1);
                    String mBarcode = c.getString(2);
                    long mZone = c.getLong(3);
                    Long mTime = c.getLong(4);
                    String mData = c.getString(5);
                    String mComment = c.getString(6);
                    // The cursor is closed here because the return skips the close below.
                    c.close();
                    return new Barcode(mId, mSynched, mBarcode, mZone, mTime, mData, mComment);
            }
            c.close();
        }
        return null;
    }
}
