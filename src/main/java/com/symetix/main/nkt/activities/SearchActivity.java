/*
 * Runs a text search over the local database and shows the hits in a list, or hands a choice back
 * to the caller. Each edit of the search box passes the trimmed text to a SearchFilter, whose
 * SearchQueryGenerator queries MainActivityTemplate.myDbHelper. The results go to the
 * ListUniAdapter, and its refresh listener then picks which of the list, group1 or group2 is
 * visible. A tap on a hit behaves in one of two ways. If the screen was started with a
 * "search_value" extra, it returns the matching dest_id values as a result. Otherwise it opens a
 * company or event screen along with the ids of the same type.
 */
package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.activities.filters.SearchFilter;
import com.symetix.main.nkt.activities.filters.SearchQueryGenerator;
import com.symetix.neoapplib.controls.cursor.IListCursor;
import com.symetix.neoapplib.controls.list.IUniAdapterRefreshListener;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.nkt.R;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity {
	private EditText searchText;
	private ListView listView;
	/**
	 * Shares its cursor with ItemClickListener, which reads the tapped row and walks every row
	 * through it.
	 */
	private ListUniAdapter search_adapter;
	/**
	 * Stays null if the SearchFilter constructor throws, so later uses either check for null or
	 * sit inside try/catch.
	 */
	private SearchFilter search_filter;
	private View group1;
	private View group2;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        listView = (ListView) findViewById(R.id.list);
        group1 = findViewById(R.id.text_layout1);
        group2 = findViewById(R.id.text_layout2);

        searchText = (EditText)findViewById(R.id.search_text);
        // Returning false leaves every editor action unconsumed, so the keyboard's default
        // handling still runs.
        searchText.setOnEditorActionListener(
			new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					return false;
				}
			}
        );

        searchText.addTextChangedListener(
        	new TextWatcher() {
        		public void afterTextChanged(Editable s) {
        			// initFilter's setText fires this watcher before search_filter is assigned on
        			// first creation, and this check makes that first call do nothing.
        			if (search_filter != null) {
        				String searchString = searchText.getText().toString().trim();
    					search_filter.setFilter(searchString);
        				try {
        					// The query runs on every keystroke, and its results reach the
        					// adapter, whose refresh listener then sets which views are visible.
        					search_filter.applyFilters();
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        			}
        		}
        		public void beforeTextChanged(CharSequence s, int start, 
        				int count, int after) {
        		}
        		public void onTextChanged(CharSequence s, int start, 
        				int before, int count) {
        		}
        	}
        );
        // Must run after the watcher is attached and before the search_value branch below, because
        // that branch uses the filter built here.
        initFilter();
        if (getIntent().getStringExtra("search_value") != null) {
        	listView.setVisibility(View.VISIBLE);
        	group1.setVisibility(View.GONE);
        	group2.setVisibility(View.GONE);
        	// With a preset value the query runs at once; without one nothing is queried until the
        	// user types, and only group1 is shown.
        	try {
				search_filter.applyFilters();
			} catch (Exception e) {
				e.printStackTrace();
			}
        } else {
        	listView.setVisibility(View.GONE);
        	group1.setVisibility(View.VISIBLE);
        	group2.setVisibility(View.GONE);
        }
        ImageView iv = (ImageView)findViewById(R.id.advertise_img);
        AdsSpinner.setAdView(iv, this);
        AdsSpinner.updateAdView();
        iv.setOnClickListener(
	    	new View.OnClickListener() {
	            public void onClick(View arg0) {
	            	//запускаем рекламу
	            	AdsSpinner.activateAd();
	            }
	        });        
    }
    
    /**
     * Repeats the ad binding from onCreate each time the window gains focus again, for example on
     * return from a description screen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	if (hasFocus) {
    		ImageView iv = (ImageView)findViewById(R.id.advertise_img);
    		AdsSpinner.setAdView(iv, this);
    		AdsSpinner.updateAdView();
    		iv.setOnClickListener(
    			new View.OnClickListener() {
		            public void onClick(View arg0) {
		            	//запускаем рекламу
		            	AdsSpinner.activateAd();
		            }
		        });
    	}
    }
    
    public void onHeaderBackClick(View view) {
    	finish();
    }
	
    
    private void initFilter(){
    	String filterString = getIntent().getStringExtra("search_value");
        
        // A missing extra becomes "", so the search box, the "parent" filter pair and setFilter
        // all get an empty string rather than null.
        filterString = filterString != null ? filterString : ""; 
    	
    	searchText.setText(filterString);
    	List<Pair<String, List<Object>>> cat_filters = new ArrayList<Pair<String, List<Object>>>();
		List<Object> cat_filt_val;
		
		cat_filt_val = new ArrayList<Object>();
        cat_filt_val.add(new Pair<String,Object>(filterString, null));
        cat_filters.add(new Pair<String,List<Object>>("parent", cat_filt_val));
        try {
			search_filter = new SearchFilter(cat_filters, filterString);
		} catch (Exception e) {
			e.printStackTrace();
		}
        if (search_filter != null) {
        	search_filter.setQueryGenerator(new SearchQueryGenerator(this));
        	search_filter.defineQuerying(DBRequestType.DB, MainActivityTemplate.myDbHelper, null);
        	
			search_adapter = new ListUniAdapter ();
            // Sets two row layouts. item1 binds "title" as plain text and "search" as HTML into
            // the title and description views. item2 binds "title" and "sepCounter" into the
            // separator views.
            search_adapter.init("_sep", -1, "", "", this, R.layout.search_list_item, new ListUniParams[]{
            	new ListUniParams(R.id.search_list_item1, new String[] { "title", "search" }, new int[] { R.id.title, R.id.description }, new DataSetType[] {DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_TEXTVIEW_HTML }, new ISetterCallback[] {null, null}),
            	new ListUniParams(R.id.search_list_item2, new String[] { "title", "sepCounter" }, new int[] { R.id.separator_name, R.id.separator_count }, new DataSetType[] {DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT })
			}, 0, true, null);
            search_adapter.refreshListener = new IUniAdapterRefreshListener() {
				@Override
				public void refreshed(IListCursor cursor) {
					// Trace: empty box → group1 only; non-empty with a cursor count of 0, 1 or 2 →
					// group2 only; a count of 3 or more → the list only.
					if(searchText.getText().toString().trim().isEmpty()){
						listView.setVisibility(View.GONE); 
						group1.setVisibility(View.VISIBLE);
						group2.setVisibility(View.GONE);
					}else{
						if(cursor.getCount() <= 2){
							listView.setVisibility(View.GONE); 
							group1.setVisibility(View.GONE);
							group2.setVisibility(View.VISIBLE);
						}else{
							listView.setVisibility(View.VISIBLE);
							group1.setVisibility(View.GONE);
							group2.setVisibility(View.GONE);
						}
					}
				}
			};
            // Sends query results to the adapter, which is the path that triggers the refresh
            // listener above.
            search_filter.setFilterListener(search_adapter);
            listView.setAdapter(search_adapter);
            listView.setOnItemClickListener(new ItemClickListener());
            // Only stores the text; the query itself waits for applyFilters.
            search_filter.setFilter(filterString);
        }
    }
    
	//обработчик нажатий на элементы разделяемого списка
    private class ItemClickListener implements AdapterView.OnItemClickListener {
    	//действие при нажатии на элемент списка
	    @Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
	    	// The column reads below apply to the tapped row only after this move; the type 0 and
	    	// 1 branches later move the same cursor again.
	    	search_adapter.cursor.moveToPosition(position);
	    	int itemId = search_adapter.cursor.getInt(4);//id нажатого элемента
	    	int type = search_adapter.cursor.getInt(3);//тип нажатого элемента
	    	String title = search_adapter.cursor.getString(5);//title нажатого элемента
	    	
	    	//тип 0 - компания, тип 1 - событие
	    	if(type == 0 || type == 1){
	    		int[] list = null;
	    		if (getIntent().getStringExtra("search_value") != null) {
	    			//если пришел запрос с другого слоя
	    			//то, в зависимости от типа нажатого содержимого, массив точек будет состоять из точек на которых развертывается компания или проводится событие
	    			SQLiteCursor bufferCursor = null;
	    			// Lists the dest_id of every pavilion linked to the tapped company (type 0) or
	    			// event (type 1), with the item id appended to the SQL.
	    			if (type == 0) 
	    				bufferCursor = MainActivityTemplate.myDbHelper.select("SELECT dest_id FROM pav_to_comp LEFT OUTER JOIN pavilions ON pavilions.name_id = pav_to_comp.pav_name_id WHERE comp_id = "+String.valueOf(itemId));
	    			else if (type == 1)
	    				 bufferCursor = MainActivityTemplate.myDbHelper.select("SELECT dest_id FROM pav_to_ev LEFT OUTER JOIN pavilions ON pavilions.name_id = pav_to_ev.pav_name_id WHERE ev_id = "+String.valueOf(itemId));
	    			if(bufferCursor!= null){
	    				// With no linked rows the cursor is closed and the tap is ignored, and the
	    				// screen stays open.
	    				if(bufferCursor.getCount() == 0){
	    					bufferCursor.close();
	    					return;
	    				}
	    				list = new int[bufferCursor.getCount()];
	    				int inc =0;
	    				// The count is known to be at least 1 here, so moveToFirst has a row and
	    				// the do-while copies each dest_id into list in order.
	    				bufferCursor.moveToFirst();
	    				do{
	    					list[inc++] = bufferCursor.getInt(0);
	    				}while(bufferCursor.moveToNext());
	    				bufferCursor.close();
	    			}
	    			
	    			if(list != null){
	    				// Adds dest_id and title to the intent that started this screen, so the
	    				// caller gets its own extras back as well, search_value included.
	    				Intent data = getIntent().putExtra("dest_id", list).putExtra("title", title);
	    				setResult(RESULT_OK, data);
	    				finish();
	    			}
	    		} else {
	    			if(type == 0){
	    				//вызываем активити
	    				search_adapter.cursor.moveToFirst();
	    				ArrayList<Integer> arrList = new ArrayList<Integer>(); 
	    				do{
	    					if(search_adapter.cursor.getInt(3) == 0){
	    						int companyId = search_adapter.cursor.getInt(4);
	    						if(companyId != -1){
	    							arrList.add(companyId);
	    						}
	    					}
	    				}while(search_adapter.cursor.moveToNext());
	    				// pos is the index of the tapped id in list, or -1 if it is absent; with
	    				// duplicates the last match wins. Example: rows (type 0, id 7), (type 1,
	    				// id 3), (type 0, id 9) and a tap on 9 give list [7, 9] and pos 1.
	    				int pos = -1;
	    				list = new int[arrList.size()];
	    				for(int inc = 0; inc < arrList.size(); inc++){
	    					list[inc] = arrList.get(inc);
	    					if(list[inc] == itemId){
	    						pos = inc;
	    					}
	    				}
	    				Intent intent = new Intent(SearchActivity.this, CompanyDescriptionActivity.class);
	    				intent.putExtra("id", itemId);
	    				intent.putExtra("pos", pos);
	    				intent.putExtra("idList", list);
	    				startActivity(intent);
	    			}else if(type == 1){
	    				//вызываем активити
	    				search_adapter.cursor.moveToFirst();	    				
	    				// Same collection as the company branch, but it keeps event rows (type 1).
	    				ArrayList<Integer> arrList = new ArrayList<Integer>(); 
	    				do{
	    					if(search_adapter.cursor.getInt(3) == 1){
	    						int eventId = search_adapter.cursor.getInt(4);
	    						if(eventId != -1){
	    							arrList.add(eventId);
	    						}
	    					}
	    				}while(search_adapter.cursor.moveToNext());
	    				int pos = -1;
	    				list = new int[arrList.size()];
	    				for(int inc = 0; inc < arrList.size(); inc++){
	    					list[inc] = arrList.get(inc);
	    					if(list[inc] == itemId){
	    						pos = inc;
	    					}
	    				}
	    				// Unlike the company branch, only pos and idList are sent; no "id" extra
	    				// is added.
	    				Intent intent = new Intent(SearchActivity.this, EventDescriptionActivity.class);
	    				intent.putExtra("pos", pos);
	    				intent.putExtra("idList", list);
		    			startActivity(intent);
	    			}
	    		}
	    	}
	    }
	}
}
