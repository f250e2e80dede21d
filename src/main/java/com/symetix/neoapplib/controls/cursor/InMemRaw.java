/*
 * One row of loosely typed cells. Getters return null or -1 for columns past the end, and setters
 * grow the array so that any column index can be written.
 */
package com.symetix.neoapplib.controls.cursor;

public class InMemRaw {
	private Object[] raw = new Object[0];

	public InMemRaw(Object[] raw)
	{
		this.raw = raw;
	}
	
	public String getString(int colnum)
	{
		// Casts without conversion, so the cell must hold the matching boxed type.
		return colnum >= raw.length ? null : (String)raw[colnum];
	}
	
	public int getInt(int colnum)
	{
		return colnum >= raw.length ? -1 : (Integer)raw[colnum];
	}
	
	public long getLong(int colnum)
	{
		return colnum >= raw.length ? -1 : (Long)raw[colnum];
	}
	
	public boolean checkColNum(int colnum)
	{
		// True only when the column exists and has been given a non-null value.
		return colnum < raw.length && raw[colnum] != null;
	}
	
	public void setString(int colnum, String str)
	{
		// Example: with 2 cells, setString(4, s) copies both into a new 5-slot array, leaves slots
		// 2 and 3 null, then stores s in slot 4.
		if (colnum+1 > raw.length)
		{
			Object[] new_raw = new Object[colnum+1];
			for (int i = 0, l = raw.length; i < l; ++i)
				new_raw[i] = raw[i];
			for (int i = raw.length; i < colnum+1; ++i)
				new_raw[i] = null;
			raw = new_raw;
		}
		raw[colnum] = str;
	}
	
	public void setInt(int colnum, int val)
	{
		if (colnum+1 > raw.length)
		{
			Object[] new_raw = new Object[colnum+1];
			for (int i = 0, l = raw.length; i < l; ++i)
				new_raw[i] = raw[i];
			for (int i = raw.length; i < colnum+1; ++i)
				new_raw[i] = null;
			raw = new_raw;
		}
		raw[colnum] = val;
	}
}
