/*
 * Builds, from the filter values, a paged query paired with the request type to run it as, plus a
 * separate query for the total row count.
 */
package com.symetix.neoapplib.controls.filter;

import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

public interface IUniFilterQueryGenerator {
	
	public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type, int start, int limit) throws URISyntaxException;
	
	public String getTotalQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type);
}
