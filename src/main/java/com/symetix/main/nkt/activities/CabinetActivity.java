/*
 * Shows a two-tab list screen over the app's SQLite data: a schedule of events and a catalog of
 * companies. The catalog tab is shown first because isShedule starts false. onCreate builds the
 * day and theme filter values once from ev_dates. After that, each tab switch and each onResume
 * builds a fresh filter, query generator and ListUniAdapter and sets it as the list adapter. Row
 * taps, the map button and selectNowEvent all read the current adapter's cursor, so they act on
 * whichever tab was filled last, and they send an id array to the event, company or map screen.
 */
package com.symetix.main.nkt.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.activities.filters.CabinetCatalogFilter;
import com.symetix.main.nkt.activities.filters.CabinetCatalogQueryGenerator;
import com.symetix.main.nkt.activities.filters.CabinetScheduleFilter;
import com.symetix.main.nkt.activities.filters.CabinetScheduleQueryGenerator;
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * isShedule picks the tab and adapter is replaced by every fill, so any cursor read must come
 * after fillDataShedule or fillDataTask has run.
 */
public class CabinetActivity extends ListActivity implements OnClickListener, Navigationable{

	public static final String TAG = CabinetActivity.class.getSimpleName();
	
	View navBar;
	RelativeLayout rlShedule, rlTask;
	TextView tvShedule, tvTask;
	LinearLayout llMap;
	ImageView ivBack;
	LinearLayout rvl;
	
	/**
	 * Holds the raw day_filter strings in query order; daysFormated holds one display string at
	 * the same index for each entry, and currentDayIndex indexes into both.
	 */
	private List<String> days = new ArrayList<String>();
	private List<String> daysFormated = new ArrayList<String>();
	private int currentDayIndex = 0;
	
	public CabinetScheduleFilter schedule_filter;
	/**
	 * Built once in initFilter and handed to every new CabinetScheduleFilter; it holds at most two
	 * groups, days then themes, with each value paired with 0.
	 */
	private List<Pair<String, List<Object>>> sch_filters;
	private List<Pair<String, List<Pair<String, Boolean>>>> dayFilter;
	
	public CabinetCatalogFilter task_filter;
	
	private ListUniAdapter adapter;
	Context context = this;
	/**
	 * False shows the catalog tab; onResume and the tab clicks use it to pick which list to
	 * rebuild.
	 */
	boolean isShedule = false;
	
	@Override
	public View getNavigationBar() {
		// The bar is inflated once and cached; the map button and the divider start hidden and
		// only the tab clicks change the divider. The ad view below is rebound on every call.
		if(navBar == null) {
			navBar = getLayoutInflater().inflate(R.layout.navbar_cabinet, null);
			llMap = (LinearLayout) navBar.findViewById(R.id.llMap);
			ivBack = (ImageView) navBar.findViewById(R.id.ivBack);
			rvl = (LinearLayout) navBar.findViewById(R.id.right_vertical_line);
			llMap.setOnClickListener(this);
			ivBack.setOnClickListener(this);
			
			llMap.setVisibility(View.GONE);
			rvl.setVisibility(View.GONE);
		}
		
		ImageView im = (ImageView)findViewById(R.id.advertise_img);
		AdsSpinner.setAdView(im, this);
		im.setOnClickListener(new OnClickListener()
		{
			@Override
		    public void onClick(View arg0)
		    {		 
				AdsSpinner.activateAd();
		    }
		});
		
		return navBar;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cabinet);
        
		rlShedule = (RelativeLayout)findViewById(R.id.rlShedule);
		rlTask = (RelativeLayout)findViewById(R.id.rlTask);
		rlShedule.setOnClickListener(this);
		rlTask.setOnClickListener(this);
        
        tvShedule = (TextView) findViewById(R.id.tvShedule);
        tvTask = (TextView) findViewById(R.id.tvTask);
        
		tvShedule.setText(Html.fromHtml(getString(R.string.cabinet_shedule)));
		tvTask.setText(Html.fromHtml("<b>"+getString(R.string.cabinet_task)+"</b>"));
		
		initFilter();
		
		
		Log.d("MY","AAAAA");
		
