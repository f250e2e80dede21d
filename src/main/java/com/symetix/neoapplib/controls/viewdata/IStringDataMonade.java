/*
 * Single function mapping one string value to another.
 */
package com.symetix.neoapplib.controls.viewdata;

public interface IStringDataMonade {
    String apply(String data);
}
