/*
 * Loads three native libraries when the class initializes and exposes native calls that load and
 * release a map handle.
 */
package com.symetix.mapmodel;

public class MapDataLib {
    static {
        System.loadLibrary("eigen");
        System.loadLibrary("texturetext");
        System.loadLibrary("mapmodel");
    }
    
    public static native long loadMap(String maps_path);
    
    public static native void cleanMap(long mapModel);
}
