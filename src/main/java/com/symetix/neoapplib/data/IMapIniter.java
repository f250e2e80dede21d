/*
 * Callbacks that MapManager uses to get a context, run hooks around map loading, report failure,
 * and look up and show company info for a clicked bubble.
 */
package com.symetix.neoapplib.data;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;

public interface IMapIniter {
    Context getCtx();
    void preInitMap(final Context ctx);
    void postInitMap(final Context ctx, String loc_id);
    void dialogandexit(String text);
    SQLiteCursor companyInfoByDest(int dest_id);
    void openMapPoisList(SQLiteCursor cursor);
    void openPoiInfo(SQLiteCursor cursor);
    void initMapUI(String[] undo_texts, int[] undo_ind);
}
