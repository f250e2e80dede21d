/*
 * Base for a filter UI that collects values and turns them into a query run against either a local
 * database or a REST endpoint. A subclass builds widgets in generate and fills values in fillVals,
 * and applyFilters then notifies the listener. Querying needs a query generator plus
 * defineQuerying, and REST also needs a JSON cursor generator. getCursor stores the total row
 * count as a side effect, which getTotal returns.
 */
package com.symetix.neoapplib.controls.filter;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.cursor.IJSONListCursorGenerator;
import com.symetix.neoapplib.controls.cursor.IListCursor;
import com.symetix.neoapplib.controls.cursor.InMemRaw;
import com.symetix.neoapplib.controls.cursor.SQLiteListCursor;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataBaseSupporter;
import com.symetix.neoapplib.db.ISqlSelectMode;
import com.symetix.neoapplib.utils.HttpReqType;
import com.symetix.neoapplib.utils.JSONGetter;
import com.symetix.neoapplib.utils.Pair;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UniFilter {
	/**
	 * Normalized choices: for each filter name, every choice is paired with an integer, which is 0
	 * unless the input supplied Integer values.
	 */
	protected List<Pair<String, List<Pair<Object, Integer>>>> filters;
	protected List<Pair<String, List<Object>>> filter_vals;
	protected IJSONListCursorGenerator json_cursor;
	protected IUniFilterQueryGenerator query_gen;
	protected int total=0;
	/**
	 * Page size handed to the query generator; -1 until setLimit is called.
	 */
	protected int limit=-1;
	protected IUniFilterListener filterListener = null;
	
	protected DBRequestType defined_req_type = null;
	protected DataBaseSupporter defined_dbHelper = null;
	protected HttpClient defined_httpClient = null;
	
	public UniFilter() {
        initFilters(null);
    }
	
	public UniFilter(List<Pair<String, List<Object>>> filters) {
        initFilters(filters);
    }
	
	protected void initFilters(List<Pair<String, List<Object>>> filters)
	{
		if (filters != null)
		{
			// Scans choices across all filters. One non-Pair anywhere makes all choices raw
			// values, and one Pair with a non-Integer value zeroes every integer.
			boolean isPairInstance = true;
			boolean isIntPair = true;
			for (int i = 0, l = filters.size(); i < l; ++i)
			{
				Pair<String, List<Object>> outerPair = filters.get(i);
				List<Object> list = outerPair.value; 
				for (int j = 0, ll = outerPair.value.size(); j < ll; ++j)
				{
					Object obj = list.get(j);
					if (!(obj instanceof Pair<?, ?>))
					{
						isPairInstance = false;
						break;
					}
					else if (!(((Pair<?, ?>)obj).value instanceof Integer))
						isIntPair = false;
				}
				if (!isPairInstance)
					break;
			}
			// Example: ("size", ["S","M"]) becomes ("S",0),("M",0), while ("color",
			// [("red",1),("blue",2)]) keeps 1 and 2 unless another filter holds a Pair with a
			// non-Integer value.
			this.filters = new ArrayList<Pair<String, List<Pair<Object, Integer>>>>();
			for (int i = 0, l = filters.size(); i < l; ++i)
			{
				Pair<String, List<Object>> outerPair = filters.get(i);
				List<Object> list = outerPair.value; 
				List<Pair<Object, Integer>> li = new ArrayList<Pair<Object, Integer>>();
				for (int j = 0, ll = outerPair.value.size(); j < ll; ++j)
				{
					Object obj = list.get(j);
					
					if (!isPairInstance)
						li.add(new Pair<Object, Integer>(obj, 0));
					else
					{
						Pair<?, ?> inner_pair = (Pair<?, ?>)obj;
						if (isIntPair)
							li.add(new Pair<Object, Integer>(inner_pair.key, (Integer)inner_pair.value));
						else
							li.add(new Pair<Object, Integer>(inner_pair.key, 0));
					}
				}
				this.filters.add(new Pair<String, List<Pair<Object, Integer>>>(outerPair.key, li));
			}
		}
	}
	
	protected abstract boolean fillVals();
	
	public abstract void generate(LinearLayout layout, Context context);
	
	public void applyFilters() throws ClientProtocolException, IOException, JSONException, URISyntaxException
	{
		// Listeners hear nothing when the subclass reports it could not fill values.
		if (fillVals())
			filterApplied();
	}
	
	public Pair<String, DBRequestType> getQuery(DBRequestType req_type, int start) throws URISyntaxException
	{
		return (query_gen != null) ? query_gen.getQuery(filter_vals, req_type, start, limit) : null;
	}
	
	public String getTotalQuery(DBRequestType req_type)
	{
		return (query_gen != null) ? query_gen.getTotalQuery(filter_vals, req_type) : null;
	}
	
	public void defineQuerying(DBRequestType req_type, DataBaseSupporter dbHelper, HttpClient httpClient)
	{
		defined_req_type = req_type;
		defined_dbHelper = dbHelper;
		defined_httpClient = httpClient; 
	}
	
	public IListCursor queryWithCursor() throws ClientProtocolException, IOException, JSONException, URISyntaxException
	{
		return queryWithCursor(-1,  null);
	}
	
	public IListCursor queryWithCursor(int start,  InMemRaw lastraw) throws ClientProtocolException, IOException, JSONException, URISyntaxException
	{
		// Returns null unless the stored mode has its matching backend: a database helper for DB,
		// or an HTTP client for REST.
		return ((defined_req_type == DBRequestType.DB && defined_dbHelper != null) || (defined_req_type == DBRequestType.REST && defined_httpClient != null)) ? 
				getCursor(defined_req_type, defined_dbHelper, defined_httpClient, start, lastraw) : null;
	}
	
	public IListCursor getCursor(DBRequestType req_type, DataBaseSupporter dbHelper, HttpClient httpClient, int start, InMemRaw lastraw) throws ClientProtocolException, IOException, JSONException, URISyntaxException
	{
		// start goes to the query generator together with limit; queryWithCursor() with no
		// arguments passes -1.
		return getCursor(getQuery(req_type, start), getTotalQuery(req_type), dbHelper, httpClient, lastraw);
	}
	
	public IListCursor getCursor(Pair<String, DBRequestType> request, String total_req, DataBaseSupporter dbHelper, HttpClient httpClient, InMemRaw lastraw) throws ClientProtocolException, IOException, JSONException
	{
		IListCursor cursor = null;
		// The request type returned by the generator, not the caller's req_type, selects the
		// backend.
		switch (request.value)
		{
				case DB: {
					// The total is read from column 0 of the first row of the count query; without
					// a count query, total becomes -1.
					if (total_req != null)
					{
						IListCursor c = new SQLiteListCursor(dbHelper.select(total_req));
						c.moveToFirst();
						total = c.getInt(0);
						c.close();
					}
					else
						total = -1;
					cursor = new SQLiteListCursor(dbHelper.select(new DBSelect(request.key)));
				} 
				break;		
				case REST: {
							   // The response is cast to JSONObject, so the endpoint must return
							   // an object; lastraw is handed to the JSON generator unchanged.
							   JSONObject json = (JSONObject)JSONGetter.getJSON(httpClient, request.key, HttpReqType.GET, null);
							   total = json_cursor.getTotal(json);
							   cursor = json_cursor.getCursor(json, lastraw);
						   }
						break;
		}	
		return cursor;
	}
	
	public void setJSONCursorGenerator(IJSONListCursorGenerator json_cursor)
	{
		this.json_cursor = json_cursor;
	}	
	
	public void setQueryGenerator(IUniFilterQueryGenerator query_gen)
	{
		this.query_gen = query_gen;
	}	
	
	public void setFilterListener(IUniFilterListener filter_l)
	{
		// Setting, removal and both callbacks share this object's lock, so a callback runs while
		// the lock is held and a concurrent removal waits until the callback returns.
		synchronized (this) {
			filterListener = filter_l;
		}
	}
	
	public void removeFilterListener()
	{
		synchronized (this) {
			filterListener = null;
		}
	}
	
	protected void filterChanged()
	{
		synchronized (this) {
			if (filterListener != null)
				filterListener.filterChanged(this);
		}
	}
	
	protected void filterApplied() throws ClientProtocolException, IOException, JSONException, URISyntaxException
	{
		synchronized (this) {
			if (filterListener != null)
				filterListener.filterApplied(this);
		}
	}
	
	public int getTotal()
	{
		return total;
	}
	
	public void setLimit(int limit)
	{
		this.limit = limit;
	}
	
	/**
	 * Adapts a plain SQL string to the select interface that the database helper takes.
	 */
	private class DBSelect implements ISqlSelectMode
	{
		private String query;
		
		public DBSelect(String query)
		{
			this.query = query;
		}

		public String getSelectRequest() {
			return query;
		}
	}
}
