/*
 * libzipjnilib: native side of jnitest.symetix.com.jniziplib.ZipJNILib.
 * Only unzip is provided (zip and readzip are never called).
 * unzip extracts every entry of a zip file into a folder, creating folders as needed.
 * Sizes and offsets come from the central directory, so entries written with data
 * descriptors (Java's zip tools, Ant's <zip>) are handled; stored and deflated entries only.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <sys/stat.h>
#include <zlib.h>

#define CHUNK 65536
/* largest end-of-central-directory record: 22 bytes plus a 65535-byte comment */
#define TAIL 65557

static unsigned get16(const unsigned char *p)
{
    return p[0] | (p[1] << 8);
}

static unsigned long get32(const unsigned char *p)
{
    return (unsigned long)p[0] | ((unsigned long)p[1] << 8)
            | ((unsigned long)p[2] << 16) | ((unsigned long)p[3] << 24);
}

/* Creates every folder of path up to its last '/' (like mkdir -p on the parent). */
static int make_dirs(const char *path)
{
    char *p, *s = strdup(path);
    if (s == NULL)
        return -1;
    for (p = s; *p; p++) {
        if (*p == '/' && p != s) {
            *p = '\0';
            if (mkdir(s, 0755) != 0 && errno != EEXIST) {
                free(s);
                return -1;
            }
            *p = '/';
        }
    }
    free(s);
    return 0;
}

/* Copies (method 0) or inflates (method 8) csize bytes at the current position of zf into out. */
static int extract_data(FILE *zf, FILE *out, int method, unsigned long csize)
{
    unsigned char *in, *buf;
    z_stream zs;
    int ret = Z_OK;
    size_t n;

    if (method != 0 && method != 8)
        return -1;
    in = malloc(2 * CHUNK);
    if (in == NULL)
        return -1;
    buf = in + CHUNK;

    if (method == 0) {
        while (csize > 0) {
            n = fread(in, 1, csize < CHUNK ? csize : CHUNK, zf);
            if (n == 0 || fwrite(in, 1, n, out) != n)
                break;
            csize -= n;
        }
        free(in);
        return csize == 0 ? 0 : -1;
    }

    memset(&zs, 0, sizeof(zs));
    if (inflateInit2(&zs, -MAX_WBITS) != Z_OK) {
        free(in);
        return -1;
    }
    while (ret != Z_STREAM_END) {
        if (zs.avail_in == 0) {
            if (csize == 0)
                break;
            n = fread(in, 1, csize < CHUNK ? csize : CHUNK, zf);
            if (n == 0)
                break;
            csize -= n;
            zs.next_in = in;
            zs.avail_in = (uInt)n;
        }
        zs.next_out = buf;
        zs.avail_out = CHUNK;
        ret = inflate(&zs, Z_NO_FLUSH);
        if (ret != Z_OK && ret != Z_STREAM_END)
            break;
        n = CHUNK - zs.avail_out;
        if (n > 0 && fwrite(buf, 1, n, out) != n)
            break;
    }
    inflateEnd(&zs);
    free(in);
    return ret == Z_STREAM_END ? 0 : -1;
}

/* Returns 0 on success, non-zero when the zip can't be read or an entry can't be written. */
static int unzip_file(const char *zippath, const char *dir)
{
    FILE *zf, *out;
    unsigned char *tail, lh[30], *cd = NULL, *e;
    long size, tailpos;
    size_t taillen, i;
    unsigned long cdsize, cdoff, count, k;
    const unsigned char *eocd = NULL;
    char *path;
    int result = 0;

    zf = fopen(zippath, "rb");
    if (zf == NULL)
        return 1;

    /* End of central directory record: the last "PK\5\6" in the file's tail. */
    fseek(zf, 0, SEEK_END);
    size = ftell(zf);
    taillen = size < TAIL ? (size_t)size : TAIL;
    tailpos = size - (long)taillen;
    tail = malloc(TAIL);
    if (tail == NULL || fseek(zf, tailpos, SEEK_SET) != 0
            || fread(tail, 1, taillen, zf) != taillen) {
        free(tail);
        fclose(zf);
        return 2;
    }
    for (i = taillen >= 22 ? taillen - 22 + 1 : 0; i-- > 0;) {
        if (get32(tail + i) == 0x06054b50) {
            eocd = tail + i;
            break;
        }
    }
    if (eocd == NULL) {
        free(tail);
        fclose(zf);
        return 2;
    }
    count = get16(eocd + 10);
    cdsize = get32(eocd + 12);
    cdoff = get32(eocd + 16);
    free(tail);

    cd = malloc(cdsize + 1);
    if (cd == NULL || fseek(zf, (long)cdoff, SEEK_SET) != 0
            || fread(cd, 1, cdsize, zf) != cdsize) {
        free(cd);
        fclose(zf);
        return 2;
    }

    if (make_dirs(dir) != 0 || (mkdir(dir, 0755) != 0 && errno != EEXIST))
        result = 3;

    e = cd;
    for (k = 0; k < count && result == 0; k++) {
        unsigned method, namelen, extralen, commentlen;
        unsigned long csize, lhoff;
        size_t dirlen = strlen(dir);

        if (e + 46 > cd + cdsize || get32(e) != 0x02014b50) {
            result = 2;
            break;
        }
        method = get16(e + 10);
        csize = get32(e + 20);
        namelen = get16(e + 28);
        extralen = get16(e + 30);
        commentlen = get16(e + 32);
        lhoff = get32(e + 42);
        if (e + 46 + namelen > cd + cdsize) {
            result = 2;
            break;
        }

        path = malloc(dirlen + 1 + namelen + 1);
        if (path == NULL) {
            result = 3;
            break;
        }
        strcpy(path, dir);
        if (dirlen > 0 && dir[dirlen - 1] != '/')
            strcat(path, "/");
        strncat(path, (const char *)e + 46, namelen);

        if (namelen > 0 && e[46 + namelen - 1] == '/') {
            /* folder entry */
            if (make_dirs(path) != 0)
                result = 3;
        } else if (fseek(zf, (long)lhoff, SEEK_SET) != 0 || fread(lh, 1, 30, zf) != 30
                || get32(lh) != 0x04034b50
                || fseek(zf, (long)(get16(lh + 26) + get16(lh + 28)), SEEK_CUR) != 0) {
            result = 2;
        } else if (make_dirs(path) != 0 || (out = fopen(path, "wb")) == NULL) {
            result = 3;
        } else {
            if (extract_data(zf, out, (int)method, csize) != 0)
                result = 4;
            if (fclose(out) != 0 && result == 0)
                result = 3;
        }
        free(path);
        e += 46 + namelen + extralen + commentlen;
    }

    free(cd);
    fclose(zf);
    return result;
}

/*
 * ZipJNILib.unzip(String, String): the zip path first and the target folder second, as
 * PackUtils.unzippackByUID passes them.
 */
JNIEXPORT jint JNICALL Java_jnitest_symetix_com_jniziplib_ZipJNILib_unzip(JNIEnv *env, jclass cls,
        jstring zipPath, jstring targetDir)
{
    const char *zp, *td;
    int result;

    if (zipPath == NULL || targetDir == NULL)
        return 1;
    zp = (*env)->GetStringUTFChars(env, zipPath, NULL);
    td = (*env)->GetStringUTFChars(env, targetDir, NULL);
    result = unzip_file(zp, td);
    (*env)->ReleaseStringUTFChars(env, targetDir, td);
    (*env)->ReleaseStringUTFChars(env, zipPath, zp);
    return result;
}
