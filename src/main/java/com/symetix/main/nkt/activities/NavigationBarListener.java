/*
 * Callbacks for a navigation bar's left and right buttons and its title.
 */
package com.symetix.main.nkt.activities;

public interface NavigationBarListener {

	void leftButtonClick();

	void rightButtonClick();

	 String getTitle();

}
