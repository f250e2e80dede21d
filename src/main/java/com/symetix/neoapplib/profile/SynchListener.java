/*
 * Called on the scheduler thread after a sync downloads or confirms barcodes.
 */
package com.symetix.neoapplib.profile;

public interface SynchListener {
    public void refresh();
}
