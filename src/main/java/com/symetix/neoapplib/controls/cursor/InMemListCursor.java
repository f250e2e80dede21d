/*
 * Cursor over a list of InMemRaw rows with a fixed set of column names. Each successful move
 * caches the row at the new position, and the getters read from that cached row. The setters write
 * straight into the list by row index, whatever the current position is.
 */
package com.symetix.neoapplib.controls.cursor;

import java.util.List;

public class InMemListCursor implements IListCursor {
	private List<InMemRaw> listcursor=null;
	private String[] columnNames;
	/**
	 * Cached list size; only the constructor and appendList refresh it.
	 */
	private int cnt = 0;
	private int colSize = 0;
	/**
	 * Starts at -1 so that the first moveToNext lands on row 0, the same as moveToFirst.
	 */
	private int cursor = -1;
	private InMemRaw currentRaw = null;
	
	public InMemListCursor(String[] columnNames, List<InMemRaw> listcursor)
	{
		this.listcursor = listcursor;
		this.columnNames = columnNames;
		cnt = listcursor.size();
		colSize = columnNames.length;
	}
	
	public List<InMemRaw> getInMemList()
	{
		return listcursor;
	}
	
	public void close()
	{
		listcursor = null;
	}
	
	public int getColumnIndex(String columnName)
	{
		// Linear scan in which a null name matches a null column name; -1 means no match.
		for (int i = 0; i < colSize; ++i)
			if (columnName == null ? columnNames[i] == null : columnName.equals(columnNames[i]))
				return i;
		return -1;
	}
	
	public int getCount()
	{
		return cnt;
	}
	
	public boolean moveToFirst()
	{
		if (cnt > 0)
		{
			cursor = 0;
			currentRaw = listcursor.get(cursor);
			return true;
		}
		return false;
	}
	
	public boolean moveToNext()
	{
		// Example: with cnt 3, a cursor at 2 fails this test, and the position and cached row stay
		// unchanged.
		if (cursor < cnt-1)
		{
			++cursor;
			currentRaw = listcursor.get(cursor);
			return true;
		}
		return false;
	}
	
	public boolean moveToPosition(int pos)
	{
		if (pos > -1 && pos < cnt)
		{
			cursor = pos;
			currentRaw = listcursor.get(cursor);
			return true;
		}
		return false;
	}
	
	public String getString(int colnum)
	{
		return currentRaw.getString(colnum);
	}
	
	public int getInt(int colnum)
	{
		return currentRaw.getInt(colnum);
	}
	
	public long getLong(int colnum)
	{
		return currentRaw.getLong(colnum);
	}
	
	public int getColumnCount()
	{
		return colSize;
	}
	
	/**
	 * Adds the rows to the held list in place and recounts, so the current position and cached row
	 * are kept.
	 */
	public void appendList(List<InMemRaw> listcursor)
	{
		this.listcursor.addAll(listcursor);
		cnt = this.listcursor.size();
	}
	
	public InMemRaw getRaw()
	{
		return currentRaw;
	}
	
	public int getPosition()
	{
		return cursor;
	}
	
	public void setString(int raw, int colnum, String str)
	{
		listcursor.get(raw).setString(colnum, str);
		// Rows are mutated in place, so this refresh re-reads the same row object.
		if (cursor == raw)
			currentRaw = listcursor.get(cursor);
	}
	
	public void setInt(int raw, int colnum, int val)
	{
		listcursor.get(raw).setInt(colnum, val);
		if (cursor == raw)
			currentRaw = listcursor.get(cursor);
	}
}
