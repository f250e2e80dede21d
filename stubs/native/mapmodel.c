/*
 * Stand-in for libmapmodel, the proprietary native map model library (can't be had).
 * MapDataLib.loadMap(folder) reads the pack's map file <folder>/MAP (one "<dest_id> <floor>" line
 * per destination, '#' lines are comments) into a stub_map and returns its pointer as the handle;
 * 0 when the file is missing or a line doesn't parse. cleanMap frees it.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include "stubmap.h"

static stub_map *read_map(const char *folder)
{
    char line[256], *p, *name;
    size_t len = strlen(folder);
    FILE *f;
    stub_map *map;
    stub_dest *grown;
    int dest_id, floor, ok = 1;

    name = malloc(len + 5);
    if (name == NULL)
        return NULL;
    strcpy(name, folder);
    if (len == 0 || folder[len - 1] != '/')
        strcat(name, "/");
    strcat(name, "MAP");
    f = fopen(name, "r");
    free(name);
    if (f == NULL)
        return NULL;

    map = calloc(1, sizeof(stub_map));
    while (map != NULL && ok && fgets(line, sizeof(line), f) != NULL) {
        for (p = line; *p == ' ' || *p == '\t' || *p == '\r' || *p == '\n'; p++)
            ;
        if (*p == '\0' || *p == '#')
            continue;
        if (sscanf(p, "%d %d", &dest_id, &floor) != 2) {
            ok = 0;
            break;
        }
        grown = realloc(map->dests, (map->count + 1) * sizeof(stub_dest));
        if (grown == NULL) {
            ok = 0;
            break;
        }
        map->dests = grown;
        map->dests[map->count].dest_id = dest_id;
        map->dests[map->count].floor = floor;
        map->count++;
    }
    fclose(f);
    if (map != NULL && !ok) {
        free(map->dests);
        free(map);
        map = NULL;
    }
    return map;
}

JNIEXPORT jlong JNICALL Java_com_symetix_mapmodel_MapDataLib_loadMap(JNIEnv *env, jclass cls,
        jstring mapsPath)
{
    const char *path;
    stub_map *map;

    if (mapsPath == NULL)
        return 0;
    path = (*env)->GetStringUTFChars(env, mapsPath, NULL);
    map = read_map(path);
    stub_log("loadMap %s %lld", path, (long long)(intptr_t)map);
    (*env)->ReleaseStringUTFChars(env, mapsPath, path);
    return (jlong)(intptr_t)map;
}

JNIEXPORT void JNICALL Java_com_symetix_mapmodel_MapDataLib_cleanMap(JNIEnv *env, jclass cls,
        jlong mapModel)
{
    stub_map *map = (stub_map *)(intptr_t)mapModel;

    stub_log("cleanMap %lld", (long long)mapModel);
    if (map != NULL) {
        free(map->dests);
        free(map);
    }
}
