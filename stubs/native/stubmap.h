/*
 * Shared by the stand-ins for the proprietary native map renderer libraries (libmapmodel,
 * libgl2jni, libtexturetext), which can't be had.
 * stub_map is the loaded map model: the destinations of the pack's bin/MAP file and their floors.
 * MapDataLib.loadMap returns a pointer to one as its handle; GL2JNILib reads it.
 * stub_log appends one line "<function> <args...>" to the file named by NKT_NATIVE_LOG.
 */
#ifndef STUBMAP_H
#define STUBMAP_H

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
    int dest_id;
    int floor;
} stub_dest;

typedef struct {
    int count;
    stub_dest *dests;
} stub_map;

static void stub_log(const char *fmt, ...)
{
    const char *name = getenv("NKT_NATIVE_LOG");
    FILE *f;
    va_list ap;

    if (name == NULL || *name == '\0')
        return;
    f = fopen(name, "a");
    if (f == NULL)
        return;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

#endif
