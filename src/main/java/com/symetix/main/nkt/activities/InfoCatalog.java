/*
 * Shows the catalog for one category type. It looks up the root category id for the intent's
 * cat_type, builds a CatalogFilter with a "parent" filter on that id, and shows its results
 * through a ListUniAdapter in a ListView with a header. A tap on a row opens a company
 * description, passing the ids of all company rows so that screen can page through them. The
 * adapter is registered as the filter's listener before applyFilters, so the first results reach
 * it. The ad slot is rebound each time the window regains focus.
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

public class InfoCatalog extends Activity {
	
	public final static String TAG = CatalogActivity.class.getSimpleName();
	
	
	private ListUniAdapter catalog_adapter;
	private CatalogFilter catalog_filter;
	private View listViewHeader;
	private TextView headerText;
	View mapButton;
	View navBar;
	View rightVerticalLine;
	/**
	 * initFilter pushes the root category id onto this stack.
	 */
	private Stack<Integer> mIdStack = new Stack<Integer>(); 
	private Stack<String> mNameStack = new Stack<String>();

	private ListView listView;
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catalog_info);
		
		((TextView)findViewById(R.id.header_text)).setText(getIntent().getStringExtra("cat_header"));
		
		// Is -1 when the extra is absent, and the lookup then matches category_type = -1.
		int cType = getIntent().getIntExtra("cat_type", -1);
		Log.d("MY", "CATEGORY TYPE: " + cType);
		
		listView = (ListView)findViewById(R.id.list);
		
		initFilter(cType);
		
		ImageView ad = (ImageView)findViewById(R.id.advertise_img);
	
		AdsSpinner.setAdView(ad, this);
		AdsSpinner.updateAdView();
		
		ad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AdsSpinner.activateAd();
			}
		});
	}

    public void onWindowFocusChanged (boolean hasFocus) {
	
    	if (hasFocus)
    	{
    		
    		ImageView ad = (ImageView)findViewById(R.id.advertise_img);
    		
    		AdsSpinner.setAdView(ad, this);
    		AdsSpinner.updateAdView();
    		
    		ad.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
    				AdsSpinner.activateAd();
    			}
    		});
    	}
    
    }
	
	
	
	/**
	 * Инициализация фильтра и списка каталога для заданного типа категории
	 */
	private void initFilter(int cat_type){
		// Only the first matching row is used; its cat_id becomes the root for the filter and the
		// list.
		SQLiteCursor c = MainActivityTemplate.myDbHelper.select("SELECT cat_id FROM categories " +
				"WHERE category_type = " + cat_type);
		c.moveToFirst();
		int companies_cat_id = c.getInt(0);
		c.close();
		
		List<Pair<String, List<Object>>> cat_filters = new ArrayList<Pair<String,List<Object>>>();
		
		List<Object> cat_filt_val = new ArrayList<Object>();
		cat_filt_val.add(new Pair<Integer, Integer>(companies_cat_id, 0));
		// A single filter named "parent" whose only value is a pair holding the root id.
		cat_filters.add(new Pair<String, List<Object>>("parent", cat_filt_val));

		// If the constructor throws, catalog_filter stays null and the whole list setup below is
		// skipped.
		try {
			catalog_filter = new CatalogFilter(cat_filters, companies_cat_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(catalog_filter != null){

			catalog_filter.setQueryGenerator(new CatalogQueryGenerator(this, false));
			catalog_filter.defineQuerying(DBRequestType.DB, MainActivityTemplate.myDbHelper, null);

			catalog_adapter = new ListUniAdapter();
			// There are two row kinds. item1 maps name, counter, icon, is_comp and added onto the
			// row views, with both booleans driving the same checkbox (visibility and checked
			// state). item2 maps name and sepCounter onto separator views. Icons are loaded from
			// the icons folder of the current map directory, with a placeholder image.
			catalog_adapter.init("_sep", -1, "", "", this, R.layout.catalog_list_category_item, new ListUniParams[]{
					new ListUniParams(R.id.catalog_list_category_item1,
						new String[]{"name", "counter", "icon", "is_comp", "added"},
						new int[]{R.id.category_name, R.id.category_count, R.id.company_icon, R.id.list_item_category_checkbox, R.id.list_item_category_checkbox},
						new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT, DataSetType.STRING_TO_IMAGEVIEW, DataSetType.BOOL_TO_VISIBILITY, DataSetType.BOOL_TO_CHECKBOX_STATE},
						new ISetterCallback[]{null, null, null, null, null}),
					new ListUniParams(R.id.catalog_list_category_item2,
						new String[]{"name", "sepCounter"},
						new int[]{R.id.separator_category_name, R.id.separator_category_count},
						new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT})
					}, 0, true, new UniImageDisplayer(MainActivityTemplate.currentMapDir() + "/data/icons/", MainActivityTemplate.imageLoader, new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).build(), R.drawable.no_logo_placeholder));
			catalog_filter.setFilterListener(catalog_adapter);
			

			listViewHeader = getLayoutInflater().inflate(R.layout.catalog_list_header, null);
			// The header is added before setAdapter, as ListView requires on older platform
			// versions.
			listView.addHeaderView(listViewHeader);
			
			headerText = (TextView) listViewHeader.findViewById(R.id.catalog_header_categoty_name);
			headerText.setVisibility(View.GONE);
			
			// The filter is set to the root id and applied once; an exception is logged and leaves
			// the list as the adapter has it.
			catalog_filter.setFilter(companies_cat_id);
			try {
				catalog_filter.applyFilters();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mIdStack.push(companies_cat_id);
			
			listView.setAdapter(catalog_adapter);
			

			listView.setOnItemClickListener(new ItemClickListener());
			
		}
		
	}
	
	
	/**
	 * Слушатель событий клика на записи
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id) {
			
			// Positions count the header row, so with a header, position 3 is cursor row 2. A tap on
			// the header itself opens nothing.
			if (position < listView.getHeaderViewsCount()) return;
			catalog_adapter.cursor.moveToPosition(position - (listViewHeader == null ? 0 : 1));
			
			// Column 2 holds the row's id, which is compared against the collected company ids
			// below.
			long item_id = catalog_adapter.cursor.getInt(2);
			catalog_adapter.cursor.getString(4);		
			
			ArrayList<Integer> idList = new ArrayList<Integer>(); int pos = -1;
			
			// Collect the ids of all companies in the list
			catalog_adapter.cursor.moveToFirst();
			do{
		
				// Only rows whose column 5 equals 1 are collected, and an id of -1 is skipped.
				if (catalog_adapter.cursor.getInt(5) == 1) {
					int company_id = catalog_adapter.cursor.getInt(2);
					if (company_id != -1) idList.add(company_id);
				}				
				
			}while(catalog_adapter.cursor.moveToNext());
			
			int[] list = new int[idList.size()];
			
			for (int i = 0; i < idList.size(); ++i) {
				list[i] = idList.get(i);
				// pos becomes the tapped item's index among the companies. For example, ids [7,
				// 12, 30] and a tap on 12 give pos 1. It stays -1 if the tapped row is not a
				// company.
				if (list[i] == item_id) pos = i;
			}
			
				// The description screen receives the tapped id, its index and the full id array
				// in list order.
				Intent intent = new Intent(InfoCatalog.this, CompanyDescriptionActivity.class);
				intent.putExtra("id", (int) item_id);
				intent.putExtra("pos", pos);
				intent.putExtra("idList", list);
				startActivity(intent);
		}
		
	}
}
