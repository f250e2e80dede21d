/*
 * Hosts three tabs (catalog, cabinet and schedule), each running its own activity, and shows above
 * them a navigation bar supplied by the current tab's activity. onCreate must call parseParams and
 * initViews before initTabHost, because initTabHost calls onTabChanged, which needs currentTAG and
 * fills navBarContainer.
 */
package com.symetix.main.nkt.activities;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.symetix.nkt.R;

public class MainTabActivity extends TabActivity implements
		TabHost.OnTabChangeListener {


	public final static String TAG = MainTabActivity.class.getSimpleName();

	public final static String TAB_TAG_KEY = "tab_tag";

	private LinearLayout navBarContainer;

	private String currentTAG;

	/**
	 * Reads the starting tab tag from the "tab_tag" extra. With no extras, the cabinet tab is
	 * used; with extras that lack that key, the tag is null.
	 */
	private void parseParams(){
		if (getIntent().getExtras() != null) {
			currentTAG = getIntent().getStringExtra(TAB_TAG_KEY);
		}else{
			currentTAG = CabinetActivity.TAG;
		}
	}
	private void initViews() {
		navBarContainer = (LinearLayout) findViewById(R.id.nav_bar);

	}

	private void initTabHost() {
		TabHost tabHost = getTabHost();

		TabHost.TabSpec tabSpe = tabHost.newTabSpec(CatalogActivity.TAG).setContent(
				new Intent(this, CatalogActivity.class));
		View tabHeader = getLayoutInflater().inflate(R.layout.tab_header, null);
		((TextView) tabHeader.findViewById(R.id.tab_header_button))
				.setText(R.string.static_tab_catalog);
		tabSpe.setIndicator(tabHeader);
		tabHost.addTab(tabSpe);

		tabSpe = tabHost.newTabSpec(CabinetActivity.TAG).setContent(
				new Intent(this, CabinetActivity.class));
		tabHeader = getLayoutInflater().inflate(R.layout.tab_header, null);
		((TextView) tabHeader.findViewById(R.id.tab_header_button))
				.setText(R.string.static_tab_cabinet);
		tabSpe.setIndicator(tabHeader);
		tabHost.addTab(tabSpe);

		tabSpe = tabHost.newTabSpec(ScheduleActivity.TAG).setContent(
				new Intent(this, ScheduleActivity.class));
		tabHeader = getLayoutInflater().inflate(R.layout.tab_header, null);
		((TextView) tabHeader.findViewById(R.id.tab_header_button))
				.setText(R.string.static_tab_program);
		tabSpe.setIndicator(tabHeader);
		tabHost.addTab(tabSpe);

		tabHost.setOnTabChangedListener(this);

		// Selecting the tab that is already current fires no change event, and the catalog tab
		// becomes current when it is added first, so onTabChanged is called directly.
		tabHost.setCurrentTabByTag(currentTAG);
		onTabChanged(currentTAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_tab);

		parseParams();

		initViews();
		initTabHost();
	}

	/**
	 * The tabId argument is only logged; the current tag is read from the TabHost instead. The
	 * container is emptied first so only the current tab's bar appears. It stays empty if the
	 * activity is not Navigationable or returns a null bar.
	 */
	@Override
	public void onTabChanged(String tabId) {
		Log.d(TAG, "onTabChanged tabId = " + tabId);
		String tabTag = getTabHost().getCurrentTabTag();
		Activity activity = getLocalActivityManager().getActivity(tabTag);

		navBarContainer.removeAllViews();
		if (activity instanceof Navigationable) {
			View navBar = ((Navigationable) activity).getNavigationBar();
			if (navBar != null) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				navBarContainer.addView(navBar, params);
			}
		}
	}
}
