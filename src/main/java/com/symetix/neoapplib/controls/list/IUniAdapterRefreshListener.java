/*
 * Called with the new cursor at the end of each ListUniAdapter refresh.
 */
package com.symetix.neoapplib.controls.list;

import com.symetix.neoapplib.controls.cursor.IListCursor;

public interface IUniAdapterRefreshListener {
	void refreshed(IListCursor cursor);
}
