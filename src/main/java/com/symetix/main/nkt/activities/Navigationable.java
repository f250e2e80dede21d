/*
 * Lets a tab's activity supply the bar MainTabActivity shows above the tabs.
 */
package com.symetix.main.nkt.activities;

import android.view.View;

public interface Navigationable {

	public View getNavigationBar();

}
