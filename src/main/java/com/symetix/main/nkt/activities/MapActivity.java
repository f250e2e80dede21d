/*
 * Shows the venue map and serves as the IMapIniter callback target for MapManager while it loads.
 * A load starts in onCreate or onResume only when no load is pending. preInitMap shows a progress
 * dialog and initMapUI builds floor buttons. postInitMap dismisses the dialog, jumps to a
 * requested destination and clears the pending flag. Map data is detached on every pause and
 * destroy, and database lookups turn a map destination into companies that open
 * CompanyDescriptionActivity.
 */
package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetix.main.MainActivityTemplate;
import com.symetix.neoapplib.controls.map.GL2JNILib;
import com.symetix.neoapplib.controls.map.GL2JNIView;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.data.IMapIniter;
import com.symetix.neoapplib.data.MapManager;
import com.symetix.nkt.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class MapActivity extends Activity implements IMapIniter {

    private ProgressDialog initMapDialog;
    /**
     * True from the start of a load until postInitMap. It keeps onResume, which always follows
     * onCreate, from starting a second load while the first is running.
     */
    private AtomicBoolean initingMap = new AtomicBoolean(false);
    private MapManager mapManager;

    /**
     * Routes touches on the GL view to the listener that the view itself supplies.
     */
    private void initViews() {
        GL2JNIView v = (GL2JNIView) findViewById(R.id.loc_map);
        v.setOnTouchListener(v.getTouchListener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skip loading while a previous map load is still in progress
        if (!initingMap.get()) {
            initingMap.set(true);

            setContentView(R.layout.activity_map);

            mapManager = MapManager.getInstance(this);
            mapManager.addTopParameter();
            // The second argument is the location id with the language appended; see
            // getLocaledLocID.
            MapManager.load_map(MainActivityTemplate.LOCATION_ID,
                    getLocaledLocID(MainActivityTemplate.LOCATION_ID));
            initViews();
        }
    }

    /**
     * After a pause has detached the map data, this reloads the layout and map, but only if the
     * earlier load has already finished.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!initingMap.get()) {
            initingMap.set(true);
            setContentView(R.layout.activity_map);
            mapManager = MapManager.getInstance(this);
            mapManager.addTopParameter();
            MapManager.load_map(MainActivityTemplate.LOCATION_ID,
                    getLocaledLocID(MainActivityTemplate.LOCATION_ID));
            initViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MAP", "ON DESTROY");
        MapManager.detachMapData();
    }

    /**
     * Map data is released on every pause, so a later onResume has to load it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("MAP", "ON PAUSE");
        MapManager.detachMapData();
    }

    /**
     * Shows a cancelable, indeterminate progress dialog; cancelling it closes the activity. A
     * RuntimeException from show() is swallowed, and the cancel listener is then never set.
     */
    @Override
    public void preInitMap(final Context ctx) {
        Log.d("MAP", "preInitMap");
        initMapDialog = new ProgressDialog(ctx);
        initMapDialog.setMessage(getResources().getText(
                R.string.preparemap));
        initMapDialog.setIndeterminate(true);
        initMapDialog.setCancelable(true);
        try {
            initMapDialog.show();
            initMapDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface arg0) {
                            finish();
                        }

                    });
        } catch (RuntimeException ex) {

        }
    }

    @Override
    public void postInitMap(final Context ctx, final String location_id) {
        // The dialog can be null, or no longer showing, if show() failed or the user cancelled it.
        if (initMapDialog != null && initMapDialog.isShowing()) {
            initMapDialog.dismiss();
        }

        // "showOnMapId" is stored by MyWebViewClient through pretopParameter before it opens this
        // activity. A value of -1, or one that is not an Integer, means there is no destination to
        // jump to.
        Object showOnMapIdObj = mapManager.getParameter("showOnMapId");
        if (showOnMapIdObj != null && showOnMapIdObj instanceof Integer) {
            int showOnMapId = (int) showOnMapIdObj;
            if (showOnMapId != -1) {
                MapManager.goToDest(showOnMapId);
            }
        }

        LinearLayout floors = (LinearLayout) findViewById(R.id.ln_floors);
        for (int i = 0; i < floors.getChildCount(); i++) {
        }

        Log.d("MAP", "INITING MAP FALSE " + this);
        // Clearing the flag lets the next onResume start a load again.
        initingMap.set(false);
    }

    /**
     * The view work is posted with runOnUiThread, so it runs on the UI thread whichever thread
     * calls this. The floor panel is hidden when there are zero or one floors. Each button's view
     * id is its floor number plus 1000, and its click handler subtracts 1000 again, so floor 2
     * gets id 1002 and switches to floor 2. Both arrays are read by the same index.
     */
    @Override
    public void initMapUI(final String[] floor_names, final int[] floor_nums) {
        Log.d("MAP", "initMapUI: " + floor_names.length + " "
                + floor_nums.length);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout floors = (LinearLayout) findViewById(R.id.ln_floors);
                floors.removeAllViews();

                if (floor_names.length > 1) {
                    floors.setVisibility(View.VISIBLE);
                    LayoutInflater layoutInflater = LayoutInflater
                            .from(MapActivity.this);
                    for (int i = 0; i < floor_names.length; i++) {
                        LinearLayout fl_n = (LinearLayout) layoutInflater
                                .inflate(R.layout.activity_map_floor_button,
                                        null, false);
                        fl_n.setId(floor_nums[i] + 1000);
                        fl_n.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GL2JNILib.switchFloor(MapManager.getMapDataPointer(), v.getId() - 1000);
                            }
                        });
                        ((TextView) fl_n.getChildAt(0))
                                .setText(floor_names[i]);
                        floors.addView(fl_n);
                    }

                } else {
                    floors.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public Context getCtx() {
        return this;
    }

    /**
     * Shows a non-cancelable alert with fixed texts from resources; its OK button closes the
     * activity.
     */
    @Override
    public void dialogandexit(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.noexpoplan).setMessage(R.string.expoplanlater)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        MapActivity.this.finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Lists the companies in the pavilion at a map destination by joining pav_to_comp to pavilions
     * on name and location, and to companies on company id. The company id is aliased as _id
     * because cursor-backed dialog lists need that column. Column 1, c_name, is the label that
     * openMapPoisList shows.
     */
    @Override
    public SQLiteCursor companyInfoByDest(int dest_id) {

        return MainActivityTemplate.myDbHelper
                .select("SELECT pc.comp_id as _id, companies.name as c_name, p.main_name as main_name FROM pav_to_comp as pc LEFT JOIN pavilions as p ON p.name_id = pc.pav_name_id AND p.location_id = pc.location_id LEFT JOIN companies ON companies.comp_id = pc.comp_id where p.dest_id = "
                        + String.valueOf(dest_id));
    }

    /**
     * Shows a single-choice list with no preselection (-1). Picking row which moves the cursor
     * there, reads the company id and name, opens the description and closes the dialog.
     */
    @Override
    public void openMapPoisList(final SQLiteCursor cursor) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        String title_str = "Выберите компанию:";
        adb.setTitle(title_str);
        cursor.moveToFirst();
        adb.setSingleChoiceItems(cursor, -1, "c_name",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cursor.moveToPosition(which);
                        int poi_id = cursor.getInt(0);
                        String poi_name = cursor.getString(1);
                        Log.d("MAP", which + " " + poi_id);
                        showCompanyDescription(poi_name, poi_id);
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Reads columns 0 and 1 at the cursor's current row, so the caller must position the cursor
     * first.
     */
    @Override
    public void openPoiInfo(SQLiteCursor cursor) {
        int poi_id = cursor.getInt(0);
        String poi_name = cursor.getString(1);
        showCompanyDescription(poi_name, poi_id);
    }

    /**
     * Joins the location id and DataSettings.getSelectedLanguage() directly, with no separator.
     */
    protected String getLocaledLocID(String loc_id) {
        return loc_id + DataSettings.getSelectedLanguage();
    }

    /**
     * The id list holds only this company, and pos 0 points at it.
     */
    private void showCompanyDescription(String poi_name, int poi_id) {
        int[] list =new int[]{poi_id};
        Intent intent = new Intent(
                MapActivity.this, CompanyDescriptionActivity.class);
        intent.putExtra("id", poi_id);
        intent.putExtra("pos", 0);
        intent.putExtra("idList", list);
        startActivity(intent);

    }

    /**
     * The back button in the layout closes the map.
     */
    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                finish();
                break;
        }
    }
}
