/*
 * Shows one level of a hierarchical info directory from the local database and lets the user drill
 * down into child categories or open a leaf's page. onCreate reads the starting parent id and
 * title from the intent, then initFilter connects an InfoInnerFilter, which runs the query, to a
 * ListUniAdapter, which fills the list. Each drill-down re-applies the filter with a new parent id
 * and pushes onto two stacks. Back pops those stacks to restore the previous level and header. The
 * ad image and weather panel are bound in onCreate and again whenever the window regains focus.
 */
package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.activities.filters.InfoInnerFilter;
import com.symetix.main.nkt.activities.filters.InfoInnerQueryGenerator;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.nkt.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoInnerActivity extends Activity {
    /**
     * Parent ids of every level entered, with the starting parent at the bottom and the level on
     * screen at the top.
     */
    private Stack<Long> mIdStack = new Stack<Long>();
    /**
     * Names of the levels entered by clicking, so it holds one entry fewer than mIdStack; when it
     * is empty the header falls back to navTitle.
     */
    private Stack<String> mNameStack = new Stack<String>();
    private InfoInnerFilter info_filter;
    private ListUniAdapter info_adapter;

    private ListView listView;

    private String navTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_inner);

        // A missing "parent" extra means the root level, id 0.
        long parent = getIntent().getLongExtra("parent", 0);
        navTitle = getIntent().getStringExtra("navtitle");
        if (navTitle == null) {
            navTitle = getResources().getText(R.string.about_header_text).toString();
        }

        try{
            JSONObject props = new JSONObject();
            props.put("screen", "InfoPageChild");
            props.put("directory", "" + parent);
        }
        catch(JSONException jsex){

        }

        ((TextView)findViewById(R.id.header_text)).setText(navTitle);
        listView = (ListView)findViewById(R.id.list);

        InfoActivity.initWeatherPanel(this);

        initFilter(parent);

        ImageView adView = (ImageView) findViewById(R.id.advertise_img);
        AdsSpinner.setAdView(adView, this);
        AdsSpinner.updateAdView();
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AdsSpinner.activateAd();
            }
        });
    }

    /**
     * Builds a filter whose "parent" condition holds the pair (parent, 0), connects it to the
     * database helper and to the adapter, and shows the first level. If the filter constructor
     * throws, the exception is printed and the list gets no adapter.
     */
    private void initFilter(long parent) {
        List<Pair<String, List<Object>>> cat_filters = new ArrayList<Pair<String, List<Object>>>();
        List<Object> cat_filt_val = new ArrayList<Object>();
        cat_filt_val.add(new Pair<Long, Integer>(parent, 0));
        cat_filters.add(new Pair<String, List<Object>>("parent", cat_filt_val));

        try  {
            info_filter = new InfoInnerFilter(cat_filters, parent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (info_filter != null) {
            info_filter.setQueryGenerator(new InfoInnerQueryGenerator());
            info_filter.defineQuerying(DBRequestType.DB, MainActivityTemplate.myDbHelper, null);
            info_adapter = new ListUniAdapter();
            info_adapter.init(null, -1, "", "", this,
                    R.layout.list_item_info, new ListUniParams[] {
                            new ListUniParams(R.id.empty_about_line_click,
                                new String[]{"name"},
                                new int[]{R.id.category_name},
                                new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE})
                    }, 0, true, null);
            // The adapter is registered as listener so that each applyFilters result reaches the
            // list.
            info_filter.setFilterListener(info_adapter);
            listView.setAdapter(info_adapter);
            listView.setOnItemClickListener(new ItemClickListener());

            setParentId(parent);
            // Seeds the stack with the root level so onBackPressed can tell when it is at the top.
            mIdStack.push(parent);
        }
    }

    /**
     * Re-runs the query for another parent id; any exception from applyFilters is swallowed
     * silently.
     */
    private void setParentId(long parent) {
            info_filter.setFilter(parent);
            try {
                info_filter.applyFilters();
            } catch(Exception ex) {
            }
    }

    /**
     * Walks back one level instead of leaving. For example, with ids [0, 12] and names ["X"], back
     * pops to [0] and [], reloads level 0 and shows navTitle in the header. With one id left, the
     * activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (mIdStack.size() == 1) {
            finish();
        } else {
            mIdStack.pop();
            long new_id = mIdStack.lastElement();
            setParentId(new_id);
            mNameStack.pop();
            updateCategoryName();
        }
    }

    private void updateCategoryName() {

        if (mNameStack.size() != 0) {
            ((TextView)findViewById(R.id.header_text)).setText(mNameStack.lastElement());
        } else {
            ((TextView)findViewById(R.id.header_text)).setText(navTitle);
        }

    }

    /**
     * AdsSpinner is driven through static calls, so on every focus gain the ad view and click
     * handler are bound again as in onCreate, and the weather data is refreshed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus) {
            InfoActivity.setWeatherPanelData();

            ImageView adView = (ImageView) findViewById(R.id.advertise_img);
            AdsSpinner.setAdView(adView, this);
            AdsSpinner.updateAdView();
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    AdsSpinner.activateAd();
                }
            });
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * Rows are read by column position: 0 is the child count, 1 the link, 2 the name and 3 the
         * category id. A row with no children and a non-empty link opens InfoAbout with that link
         * and the current title. Any other row becomes the new parent level, and its name becomes
         * the header.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            Log.d("CLICKED", "CLICKED");
            info_adapter.cursor.moveToPosition(pos);
            int count =  info_adapter.cursor.getInt(0);
            String link = info_adapter.cursor.getString(1);
            String name = info_adapter.cursor.getString(2);
            long cat_id = info_adapter.cursor.getLong(3);
            // A row with count 0 and an empty link still takes the drill-down branch.
            if (count == 0 && !link.isEmpty()) {
                Intent intent_info_about = new Intent(InfoInnerActivity.this, InfoAbout.class);
                intent_info_about.putExtra("href", link);
                intent_info_about.putExtra("navtitle", navTitle);
                startActivity(intent_info_about);
            } else {
                setParentId(cat_id);
                mIdStack.push(cat_id);
                mNameStack.push(name);
                updateCategoryName();
            }

        }

    };

    /**
     * Handles clicks wired from the layout. The back button closes the whole screen, unlike the
     * system back key, which goes up one level.
     */
    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                finish();
                break;
        }
    }

}
