/*
 * Builds an info screen from a list of top-level info categories read from the local database, a
 * header panel showing temperature and USD and EUR rates, an about link and an ad slot. The
 * weather and currency values live in static fields shared by every instance. initWeatherPanel
 * sizes the panel's views and remembers the activity, and setWeatherPanelData copies the static
 * values into that activity's views. A background task fetches fresh values over HTTP, stores them
 * through the setters, and then calls setWeatherPanelData on the UI thread. initWeatherPanel looks
 * up views, so it must run after setContentView.
 */
package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.utils.HttpReqType;
import com.symetix.neoapplib.utils.JSONGetter;
import com.symetix.nkt.R;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends Activity {

	/**
	 * Starts as a non-empty placeholder, so the degree label is filled even before any fetch has
	 * finished.
	 */
	private static String temperature = "-\u00b0\u0421";
	/**
	 * An empty string means no rate is known yet; setWeatherPanelData then shows only the label
	 * prefix.
	 */
	private static String usd = "";
	private static String eur = "";
	/**
	 * Starts with an empty reference, so setWeatherPanelData does nothing until some panel has
	 * been initialised.
	 */
	private static WeakReference<Activity> current_weather_panel_act = new WeakReference<Activity>(null);
	
	/**
	 * Called from the fetch task's worker thread; the views only change when setWeatherPanelData
	 * runs afterwards.
	 */
	public static void setTemperature(String t) {
		temperature = t;
	}

	public static void setUsd(String t) {
		usd = t;
	}

	public static void setEur(String t) {
		eur = t;
	}
	
	/**
	 * Установка параметров погодной панели
	 */
    public static synchronized void initWeatherPanel(Activity act) {
		// Later setWeatherPanelData calls, including the fetch task's, write into this activity's
		// views. The last caller wins. It is held weakly, so a closed screen is not kept alive.
		current_weather_panel_act = new WeakReference<Activity>(act);
        
    	// getting typeface of the "Helvetica Neue CYR"
    	Typeface typeFace = Typeface.createFromAsset(act.getAssets(), "HelveticaNeueCyr-Thin.ttf");

    	
		// The whole panel takes the brand zone size, and its two rows below each get half of its
		// height.
		LinearLayout weatherView = (LinearLayout)act.findViewById(R.id.weatherPanel);
    	weatherView.setLayoutParams(new LinearLayout.LayoutParams(DataSettings.getBrandZoneWidth(), DataSettings.getBrandZoneHeight()));
		
    	((LinearLayout)act.findViewById(R.id.weatherPanel1)).setLayoutParams(new LinearLayout.LayoutParams(DataSettings.getBrandZoneWidth(), DataSettings.getBrandZoneHeight() / 2));
    	((LinearLayout)act.findViewById(R.id.weatherPanel2)).setLayoutParams(new LinearLayout.LayoutParams(DataSettings.getBrandZoneWidth(), DataSettings.getBrandZoneHeight() / 2));

		DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	float logicalDensity = metrics.density;
    	//Для экранов из списка поддерживаемой высота shapka разделена на две части, каждая их которых отображает текст
    	int px = (int) Math.ceil(DataSettings.getBrandZoneHeight() / (2 * logicalDensity));
    	
    	TextView tv1=(TextView)act.findViewById(R.id.moscow_text);
    	tv1.setTypeface(typeFace);
    	tv1.setTextSize(px);
    	    	
    	TextView tv2=(TextView)act.findViewById(R.id.now_text);
    	tv2.setTypeface(typeFace);
    	// The "now" label is drawn at half the size of the other two labels.
    	tv2.setTextSize(px / 2);

    	TextView tv3 = (TextView)act.findViewById(R.id.degree_text);
    	tv3.setTypeface(typeFace);
    	tv3.setTextSize(px);
    	
    	// measure(0, 0) passes unspecified specs, so each measured width is the text's natural
    	// width at its current size.
    	tv1.measure(0, 0);
    	tv2.measure(0, 0);
    	tv3.measure(0, 0);
    	
    	tv1.getMeasuredHeight();
    	
    	Log.d("INFO MEASURE", "Measure: " + DataSettings.getBrandZoneHeight() + " " + tv1.getMeasuredWidth() + " " + tv1.getMeasuredHeight());
    	Log.d("INFO MEASURE", "Measure: " + tv2.getMeasuredWidth() + " " + tv2.getMeasuredHeight());
    	Log.d("INFO MEASURE", "Measure: " + tv3.getMeasuredWidth() + " " + tv3.getMeasuredHeight());
    	Log.d("INFO MEASURE", "All: " + (DataSettings.getBrandZoneWidth() - DataSettings.getBrandZoneHeight() * 4 / 6) + " " + (tv1.getMeasuredWidth() + tv2.getMeasuredWidth() + tv3.getMeasuredWidth()));

    	// Working size for the shrink loop; px itself stays unchanged for the currency labels.
    	int px_moscow_now = px;
    	float dpiX = act.getResources().getDisplayMetrics().xdpi;
    	//Отступ на первой панеле в 10 точек
    	int px_padding = Math.round(10 * (dpiX / 160f));
    	
    	// Shrink the text until all three labels fit into the panel
    	while (tv1.getMeasuredWidth() + tv2.getMeasuredWidth() + tv3.getMeasuredWidth() > 
    	DataSettings.getBrandZoneWidth() - DataSettings.getBrandZoneHeight() * 5 / 6 - px_padding * 2)
    	{
    		
    		// The budget is zone width minus 5/6 of the zone height minus padding on both sides.
    		// For example, 720 - 120*5/6 - 2*20 = 580 px. Each pass shrinks the sizes by 2 and
    		// remeasures until the three widths fit.
    		px_moscow_now-=2;
    		
    		tv1.setTextSize(px_moscow_now);
    		tv2.setTextSize(px_moscow_now/2);
    		tv3.setTextSize(px_moscow_now);

        	tv1.measure(0, 0);
        	tv2.measure(0, 0);
        	tv3.measure(0, 0);    
    		
    	}

    	TextView tv4 = (TextView)act.findViewById(R.id.dollar_text);
    	tv4.setTypeface(typeFace);
    	// Integer math makes this half of the original px, e.g. 50 * 3 / 6 = 25, unaffected by the
    	// shrink loop.
    	tv4.setTextSize(px * 3 / 6);

    	TextView tv5 = (TextView)act.findViewById(R.id.euro_text);
    	tv5.setTypeface(typeFace);
    	tv5.setTextSize(px * 3 / 6);

    	// Fills the freshly sized views with whatever the static fields hold at this moment.
    	setWeatherPanelData();
    }

    /**
     * Shares the class lock with initWeatherPanel. The temperature text is only overwritten when
     * non-empty. Each currency label is always rewritten, as the prefix alone or as prefix, rate
     * and rouble suffix.
     */
    public static synchronized void setWeatherPanelData() {
    	Activity act = current_weather_panel_act.get();
    	if (act != null) {
    		Log.d("WEATHER SYNCH", "WEATHER WAS SYNCHED");
    		if (temperature.length() > 0) {
    			Log.d("WEATHER SYNCH", "WEATHER SYNCHED: " + temperature);
    			TextView degreeTextView = (TextView)act.findViewById(R.id.degree_text);
    			degreeTextView.setText(temperature);
    		}

    		if (usd.length() > 0) {TextView dollarTextView = (TextView)act.findViewById(R.id.dollar_text);
    			dollarTextView.setText(act.getString(R.string.dollarto) + usd + act.getString(R.string.rouble));
    		}
    		else {
    			TextView dollarTextView = (TextView)act.findViewById(R.id.dollar_text);
    			dollarTextView.setText(act.getString(R.string.dollarto));
    		}

    		if (eur.length() > 0) {
    			TextView euroTextView = (TextView)act.findViewById(R.id.euro_text);
    			euroTextView.setText(act.getString(R.string.euroto) + eur + act.getString(R.string.rouble));
    		}
    		else {
    			TextView euroTextView = (TextView)act.findViewById(R.id.euro_text);
    			euroTextView.setText(act.getString(R.string.euroto));
    		}
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	
    	super.onCreate(savedInstanceState);
    	try {
			JSONObject props =new JSONObject();
			props.put("screen", "InfoPage");
		} catch (JSONException e1) {
		}
    	
    	
    	
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		this.setContentView(R.layout.activity_info);
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.wvMain);
		// Only root rows (parent 0) in sort order; the loop below reads the columns by index, so
		// the SELECT order matters.
		SQLiteCursor c = MainActivityTemplate.myDbHelper.select("SELECT count, link, name, cat_id FROM info_categories WHERE parent = 0 ORDER BY sort");
		
		// moveToFirst returns false for an empty result, which hides the divider and skips the
		// loop.
		boolean moved = c.moveToFirst();
		
		//If the list is empty, the do not show the delimoter under shapka
		if(!moved)
		{
			View divider = findViewById(R.id.top_divider);
			divider.setVisibility(View.GONE);
		}
		
		while(moved)
		{
			View add_v = layoutInflater.inflate(R.layout.list_item_info, null, false);
			// Final copies are captured by this row's listener, so each row keeps its own values
			// after the cursor moves on or closes.
			final int count = c.getInt(0);
			final String link = c.getString(1);
			final String name = c.getString(2);
			final long cat_id = c.getLong(3);
			View cl = add_v.findViewById(R.id.empty_about_line_click);
			cl.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d("count: ", "" + count + " " + link);
					// A row with no children and a non-empty link opens the link page; any other
					// row opens the sub-category list with its cat_id as parent.
					if(count == 0 && !link.isEmpty())
					{
						Intent intent = new Intent(InfoActivity.this, InfoAbout.class);
						intent.putExtra("href", link);
						startActivity(intent);
					}
					else
					{

						Intent intent = new Intent(InfoActivity.this, InfoInnerActivity.class);
						intent.putExtra("parent", cat_id);
						intent.putExtra("navtitle", name);
						startActivity(intent);
					}
				}
			});
			TextView tv = (TextView)add_v.findViewById(R.id.category_name);
			tv.setText(name);
			ll.addView(add_v);
			
			moved = c.moveToNext();
					
		}
		c.close();
		
    	// Must follow setContentView, because the panel's views are looked up in this activity.
    	InfoActivity.initWeatherPanel(this);
    		
    	//Задаем действие по клику
		findViewById(R.id.about_forum_expo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//Load the info webpage
				Intent intent = new Intent(InfoActivity.this, InfoAbout.class);
				intent.putExtra("href", "about.html");
				startActivity(intent);
			}
		});
		
		ImageView ad = (ImageView)findViewById(R.id.advertise_img);
		
		//Назначаем текст и обработчик для рекламного пространства
		AdsSpinner.setAdView(ad, this);
		AdsSpinner.updateAdView();
		
		ad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AdsSpinner.activateAd();
			}
		});
		
		// Starts one fetch per creation; its result reaches whichever activity last initialised
		// the panel.
		new GetGeoInfoTask().execute();
    }
    
    /**
     * On regaining focus the panel is refreshed from the shared static values, which a fetch may
     * have changed meanwhile, and the shared ad view is rebound to this screen.
     */
    public void onWindowFocusChanged (boolean hasFocus) {
	
    	if (hasFocus)
    	{
    		InfoActivity.setWeatherPanelData();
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
	 * The HTTP client is created on the UI thread in onPreExecute, used in doInBackground and shut
	 * down in onPostExecute.
	 */
	private class GetGeoInfoTask extends AsyncTask<String, Integer, Integer> {
		
		DefaultHttpClient httpclient;
		/**
		 * Keeps at most two decimals and drops trailing zeros, e.g. 92.456 gives "92.46" and 92.5
		 * gives "92.5".
		 */
		DecimalFormat df = new DecimalFormat("#.##");

		protected void onPreExecute() {

			httpclient = new DefaultHttpClient();
			
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			// Runs on the UI thread, so the views can be written here.
			InfoActivity.setWeatherPanelData();
			httpclient.getConnectionManager().shutdown();
			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				Log.d("WEATHER SYNCH", "TRY WEATHER SYNCHED");
				
				String query_weather = DataSettings.getHost() + "geo/weather?co=RU&ci=0";
				
				JSONObject obj = (JSONObject)JSONGetter.getJSON(httpclient, query_weather, HttpReqType.GET, null);

				// A missing or null field leaves the previous value in place.
				if (!obj.isNull("temperature")) {
					InfoActivity.setTemperature(obj.getString("temperature"));
				}
			
				// The cur_conv parameter is repeated so that both rates come back in one response.
				String query_currencies = DataSettings.getHost() + "geo/currency?co=RU&cur_conv=USD&" + "cur_conv=EUR";
			
				JSONObject objCur = (JSONObject)JSONGetter.getJSON(httpclient, query_currencies, HttpReqType.GET, null);
			
				if (!objCur.isNull("USD")) {
					InfoActivity.setUsd(df.format(objCur.getDouble("USD")));
				}

				if (!objCur.isNull("EUR")) {
					InfoActivity.setEur(df.format(objCur.getDouble("EUR")));
				}
			} catch (Exception e) {
				// Any failure is only logged; values already set before it stay, and the rest keep
				// their old contents.
				e.printStackTrace();
			}

			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		
		}
	}

    /**
     * Only button_back is handled, and it closes this screen.
     */
    public void onButtonClick(View view) {
    	switch(view.getId()) {
          case R.id.button_back:
        	  finish();
          break;
    	}
    }    
}
