/*
 * Supplies the SELECT text that DataBaseSupporter.select(ISqlSelectMode) runs.
 */
package com.symetix.neoapplib.db;

public interface ISqlSelectMode {
    String getSelectRequest();
}
