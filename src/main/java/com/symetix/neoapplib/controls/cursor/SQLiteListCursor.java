/*
 * Wraps an Android SQLiteCursor and overlays it with one sparse InMemRaw per result row, so values
 * written with setString or setInt shadow the database values on reads. Every move is delegated to
 * the SQLite cursor first. The local position and cached overlay row follow only when that move
 * succeeds. Count, column lookup, column count and close go straight to the wrapped cursor.
 */
package com.symetix.neoapplib.controls.cursor;

import android.database.sqlite.SQLiteCursor;

import java.util.ArrayList;
import java.util.List;

public class SQLiteListCursor implements IListCursor {
	private SQLiteCursor sqlitecursor = null;
	private List<InMemRaw> listcursor = null;
	private int cursor = -1;
	private InMemRaw currentRaw = null;
	
	public SQLiteListCursor(SQLiteCursor sqlitecursor)
	{
		this.sqlitecursor = sqlitecursor;
		listcursor = new ArrayList<InMemRaw>();
		// Overlay rows start empty, and their number is fixed here from the query result, so a
		// setter's row index must be below it.
		for (int i = 0, l = this.sqlitecursor.getCount(); i < l; ++i)
			listcursor.add(new InMemRaw(new Object[0]));
	}
	
	public SQLiteCursor getSQLiteCursor()
	{
		return sqlitecursor;
	}
	
	public void close()
	{
		sqlitecursor.close();
	}
	
	public int getColumnIndex(String columnName)
	{
		return sqlitecursor.getColumnIndex(columnName);
	}
	
	public int getCount()
	{
		return sqlitecursor.getCount();
	}
	
	public boolean moveToFirst()
	{
		boolean moved = sqlitecursor.moveToFirst();
		if (moved)
		{
			cursor = 0;
			currentRaw = listcursor.get(cursor);
		}
		return moved;
	}
	
	public boolean moveToNext()
	{
		// The local position is incremented rather than read back, so it stays equal to the SQLite
		// position only because both start at -1 and move together.
		boolean moved = sqlitecursor.moveToNext(); 
		if (moved)
		{
			++cursor;
			currentRaw = listcursor.get(cursor);
		}
		return moved;
	}
	
	public boolean moveToPosition(int pos)
	{
		boolean moved = sqlitecursor.moveToPosition(pos); 
		if (moved)
		{
			cursor = pos;
			currentRaw = listcursor.get(cursor);
		}
		return moved;
	}
	
	public String getString(int colnum)
	{
		// Reads the overlay cell when it is set and non-null, and otherwise falls back to the
		// database column.
		return currentRaw.checkColNum(colnum) ? currentRaw.getString(colnum) : sqlitecursor.getString(colnum);
	}
	
	public int getInt(int colnum)
	{
		return currentRaw.checkColNum(colnum) ? currentRaw.getInt(colnum) : sqlitecursor.getInt(colnum);
	}
	
	public long getLong(int colnum)
	{
		return currentRaw.checkColNum(colnum) ? currentRaw.getLong(colnum) : sqlitecursor.getLong(colnum);
	}
	
	public int getColumnCount()
	{
		return sqlitecursor.getColumnCount();
	}
	
	public int getPosition()
	{
		return cursor;
	}
	
	public void setString(int raw, int colnum, String str)
	{
		listcursor.get(raw).setString(colnum, str);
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
