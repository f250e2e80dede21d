/*
 * Holds the binding setup for one list row by column name. The columnName, id, setType, callbacks
 * and monades arrays are read side by side, so entry i of each describes one bound column. The
 * constructors fill any callback or monade array that is not passed in with columnName.length null
 * entries. toIdParams resolves the names against a cursor and hands every other array unchanged to
 * a ListUniIdParams, so both objects share them.
 */
package com.symetix.neoapplib.controls.list;

import com.symetix.neoapplib.controls.cursor.IListCursor;
import com.symetix.neoapplib.controls.viewdata.IBackgroundResourceCallback;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.db.DataSetType;

/**
 * Конфигурация таблицы/списка при создании
 */
public class ListUniParams {
    /**
     * ID контрола, который необходимо выставить в заданные значения
     */
    public int part_id;

    /**
     * "Заголовок" параметра (название поля в таблице)
     * должен совпадать с названием в типе {@link DataSetType}, либо необходимо использовать коллбэк
     */
    public String[] columnName;

    /**
     * Read at the same positions as columnName; the array lengths are not checked against each
     * other.
     */
    public int[] id;
    /**
     * тип выставляемого контрола
     * допустимые типы, см описание {@link DataSetType}
     */
    public DataSetType[] setType;

    public ISetterCallback[] callbacks;
    public IStringDataMonade[] monades;
    public IBackgroundResourceCallback backgroundResourceSetter;

    public ListUniParams(int part_id, String[] columnName, int[] id, DataSetType[] setType) {
        this.part_id = part_id;
        this.columnName = columnName;
        this.id = id;
        this.setType = setType;
        // columnName must not be null here, as the null-filled arrays take their length from it.
        this.callbacks = new ISetterCallback[columnName.length];
        this.monades = new IStringDataMonade[columnName.length];
        for (int i = 0; i < columnName.length; i++) {
            this.callbacks[i] = null;
            this.monades[i] = null;
        }
        this.backgroundResourceSetter = null;
    }

    public ListUniParams(int part_id, String[] columnName, int[] id, DataSetType[] setType, ISetterCallback[] callbacks) {
        this.part_id = part_id;
        this.columnName = columnName;
        this.id = id;
        this.setType = setType;
        // callbacks is stored as passed and may be null or of another length; only monades is
        // sized to columnName.
        this.callbacks = callbacks;
        this.monades = new IStringDataMonade[columnName.length];
        for (int i = 0; i < columnName.length; i++) {
            this.monades[i] = null;
        }
        this.backgroundResourceSetter = null;
    }

    public ListUniParams(int part_id, String[] columnName, int[] id, DataSetType[] setType, ISetterCallback[] callbacks,
                         IStringDataMonade[] monades) {
        this.part_id = part_id;
        this.columnName = columnName;
        this.id = id;
        this.setType = setType;
        this.callbacks = callbacks;
        this.monades = monades;
        this.backgroundResourceSetter = null;
    }

    public ListUniParams(int part_id, String[] columnName, int[] id, DataSetType[] setType, ISetterCallback[] callbacks,
                         IStringDataMonade[] monades, IBackgroundResourceCallback background) {
        this.part_id = part_id;
        this.columnName = columnName;
        this.id = id;
        this.setType = setType;
        this.callbacks = callbacks;
        this.monades = monades;
        this.backgroundResourceSetter = background;
    }

    public ListUniIdParams toIdParams(IListCursor cursor) {
        // Stays null when there are no column names, and the seven-argument ListUniIdParams
        // constructor accepts that because it never reads column.length.
        int[] col_ids = null;

        if (this.columnName != null) {
            int col_l = this.columnName.length;
            col_ids = new int[col_l];
            for (int i = 0; i < col_l; i++) {
                String cn = this.columnName[i];
                // Each name becomes its cursor column index, except the separator counter column,
                // which is marked -2; {"price", separator} gives {index of "price", -2}. A null
                // name throws NullPointerException.
                if (!cn.equals(ListUniAdapter.SEPARATOR_COUNTER_COLUMN_NAME))
                    col_ids[i] = cursor.getColumnIndex(cn);
                else
                    col_ids[i] = -2;
            }
        }

        // The full constructor is used so no new callback or monade arrays are made; the returned
        // object shares them with this one.
        return new ListUniIdParams(part_id, col_ids, id, setType, callbacks, monades, backgroundResourceSetter);
    }
}
