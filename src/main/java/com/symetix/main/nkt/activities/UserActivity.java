/*
 * Shows one barcode holder's details and comments, and reloads them from barcodeDbHelper when the
 * screen resumes and when Profile reports a synch. Only the barcode string from the "barcode"
 * extra is kept. Later reloads look the record up again by that string and Profile's active scan
 * zone. The activity is registered as a SynchListener only while its window has focus, so refresh
 * calls reach it only then. Tapping a comment opens UserCommentActivity with that comment and the
 * barcode.
 */
package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.activities.adapters.UserCommentsListAdapter;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.barcode.BarcodeDataInfo;
import com.symetix.neoapplib.barcode.Comment;
import com.symetix.neoapplib.profile.Profile;
import com.symetix.neoapplib.profile.SynchListener;
import com.symetix.nkt.R;

public class UserActivity extends Activity implements SynchListener{
	private String mBarcodeString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		// The refresh image restarts Profile's synch; any new data arrives later through
		// refresh().
		findViewById(R.id.image_refresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Profile.restartSynch(null);				
			}
		});
		
		// getExtras() and the cast assume the caller put a Barcode under "barcode"; without it
		// this throws.
		Barcode barcode = (Barcode)getIntent().getExtras().getSerializable("barcode");
		mBarcodeString = barcode.getBarcode();
		
		updateBarcodeData(barcode);

		final ImageView iv = (ImageView)findViewById(R.id.advertise_img);
		AdsSpinner.setAdView(iv, this);
		AdsSpinner.updateAdView();
		iv.setOnClickListener(
    		new View.OnClickListener() {
    			public void onClick(View arg0) {
    				AdsSpinner.activateAd();
    			}
    		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Registering on focus gain and removing on focus loss limits synch callbacks to when this
		// window is in front.
		if(hasFocus){
			Profile.addSynchListener(this);
			
			final ImageView iv = (ImageView)findViewById(R.id.advertise_img);
			AdsSpinner.setAdView(iv, this);
			AdsSpinner.updateAdView();
			iv.setOnClickListener(
	    		new View.OnClickListener() {
	    			public void onClick(View arg0) {
	    				AdsSpinner.activateAd();
	    			}
	    		});
		}else{
			Profile.removeSynchListener(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so on start the form is filled twice: once from
		// the extra and once from the database.
		Barcode barcode = MainActivityTemplate.barcodeDbHelper.getByBarcode(mBarcodeString, Profile.getActiveScanZone());
		updateBarcodeData(barcode);
	}

	@Override
	public void refresh() {
		Log.d("MY", "Called refresh user info");
		
		// The reload and the view changes are posted to the UI thread, since the thread that calls
		// this synch callback isn't assumed.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateBarcodeData(MainActivityTemplate.barcodeDbHelper.getByBarcode(mBarcodeString, Profile.getActiveScanZone()));				
			}
		});		
	}
	
	
	private void updateBarcodeData(final Barcode barcode){
		Log.d("MY", "Called in ui thread");
	
		// A value of 0 shows only the raw barcode text as the name; any other value fills every
		// field from getDataInfo().
		if(barcode.getSynched()==0){
			fillFormWithUnsynchedData(barcode);
		}else{
			fillFormWithSynchedData(barcode);
		}
		
		final UserCommentsListAdapter adapter = new UserCommentsListAdapter(this, barcode.getComments());
		
		final LinearLayout commentsList = (LinearLayout)findViewById(R.id.llCommentsList);
		// This method runs on create, on resume and on each refresh, so the old rows are removed
		// first to avoid showing them twice.
		commentsList.removeAllViews();
		
		// Builds each adapter row directly into the LinearLayout rather than a list view, with an
		// empty spacer after each row that has 10 pixels of bottom padding.
		for(int i=0;i<adapter.getCount();i++){
			LinearLayout ll =(LinearLayout)adapter.getView(i, null, null); 
				
    		commentsList.addView(ll);
    		LinearLayout spacer = new LinearLayout(this); 
    		spacer.setPadding(0, 0, 0, 10);
    		commentsList.addView(spacer);
			
			ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {			
					// Reads the row index that the adapter's getView must have stored as the tag
					// under R.id.llComments; if that tag is missing, the unboxing throws.
					int position = (Integer)v.getTag(R.id.llComments);
					Comment comment = adapter.getItem(position);
					
					Intent intent = new Intent(UserActivity.this, UserCommentActivity.class);
					intent.putExtra("comment", comment);
					intent.putExtra("barcode", barcode);
					startActivity(intent);
				}
			});
		}
    	
		findViewById(R.id.user_info).invalidate();
	}

	
	private void fillFormWithSynchedData(Barcode barcode){
		BarcodeDataInfo info = barcode.getDataInfo();
		
		TextView textUserName = (TextView)findViewById(R.id.text_user_name);
		textUserName.setText(info.getFullName().toUpperCase());
		
		TextView textCompany = (TextView)findViewById(R.id.text_company_value);
		textCompany.setText(info.getCompany());
		
		TextView textPosition = (TextView)findViewById(R.id.text_position_value);
		textPosition.setText(info.getPosition());
		
		TextView textPhone = (TextView)findViewById(R.id.text_phone_value);
		textPhone.setText(info.getPhone());
		
		TextView textEmail = (TextView)findViewById(R.id.text_email_value);
		textEmail.setText(info.getEmail());
		
		TextView textAddress = (TextView)findViewById(R.id.text_address_value);
		textAddress.setText(info.getAddress());
	}
	
	private void fillFormWithUnsynchedData(Barcode barcode){		
		TextView textUserName = (TextView)findViewById(R.id.text_user_name);
		textUserName.setText(barcode.getBarcode());
	}
	
}
