/*
 * Loads one native map, hands it to the native renderer and routes bubble clicks to the UI. A
 * static IMapIniter caller, registered through getInstance, supplies the context and receives the
 * callbacks. load_map starts InitMapTask, which runs preInitMap on the UI thread and loads the map
 * data into the shared static pointer in the background. It then either attaches the data and
 * calls postInitMap, or calls dialogandexit. A nonzero pointer means a map is loaded;
 * cleanAndDetachMapData resets it to 0, so the next load reads from disk again. The single
 * instance also keeps a stack of parameter maps.
 */
package com.symetix.neoapplib.data;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.os.AsyncTask;
import android.util.Log;

import com.symetix.mapmodel.MapDataLib;
import com.symetix.neoapplib.controls.map.GL2JNILib;
import com.symetix.neoapplib.sprites.MapBubble;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MapManager {
    private static IMapIniter caller=null;
    private static MapManager instance;

    /**
     * Native handle returned by MapDataLib.loadMap, where 0 means no map is loaded. It is shared
     * by every task and static method.
     */
    private static long mapDataPointer = 0;

    /**
     * A stack of parameter maps whose last element is the top. Entries are staged in
     * pretopParametersMap and then pushed with addTopParameter.
     */
    private List<Map<String, Object>> parametersMap = new ArrayList<Map<String, Object>>();
    private Map<String, Object> pretopParametersMap = new HashMap<String, Object>();

    public void pretopParameter(String parName, Object par) {
        pretopParametersMap.put(parName, par);
    }
    public void clearPreTopParameters() {
        pretopParametersMap.clear();
    }
    /**
     * Copies the staged entries into a new map, so clearing the staging map afterwards does not
     * empty the pushed one. For example, staging "a"=1 and pushing gives a top of {a=1} and an
     * empty staging map. Pushing with nothing staged adds an empty map, which hides older values
     * because getParameter reads only the top.
     */
    public void addTopParameter() {
        Map<String, Object> newPar = new HashMap<String, Object>();
        Iterator it = pretopParametersMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            newPar.put((String)e.getKey(), e.getValue());
        }
        parametersMap.add(newPar);
        pretopParametersMap.clear();
    }
    /**
     * A pop also throws away any staged entries. On an empty stack nothing changes, and the staged
     * entries are kept.
     */
    public void removeTopParameters() {
        if (parametersMap.size() > 0) {
            parametersMap.remove( parametersMap.size() - 1 );
            pretopParametersMap.clear();
        }
    }
    /**
     * Searches only the top map. It returns null both when the stack is empty and when the name is
     * missing.
     */
    public Object getParameter(String parName) {
        Map<String, Object> curMap;
        if (parametersMap.size() > 0) {
            curMap = parametersMap.get( parametersMap.size()-1 );
            return curMap.get(parName);
        } else {
            return null;
        }
    }

    /**
     * A null argument keeps the current caller and a different non-null one replaces it. load_map
     * passes null, so a caller must have been registered earlier.
     */
    public static MapManager getInstance(IMapIniter call) {
        if ((caller==null || !caller.equals(call)) && call!=null)
            caller=call;
        if (instance!=null)
            return instance;
        else {
            instance=new MapManager();
            return instance;
        }
    }

    public class InitMapTask extends AsyncTask<String, Integer, Integer> {
        Context ctx;
        String location_id;
        boolean badresult = false;

        @Override
        protected void onPreExecute(){
            // preInitMap runs only when no map is loaded. doInBackground likewise skips loading
            // then, so an already loaded map is reused whatever location is passed.
            if (mapDataPointer == 0) {
                caller.preInitMap(ctx);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            Log.d("ASYNC", "SwitchToMapTask doinback: " + params[0]);
            if (mapDataPointer == 0) {
                try {
                    mapDataPointer = MapDataLib.loadMap(DataSettings.getLocationsPath() + params[0]);
                } catch (Exception e) {
                    badresult = true;
                }
            }
            // An exception and a loadMap result of 0 both count as failure.
            if (mapDataPointer == 0) badresult = true;
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... value) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.d("ASYNC", "SwitchToMapTask onpostexec");
            if (badresult) {
                caller.dialogandexit("switch to map fail");
            } else {
                MapBubble.initBubble(ctx);
                GL2JNILib.attachMapData(mapDataPointer, 0);
                caller.postInitMap(ctx, location_id);
            }
        }
    }

    public static synchronized void load_map(String location_id, String localed_loc_id) {
        InitMapTask task = MapManager.getInstance(null).new InitMapTask();
        task.ctx = caller.getCtx();
        task.location_id = location_id;
        // The task parameter is the localized location id plus "/bin/", which is appended to the
        // locations path. location_id is only passed on to postInitMap.
        task.execute(new String[] {localed_loc_id+"/bin/"});
    }

    /**
     * A tag that does not parse as an int is ignored. When there is more than one row, the open
     * cursor goes to openMapPoisList and is not closed here. A single row is closed after
     * openPoiInfo returns.
     */
    public static synchronized void bubbleClicked(String dest_tag) {
        try {
            int dest_id = Integer.parseInt(dest_tag);
            Log.d("MAP","Bubble clicked: "+dest_id);

            SQLiteCursor cursor = caller.companyInfoByDest(dest_id);
            cursor.moveToFirst();
            if (cursor.getCount() > 1) {
                caller.openMapPoisList(cursor);
            } else if (cursor.getCount() > 0) {
                caller.openPoiInfo(cursor);
                cursor.close();
            } else {
                cursor.close();
            }
        } catch (NumberFormatException e) {
        }
    }

    public static long getMapDataPointer() {
        return mapDataPointer;
    }

    public static synchronized void detachMapData() {
        if (mapDataPointer != 0) {
            GL2JNILib.detachMapData(mapDataPointer);
        }
    }

    /**
     * The pointer is reset every time, so the next load_map loads the map from disk again.
     */
    public static synchronized void cleanAndDetachMapData() {
        if (mapDataPointer != 0) {
            GL2JNILib.detachMapData(mapDataPointer);
        }
        MapDataLib.cleanMap(mapDataPointer);
        mapDataPointer = 0;
    }

    /**
     * Switches to the floor that holds the destination before moving to it.
     */
    public static void goToDest(int dest_id) {
        GL2JNILib.switchFloor(mapDataPointer, GL2JNILib.getFloorByDestId(mapDataPointer, dest_id));
        GL2JNILib.goToDest(mapDataPointer, dest_id);
    }
}
