/*
 * Shows a drill-down catalog of categories and companies from the local SQLite database, starting
 * at the category whose category_type is 6. initFilter builds a CatalogFilter whose results feed a
 * ListUniAdapter, and setCatalogId re-runs that filter for a new parent id. Tapping a category row
 * pushes its id and name onto two parallel stacks, and back navigation pops them. Tapping a
 * company row opens CompanyDescriptionActivity with the ids of every company row in the list. The
 * map button sends those ids to MapActivity. The navigation bar, whose views showMapButton
 * toggles, must come from getNavigationBar before showMapButton runs.
 */
package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.activities.filters.CatalogFilter;
import com.symetix.main.nkt.activities.filters.CatalogQueryGenerator;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.controls.viewdata.UniImageDisplayer;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.nkt.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogActivity extends Activity implements Navigationable {

    public static final String TAG = CatalogActivity.class.getSimpleName();

    /**
     * Holds the cursor that onMapClick and the item click listener read by column index, so both
     * depend on the column order the query generator produces.
     */
    private ListUniAdapter catalog_adapter;

    /**
     * Stays null if its constructor throws in initFilter; in that case the adapter, header and
     * list wiring are also skipped.
     */
    private CatalogFilter catalog_filter;
    private View listViewHeader;
    private ListView listView;
    private TextView headerText;

    /**
     * Ids of the categories opened so far, with the root category at the bottom. Its size is the
     * current depth, and a size of 1 means the root is shown.
     */
    private Stack<Integer> mIdStack = new Stack<>();
    /**
     * Display names for each level above the root, so it always holds one entry fewer than
     * mIdStack. An empty stack means the header text is hidden.
     */
    private Stack<String>  mNameStack = new Stack<>();
    /**
     * Created lazily by getNavigationBar. mapButton and rightVerticalLine are assigned only there.
     */
    View navBar;
    View mapButton;
    View rightVerticalLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        listView = (ListView) findViewById(R.id.list);

        initFilter();
        ImageView adView = (ImageView) findViewById(R.id.advertise_img);
        AdsSpinner.setAdView(adView, this);
        AdsSpinner.updateAdView();
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdsSpinner.activateAd();
            }
        });
    }

    /**
     * Rebinds the ad view each time the window regains focus, repeating the setup done in
     * onCreate.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus) {
            ImageView adView = (ImageView) findViewById(R.id.advertise_img);
            AdsSpinner.setAdView(adView, this);
            AdsSpinner.updateAdView();
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdsSpinner.activateAd();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void onHeaderBackClick(View view) {
        finish();
    }

    /**
     * Rewinds the adapter's cursor and collects column 7 of every company row (type 1), skipping
     * -1 values. For example, rows of types 0, 1 and 1 with column 7 values 5, -1 and 9 send the
     * array [9]. Nothing starts if the cursor is empty or no id survives. This moves the shared
     * cursor, so any later reader must reposition it.
     */
    public void onMapClick(View view) {
        catalog_adapter.cursor.moveToFirst();
        if (catalog_adapter.cursor.getCount() == 0) return;
        ArrayList<Integer> idList = new ArrayList<>();
        do {
            int type = catalog_adapter.cursor.getInt(5);
            if (type == 1) {
                int id = catalog_adapter.cursor.getInt(7);
                if (id != -1) idList.add(id);
            }

        }
        while (catalog_adapter.cursor.moveToNext());
        if (idList.size() == 0) return;
        int [] list = new int[idList.size()];
        for (int i = 0; i < idList.size(); i++)
            list[i] = idList.get(i);
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("idList", list);
        startActivity(intent);
    }

    /**
     * INVISIBLE rather than GONE keeps the space the button occupies in the navigation bar.
     */
    private void showMapButton(boolean show) {
        mapButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        rightVerticalLine.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * At the root, the activity closes. Otherwise the current level is popped, the filter is
     * re-run for the parent now on top, and the header takes the parent's name. The map button
     * stays visible only while the user is still below the root.
     */
    @Override
    public void onBackPressed() {
        if(mIdStack.size() == 1)
            onHeaderBackClick(null);
        else {
            mIdStack.pop();
            int id = mIdStack.lastElement();
            setCatalogId(id);
            mNameStack.pop();
            updateCategoryName();
            if(mIdStack.size() > 1)
                showMapButton(true);
            else
                showMapButton(false);
        }
    }

    /**
     * Exceptions from applyFilters are swallowed, so callers go on to update the stacks and header
     * whether or not the query succeeded.
     */
    private void setCatalogId(int id) {
        catalog_filter.setFilter(id);
        try {
            catalog_filter.applyFilters();
        }
        catch (Exception ignored) {}
    }

    private void initFilter() {
        // Expects at least one category of type 6; the first row's cat_id becomes the root of the
        // catalog.
        SQLiteCursor c = MainActivityTemplate.myDbHelper.select("SELECT cat_id FROM categories WHERE category_type = 6");
        c.moveToFirst();
        int companies_cat_id = c.getInt(0);
        c.close();

        List<Pair<String, List<Object>>> cat_filters = new ArrayList<>();
        List<Object> cat_filt_val = new ArrayList<>();

        // The single "parent" filter value pairs the root id with 0, which CatalogFilter takes as
        // the initial parent restriction.
        cat_filt_val.add(new Pair<>(companies_cat_id, 0));

        cat_filters.add(new Pair<String, List<Object>>(
                "parent",
                cat_filt_val
        ));

        try {
            catalog_filter = new CatalogFilter(
                    cat_filters,
                    companies_cat_id
            );
        }
        catch (Exception e) { e.printStackTrace(); }

        if(catalog_filter != null) {
            catalog_filter.setQueryGenerator(new CatalogQueryGenerator(this));
            catalog_filter.defineQuerying(DBRequestType.DB, MainActivityTemplate.myDbHelper, null);

            // Rows use two layouts chosen through the "_sep" column. The first layout renders
            // category and company rows, the second renders separator rows. Images resolve against
            // the current map directory's data/icons folder, with a placeholder when none loads.
            catalog_adapter = new ListUniAdapter();
            catalog_adapter.init(
                    "_sep",
                    2,
                    "",
                    "",
                    this,
                    R.layout.catalog_list_category_item,
                    new ListUniParams[] {
                            new ListUniParams(
                                    R.id.catalog_list_category_item1,
                                    new String[] { "name", "counter", "icon", "is_comp", "added" },
                                    new int[] { R.id.category_name, R.id.category_count, R.id.company_icon, R.id.list_item_category_checkbox, R.id.list_item_category_checkbox },
                                    new DataSetType[] { DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT, DataSetType.STRING_TO_IMAGEVIEW, DataSetType.BOOL_TO_VISIBILITY, DataSetType.BOOL_TO_CHECKBOX_STATE },
                                    new ISetterCallback[] {
                                            null,
                                            null,
                                            null,
                                            null,
                                            new ISetterCallback() {
                                                    // Runs when the favourite checkbox changes.
                                                    // params[0] is the company id and params[1] the new
                                                    // checked state. Checking inserts the id into
                                                    // comp_fav only when no row exists, so repeated
                                                    // checks create no duplicates. Unchecking deletes
                                                    // every row for that id.
                                                    @Override
                                                    public void callback(DataSetType setter_type, Object[] params) {
                                                        if((Boolean)params[1]) {
                                                            SQLiteCursor cur = MainActivityTemplate.myDbHelper.select("SELECT comp_id FROM comp_fav WHERE comp_id=" + params[0]);
                                                            if(cur != null && cur.getCount() == 0) MainActivityTemplate.myDbHelper.exec("INSERT INTO comp_fav (comp_id) VALUES (" + params[0] + ")");
                                                            if(cur != null) cur.close();
                                                            try {
                                                                JSONObject props = new JSONObject();
                                                                props.put("type", "company");
                                                                props.put("action", "add");
                                                                props.put("id", "" + params[0]);
                                                            }
                                                            catch(JSONException ignored) { }
                                                        }
                                                        else {
                                                            MainActivityTemplate.myDbHelper.exec("DELETE FROM comp_fav WHERE comp_id=" + params[0]);
                                                            try {
                                                                JSONObject props = new JSONObject();
                                                                props.put("type", "company");
                                                                props.put("action", "delete");
                                                                props.put("id", "" + params[0]);
                                                            }
                                                            catch(JSONException ignored) { }
                                                        }
                                                    }
                                            }
                                    },
                                    new IStringDataMonade[] {
                                            new IStringDataMonade() {
                                                // Strips a leading numeric ordering prefix of 1 to
                                                // 18, with or without a zero, followed by " -". For
                                                // example, "05 - Banks" is shown as " Banks". Only
                                                // the first alternative that matches at the start is
                                                // removed.
                                                @Override
                                                public String apply(String _data) { return _data.replaceAll("(^01 -)|(^02 -)|(^03 -)|(^04 -)|(^05 -)|(^06 -)|(^07 -)|(^08 -)|(^09 -)|(^10 -)|(^11 -)|(^12 -)|(^13 -)|(^14 -)|(^14 -)|(^15 -)|(^16 -)|(^17 -)|(^18 -)|(^1 -)|(^2 -)|(^3 -)|(^4 -)|(^5 -)|(^6 -)|(^7 -)|(^8 -)|(^9 -)", ""); }
                                            },
                                            null,
                                            null,
                                            null,
                                            null
                                    }
                            ),
                            new ListUniParams(
                                    R.id.catalog_list_category_item2,
                                    new String[] { "name", "sepCounter" },
                                    new int[] { R.id.separator_category_name, R.id.separator_category_count },
                                    new DataSetType[] { DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT })
                    },
                    0,
                    true,
                    new UniImageDisplayer(
                            MainActivityTemplate.currentMapDir() + "/data/icons/",
                            MainActivityTemplate.imageLoader,
                            new DisplayImageOptions.Builder()
                                    .imageScaleType(ImageScaleType.EXACTLY)
                                    .build(),
                            R.drawable.no_logo_placeholder
                    )
            );
            // Registered before the first setCatalogId, so the query for the root is delivered to
            // the adapter.
            catalog_filter.setFilterListener(catalog_adapter);

            // The header takes list position 0, which is why the item click listener subtracts one
            // from positions.
            listViewHeader = getLayoutInflater().inflate(R.layout.catalog_list_header, null);
            listView.addHeaderView(listViewHeader);
            headerText = (TextView) listViewHeader.findViewById(R.id.catalog_header_categoty_name);
            headerText.setVisibility(View.GONE);
            // The root id is both filtered and pushed here, giving mIdStack its size-1 starting
            // state. onBackPressed relies on that state to decide when to finish.
            setCatalogId(companies_cat_id);
            mIdStack.push(companies_cat_id);
            listView.setAdapter(catalog_adapter);
            listView.setOnItemClickListener(new ItemClickListener());
        }
    }

    /**
     * Shows the name on top of mNameStack, which is the category currently open, or hides the
     * header at the root.
     */
    private void updateCategoryName() {
        if(mNameStack.size() != 0) {
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(mNameStack.get(mNameStack.size() - 1));
        }
        else {
            headerText.setVisibility(View.GONE);
        }
    }

    /**
     * Re-runs the current query each time the activity returns to the foreground, unless a load is
     * already in progress.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(!catalog_adapter.isLoading)
            catalog_adapter.requery();
    }

    /**
     * The bar is inflated once and reused, but the ad view is rebound on every call. Its back
     * arrow goes through onBackPressed, so it climbs one level at a time instead of closing the
     * screen.
     */
    @Override
    public View getNavigationBar() {
        if (navBar == null) {
            navBar = getLayoutInflater().inflate(R.layout.navbar_catalog, null);
            mapButton = navBar.findViewById(R.id.llMap);
            rightVerticalLine = navBar.findViewById(R.id.right_vertical_line);
            navBar.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            navBar.findViewById(R.id.llMap).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMapClick(v);
                }
            });
        }
        ImageView adView = (ImageView) findViewById(R.id.advertise_img);
        AdsSpinner.setAdView(adView, this);
        AdsSpinner.updateAdView();
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdsSpinner.activateAd();
            }
        });
        return navBar;
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            Log.d(TAG, "pos = " + pos + ", id = " + id);
            // Converts the ListView position to a cursor row by discounting the header. For
            // example, position 3 becomes cursor row 2. A tap on the header gives -1 and is
            // ignored.
            int cusor_pos = pos - (listViewHeader == null ? 0 : 1);
            if ( cusor_pos > -1) {
                catalog_adapter.cursor.moveToPosition(cusor_pos);
                long itemId = catalog_adapter.cursor.getInt(2);
                String name = catalog_adapter.cursor.getString(4);
                // Column 2 holds the row id, column 4 the name and column 5 the row type. Type 0
                // is a subcategory and type 1 is a company. Rows with ids of 0 or less, such as
                // separators, do nothing.
                if (itemId > 0) {
                    int type = catalog_adapter.cursor.getInt(5);
                    if (type == 0) {
                        // Drilling down re-filters, pushes the id and the prefix-stripped name
                        // onto the stacks, and scrolls back to the top.
                        setCatalogId((int)itemId);
                        mIdStack.push((int) itemId);
                        mNameStack.push(name.replaceAll("(^01 -)|(^02 -)|(^03 -)|(^04 -)|(^05 -)|(^06 -)|(^07 -)|(^08 -)|(^09 -)|(^10 -)|(^11 -)|(^12 -)|(^13 -)|(^14 -)|(^14 -)|(^15 -)|(^16 -)|(^17 -)|(^18 -)|(^1 -)|(^2 -)|(^3 -)|(^4 -)|(^5 -)|(^6 -)|(^7 -)|(^8 -)|(^9 -)", ""));
                        updateCategoryName();
                        showMapButton(true);
                        listView.setSelection(0);
                    }
                    else if (type == 1) {
                        // Collects the ids of all company rows in cursor order, so the description
                        // screen can step through the companies in the same order as the list.
                        catalog_adapter.cursor.moveToFirst();
                        ArrayList<Integer> idList = new ArrayList<>();
                        do {
                            int type_ = catalog_adapter.cursor.getInt(5);
                            if (type_ == 1) {
                                int id_ = catalog_adapter.cursor.getInt(2);
                                if (id_ != -1) idList.add(id_);
                            }
                        }
                        while (catalog_adapter.cursor.moveToNext());
                        int [] list = new int[idList.size()];
                        // Index of the tapped company in that array. If the id is not found, it
                        // stays -1, and the description screen then disables stepping in both
                        // directions.
                        int pos_ = -1;
                        for (int i  =0; i < idList.size(); i++) {
                            list[i] = idList.get(i);
                            if (list[i] == (int)itemId) pos_ = i;

                        }
                        Intent intent = new Intent(CatalogActivity.this, CompanyDescriptionActivity.class);
                        intent.putExtra("id", (int)itemId);
                        intent.putExtra("pos", pos_);
                        intent.putExtra("idList", list);
                        try {
                            JSONObject props = new JSONObject();
                            props.put("id", ""+(int)itemId);
                        }
                        catch(JSONException ignored) { }

                        startActivity(intent);
                    }
                }
            }
        }
    }
}