		final ImageView im = (ImageView)findViewById(R.id.advertise_img);
		AdsSpinner.setAdView(im, this);
		AdsSpinner.updateAdView();
		im.setOnClickListener(new OnClickListener()
		{
			@Override
		    public void onClick(View arg0)
		    {		 
				AdsSpinner.activateAd();
		    }
		});
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    if(hasFocus)
	    {	    

			final ImageView im = (ImageView)findViewById(R.id.advertise_img);
			AdsSpinner.setAdView(im, this);
			AdsSpinner.updateAdView();
			im.setOnClickListener(new OnClickListener()
			{
				@Override
			    public void onClick(View arg0)
			    {		 
					AdsSpinner.activateAd();
			    }
			});
	    }
	}
	
	@Override
    public void onResume() {
		
    	super.onResume();		
	
		// The list is rebuilt each time the screen resumes, so it is refreshed after a description
		// screen closes.
		if(isShedule)
			fillDataShedule();
		else
			fillDataTask();
    }

	@Override
	public void onClick(View v) {
		 
		switch (v.getId()) {
		case R.id.rlShedule:
		{
			// Clicking the tab already shown does nothing, so the list is not rebuilt. Switching
			// to the schedule hides the map button and the divider.
			if (!isShedule) {
				isShedule = true;
				tvShedule.setText(Html.fromHtml("<b>"+getString(R.string.cabinet_shedule)+"</b>"));
				tvTask.setText(Html.fromHtml(getString(R.string.cabinet_task)));
				fillDataShedule();
				llMap.setVisibility(View.GONE);
				rvl.setVisibility(View.GONE);
			}
			break;
		}
		case R.id.rlTask:
		{
			// Switching to the catalog shows only the divider; the map button's visibility is left
			// as it was.
			if (isShedule) {
				isShedule = false;
				tvTask.setText(Html.fromHtml("<b>"+getString(R.string.cabinet_task)+"</b>"));
				tvShedule.setText(Html.fromHtml(getString(R.string.cabinet_shedule)));
				fillDataTask();
				rvl.setVisibility(View.VISIBLE);
			}
			break;
		}
			
		case R.id.ivBack:
		{
			onBackPressed();
			break;
		}
		case R.id.llMap:
		{
			onMapClick();
			break;
		}

		default:
			break;
		}
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int[] list;
		if(isShedule)
		{
			// Column 2 of every row is collected in cursor order, so list[i] belongs to row i and
			// the tapped position indexes straight into the array.
			list = new int[adapter.cursor.getCount()];
			
			int i = 0;
			if (adapter.cursor.moveToFirst()) 
			{
			    do 
			    {
			    	list[i] = adapter.cursor.getInt(2);
			    	i++;
			    } 
			    while(adapter.cursor.moveToNext());
			}
	
		    
			Intent intent = new Intent(this, EventDescriptionActivity.class);
			intent.putExtra("pos", position);
			intent.putExtra("idList", list);
			startActivity(intent);
		}
		else
		{	
			// Read from the tapped row; a non-positive id opens nothing.
			adapter.cursor.moveToPosition(position);
			long bID = adapter.cursor.getInt(2);
			String icon = adapter.cursor.getString(4);
			
			if(bID > 0)
			{
				// The cursor is rewound because moveToPosition left it at the tapped row; the
				// do-while reads a row first, which holds because a row was just tapped.
				adapter.cursor.moveToFirst();
				ArrayList<Integer> idList = new ArrayList<Integer>();
				do
				{
					// Only company rows (_sep -1 in column 0) with an id other than -1 are collected,
					// so "pos" stays -1 when bID is not among them.
					if (adapter.cursor.getInt(0) == -1)
					{
						int temp = adapter.cursor.getInt(2);
						if (temp != -1)
							idList.add(temp);
					}
					
				} while (adapter.cursor.moveToNext());
				

				list = new int[idList.size()];
				// s records where bID sits in the array. The loop does not stop at a match, so
				// with a repeated id the last index wins. For example, ids 12, 7, 30 with bID 7
				// give s = 1.
				int s = -1;
				for (int i = 0; i < idList.size(); i++) 
				{
					list[i] = idList.get(i);
					if(list[i] == bID)
					{
						s = i;
					}
				}
				
				Intent intent = new Intent(this, CompanyDescriptionActivity.class);
				intent.putExtra("id", (int)bID);
				intent.putExtra("pos", s);
				intent.putExtra("idList", list);
				
				startActivity(intent);
			}
		}
		
	}	
	
	/**
	 * Reads the distinct day and theme values from ev_dates. A group is added only when its query
	 * returns rows, and blank themes are left out. Each cursor is closed once it has been read.
	 */
	private void initFilter(){
		sch_filters = new ArrayList<Pair<String, List<Object>>>();
		SQLiteCursor dayF = MainActivityTemplate.myDbHelper.select("SELECT distinct(day_filter) as sort FROM ev_dates ORDER BY sort");
		if (dayF.moveToFirst())
		{
			days.add(dayF.getString(0));
			
			List<Object> fv = new ArrayList<Object>();
			fv.add(new Pair<String, Integer>(dayF.getString(0), 0));
			while(dayF.moveToNext()){
				days.add(dayF.getString(0));
				fv.add(new Pair<String, Integer>(dayF.getString(0), 0));
			}
			sch_filters.add(new Pair<String, List<Object>>("day_filter", fv));
		}
		dayF.close();
		
		SQLiteCursor themeF = MainActivityTemplate.myDbHelper.select("SELECT distinct(theme_filter) as sort FROM ev_dates WHERE sort != '' ORDER BY sort");
		if (themeF.moveToFirst())
		{
			List<Object> fv = new ArrayList<Object>();
			fv.add(new Pair<String, Integer>(themeF.getString(0), 0));
			while(themeF.moveToNext()){
				fv.add(new Pair<String, Integer>(themeF.getString(0), 0));
			}
			sch_filters.add(new Pair<String, List<Object>>("theme_filter", fv));
		}
		themeF.close();
		
		//daysFormated
		
		DateFormat formatterFrom = new SimpleDateFormat("MM.dd.yyyy");
		// Converts each month.day.year string into weekday, day and month name in the default
		// locale. A string that fails to parse adds an empty entry, so both lists keep the same
		// indexes.
		DateFormat formatterTo = new SimpleDateFormat("EEEE, dd MMMM");
		for (String d : days) {
			try {
				Date dd = formatterFrom.parse(d);
				String df = formatterTo.format(dd);
				daysFormated.add(df);
			} catch (ParseException e) {
				daysFormated.add("");
				e.printStackTrace();
			}
		}
	}
	
	private void fillDataShedule(){

		
		try {
			// A new filter is built on each fill from the shared sch_filters. The query generator
			// and database source are set before the adapter is registered and applyFilters runs.
			schedule_filter = new CabinetScheduleFilter(sch_filters);
		} catch (Exception e) {
			e.printStackTrace();
		}
		schedule_filter.setQueryGenerator(new CabinetScheduleQueryGenerator());
		schedule_filter.defineQuerying(DBRequestType.DB, MainActivityTemplate.myDbHelper, null);		
		
		adapter = new ListUniAdapter();
		
		
		// Rows are split on the _sep column: part2 shows an event's time and title, and part1
		// shows a day header formatted as a date.
		adapter.init("_sep", 2, "", "", this, R.layout.list_item_cabinet_schedule, new ListUniParams[]{
									new ListUniParams(R.id.list_item_schedule_part2, //layoutID
											new String[]{"time", "title"}, //Column to show
											new int[]{R.id.list_item_schedule_part2_tv_time, R.id.list_item_schedule_part2_tv_title},					// Layout element
											new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_TEXTVIEW_SIMPLE},
											new ISetterCallback[]{null, null}),
									new ListUniParams(R.id.list_item_schedule_part1, //layoutID
											new String[]{"day"}, //Column to show
											new int[]{R.id.separator_schedule_name},					// Layout element
											new DataSetType[]{DataSetType.STRING_TO_CUTE_DATE}) }, 0, true,		null);
		
		schedule_filter.setFilterListener(adapter);
		
		try {
			schedule_filter.applyFilters();
		} catch (Exception e) {
			e.printStackTrace();
		}		
			
		setListAdapter(adapter);
	}
	
	private void fillDataTask(){
		

		// The catalog filter starts with no filter groups, so the list shows everything the query
		// generator selects.
		ArrayList<Pair<String, List<Object>>> task_filters = new ArrayList<Pair<String, List<Object>>>();

		
		try {
			task_filter = new CabinetCatalogFilter(task_filters);
		} catch (Exception e) {
			e.printStackTrace();
		}
		task_filter.setQueryGenerator(new CabinetCatalogQueryGenerator(context));
		task_filter.defineQuerying(DBRequestType.DB, MainActivityTemplate.myDbHelper, null);		
		
		adapter = new ListUniAdapter();
		
		
		// Company rows show a name and an icon, and headers show a category name and a count.
		// Icons load from the data/icons folder of the current map directory, with a placeholder
		// drawable passed in.
		adapter.init("_sep", 2, "", "", this, R.layout.list_item_cabinet_task, new ListUniParams[] {
					new ListUniParams(R.id.list_item_task_part2, //layoutID
							new String[] { "name", "icon" },
							new int[] { R.id.company_name, R.id.company_icon }, 
							new DataSetType[] { DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_IMAGEVIEW }, 
							new ISetterCallback[] { null, null }), 
					new ListUniParams(R.id.list_item_task_part1, //layoutID
							new String[] { "name", "sepCounter" }, //Column to show
							new int[] { R.id.separator_category_name,	R.id.separator_category_count },					// Layout elements
							new DataSetType[] { DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT }) }, 0, true,
							new UniImageDisplayer(MainActivityTemplate.currentMapDir() + "/data/icons/", MainActivityTemplate.imageLoader, 
									new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).build(), R.drawable.no_logo_placeholder));
		
		task_filter.setFilterListener(adapter);
		
		try {
			task_filter.applyFilters();
		} catch (Exception e) {
			e.printStackTrace();
		}		
			
		setListAdapter(adapter);
	}
	
	/**
	 * Finds today's entry in days, rebuilds the schedule and selects the first row whose column 8
	 * is not null. The toast appears when no day matches today, or when the matching day has no
	 * such row.
	 */
	private void selectNowEvent(){
		Date now = new Date();
		
		
		DateFormat formatterFrom = new SimpleDateFormat("MM.dd.yyyy");
		
		int index = 0;
		for (String day : days) {
			
			try {
				Date dd = formatterFrom.parse(day);
				
				// The getYear, getMonth and getDate calls are compared pairwise on both dates, so
				// the 1900 offset of getYear cancels out.
				if(now.getDate() == dd.getDate() && 
						now.getMonth() == dd.getMonth() &&
						now.getYear() == dd.getYear())
				{
					currentDayIndex = index;
					fillDataShedule();
					int item = 0;
					if (adapter.cursor.moveToFirst()) {
					    do {
					    	boolean isNow = adapter.cursor.getString(8) != null;
					    	if(isNow)
					    	{
					    		getListView().setSelection(item);
					    		return;
					    	}
					    	item += 1;
					    } while(adapter.cursor.moveToNext());
					}
					break;
				}
			} catch (ParseException e) {
				 e.printStackTrace();
			}
			// index advances even after a parse failure, so it stays equal to the day's position
			// in days.
			index++;
		}
		
		Toast.makeText(this, "Сейчас нет событий", Toast.LENGTH_SHORT).show();
	}
	  
	public void onMapClick()
	{
		
		// The cursor is rewound and checked for rows first, because the do-while reads a row
		// before testing moveToNext.
		adapter.cursor.moveToFirst();
		if(adapter.cursor.getCount() == 0)
			return;
		
		ArrayList<Integer> idList = new ArrayList<Integer>();
		do
		{
			// Only company rows (_sep -1 in column 0) with a dest_id other than -1 in column 5
			// count; if none do, the map is not opened.
			if (adapter.cursor.getInt(0) == -1)
			{
				int temp = adapter.cursor.getInt(5);
				if (temp != -1)
					idList.add(temp);
			}
			
		} while (adapter.cursor.moveToNext());
	    
	    if (idList.size() == 0)
	    	return;
		
		// The collected ids are copied into an int array, which is the form passed as the idList
		// extra.
		int[] list = new int[idList.size()];
		for (int i = 0; i < idList.size(); i++) 
			list[i] = idList.get(i);
		
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("idList", list);
		startActivity(intent);
	}
	





}
