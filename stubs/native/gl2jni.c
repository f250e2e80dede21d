/*
 * Stand-in for libgl2jni, the proprietary native map renderer (can't be had): the natives of
 * com.symetix.neoapplib.controls.map.GL2JNILib, Multitouch3DController and
 * com.symetix.neoapplib.sprites.MapBubble. It draws nothing; it keeps what it is handed (the
 * attached map, the current floor, the touch slots) and logs each call to NKT_NATIVE_LOG.
 */
#include <jni.h>
#include <stdint.h>
#include "stubmap.h"

#define MAX_SLOTS 16

static struct {
    int active;
    int x, y;
} slots[MAX_SLOTS];

static jlong attached;
static int current_floor;

/* GL2JNILib */

JNIEXPORT void JNICALL Java_com_symetix_neoapplib_controls_map_GL2JNILib_init(JNIEnv *env,
        jclass cls, jint width, jint height)
{
    stub_log("init %d %d", (int)width, (int)height);
}

JNIEXPORT void JNICALL Java_com_symetix_neoapplib_controls_map_GL2JNILib_step(JNIEnv *env,
        jclass cls)
{
    stub_log("step");
}

JNIEXPORT void JNICALL Java_com_symetix_neoapplib_controls_map_GL2JNILib_attachMapData(
        JNIEnv *env, jclass cls, jlong mapLocation, jint dataIndex)
{
    attached = mapLocation;
    stub_log("attachMapData %lld %d", (long long)mapLocation, (int)dataIndex);
}

JNIEXPORT void JNICALL Java_com_symetix_neoapplib_controls_map_GL2JNILib_detachMapData(
        JNIEnv *env, jclass cls, jlong mapLocation)
{
    if (attached == mapLocation)
        attached = 0;
    stub_log("detachMapData %lld", (long long)mapLocation);
}

JNIEXPORT void JNICALL Java_com_symetix_neoapplib_controls_map_GL2JNILib_switchFloor(
        JNIEnv *env, jclass cls, jlong mapLocation, jint floor)
{
    current_floor = floor;
    stub_log("switchFloor %lld %d", (long long)mapLocation, (int)floor);
}

JNIEXPORT void JNICALL Java_com_symetix_neoapplib_controls_map_GL2JNILib_goToDest(
        JNIEnv *env, jclass cls, jlong mapLocation, jint destId)
{
    stub_log("goToDest %lld %d", (long long)mapLocation, (int)destId);
}

/* The floor of destId in the loaded map model; 0 (the first floor) for an unknown dest. */
JNIEXPORT jint JNICALL Java_com_symetix_neoapplib_controls_map_GL2JNILib_getFloorByDestId(
        JNIEnv *env, jclass cls, jlong mapLocation, jint destId)
{
    stub_map *map = (stub_map *)(intptr_t)mapLocation;
    int i, floor = 0;

    for (i = 0; map != NULL && i < map->count; i++) {
        if (map->dests[i].dest_id == destId) {
            floor = map->dests[i].floor;
            break;
        }
    }
    stub_log("getFloorByDestId %lld %d %d", (long long)mapLocation, (int)destId, floor);
    return floor;
}

/* Multitouch3DController: touch points by slot index */

JNIEXPORT jboolean JNICALL Java_com_symetix_neoapplib_controls_map_Multitouch3DController_changePointI(
        JNIEnv *env, jobject thiz, jint from, jint to)
{
    jboolean ok = JNI_FALSE;

    if (from >= 0 && from < MAX_SLOTS && to >= 0 && to < MAX_SLOTS
            && slots[from].active && !slots[to].active) {
        slots[to] = slots[from];
        slots[from].active = 0;
        ok = JNI_TRUE;
    }
    stub_log("changePointI %d %d %d", (int)from, (int)to, ok ? 1 : 0);
    return ok;
}

JNIEXPORT void JNICALL Java_com_symetix_neoapplib_controls_map_Multitouch3DController_deactivatePoint(
        JNIEnv *env, jobject thiz, jint i)
{
    if (i >= 0 && i < MAX_SLOTS)
        slots[i].active = 0;
    stub_log("deactivatePoint %d", (int)i);
}

JNIEXPORT void JNICALL Java_com_symetix_neoapplib_controls_map_Multitouch3DController_movePoint(
        JNIEnv *env, jobject thiz, jint i, jint x, jint y)
{
    if (i >= 0 && i < MAX_SLOTS) {
        slots[i].active = 1;
        slots[i].x = x;
        slots[i].y = y;
    }
    stub_log("movePoint %d %d %d", (int)i, (int)x, (int)y);
}

/* Logs how many slots are active. */
JNIEXPORT void JNICALL Java_com_symetix_neoapplib_controls_map_Multitouch3DController_applyMoves(
        JNIEnv *env, jobject thiz)
{
    int i, n = 0;

    for (i = 0; i < MAX_SLOTS; i++)
        n += slots[i].active;
    stub_log("applyMoves %d", n);
}

/* MapBubble */

JNIEXPORT void JNICALL Java_com_symetix_neoapplib_sprites_MapBubble_addSprite(JNIEnv *env,
        jclass cls, jint floor, jstring spriteName, jstring filePath, jint floorTextureId,
        jint textureWidth, jint textureHeight, jint resultWidth, jint resultHeight,
        jint baseX, jint baseY)
{
    const char *name = spriteName ? (*env)->GetStringUTFChars(env, spriteName, NULL) : NULL;
    const char *path = filePath ? (*env)->GetStringUTFChars(env, filePath, NULL) : NULL;

    stub_log("addSprite %d %s %s %d %d %d %d %d %d %d", (int)floor, name ? name : "null",
            path ? path : "null", (int)floorTextureId, (int)textureWidth, (int)textureHeight,
            (int)resultWidth, (int)resultHeight, (int)baseX, (int)baseY);
    if (name)
        (*env)->ReleaseStringUTFChars(env, spriteName, name);
    if (path)
        (*env)->ReleaseStringUTFChars(env, filePath, path);
}
