/*
 * Contract for turning a JSON response into a total row count and an in-memory cursor over its
 * rows.
 */
package com.symetix.neoapplib.controls.cursor;

import org.json.JSONException;
import org.json.JSONObject;

public interface IJSONListCursorGenerator {
	
	public int getTotal(JSONObject json) throws JSONException;
	public InMemListCursor getCursor(JSONObject json, InMemRaw last_raw) throws JSONException;
}
