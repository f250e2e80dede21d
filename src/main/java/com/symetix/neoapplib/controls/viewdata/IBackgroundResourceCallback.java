/*
 * Sets a list row's background view from its first, last, selected and index flags.
 */
package com.symetix.neoapplib.controls.viewdata;

import android.view.View;

public interface IBackgroundResourceCallback {
    void setBackground(View background, boolean isFirst, boolean isLast, boolean isSelected, boolean isIndex);
}
