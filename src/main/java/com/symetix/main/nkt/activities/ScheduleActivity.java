/*
 * Shows the event schedule one day at a time from the local database. initFilter reads the
 * distinct days and themes from ev_dates into filter values and builds day labels. fillData then
 * builds a fresh ScheduleFilter and list adapter for the day at currentDayIndex, and updateUI
 * shows that day's label, or a dialog when there are no days. The arrow buttons move
 * currentDayIndex and rebuild the list, and each event row's checkbox adds or removes its id in
 * ev_fav.
 */
package com.symetix.main.nkt.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.activities.filters.ScheduleFilter;
import com.symetix.main.nkt.activities.filters.ScheduleQueryGenerator;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.IBackgroundResourceCallback;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.nkt.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleActivity extends ListActivity implements OnClickListener, Navigationable
{
    public static final String TAG = ScheduleActivity.class.getSimpleName();
    /**
     * Request code that lets onActivityResult pick out the filters screen's result.
     */
    private static final int FILTERS_REQUEST_CODE = 1;
    /**
     * Replaced together with the list adapter by each fillData call, and reapplied when the
     * filters screen returns OK.
     */
    public static ScheduleFilter schedule_filter;

    private View navBar;
    private LinearLayout filtersButtron;
    private ImageView backButtron;
    
    private Button cabinetButtron;
    private Button catalogButtron;
    private Button scheduleButton;
    private ImageButton dayUpButton;
    private ImageButton dayDownButton;
    private TextView dateTextView;

    /**
     * Raw day values from ev_dates in query order. daysFormated holds the label for the same
     * index, and initFilter adds exactly one label per day, so the two lists have equal length.
     */
    private List<String> days = new ArrayList<String>();
    private List<String> daysFormated = new ArrayList<String>();
    /**
     * Index into days of the day on screen. The arrow handlers keep it between 0 and days.size() -
     * 1, and it stays 0 when there are no days.
     */
    private int currentDayIndex = 0;



    /**
     * Filter values per column, "day_filter" and "theme_filter", each distinct value paired with
     * 0. A column whose query returns no rows gets no entry.
     */
    private List<Pair<String, List<Object>>> sch_filters;
    private ListUniAdapter schedule_adapter = null;
    /**
     * Rebuilt by applyDayFilter so that only the current day is marked true.
     */
    private List<Pair<String, List<Pair<String, Boolean>>>> dayFilter;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        // Order matters: initFilter fills days, daysFormated and sch_filters, which fillData and
        // updateUI read.
        initViews();
        initFilter();
        fillData();
        updateUI();

        // With three days and index 0, the back arrow is disabled and the forward arrow enabled.
        // With no days both are disabled, since 0 > 0 and 0 < -1 are both false.
        dayDownButton.setEnabled(currentDayIndex > 0);
        dayUpButton.setEnabled(currentDayIndex < days.size() - 1);
        
        // Binds the ad image to AdsSpinner, and a tap on it calls activateAd.
        ImageView advertise_img = (ImageView) findViewById(R.id.advertise_img);
		AdsSpinner.setAdView(advertise_img, this);
		AdsSpinner.updateAdView();
		advertise_img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AdsSpinner.activateAd();
            }
        });
    }

    @Override
	public void onWindowFocusChanged(boolean hasFocus)
    {
        // Repeats the ad binding from onCreate whenever the window regains focus.
        if (hasFocus)
        {
        	ImageView advertise_img = (ImageView) findViewById(R.id.advertise_img);
			AdsSpinner.setAdView(advertise_img, this);
			AdsSpinner.updateAdView();
			advertise_img.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                AdsSpinner.activateAd();
	            }
	        });
        }
    }

    /**
     * Wires the bottom buttons and the day arrows to onClick. The back and filters buttons are
     * wired in getNavigationBar instead.
     */
    private void initViews()
    {
        cabinetButtron = (Button) findViewById(R.id.button_cabinet);
        catalogButtron = (Button) findViewById(R.id.button_catalog);
        scheduleButton = (Button) findViewById(R.id.button_schedule);

        dayUpButton = (ImageButton) findViewById(R.id.button_day_up);
        dayDownButton = (ImageButton) findViewById(R.id.button_day_down);
        dateTextView = (TextView) findViewById(R.id.date);

        cabinetButtron.setOnClickListener(this);
        catalogButtron.setOnClickListener(this);
        scheduleButton.setOnClickListener(this);

        dayUpButton.setOnClickListener(this);
        dayDownButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.ivBack)
        {
            finish();
        }
        else if (v.getId() == R.id.llFilters)
        {
            showFilters();
        }
        else if (v.getId() == R.id.button_cabinet)
        {
            showCabinet();
        }
        else if (v.getId() == R.id.button_catalog)
        {
            showCatalog();
        }
        else if (v.getId() == R.id.button_schedule)
        {
            showSchedule();
        }
        else if (v.getId() == R.id.button_day_down)
        {
            // Moves back only when a previous day exists and rebuilds the list and label for it.
            // The arrow states are then recomputed from the resulting index either way.
            if (currentDayIndex > 0)
            {
                currentDayIndex--;

                fillData();
                updateUI();
            }

            dayDownButton.setEnabled(currentDayIndex > 0);
            dayUpButton.setEnabled(currentDayIndex < days.size() - 1);
        }
        else if (v.getId() == R.id.button_day_up)
        {
            // Forward arrow: the same steps toward the last day.
            if (currentDayIndex < days.size() - 1)
            {
                currentDayIndex++;

                fillData();
                updateUI();
            }

            dayDownButton.setEnabled(currentDayIndex > 0);
            dayUpButton.setEnabled(currentDayIndex < days.size() - 1);
        }
    }

    /**
     * Looks for the entry in days whose parsed date has the same getDay(), getMonth() and
     * getYear() values as now. It shows that day and scrolls to the first row whose now_text
     * column is not null. A day string that fails to parse is skipped, but its index is still
     * counted.
     */
    private void selectNowEvent()
    {
        Date now = new Date();
        DateFormat formatterFrom = new SimpleDateFormat("MM.dd.yyyy");
        int index = 0;
        for (String day : days)
        {
            try
            {
                Date date = formatterFrom.parse(day);
                if ( (now.getDay() == date.getDay()) && (now.getMonth() == date.getMonth()) && (now.getYear() == date.getYear()) )
                {
                    currentDayIndex = index;
                    fillData();
                    updateUI();
                    // found if any current event and highlight it
                    int pos = 0;
                    if (schedule_adapter.cursor.moveToFirst())
                    {
                        do
                        {
                            // Column 8 is read as now_text. Any non-null value marks the row, and
                            // pos counts the cursor rows before it.
                            String now_text = schedule_adapter.cursor.getString(8);
                            boolean is_now = (now_text != null);
                            if (is_now)
                            {
                                getListView().setSelection(pos);
                                return;
                            }
                            pos++;

                        } while (schedule_adapter.cursor.moveToNext());
                    }
                    // Reached when the matching day has no row with now_text set.
                    Toast.makeText(this, "Сейчас нет событий", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            index++;
        }
        // Reached when no entry in days matches the current date.
        Toast.makeText(this, "Сейчас нет событий", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Only an OK result from the filters screen reapplies the shared filter, and any exception
        // is printed.
        if ((requestCode == FILTERS_REQUEST_CODE) && (resultCode == RESULT_OK))
        {
            try
            {
                schedule_filter.applyFilters();
            }           
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private void showFilters()
    {
        Intent intent = new Intent(this, FiltersActivity.class);
        startActivityForResult(intent, FILTERS_REQUEST_CODE);
    }

    private void showCabinet()
    {
        Intent intent = new Intent(this, CabinetActivity.class);
        startActivity(intent);
    }

    private void showCatalog()
    {
        Intent intent = new Intent(this, CatalogActivity.class);
        startActivity(intent);
    }

    private void showSchedule()
    {
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        Log.d(TAG, "pos = " + position + ", id = " + id);
        // Collects column 2 of every cursor row, in cursor order, into an int array sized to the
        // row count.
        int[] list = new int[schedule_adapter.cursor.getCount()];
        int i = 0;
        if (schedule_adapter.cursor.moveToFirst())
        {
            do
            {   
                list[i] = schedule_adapter.cursor.getInt(2);
                i++;
            } while(schedule_adapter.cursor.moveToNext());
        }
        
        Intent intent = new Intent(this, EventDescriptionActivity.class);
        // The tapped position indexes this array directly. Both the position and the whole array
        // are passed to the event screen.
        long itemId = list[position];
        intent.putExtra("pos", position);
        intent.putExtra("idList", list);
        startActivity(intent);
        
        try
		{
			JSONObject props = new JSONObject();
			props.put("id", itemId + "");
		}
		catch (JSONException e)
		{
		}
    }

    private void initFilter()
    {
        // Each distinct query below yields one filter column. Its values are paired with 0, and
        // the column is added only when the query returns at least one row.
        sch_filters = new ArrayList<Pair<String, List<Object>>>();
        // day filter
        SQLiteCursor day_filters = MainActivityTemplate.myDbHelper.select("SELECT distinct(day_filter) as sort FROM ev_dates ORDER BY sort");
        // The first row is read before the loop because moveToFirst has already placed the cursor
        // on it.
        if (day_filters.moveToFirst())
        {   
            days.add(day_filters.getString(0));
            List<Object> fv = new ArrayList<Object>();
            fv.add(new Pair<String, Integer>(day_filters.getString(0), 0));
            while (day_filters.moveToNext())
            {
                days.add(day_filters.getString(0));
                fv.add(new Pair<String, Integer>(day_filters.getString(0), 0));
            }
            sch_filters.add(new Pair<String, List<Object>>("day_filter", fv));        
        }
        day_filters.close();
        
        // theme filter
        SQLiteCursor theme_filters = MainActivityTemplate.myDbHelper.select("SELECT distinct(theme_filter) as sort FROM ev_dates WHERE sort != '' ORDER BY sort");
        if (theme_filters.moveToFirst())
        {   
            List<Object> fv = new ArrayList<Object>();
            fv.add(new Pair<String, Integer>(theme_filters.getString(0), 0));
            while (theme_filters.moveToNext())
            {
                fv.add(new Pair<String, Integer>(theme_filters.getString(0), 0));
            }
            sch_filters.add(new Pair<String, List<Object>>("theme_filter", fv));        
        }
        theme_filters.close();

        // days
        DateFormat formatterFrom = new SimpleDateFormat("MM.dd.yyyy");
        DateFormat formatterTo = new SimpleDateFormat("EEEE, dd MMMM");
        for (String day : days)
        {
            try
            {
                Date date = formatterFrom.parse(day);
                String dateText  = formatterTo.format(date);
                daysFormated.add(dateText);
            }
            catch (ParseException e)
            {
                daysFormated.add("");
                e.printStackTrace();
            }
        }
    }

    private void fillData()
    {
        // fill data
        schedule_filter = new ScheduleFilter(sch_filters);
        applyDayFilter();
        schedule_filter.setQueryGenerator(new ScheduleQueryGenerator());
        schedule_filter.defineQuerying(DBRequestType.DB, MainActivityTemplate.myDbHelper, null);
        schedule_adapter = new ListUniAdapter();
        // The adapter gets two row layouts. part2 binds time, now_text, title and added for event
        // rows, and part1 binds title and sepCounter for separator rows.
        schedule_adapter.init("_sep", 2, "", "", this,
                R.layout.list_item_cabinet_schedule,
                new ListUniParams[] {
                        new ListUniParams(
                                R.id.list_item_schedule_part2,
                                new String[] {"time", "now_text", "title", "added"},
                                new int[] {R.id.list_item_schedule_part2_tv_time,
                                           R.id.list_item_schedule_part2_tv_now,
                                           R.id.list_item_schedule_part2_tv_title,
                                           R.id.list_item_schedule_checkbox
                                           },
                                new DataSetType[] {DataSetType.STRING_TO_TEXTVIEW_SIMPLE,DataSetType.STRING_TO_TEXTVIEW_SIMPLE,DataSetType.STRING_TO_TEXTVIEW_SIMPLE,DataSetType.BOOL_TO_CHECKBOX_STATE },

                                new ISetterCallback[] {null, null, null, new ISetterCallback() {
                                    // Checkbox callback: args[0] is used as the event id and
                                    // args[1] as the new checked state. Checking inserts the id
                                    // into ev_fav only when no row has it yet, so repeated checks
                                    // leave one row. Unchecking deletes every row with that id.
                                    public void callback(DataSetType type, Object[] args) {
                                        if ((Boolean)args[1]) {
                                            SQLiteCursor cur = MainActivityTemplate.myDbHelper.select("SELECT ev_id FROM ev_fav WHERE ev_id=" + args[0]);
                                            if (cur != null && cur.getCount() == 0)
                                            	MainActivityTemplate.myDbHelper.exec("INSERT INTO ev_fav (ev_id) VALUES (" + args[0] + ")");
                                            if (cur != null)
                                            	cur.close();
                                            
                                            try
                                            {
                                            	JSONObject props = new JSONObject();
                                            	props.put("type", "event");
                                            	props.put("action", "add");
                                            	props.put("id", args[0] + "");
                                            }
                                            catch (JSONException e)
                                            {
                                            }
                                        }
                                        else {
                                        	MainActivityTemplate.myDbHelper.exec("DELETE FROM ev_fav WHERE ev_id=" + args[0]);
                                        	try
                                            {
                                                JSONObject props = new JSONObject();
                                                props.put("type", "company");
                                                props.put("action", "delete");
                                                props.put("id", args[0] + "");
                                            }
                                            catch (JSONException e)
                                            {
                                            }
                                        }
                                    }
                                }},
                                new IStringDataMonade[] {null, null, null, null},
                                new IBackgroundResourceCallback() {
                                    @Override
                                    public void setBackground(View view, boolean first, boolean last, boolean first_after_sep,
                                                              boolean last_before_sep) {
                                    }
                                }),
                                new ListUniParams(
                                        R.id.list_item_schedule_part1,
                                        new String[] {"title", "sepCounter"},
                                        new int[] {R.id.separator_schedule_name, R.id.separator_schedule_count },
                                        new DataSetType[] {DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT},
                                        new ISetterCallback[] {null,  null},
                                        new IStringDataMonade[] {null, null},
                                        new IBackgroundResourceCallback() {
                                            @Override
                                            public void setBackground(View view, boolean first, boolean last, boolean first_after_sep, boolean last_before_sep) {
                                            }
                                        })
                }, 0, true, null);
        // The adapter is registered as the filter's listener before applyFilters runs, so it is in
        // place for this query. setListAdapter then puts it on screen.
        schedule_filter.setFilterListener(schedule_adapter);
        try
        {
            schedule_filter.applyFilters();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        setListAdapter(schedule_adapter);
    }

    private void applyDayFilter()
    {
        // Marks only the current day as selected. With three days and index 1, the flags are
        // false, true, false.
        List<Pair<String, Boolean>> list = new ArrayList<Pair<String,Boolean>>();
        for (int i=0; i<days.size(); i++)
        {
            list.add(new Pair<String, Boolean>(days.get(i), (i == currentDayIndex)));
        }
        dayFilter = new ArrayList<Pair<String,List<Pair<String,Boolean>>>>();
        dayFilter.add(new Pair<String, List<Pair<String,Boolean>>>("day_filter", list));
        schedule_filter.setFilter(dayFilter);
    }

    private void updateUI()
    {
        // When there are no days, index 0 is out of range. The label is then cleared and a
        // non-cancelable dialog with one OK button is shown.
        if (currentDayIndex < daysFormated.size()) {
            dateTextView.setText(daysFormated.get(currentDayIndex));
        }
        else {
            dateTextView.setText("");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.noschedule)
            .setMessage(R.string.schedulelater)
            .setCancelable(false)
            .setNegativeButton("OK",
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // OK only closes the dialog, and the screen stays with an empty date label.
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public View getNavigationBar() {
        // The bar is inflated once and cached in navBar. Its filters button is hidden and its back
        // button goes to onClick, while the ad image is rebound on every call.
        if (navBar == null) {
            navBar = getLayoutInflater().inflate(R.layout.schedule_navbar, null);
            backButtron = (ImageView) navBar.findViewById(R.id.ivBack);
            filtersButtron = (LinearLayout) navBar.findViewById(R.id.llFilters);
            backButtron.setOnClickListener(this);
            filtersButtron.setVisibility(View.GONE);
        }
        
        ImageView advertise_img = (ImageView) findViewById(R.id.advertise_img);
		AdsSpinner.setAdView(advertise_img, this);
		AdsSpinner.updateAdView();
		advertise_img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AdsSpinner.activateAd();
            }
        });
		
        return navBar;
    }
}
