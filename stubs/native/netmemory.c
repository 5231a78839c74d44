/*
 * Stand-in for the app's native audio engine library "native-lib" (a device and an engine, not
 * rebuilt): the JNI side of com.calnebex.ralnovik.data.NetMemory (instance methods on INSTANCE).
 *
 * What it does: opens the pack base (checks that the file is there; the password is not used,
 * nothing is decrypted), reads the project and pattern MIDI files into the pattern grids of
 * engine.h and writes them back with saveProject.
 * What it does not do: load sounds or create a real audio device.
 *
 * MIDI mapping (Standard MIDI File, read and written):
 *  - format 1: track 0 is the tempo track, track k+1 is pattern k; format 0: its track is pattern 0.
 *  - a note-on (velocity > 0) at tick t of note n sets, with s = t * 24 / division (6 sub-steps to a
 *    16th note): step s / 6, sub-step s % 6, row n % 8. Steps past 63 are dropped.
 *  - the pattern length is 64 steps when the last note or the track end lies past step 32, else 32.
 *  - the first tempo event sets the BPM (openProject, loadMIDI).
 *  saveProject writes format 1, 96 ticks per quarter, notes 48 + row on channel 10, each a
 *  sub-step long, and each track ends at the pattern length.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "engine.h"

#define NET(ret, name) JNIEXPORT ret JNICALL Java_com_calnebex_ralnovik_data_NetMemory_##name
#define LOCK pthread_mutex_lock(&engine_lock)
#define UNLOCK pthread_mutex_unlock(&engine_lock)

static unsigned long vlq(const unsigned char **p, const unsigned char *end) {
    unsigned long v = 0;
    while (*p < end) {
        unsigned char b = *(*p)++;
        v = v << 7 | (b & 0x7F);
        if (!(b & 0x80)) break;
    }
    return v;
}

static unsigned be(const unsigned char *p, int n) {
    unsigned v = 0;
    while (n--) v = v << 8 | *p++;
    return v;
}

/* Reads one track into grid g; returns the pattern length in steps and sets *tempo if found. */
static int read_track(const unsigned char *p, const unsigned char *end, unsigned division,
                      unsigned char g[NROWS][NSTEPS], unsigned *tempo) {
    unsigned long tick = 0, last = 0;
    unsigned char status = 0;
    while (p < end) {
        tick += vlq(&p, end);
        if (p >= end) break;
        unsigned char b = *p;
        if (b & 0x80) { p++; status = b < 0xF0 ? b : status; } else b = status;
        if (b == 0xFF) {
            if (p >= end) break;
            unsigned char type = *p++;
            unsigned long len = vlq(&p, end);
            if ((unsigned long) (end - p) < len) break;
            if (type == 0x51 && len == 3 && !*tempo) *tempo = be(p, 3);
            if (type == 0x2F) last = tick > last ? tick : last;
            p += len;
        } else if (b == 0xF0 || b == 0xF7) {
            unsigned long len = vlq(&p, end);
            if ((unsigned long) (end - p) < len) break;
            p += len;
        } else if (b >= 0x80) {
            int n = (b & 0xF0) == 0xC0 || (b & 0xF0) == 0xD0 ? 1 : 2;
            if (end - p < n) break;
            if ((b & 0xF0) == 0x90 && p[1] > 0) {
                unsigned long s = tick * 24 / division;
                if (s / 6 < NSTEPS) g[p[0] % NROWS][s / 6] |= 1 << (s % 6);
                last = tick + 1 > last ? tick + 1 : last;
            }
            p += n;
        } else {
            break; /* data byte with no running status */
        }
    }
    unsigned long steps = (last * 4 + division - 1) / division;
    return steps > 32 ? 64 : 32;
}

/* onlyPattern < 0: all patterns are cleared and loaded; else just that one. 0 if unreadable. */
int midi_load(const char *path, int onlyPattern, int setBpm) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *data = size > 14 && size < (64L << 20) ? malloc(size) : NULL;
    int ok = data && fread(data, 1, size, f) == (size_t) size && !memcmp(data, "MThd", 4);
    fclose(f);
    if (!ok) { free(data); return 0; }

    unsigned hlen = be(data + 4, 4), format = be(data + 8, 2), division = be(data + 12, 2);
    if (division == 0 || (division & 0x8000)) division = 96; /* SMPTE time: taken as 96 PPQ */
    if (onlyPattern < 0) {
        memset(E.grid, 0, sizeof E.grid);
        for (int i = 0; i < NPAT; i++) E.time[i] = 32;
    } else if (onlyPattern < NPAT) {
        memset(E.grid[onlyPattern], 0, sizeof E.grid[onlyPattern]);
        E.time[onlyPattern] = 32;
    }
    static unsigned char g[NROWS][NSTEPS];
    unsigned tempo = 0;
    long pos = 8 + (long) hlen;
    int track = 0;
    while (pos + 8 <= size) {
        unsigned long len = be(data + pos + 4, 4);
        const unsigned char *p = data + pos + 8;
        if ((unsigned long) (size - pos - 8) < len) len = size - pos - 8;
        if (!memcmp(data + pos, "MTrk", 4)) {
            int pattern = format == 1 ? track - 1 : track;
            memset(g, 0, sizeof g);
            int t = read_track(p, p + len, division, g, &tempo);
            if (pattern >= 0 && pattern < NPAT && (onlyPattern < 0 || onlyPattern == pattern)) {
                memcpy(E.grid[pattern], g, sizeof g);
                E.time[pattern] = t;
            }
            track++;
        }
        pos += 8 + len;
    }
    if (setBpm && tempo) E.bpm = (int) (60000000.0 / tempo + 0.5);
    free(data);
    return 1;
}

