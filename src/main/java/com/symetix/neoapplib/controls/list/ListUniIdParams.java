/*
 * Holds the binding setup for one list row in a form ready for a cursor: column positions instead
 * of column names. The column, id, setType, callbacks and monades arrays are read side by side, so
 * entry i of each describes one bound column. The constructors differ only in how many of these
 * arrays are passed in. A callback or monade array that is not passed in is made with
 * column.length null entries, and a background setter that is not passed in stays null. The last
 * constructor builds an instance from a ListUniParams by looking each column name up in an
 * IListCursor.
 */
package com.symetix.neoapplib.controls.list;

import com.symetix.neoapplib.controls.cursor.IListCursor;
import com.symetix.neoapplib.controls.viewdata.IBackgroundResourceCallback;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.db.DataSetType;

/**
 * Используются, когда есть курсор и заголовки всех колонок
 */
public class ListUniIdParams {
    /**
     * ID контрола, который необходимо выставить в заданные значения
     */
    public int part_id;

    //индексы колонок
    public int[] column;

    /**
     * Read at the same positions as column; no constructor checks that the array lengths match.
     */
    public int[] id;
    /**
     * тип выставляемого контрола
     * допустимые типы, см описание {@link DataSetType}
     */
    public DataSetType[] setType;

    /**
     * Per-column hooks; a null entry at position i means column i has no callback or monade.
     */
    public ISetterCallback[] callbacks;
    public IStringDataMonade[] monades;
    public IBackgroundResourceCallback backgroundResourceSetter;

    public ListUniIdParams(int part_id, int[] column, int[] id, DataSetType[] setType) {
        this.part_id = part_id;
        this.column = column;
        this.id = id;
        this.setType = setType;
        // column must not be null here, since both arrays take their length from it.
        this.callbacks = new ISetterCallback[column.length];
        this.monades = new IStringDataMonade[column.length];
        for (int i = 0; i < column.length; i++) {
            this.callbacks[i] = null;
            this.monades[i] = null;
        }
        this.backgroundResourceSetter = null;
    }

    public ListUniIdParams(int part_id, int[] column, int[] id, DataSetType[] setType, ISetterCallback[] callbacks) {
        this.part_id = part_id;
        this.column = column;
        this.id = id;
        this.setType = setType;
        // callbacks is kept as passed, so it may be null or differ in length from column; only
        // monades is built to match.
        this.callbacks = callbacks;
        this.monades = new IStringDataMonade[column.length];
        for (int i = 0; i < column.length; i++) {
            this.monades[i] = null;
        }
        this.backgroundResourceSetter = null;
    }

    public ListUniIdParams(int part_id, int[] column, int[] id, DataSetType[] setType, ISetterCallback[] callbacks,
                           IStringDataMonade[] monades) {
        this.part_id = part_id;
        this.column = column;
        this.id = id;
        this.setType = setType;
        this.callbacks = callbacks;
        this.monades = monades;
        this.backgroundResourceSetter = null;
    }

    public ListUniIdParams(int part_id, int[] column, int[] id, DataSetType[] setType, ISetterCallback[] callbacks,
                           IStringDataMonade[] monades, IBackgroundResourceCallback background) {
        this.part_id = part_id;
        this.column = column;
        this.id = id;
        this.setType = setType;
        this.callbacks = callbacks;
        this.monades = monades;
        this.backgroundResourceSetter = background;
    }

    public ListUniIdParams(ListUniParams params, IListCursor cursor) {
        int col_l = params.columnName.length;
        this.column = new int[col_l];
        for (int i = 0; i < col_l; i++) {
            String cn = params.columnName[i];
            // The separator counter column is not looked up in the cursor and gets -2 instead, so
            // names {"title", separator} give {index of "title", -2}. params.columnName must be
            // non-null and hold no null names, or this throws NullPointerException.
            if (!cn.equals(ListUniAdapter.SEPARATOR_COUNTER_COLUMN_NAME))
                this.column[i] = cursor.getColumnIndex(cn);
            else
                this.column[i] = -2;
        }
        part_id = params.part_id;
        // The arrays are assigned, not copied, so this object and params share them and a change
        // made through one shows in the other.
        id = params.id;
        setType = params.setType;
        callbacks = params.callbacks;
        monades = params.monades;
        this.backgroundResourceSetter = params.backgroundResourceSetter;
    }
}
