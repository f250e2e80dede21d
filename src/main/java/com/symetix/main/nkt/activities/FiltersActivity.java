/*
 * Hosts the schedule filter controls. It asks the static ScheduleActivity.schedule_filter to build
 * its views into the filters layout, then returns RESULT_OK when the user confirms. The result
 * intent carries no extras, so the caller learns only whether OK was pressed. The ad image is
 * bound on creation and rebound whenever the window regains focus.
 */
package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.symetix.main.AdsSpinner;
import com.symetix.nkt.R;

public class FiltersActivity extends Activity implements OnClickListener {

	private Button backButtron, okButtron;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filters);
		
		initView();
		
		LinearLayout filterLayout = (LinearLayout)findViewById(R.id.filters);
		// The filter object is static and shared with ScheduleActivity; it must be non-null before
		// this screen opens, or generate throws.
		ScheduleActivity.schedule_filter.generate(filterLayout, this);
		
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

	private void initView() {
		backButtron = (Button)findViewById(R.id.button_back);
		okButtron = (Button)findViewById(R.id.button_ok);
		backButtron.setOnClickListener(this);
		okButtron.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Back finishes without setResult, so the caller receives RESULT_CANCELED.
		if (v.getId() == R.id.button_back) { 
			finish();
		} else if (v.getId() == R.id.button_ok){
			Intent intentResult = new Intent();
			setResult(RESULT_OK, intentResult ); 
			finish();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The ad is rebound on each focus gain, as in onCreate, so it refreshes when the user
		// returns to this screen.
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
}
