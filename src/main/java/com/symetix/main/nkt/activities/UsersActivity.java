/*
 * Shows the barcodes stored for the active scan zone in two sections, synched and unsynched, with
 * their combined count in the header, and lets the user scan a new barcode, confirm it, store it
 * and open its detail screen. localRefresh rebuilds both sections on resume and whenever refresh
 * is called, and refresh posts the rebuild to the UI thread. The activity is registered with
 * Profile as a synch listener only while its window has focus. Scan results come back through
 * onActivityResult, and the rows are built by BarcodeListAdapter and wired to open UserActivity.
 */
package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlasersdk.BarcodeResult;
import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.nkt.activities.adapters.BarcodeListAdapter;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.profile.Profile;
import com.symetix.neoapplib.profile.SynchListener;
import com.symetix.nkt.R;

import java.util.ArrayList;
import java.util.Date;

public class UsersActivity extends Activity implements SynchListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_users);

		findViewById(R.id.image_scanner).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// onActivityResult checks only resultCode, not this request code.
				startActivityForResult(new Intent(UsersActivity.this, BarCodeScannerActivity.class), 1);
			}
		});

		findViewById(R.id.image_refresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Starts a new synchronisation; any resulting list update reaches this screen
				// through refresh while it is registered as a listener.
				Profile.restartSynch(null);
			}
		});

		ImageView adView = ((ImageView) findViewById(R.id.advertise_img));
		AdsSpinner.setAdView(adView, this);

		AdsSpinner.updateAdView();
		adView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				AdsSpinner.activateAd();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Registration lasts only while the window has focus, and losing focus removes it, so
			// refresh calls are not received while another window is in front.
			Profile.addSynchListener(this);

			ImageView adView = ((ImageView) findViewById(R.id.advertise_img));
			// The ad view is bound again on every focus gain, not only in onCreate, so it points
			// back at this activity after another screen has used AdsSpinner.
			AdsSpinner.setAdView(adView, UsersActivity.this);

			AdsSpinner.updateAdView();
			adView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					AdsSpinner.activateAd();
				}
			});
		} else {
			Profile.removeSynchListener(this);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Rebuilding on resume shows barcodes that were added or changed while another activity
		// was in front.
		localRefresh();
	}

	private void localRefresh() {

		Log.d("MY", "Called refresh user list");

		LinearLayout synchedUsersListView = (LinearLayout) findViewById(R.id.synched_users_list);
		synchedUsersListView.removeAllViews();
		LinearLayout nonSynchedUsersListView = (LinearLayout) findViewById(R.id.non_synched_users_list);
		nonSynchedUsersListView.removeAllViews();

		// Both queries use the active scan zone, so a zone switch shows only that zone's barcodes.
		final ArrayList<Barcode> allSynched = MainActivityTemplate.barcodeDbHelper.getAllSynched(Profile.getActiveScanZone());
		final ArrayList<Barcode> allUnsynched = MainActivityTemplate.barcodeDbHelper.getAllUnsynched(Profile.getActiveScanZone());
		BarcodeListAdapter adapter;
		LinearLayout usersListLayout = (LinearLayout) findViewById(R.id.llSyncUsers);
		// A section with no barcodes is hidden entirely, header included, instead of being shown
		// empty.
		if (allSynched.size() > 0) {

			adapter = new BarcodeListAdapter(this, allSynched);
			fillList(synchedUsersListView, adapter);
			usersListLayout.setVisibility(View.VISIBLE);
		} else {
			usersListLayout.setVisibility(View.GONE);
		}
		// The same variable is reused for the unsynched section's container.
		usersListLayout = (LinearLayout) findViewById(R.id.llUnSyncUsers);
		
		if (allUnsynched.size() > 0) {

			adapter = new BarcodeListAdapter(this, allUnsynched);
			fillList(nonSynchedUsersListView, adapter);
			usersListLayout.setVisibility(View.VISIBLE);
		} else {
			usersListLayout.setVisibility(View.GONE);
		}

		TextView usersCountTextView = (TextView) findViewById(R.id.text_header_users_count);
		// The header counts both lists, e.g. 3 synched and 2 unsynched barcodes show "5".
		usersCountTextView.setText(Integer.toString(allSynched.size()
				+ allUnsynched.size()));
	}

	@Override
	public void refresh() {
		// Views may only be touched on the UI thread, so the rebuild is posted there and refresh
		// can be called from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				localRefresh();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// RedLaser returns RESULT_OK when barcode is recognized
		if (resultCode == RESULT_OK) {
			final ArrayList<BarcodeResult> barcodes = data.getParcelableArrayListExtra("com.ebay.redlasersdk.results");
			if (barcodes != null && barcodes.size() > 0) {
				// Only the first recognised barcode is offered for confirmation; any others are
				// ignored.
				final BarcodeResult scanned = barcodes.get(0);
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setMessage(scanned.getBarcodeType() + "\n" + scanned.barcodeString).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// nothing				
							}
						}).setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// If the barcode already exists in the active zone, confirming
								// does nothing: no duplicate is stored and no screen opens.
								if (MainActivityTemplate.barcodeDbHelper.getByBarcode(scanned.barcodeString, Profile.getActiveScanZone()) == null) {
									// The timestamp is the current time in milliseconds since the
									// epoch.
									final Barcode barcode = new Barcode(Profile.getActiveScanZone(), new Date().getTime(), scanned.barcodeString);
									MainActivityTemplate.barcodeDbHelper.add(barcode);
									Profile.restartSynch(null);

									Intent intent = new Intent(UsersActivity.this, UserActivity.class);
									intent.putExtra("barcode", barcode);
									startActivity(intent);
								}
							}
						});

				final AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		}
	}

	private void fillList(final LinearLayout layout, final BarcodeListAdapter adapter) {
		layout.removeAllViews();

		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing a null convertView makes the adapter inflate a new row for each position,
			// since nothing is recycled in a plain LinearLayout.
			final LinearLayout barcodeView = (LinearLayout) adapter.getView(i, null, null);
			layout.addView(barcodeView);
			barcodeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The position was stored by BarcodeListAdapter.getView under the
					// R.id.text_barcode key and indexes this same adapter's list.
					final int position = (Integer) v.getTag(R.id.text_barcode);
					Barcode barcode = adapter.getItem(position);
					Intent intent = new Intent(UsersActivity.this, UserActivity.class);
					intent.putExtra("barcode", barcode);
					startActivity(intent);
				}
			});
		}

		
	}
}
