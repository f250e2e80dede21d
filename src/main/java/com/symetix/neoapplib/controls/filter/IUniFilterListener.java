/*
 * Callbacks from a UniFilter: one when its selection changes, and one after its values are filled.
 * The exceptions that callback declares let it run a query directly.
 */
package com.symetix.neoapplib.controls.filter;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public interface IUniFilterListener {
	void filterChanged(UniFilter filter);
	void filterApplied(UniFilter filter) throws ClientProtocolException, IOException, JSONException, URISyntaxException;
	 
}
