/*
 * Stand-in for libeigen, a native library of the proprietary map renderer (can't be had).
 * MapDataLib only loads it; nothing in it is called.
 */
#include <jni.h>
