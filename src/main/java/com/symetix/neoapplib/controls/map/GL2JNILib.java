package com.symetix.neoapplib.controls.map;

// Wrapper for native library

public class GL2JNILib {

    static {
        // Runs once when the class is initialised; every native method here needs this library
        // loaded first.
        System.loadLibrary("gl2jni");
    }

    /**
     * @param width the current view width
     * @param height the current view height
     */
    public static native void init(int width, int height);
    public static native void step();
    /**
     * Each map call takes the same long mapLocation handle.
     */
    public static native void attachMapData(long mapLocation, int dataIndex);
    public static native void detachMapData(long mapLocation);
    public static native void switchFloor(long mapLocation, int floor);
    public static native void goToDest(long mapLocation, int dest_id);
    public static native int getFloorByDestId(long mapLocation, int dest_id);
}
