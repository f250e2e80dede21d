/*
 * Stand-in for libtexturetext, the proprietary native text-texture library of the map renderer
 * (can't be had). TextureTextLib.addToTTextHolder keeps what it is handed (font, size, atlas
 * path, cell sizes, number of char codes and regions) in a record and returns the record's
 * pointer as the texture handle; each call is logged to NKT_NATIVE_LOG.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include "stubmap.h"

typedef struct ttext {
    jlong holder;
    char *font_name;
    char *file_path;
    int size;
    float font_height;
    int cell_width, cell_height, tex_width;
    int code_count, region_count;
    struct ttext *next;
} ttext;

static ttext *textures;

JNIEXPORT jlong JNICALL Java_com_symetix_texturetext_TextureTextLib_addToTTextHolder(JNIEnv *env,
        jclass cls, jlong tHolderPointer, jstring fontName, jint size, jstring filePath,
        jfloat fontHeight, jint charCellWidth, jint charCellHeight, jint texWidth,
        jintArray charCodes, jobjectArray regions)
{
    ttext *t = calloc(1, sizeof(ttext));
    const char *font, *path;
    jsize i, n;

    if (t == NULL)
        return 0;
    font = fontName ? (*env)->GetStringUTFChars(env, fontName, NULL) : NULL;
    path = filePath ? (*env)->GetStringUTFChars(env, filePath, NULL) : NULL;
    t->holder = tHolderPointer;
    t->font_name = strdup(font ? font : "");
    t->file_path = strdup(path ? path : "");
    t->size = size;
    t->font_height = fontHeight;
    t->cell_width = charCellWidth;
    t->cell_height = charCellHeight;
    t->tex_width = texWidth;
    t->code_count = charCodes ? (*env)->GetArrayLength(env, charCodes) : 0;
    n = regions ? (*env)->GetArrayLength(env, regions) : 0;
    for (i = 0; i < n; i++) {
        jobject r = (*env)->GetObjectArrayElement(env, regions, i);
        if (r != NULL) {
            t->region_count++;
            (*env)->DeleteLocalRef(env, r);
        }
    }
    t->next = textures;
    textures = t;

    stub_log("addToTTextHolder %lld %s %d %s %g %d %d %d %d %d", (long long)tHolderPointer,
            t->font_name, t->size, t->file_path, (double)t->font_height, t->cell_width,
            t->cell_height, t->tex_width, t->code_count, t->region_count);
    if (font)
        (*env)->ReleaseStringUTFChars(env, fontName, font);
    if (path)
        (*env)->ReleaseStringUTFChars(env, filePath, path);
    return (jlong)(intptr_t)t;
}
