/*
 * Home screen: a splash view with a language choice, then a grid of buttons that open the app's
 * sections. The base template drives setup through the overridden hooks. initContentView sets the
 * layout, and languageSelect reveals the language box after a delay. preInitLoc labels the buttons
 * and shows a blocking progress dialog, which postInitLoc later dismisses before swapping in the
 * main layout and starting the ads. Pushes that arrive while the activity is visible reach
 * handlePushNotification. A finished map download reaches post_download_pack, which offers a
 * restart.
 */
package com.symetix.main.nkt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.activities.CabinetActivity;
import com.symetix.main.nkt.activities.CatalogActivity;
import com.symetix.main.nkt.activities.InfoAbout;
import com.symetix.main.nkt.activities.InfoActivity;
import com.symetix.main.nkt.activities.MainTabActivity;
import com.symetix.main.nkt.activities.MapActivity;
import com.symetix.main.nkt.activities.NewsActivity;
import com.symetix.main.nkt.activities.ScheduleActivity;
import com.symetix.main.nkt.activities.SearchActivity;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.nkt.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MainActivityTemplate {

	/**
	 * The amount of time to spend on the splash screen
	 */
	private static final long SPLASH_SCREEN_DURATION = 2000;

	/**
	 * Created in preInitLoc and dismissed in postInitLoc, so preInitLoc must run first or the
	 * dismiss has nothing to act on.
	 */
	private ProgressDialog initDialog;

	public static final String TAG = MainActivity.class.getSimpleName();

	Context context = this;

	/**
	 * Dispatches on the clicked view's id. Most branches pick an intent that is started at the
	 * end. The ad image and the language buttons act directly and leave intent null, so no
	 * activity starts for them.
	 */
	public void onButtonClick(View v) {
		Intent intent = null;
		Log.d("BUTTON CLICK", "CLICKED");

		switch (v.getId()) {

		case R.id.advertise_img: {
			Log.d("MY", "ACTIVATE AD");
			AdsSpinner.activateAd();
		}
			break;

		case R.id.button_program:
			// Program, catalog and cabinet all open MainTabActivity; the "tab_tag" extra, set to
			// the target activity's TAG, selects the tab.
			intent = new Intent(this, MainTabActivity.class);
			intent.putExtra("tab_tag", ScheduleActivity.TAG);
			try {
				JSONObject evt = new JSONObject();
				evt.put("page", "ProgramPage");
			} catch (JSONException e) {
			}
			break;
		case R.id.button_catalog:
			intent = new Intent(this, MainTabActivity.class);
			intent.putExtra("tab_tag", CatalogActivity.TAG);
			try {
				JSONObject evt = new JSONObject();
				evt.put("page", "CatalogPage");
			} catch (JSONException e) {
			}
			break;
		case R.id.button_map:
			intent = new Intent(this, MapActivity.class);
			try {
				JSONObject evt = new JSONObject();
				evt.put("page", "PlanPage");
			} catch (JSONException e) {
			}
			break;
		case R.id.button_news:
			intent = new Intent(this, NewsActivity.class);
			try {
				JSONObject evt = new JSONObject();
				evt.put("page", "NewsPage");
			} catch (JSONException e) {
			}
			break;
		case R.id.button_cabinet:
			intent = new Intent(this, MainTabActivity.class);
			intent.putExtra("tab_tag", CabinetActivity.TAG);
			try {
				JSONObject evt = new JSONObject();
				evt.put("page", "CabinetPage");
			} catch (JSONException e) {
			}
			break;
		case R.id.button_info:
			intent = new Intent(this, InfoActivity.class);
			try {
				JSONObject evt = new JSONObject();
				evt.put("page", "InfoPage");
			} catch (JSONException e) {
			}
			break;
		case R.id.button_search:
			intent = new Intent(this, SearchActivity.class);
			try {
				JSONObject evt = new JSONObject();
				evt.put("page", "SearchPage");
			} catch (JSONException e) {
			}
			break;
		case R.id.button_about:
			intent = new Intent(this, InfoAbout.class);
			intent.putExtra("href", "about.html");
			break;
		case R.id.button_russian:
			// Switches the locale, then starts location initialization again with the template's
			// LOCATION_ID and INNERMAPTIMESTAMP.
			setupLocale(new Locale("ru"));
			doInitLocAtAsyncTask(LOCATION_ID, INNERMAPTIMESTAMP);
			break;
		case R.id.button_english:
			setupLocale(new Locale("en"));
			doInitLocAtAsyncTask(LOCATION_ID, INNERMAPTIMESTAMP);
			break;
		}

		if (intent != null)
			startActivity(intent);
	}

	@Override
	protected void onResume() {
		// Registers this instance as the shared currentMainActivity on every resume, before the
		// base class's onResume runs.
		currentMainActivity = this;
		super.onResume();

		Log.d("EARLY", "RESUME???");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so a later getIntent() returns the push intent delivered
		// here through SINGLE_TOP rather than the original launch intent.
		setIntent(intent);
	}

	@Override
	public void post_download_pack(final String location_id) {
		Log.d("MY", "new map downloaded");

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// restart the app with the new map
					Intent i = getBaseContext().getPackageManager()
							.getLaunchIntentForPackage(
									getBaseContext().getPackageName());
					// Relaunches the package's launch activity on top of a cleared stack, then
					// initializes the downloaded location with the current map timestamp.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					doInitLocAtAsyncTask(location_id, INNERMAPTIMESTAMP);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// "not now" button
					break;
				}
			}
		};

		// The dialog cannot be cancelled, so the user must pick "open" or "not now".
		AlertDialog.Builder builder = new AlertDialog.Builder(getCtx());
		builder.setMessage(
				getResources().getText(R.string.mapdled)).setCancelable(
				false).setPositiveButton(
				getResources().getText(R.string.open),
				dialogClickListener).setNegativeButton(
				getResources().getText(R.string.notnow),
				dialogClickListener).show();

		Log.d("ASYNC", "DownloadMapTask onpostxec");
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.activity_main);

	}

	@Override
	public void onBackPressed() {
		// While the splash is showing and the language box is visible, back closes this activity.
		// In every other case the default back handling applies.
		View splashLayout = findViewById(R.id.splash_layout);
		if (splashLayout.getVisibility() == View.VISIBLE) {

			View chooseLanguageBox = findViewById(R.id.select_language);
			// if no language selected then exit
			if (chooseLanguageBox.getVisibility() == View.VISIBLE) {
				finish();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void languageSelect() {
		// The language box appears only after SPLASH_SCREEN_DURATION (2000 ms). The Handler posts
		// the runnable to the calling thread's looper.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				MainActivity.this
						.findViewById(R.id.select_language)
						.setVisibility(View.VISIBLE);

			}
		}, SPLASH_SCREEN_DURATION);

	}
	private RelativeLayout rlUsers;
	private RelativeLayout rlLogin;
	private RelativeLayout rlLogout;
	@Override
	protected void preInitLoc(Context ctx) {
		Log.d("MY", "NEW MAIN SCREEN");
	
		((TextView) findViewById(R.id.text_program))
				.setText(R.string.mainactivity_program);
		((TextView) findViewById(R.id.text_catalog))
				.setText(R.string.mainactivity_catalog);
		((TextView) findViewById(R.id.text_map))
				.setText(R.string.mainactivity_map);
		((TextView) findViewById(R.id.text_news))
				.setText(R.string.mainactivity_news);
		((TextView) findViewById(R.id.text_cabinet))
				.setText(R.string.mainactivity_cabinet);
		((TextView) findViewById(R.id.text_info))
				.setText(R.string.mainactivity_info);
		((TextView) findViewById(R.id.text_search))
				.setText(R.string.mainactivity_search);

		// An indeterminate, non-cancelable dialog blocks the screen while resources unpack, until
		// postInitLoc dismisses it.
		initDialog = new ProgressDialog(ctx);

		initDialog.setMessage(getResources().getText(R.string.unpackres));
		initDialog.setIndeterminate(true);
		initDialog.setCancelable(false);
		initDialog.show();
		initDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dofinish();

			}
		});
	}

	@Override
	protected void postInitLoc(Context ctx) {
		
		// Closes the dialog opened in preInitLoc, then hides the splash and shows the main layout.
		initDialog.dismiss();

		final View splashLayout = findViewById(R.id.splash_layout);
		View mainLayout = findViewById(R.id.main_layout);
		splashLayout.setVisibility(View.GONE);

		mainLayout.setVisibility(View.VISIBLE);

		
		// AdsSpinner is initialized before setAdView and updateAdView are called on it below.
		AdsSpinner.init();

		final ImageView aboutButton = (ImageView) findViewById(R.id.button_about);
		
		// The about button is fully transparent but still occupies its layout space, which is
		// measured below.
		aboutButton.setAlpha(0);
		final ViewTreeObserver observer= aboutButton.getViewTreeObserver();
		// Width and height are 0 until layout runs. The listener waits for the first global layout
		// pass, stores the measured size as the brand zone in DataSettings, then removes itself so
		// it runs once.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout()
			{
				DataSettings.setBrandZoneWidth(aboutButton.getWidth());
				DataSettings.setBrandZoneHeight(aboutButton.getHeight());
				observer.removeGlobalOnLayoutListener(this);
				
			}
		});


		ImageView advertiseImage = (ImageView) findViewById(R.id.advertise_img);

		AdsSpinner.setAdView(advertiseImage, this);
		AdsSpinner.updateAdView();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
	}

	@Override
	protected boolean backgroundInitLoc() {
		return true;
	}

	@Override
	protected void handlePushNotification(String title, int msg_type, int msg_id) {
		
		// Shows a non-cancelable dialog with the generic push text as its message and the push
		// title as its only button. The button has a null listener, so tapping it just closes the
		// dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getText(R.string.pushmessage))
				.setCancelable(false)
				.setPositiveButton(title,
						null).show();

		try{
			JSONObject evt = new JSONObject();
			if( msg_type<1)
				evt.put("type", "News");

			else if( msg_type == 1)
				evt.put("type", "Event_Mentioned");
			else if( msg_type == 2)
				evt.put("type", "Company_Mentioned");
		}catch(JSONException e)
		{}
	
		
	}


}
