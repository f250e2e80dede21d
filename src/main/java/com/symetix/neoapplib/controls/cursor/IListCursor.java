/*
 * Row-cursor contract shared by the in-memory and SQLite-backed cursors: move to a position, read
 * columns from the current row, and overwrite cells by row index.
 */
package com.symetix.neoapplib.controls.cursor;

public interface IListCursor {
	
	void close();
	int getColumnIndex(String columnName);
	int getCount();
	int getColumnCount();
	int getPosition();
	boolean moveToFirst();
	boolean moveToNext();
	boolean moveToPosition(int pos);
	String getString(int colnum);
	int getInt(int colnum);
	long getLong(int colnum);
	
	void setString(int raw, int colnum, String str);
	void setInt(int raw, int colnum, int val);
}
