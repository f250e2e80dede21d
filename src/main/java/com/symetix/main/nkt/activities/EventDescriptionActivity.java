/*
 * Shows one schedule event from the local ev_dates table as a bundled HTML page, and lets the user
 * mark it as a favourite and add it to the device calendar. The caller passes an id array and a
 * start position. fillContent reads the row for idList[pos] into the fields that
 * addEventToCalendar later uses, so a row must be loaded before a calendar add. On Honeycomb and
 * later the event goes to a calendar app through an ACTION_INSERT intent; on older releases it is
 * written straight into the calendar provider with a 15-minute alert reminder.
 */
package com.symetix.main.nkt.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.nkt.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDescriptionActivity extends Activity implements OnClickListener{
	
	public static final String TAG = EventDescriptionActivity.class.getSimpleName();
	private Button backButton, cabinetButton, catalogButton, scheduleButton, eventDownButton, eventUpButton, btnAdd, btnCancel;
	private WebView webview;
	/**
	 * Ids of the events the user can step through; pos indexes into this array, and onClick keeps
	 * pos within 0 to length-1.
	 */
	private int[] idList;
	/**
	 * Start of the event in Unix seconds, as read from ev_dates; it is multiplied by 1000 before
	 * it reaches the calendar.
	 */
	private long startTime;
	private long endTime;
	private int pos;
	private int itemId=-1; //ev_id in db
	/**
	 * isFavorite mirrors whether ev_fav has a row for the current id; isEnableCalendar is set once
	 * by checkCalendarEnable.
	 */
	private boolean isFavorite=false, isNow, isEnableCalendar=false;
	private String title, dateText, timeText;
	private CheckBox cb15min, cb30min, cb45min;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event);

		checkCalendarEnable();
		// initViews must run before initContent, because fillContent loads the page into the
		// webview it looks up.
		initViews();
		initContent();
		
		ImageView adView = (ImageView)findViewById(R.id.advertise_img);
		AdsSpinner.setAdView(adView, this);
		AdsSpinner.updateAdView();
		
		adView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				AdsSpinner.activateAd();
				
			}
			
		});
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The ad view is rebound on every focus gain, so coming back from another screen, such as
		// a calendar app, refreshes it.
		if (hasFocus==true) {
			ImageView adView = (ImageView)findViewById(R.id.advertise_img);
			AdsSpinner.setAdView(adView, this);
			AdsSpinner.updateAdView();
			
			adView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					AdsSpinner.activateAd();
					
				}
				
			});
		}
	}
		
	@SuppressLint("NewApi")
	private boolean isCallable(Intent intent) {
		// MATCH_DEFAULT_ONLY keeps only activities in the default category, which are the ones an
		// implicit startActivity can resolve to.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size()>0;
	}

	@SuppressLint("NewApi")
	private void checkCalendarEnable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On Honeycomb and later, the calendar counts as available when some app can handle
			// inserting an event.
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType("vnd.android.cursor.item/event");
			isEnableCalendar = isCallable(intent);
		} else {
			@SuppressWarnings("unused")
            final String EVENT_URI_STR ="content://com.android.calendar/events";
			@SuppressWarnings("unused")
            final Uri EVENT_URI = Uri.parse(EVENT_URI_STR);
	
			final String[] EVENT_PROJECTION = new String[] {
			    Calendars._ID, // 0
			    Calendars.NAME, // 1
			};
			final Uri CAL_URI = Uri.parse("content://com.android.calendar/calendars");
			String calId = null;
			// Before Honeycomb, availability instead means the calendars provider returns at least
			// one calendar row; a null cursor or an empty one leaves calId null.
			Cursor cursor = getContentResolver().query(CAL_URI, EVENT_PROJECTION, null,
		        null, null);
			String displayName;
			if (cursor != null && cursor.moveToFirst()) {
		        final int  PROJECTION_DISPLAY_NAME_INDEX = cursor.getColumnIndex(android.provider.CalendarContract.Calendars.NAME);
		        final int  PROJECTION_ID_INDEX = cursor.getColumnIndex(android.provider.CalendarContract.Calendars._ID);
		        do{
		            displayName = cursor.getString(PROJECTION_DISPLAY_NAME_INDEX);
		            String ID = cursor.getString(PROJECTION_ID_INDEX);
					// Only the first calendar id is kept; later rows are just logged by name.
					if (calId==null) {
						calId=ID;
					}
		            if(displayName!=null){
		              Log.d(TAG, "Found calendar: "+displayName);
		            }
		        }
		        while(cursor.moveToNext());
		        cursor.close();
		    } else if (cursor != null)
		        cursor.close();
		
			isEnableCalendar = (calId!=null?true:false);
		}
	}
	
	private void initContent() {
		// With no extras nothing is loaded, and itemId keeps its initial -1.
		Bundle bndl = getIntent().getExtras();
		if (bndl!=null){
			pos = getIntent().getIntExtra("pos",-1);
			idList = getIntent().getIntArrayExtra("idList");
			itemId = idList[pos];
			
			fillContent();
		}
	}

	private void initViews() {
		backButton = (Button)findViewById(R.id.button_back);
		cabinetButton  = (Button)findViewById(R.id.button_cabinet);
		catalogButton  = (Button)findViewById(R.id.button_catalog);
		scheduleButton  = (Button)findViewById(R.id.button_schedule);
		eventDownButton  = (Button)findViewById(R.id.button_event_down);
		eventUpButton  = (Button)findViewById(R.id.button_event_up);
		webview = (WebView)findViewById(R.id.webview);
		// A wide viewport together with overview mode scales the page to the screen width; DOM
		// storage is enabled for the page's scripts.
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setUseWideViewPort(true);
		btnAdd = (Button)findViewById(R.id.add_button);
		btnCancel = (Button)findViewById(R.id.cancel_button);
		
		
		// These six buttons route their clicks to onClick.
		backButton.setOnClickListener(this);
		cabinetButton.setOnClickListener(this);
		catalogButton.setOnClickListener(this);
		scheduleButton.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}
	
	private void fillContent() {
		// itemId is reset from the array first, so it still holds idList[pos] when the query
		// returns no row.
		itemId = idList[pos];
		
		// Column 0 is the start date unless the free-text str_time is set. Column 3 is str_time,
		// or empty for a negative start, or the start "HH:MM" alone when end is negative, or
		// otherwise "HH:MM - HH:MM". For example, start_time 3600 and end_time 7200 with an empty
		// str_time give "01:00 - 02:00" in UTC. Column 8 is non-null only when today lies strictly
		// between the start and end dates.
		SQLiteCursor c = MainActivityTemplate.myDbHelper.select("SELECT * FROM (SELECT case when str_time!='' then null else date(start_time,'unixepoch') end as day, -1 as _sep, ev_id as ev_id, case when str_time!='' then str_time when start_time<0 then '' when end_time<0 then strftime('%H:%M',start_time, 'unixepoch') else strftime('%H:%M',start_time, 'unixepoch')||' - '|| strftime('%H:%M',end_time, 'unixepoch') end as time, title, description, start_time||''as sort2, end_time||''as sort3, case when (date() > date(start_time,'unixepoch') and date() < date(end_time,'unixepoch') )!=1 then null else 'сейчас' end as now_text FROM ev_dates) where (ev_id="+String.valueOf(idList[pos])+")");
		if (c!=null){
			try {
				// A schedule separator's id (-1) has no row: the fields stay and nothing loads.
				if (c.moveToFirst()) {
				dateText=c.getString(0);
				itemId=c.getInt(2);
				timeText=c.getString(3);
				title=c.getString(4);
				// Columns 6 and 7 hold the times as text; getInt converts them back to seconds.
				this.startTime = c.getInt(6);
				this.endTime = c.getInt(7);
				isNow = (c.getString(8) != null);
				}
			} finally{
				c.close();
			}
		}
		
		// Any ev_fav row for this id counts; duplicate rows still mean a single favourite.
		c = MainActivityTemplate.myDbHelper.select("SELECT * FROM ev_fav WHERE ev_id=" + String.valueOf(idList[pos]));
		try {
			isFavorite = c.getCount() > 0;
		} finally {
			c.close();
		}
		

		// The page is ev<id>.html under currentMapDir()/data/html; for example, id 42 gives
		// .../data/html/ev42.html.
		if (itemId!=-1){
			webview.setWebViewClient(new MyWebViewClient(null, new Long(itemId), this));
			String htmlUrl = "file:///"+MainActivityTemplate.currentMapDir()+"/data/html/ev"+itemId+".html";
			webview.loadUrl(htmlUrl);
			try {
				JSONObject params = new JSONObject();
				params.put("screen", "Details");
				params.put("html", htmlUrl);
		  	} catch (JSONException e) {
			}
		}
		updateUI();
	}
	
	private void updateUI() {
		if (isFavorite) {
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.button_back) {
			finish();
		} else if (v.getId()==R.id.add_button) {
			addEventToCalendar();
		} else if (v.getId()==R.id.cancel_button) {
			showHideAddCalendarPanel();
		} else if (v.getId()==R.id.button_event_down){
			// Stepping stops at index 0 going down and at the last index going up; each step
			// reloads the row and the page.
			if (pos>0) {
				pos--;
				fillContent();
			}
		} else if (v.getId()==R.id.button_event_up){
			if (pos<idList.length-1) {
				pos++;
				fillContent();
			}
		}
	}

	private void showHideAddCalendarPanel() {
		// A favourite is removed from ev_fav and the flag is cleared; otherwise the call takes the
		// same add path as the Add button.
		if (isFavorite) {
			MainActivityTemplate.myDbHelper.insert("DELETE FROM ev_fav WHERE ev_id = " + itemId);
			isFavorite = false;
			updateUI();
		} else {
			addEventToCalendar();
		}
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void addEventToCalendar() {
		// The favourite row is written first, whatever happens with the calendar afterwards.
		MainActivityTemplate.myDbHelper.insert("INSERT INTO ev_fav (ev_id) VALUES (" + itemId + ");");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType("vnd.android.cursor.item/event");
			// ev_dates holds seconds; the calendar takes milliseconds.
			intent.putExtra(Events.DTSTART,startTime*1000);
			// The event is offered as an all-day entry that repeats yearly.
			intent.putExtra("allDay", true);
			intent.putExtra(Events.RRULE, "FREQ=YEARLY");
			intent.putExtra(Events.DTEND,endTime*1000);
			intent.putExtra(Events.TITLE, title);
	
			// The calendar app receives these values as prefilled fields for the new event.
			startActivity(intent);
		} else {
			// Before Honeycomb, the event is written straight into the provider, using the first
			// calendar found, as checkCalendarEnable does.
			String eventUriString ="content://com.android.calendar/events";
			ContentValues eventValues = new ContentValues();
			
			@SuppressWarnings("unused")
            final String EVENT_URI_STR ="content://com.android.calendar/events";
			@SuppressWarnings("unused")
            final Uri EVENT_URI = Uri.parse(EVENT_URI_STR);
	
			final String[] EVENT_PROJECTION = new String[] {
			    Calendars._ID, // 0
			    Calendars.NAME, // 1
			};
			final Uri CAL_URI = Uri.parse("content://com.android.calendar/calendars");
			String calId = null;
			Cursor cursor = getContentResolver().query(CAL_URI, EVENT_PROJECTION, null,
		        null, null);
			String displayName;
			if (cursor != null && cursor.moveToFirst()) {
		        final int  PROJECTION_DISPLAY_NAME_INDEX = cursor.getColumnIndex(android.provider.CalendarContract.Calendars.NAME);
		        final int  PROJECTION_ID_INDEX = cursor.getColumnIndex(android.provider.CalendarContract.Calendars._ID);
		        do{
		            displayName = cursor.getString(PROJECTION_DISPLAY_NAME_INDEX);
		            String ID = cursor.getString(PROJECTION_ID_INDEX);
					if (calId==null) {
						calId=ID;
					}
		            if(displayName!=null){
		              Log.d(TAG, "Found calendar: "+displayName);
		            }
		        }
		        while(cursor.moveToNext());
		        cursor.close();
		    } else if (cursor != null)
		        cursor.close();
		
			// Without any calendar, nothing is inserted, but the event is still marked as a
			// favourite below.
			if (calId!=null){
				eventValues.put("calendar_id", calId);
				eventValues.put("title", title);
				// ev_dates holds seconds; the calendar takes milliseconds.
				eventValues.put(Events.DTSTART, startTime*1000);
				eventValues.put(Events.DTEND, endTime*1000);
				eventValues.put(Events.ALL_DAY, 1);
				Uri eventUri = getContentResolver().insert(Uri.parse(eventUriString), eventValues);
				// The new event's id is the last path segment of the returned URI; the reminder
				// row needs it.
				long eventID = Long.parseLong(eventUri.getLastPathSegment());
			    	// A single reminder fires 15 minutes before, as an alert.
			    	int min=15;
				String reminderUriString ="content://com.android.calendar/reminders";
				ContentValues reminderValues = new ContentValues();
	
				reminderValues.put(Reminders.EVENT_ID, eventID);
				reminderValues.put(Reminders.MINUTES, min);
				reminderValues.put(Reminders.METHOD, Reminders.METHOD_ALERT);
	
				getContentResolver().insert(Uri.parse(reminderUriString), reminderValues);
			}
		}
		// Both API paths end with the event flagged as a favourite.
		isFavorite = true;
		updateUI();
	}
}
