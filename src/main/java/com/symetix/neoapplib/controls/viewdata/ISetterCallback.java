/*
 * Callback receiving a DataSetType and the values reported from a bound view.
 */
package com.symetix.neoapplib.controls.viewdata;

import com.symetix.neoapplib.db.DataSetType;

public interface ISetterCallback {
    void callback(DataSetType dataType, Object[] values);
}