static unsigned char *put_vlq(unsigned char *o, unsigned long v) {
    unsigned char tmp[5];
    int n = 0;
    do { tmp[n++] = v & 0x7F; v >>= 7; } while (v);
    while (n--) *o++ = tmp[n] | (n ? 0x80 : 0);
    return o;
}

static void put_chunk(FILE *f, const unsigned char *d, unsigned long len) {
    unsigned char h[8] = {'M', 'T', 'r', 'k', len >> 24, len >> 16, len >> 8, len};
    fwrite(h, 1, 8, f);
    fwrite(d, 1, len, f);
}

/* Writes the pattern grids as described at the top; lock held. */
static int midi_save(const char *path) {
    int n = 0;
    for (int p = 0; p < NPAT; p++)
        for (int r = 0; r < NROWS * NSTEPS; r++)
            if ((&E.grid[p][0][0])[r]) { n = p + 1; break; }
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    unsigned char h[14] = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, (n + 1) >> 8, n + 1, 0, 96};
    fwrite(h, 1, 14, f);
    unsigned tempo = 60000000 / E.bpm;
    unsigned char t0[] = {0, 0xFF, 0x51, 3, tempo >> 16, tempo >> 8, tempo, 0, 0xFF, 0x2F, 0};
    put_chunk(f, t0, sizeof t0);
    static unsigned char buf[NROWS * NSTEPS * NSUB * 2 * 8 + 64];
    for (int p = 0; p < n; p++) {
        unsigned char *o = buf;
        unsigned long at = 0;
        int slots = NSTEPS * NSUB;
        for (int s = 0; s <= slots; s++) {
            unsigned long tick = (unsigned long) s * 4; /* 96 PPQ: 4 ticks a sub-step */
            for (int r = 0; r < NROWS; r++) {
                int was = s > 0 && (E.grid[p][r][(s - 1) / 6] >> ((s - 1) % 6) & 1);
                if (was) { o = put_vlq(o, tick - at); at = tick; *o++ = 0x89; *o++ = 48 + r; *o++ = 0; }
            }
            for (int r = 0; s < slots && r < NROWS; r++) {
                if (E.grid[p][r][s / 6] >> (s % 6) & 1) {
                    o = put_vlq(o, tick - at); at = tick;
                    *o++ = 0x99; *o++ = 48 + r; *o++ = 100;
                }
            }
        }
        unsigned long end = (unsigned long) E.time[p] * 24;
        o = put_vlq(o, end > at ? end - at : 0);
        *o++ = 0xFF; *o++ = 0x2F; *o++ = 0;
        put_chunk(f, buf, o - buf);
    }
    return fclose(f) == 0;
}

static char *utf(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return NULL;
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

NET(jboolean, createAudioPlayer)(JNIEnv *env, jobject self) {
    LOCK; E.playerCreated = 1; UNLOCK;
    return JNI_TRUE;
}

/* Succeeds when the base file can be opened for reading. */
NET(jboolean, openPackBase)(JNIEnv *env, jobject self, jstring jpath, jstring password) {
    char *path = utf(env, jpath);
    FILE *f = path ? fopen(path, "rb") : NULL;
    LOCK;
    E.baseOpen = f != NULL;
    if (f) snprintf(E.basePath, sizeof E.basePath, "%s", path);
    UNLOCK;
    if (f) fclose(f);
    free(path);
    return f != NULL;
}

NET(jboolean, isPackBaseDeleted)(JNIEnv *env, jobject self) {
    LOCK; int r = !E.baseOpen || access(E.basePath, F_OK) != 0; UNLOCK;
    return r;
}

NET(void, loadMIDI)(JNIEnv *env, jobject self, jstring jpath) {
    char *path = utf(env, jpath);
    if (!path) return;
    LOCK; midi_load(path, -1, 1); UNLOCK;
    free(path);
}

/* Replaces pattern index with its track from the file (BPM unchanged). */
NET(void, loadPatternMIDI)(JNIEnv *env, jobject self, jstring jpath, jint index) {
    char *path = utf(env, jpath);
    if (!path) return;
    LOCK; if (index >= 0 && index < NPAT) midi_load(path, index, 0); UNLOCK;
    free(path);
}

/* Fresh engine state (pack base kept), then the project MIDI at path, if there is one. */
NET(void, openProject)(JNIEnv *env, jobject self, jstring jpath) {
    char *path = utf(env, jpath);
    if (!path) return;
    LOCK;
    char base[sizeof E.basePath];
    int baseOpen = E.baseOpen;
    memcpy(base, E.basePath, sizeof base);
    engine_reset();
    E.baseOpen = baseOpen;
    memcpy(E.basePath, base, sizeof base);
    snprintf(E.projectPath, sizeof E.projectPath, "%s", path);
    midi_load(path, -1, 1);
    UNLOCK;
    free(path);
}

NET(void, saveProject)(JNIEnv *env, jobject self) {
    LOCK; if (E.projectPath[0]) midi_save(E.projectPath); UNLOCK;
}

/* Forgets the pack base and project and resets the engine state. */
NET(void, deleteNativeRefs)(JNIEnv *env, jobject self) {
    LOCK; engine_reset(); UNLOCK;
}
