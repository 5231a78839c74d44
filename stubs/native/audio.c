/*
 * Stand-in for the app's native audio engine library "native-lib" (a device and an engine, not
 * rebuilt): the JNI side of com.calnebex.ralnovik.data.Audio (a Kotlin object, so every function
 * takes the object as jobject).
 *
 * What it does: keeps the state the app sets and reads back (selection, pattern grids, touch
 * states, lengths, volumes, BPM, sound speeds, FX, pro mode, voice takes), runs the patterns on
 * a clock of bars (a pattern switched on starts at the next bar; a pattern at rest reads the
 * clock's place in its loop), lights the pad views it is handed as they play (onPlayPad at a
 * pattern's start and at each loop, and for a shot), lets one pattern of a group play at a time
 * unless pro mode is on, and writes startSaving..stopSaving recordings as MP3 files of
 * silence (MPEG-1 Layer III, 128 kbps, 44.1 kHz) as long as the time recorded.
 * What it does not do: load or play sound, record the microphone, apply effects. Waves and the
 * visualisation are silence (0).
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include "engine.h"

#define AUDIO(ret, name) JNIEXPORT ret JNICALL Java_com_calnebex_ralnovik_data_Audio_##name

struct engine E;
pthread_mutex_t engine_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject voiceCallback; /* global ref to startVoiceRecord's Runnable */
static jobject padViews[NPAT]; /* global refs to the pad views PadView.setPad hands over, by pattern */

#define LOCK pthread_mutex_lock(&engine_lock)
#define UNLOCK pthread_mutex_unlock(&engine_lock)
#define IN(i, n) ((i) >= 0 && (i) < (n))

double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

/* Defaults; a recording to file or a voice take in progress goes on. */
void engine_reset(void) {
    void *f = E.saveFile;
    int paused = E.savePaused, voice = E.voiceRecording, voiceId = E.voiceId;
    double saveMs = E.saveMs, resumeMs = E.saveResumeMs, voiceStart = E.voiceStartMs;
    memset(&E, 0, sizeof E);
    E.saveFile = f;
    E.savePaused = paused;
    E.saveMs = saveMs;
    E.saveResumeMs = resumeMs;
    E.voiceRecording = voice;
    E.voiceId = voiceId;
    E.voiceStartMs = voiceStart;
    for (int p = 0; p < NPAT; p++) {
        E.time[p] = 32;
        E.volume[p] = 1.0f;
    }
    for (int i = 0; i < NSOUNDS; i++) E.soundSpeed[i] = 1.0f;
    E.bpm = 120;
    E.lastTouched = -1;
    E.fxX = E.fxY = 0.5f;
    E.startClockMs = now_ms();
}

__attribute__((constructor)) static void engine_init(void) {
    engine_reset();
}

/* The patterns' clock: the device's uptime (android.os.SystemClock.uptimeMillis). Read outside LOCK. */
static double clock_ms(JNIEnv *env) {
    jclass c = (*env)->FindClass(env, "android/os/SystemClock");
    jlong t = (*env)->CallStaticLongMethod(env, c, (*env)->GetStaticMethodID(env, c, "uptimeMillis", "()J"));
    (*env)->DeleteLocalRef(env, c);
    return (double) t;
}

/* Iterations of pattern p at clock time t, loops included (36 per step): from its start once it
 * plays, else (at rest, or waiting for its bar) the clock's. */
static double iterations(int p, double t) {
    double rate = E.bpm * 4 * ITER_PER_STEP / 60000.0;
    return E.playing[p] && t >= E.startMs[p] ? E.baseIter[p] + (t - E.startMs[p]) * rate : t * rate;
}

/* Playhead of pattern p at clock time t in iteration units: its place in the pattern's loop. */
static double iteration(int p, double t) {
    if (!IN(p, NPAT)) return 0;
    return fmod(iterations(p, t), (double) E.time[p] * ITER_PER_STEP);
}

static int patternEmpty(int p) {
    if (!IN(p, NPAT)) return 1;
    const unsigned char *c = &E.grid[p][0][0];
    for (int i = 0; i < NROWS * NSTEPS; i++)
        if (c[i]) return 0;
    return 1;
}

static unsigned char *cell(int row, int step) {
    int p = E.selectedPattern;
    if (!IN(p, NPAT) || !IN(row, NROWS) || !IN(step, NSTEPS)) return NULL;
    return &E.grid[p][row][step];
}

static double savedMs(void) {
    return E.saveMs + (E.saveFile && !E.savePaused ? now_ms() - E.saveResumeMs : 0);
}

AUDIO(void, initialize)(JNIEnv *env, jobject self) {
    LOCK; E.startClockMs = now_ms(); UNLOCK;
}

/* Tells pad view p that its sound plays (PadView.onPlayPad, which posts its drawing to the UI thread). */
static void light_pad(JNIEnv *env, int p) {
    LOCK; jobject view = IN(p, NPAT) && padViews[p] ? (*env)->NewLocalRef(env, padViews[p]) : NULL; UNLOCK;
    if (view == NULL) return;
    jclass c = (*env)->GetObjectClass(env, view);
    (*env)->CallVoidMethod(env, view, (*env)->GetMethodID(env, c, "onPlayPad", "()V"));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, view);
}

AUDIO(void, playShot)(JNIEnv *env, jobject self, jint pad) {
    LOCK; E.lastTouched = pad; UNLOCK;
    light_pad(env, pad);
}

AUDIO(void, playSound)(JNIEnv *env, jobject self, jint group) {
    /* nothing to play */
}

AUDIO(jint, getPatternDurationMillis)(JNIEnv *env, jobject self, jint p) {
    LOCK;
    int ms = IN(p, NPAT) ? E.time[p] * 15000 / E.bpm : 0; /* a step is a 16th note */
    UNLOCK;
    return ms;
}

AUDIO(jboolean, getRecordState)(JNIEnv *env, jobject self) {
    LOCK; int r = E.saveFile != NULL; UNLOCK;
    return r;
}

AUDIO(jint, getSelectedPage)(JNIEnv *env, jobject self) {
    LOCK; int r = E.selectedPage; UNLOCK;
    return r;
}

/* p is the pattern's place in the selected group (the editor's selector gives 0..3); a pattern
   number of that group gives the same pattern. */
AUDIO(void, setSelectedPattern)(JNIEnv *env, jobject self, jint p) {
    LOCK; E.selectedPattern = E.selectedGroup * 4 + p % 4; UNLOCK;
}

AUDIO(void, setSelectedGroup)(JNIEnv *env, jobject self, jint g) {
    LOCK; E.selectedGroup = g; UNLOCK;
}

/* (row, step, sub-step) of the selected pattern */
AUDIO(jboolean, getPadInternalState)(JNIEnv *env, jobject self, jint row, jint step, jint sub) {
    LOCK;
    unsigned char *c = cell(row, step);
    int r = c && IN(sub, NSUB) && (*c >> sub & 1);
    UNLOCK;
    return r;
}

/* (row, step) of the selected pattern: true when any sub-step is set */
AUDIO(jboolean, getPadRecordState)(JNIEnv *env, jobject self, jint row, jint step) {
    LOCK;
    unsigned char *c = cell(row, step);
    int r = c && *c;
    UNLOCK;
    return r;
}

AUDIO(jint, getSelectedPattern)(JNIEnv *env, jobject self) {
    LOCK; int r = E.selectedPattern; UNLOCK;
    return r;
}

AUDIO(jboolean, getSelectedPatternState)(JNIEnv *env, jobject self) {
    LOCK; int p = E.selectedPattern; int r = IN(p, NPAT) && E.playing[p]; UNLOCK;
    return r;
}

AUDIO(jint, getSelectedGroup)(JNIEnv *env, jobject self) {
    LOCK; int r = E.selectedGroup; UNLOCK;
    return r;
}

/* Clears the selected pattern and stops it. */
AUDIO(void, removeActivePattern)(JNIEnv *env, jobject self) {
    LOCK;
    int p = E.selectedPattern;
    if (IN(p, NPAT)) {
        memset(E.grid[p], 0, sizeof E.grid[p]);
        E.playing[p] = 0;
    }
    UNLOCK;
}

AUDIO(jint, getIteration)(JNIEnv *env, jobject self, jint p) {
    double t = clock_ms(env);
    LOCK; int r = (int) iteration(p, t); UNLOCK;
    return r;
}

AUDIO(jboolean, isPatternEmpty)(JNIEnv *env, jobject self, jint p) {
    LOCK; int r = patternEmpty(p); UNLOCK;
    return r;
}

AUDIO(jboolean, isActivePatternEmpty)(JNIEnv *env, jobject self) {
    LOCK; int r = patternEmpty(E.selectedPattern); UNLOCK;
    return r;
}

AUDIO(jint, getActivePatternsCount)(JNIEnv *env, jobject self) {
    LOCK;
    int n = 0;
    for (int p = 0; p < NPAT; p++) n += E.playing[p] != 0;
    UNLOCK;
    return n;
}

AUDIO(jfloat, getActivePatternVolume)(JNIEnv *env, jobject self) {
    LOCK; int p = E.selectedPattern; float r = IN(p, NPAT) ? E.volume[p] : 1.0f; UNLOCK;
    return r;
}

AUDIO(void, setActivePatternVolume)(JNIEnv *env, jobject self, jfloat v) {
    LOCK; int p = E.selectedPattern; if (IN(p, NPAT)) E.volume[p] = v; UNLOCK;
}

/* Playhead as a fraction 0..1 of the pattern length. */
AUDIO(jfloat, getIterationOffset)(JNIEnv *env, jobject self, jint p) {
    double t = clock_ms(env);
    LOCK;
    float r = IN(p, NPAT) ? (float) (iteration(p, t) / (E.time[p] * ITER_PER_STEP)) : 0;
    UNLOCK;
    return r;
}

/* Moves the selected pattern's playhead to a fraction 0..1 of its length. */
AUDIO(void, setActivePatternIteration)(JNIEnv *env, jobject self, jfloat f) {
    double t = clock_ms(env);
    LOCK;
    int p = E.selectedPattern;
    if (IN(p, NPAT)) {
        if (f < 0) f = 0;
        if (f > 1) f = 1;
        E.baseIter[p] = f * E.time[p] * ITER_PER_STEP * 0.999;
        E.startMs[p] = t;
        if (E.loopsLit[p] > 0) E.loopsLit[p] = 0;
    }
    UNLOCK;
}

/* Sub-step 0..5 of the playhead. */
AUDIO(jint, getCellIteration)(JNIEnv *env, jobject self, jint p) {
    double t = clock_ms(env);
    LOCK; int r = ((int) iteration(p, t) % ITER_PER_STEP) / (ITER_PER_STEP / NSUB); UNLOCK;
    return r;
}

AUDIO(jfloat, getSoundSpeed)(JNIEnv *env, jobject self, jint s) {
    LOCK; float r = IN(s, NSOUNDS) ? E.soundSpeed[s] : 1.0f; UNLOCK;
    return r;
}

AUDIO(void, setSoundSpeed)(JNIEnv *env, jobject self, jint s, jfloat speed) {
    LOCK; if (IN(s, NSOUNDS)) E.soundSpeed[s] = speed; UNLOCK;
}

/* Step of the playhead. */
AUDIO(jint, getOffset)(JNIEnv *env, jobject self, jint p) {
    double t = clock_ms(env);
    LOCK; int r = (int) iteration(p, t) / ITER_PER_STEP; UNLOCK;
    return r;
}

AUDIO(void, setPatternTime)(JNIEnv *env, jobject self, jint p, jint t) {
    LOCK; if (IN(p, NPAT) && t > 0) E.time[p] = t > NSTEPS ? NSTEPS : t; UNLOCK;
}

AUDIO(jint, getPatternTime)(JNIEnv *env, jobject self, jint p) {
    LOCK; int r = IN(p, NPAT) ? E.time[p] : 32; UNLOCK;
    return r;
}

AUDIO(jint, getBPMTime)(JNIEnv *env, jobject self) {
    LOCK; int r = E.bpm; UNLOCK;
    return r;
}

AUDIO(void, setBPMTime)(JNIEnv *env, jobject self, jint bpm) {
    double t = clock_ms(env);
    LOCK;
    if (bpm > 0) {
        /* keep every started playhead where it is */
        for (int p = 0; p < NPAT; p++)
            if (E.playing[p] && t >= E.startMs[p]) {
                E.baseIter[p] = iteration(p, t);
                E.startMs[p] = t;
                if (E.loopsLit[p] > 0) E.loopsLit[p] = 0;
            }
        E.bpm = bpm;
    }
    UNLOCK;
}

/* The selected group's patterns group*4 + 0..3, numbered as setSelectedPattern and the pads number them. */
AUDIO(jboolean, isActivePageEmpty)(JNIEnv *env, jobject self) {
    LOCK;
    int first = E.selectedGroup * 4, r = 1;
    for (int i = 0; i < 4; i++) r &= patternEmpty(first + i);
    UNLOCK;
    return r;
}

AUDIO(jboolean, changeFxState)(JNIEnv *env, jobject self, jint i) {
    LOCK; int r = IN(i, NFX) && (E.fx[i] = !E.fx[i]); UNLOCK;
    return r;
}

AUDIO(jboolean, getFxState)(JNIEnv *env, jobject self, jint i) {
    LOCK; int r = IN(i, NFX) && E.fx[i]; UNLOCK;
    return r;
}

AUDIO(jint, getMaxPCM)(JNIEnv *env, jobject self) {
    return 0; /* silence */
}

/* Iterations (36 per step) since initialize or load. */
AUDIO(jint, getTick)(JNIEnv *env, jobject self) {
    LOCK; int r = (int) ((now_ms() - E.startClockMs) * E.bpm * 4 * ITER_PER_STEP / 60000.0); UNLOCK;
    return r;
}

/* ---- recording to file ---- */

/* MPEG-1 Layer III, 128 kbps, 44.1 kHz, joint stereo; zero side info decodes as silence. */
#define FRAME_BYTES 417
#define FRAME_SAMPLES 1152

AUDIO(jboolean, startSaving)(JNIEnv *env, jobject self, jstring jpath) {
    if (jpath == NULL) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) return JNI_FALSE;
    LOCK;
    int ok = 0;
    if (E.saveFile == NULL) {
        E.saveFile = fopen(path, "wb");
        ok = E.saveFile != NULL;
        E.saveMs = 0;
        E.savePaused = 0;
        E.saveResumeMs = now_ms();
    }
    UNLOCK;
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return ok;
}

AUDIO(void, pauseSaving)(JNIEnv *env, jobject self) {
    LOCK;
    if (E.saveFile && !E.savePaused) {
        E.saveMs += now_ms() - E.saveResumeMs;
        E.savePaused = 1;
    }
    UNLOCK;
}

AUDIO(void, resumeSaving)(JNIEnv *env, jobject self) {
    LOCK;
    if (E.saveFile && E.savePaused) E.saveResumeMs = now_ms();
    E.savePaused = 0;
    UNLOCK;
}

/* Writes the silent frames for the time recorded (pauses excluded) and closes the file. */
AUDIO(void, stopSaving)(JNIEnv *env, jobject self) {
    LOCK;
    FILE *f = E.saveFile;
    if (f) {
        long frames = (long) (savedMs() * 44100.0 / (FRAME_SAMPLES * 1000.0) + 0.5);
        unsigned char frame[FRAME_BYTES] = {0xFF, 0xFB, 0x90, 0x64};
        for (long i = 0; i < frames; i++) fwrite(frame, 1, FRAME_BYTES, f);
        fclose(f);
        E.saveFile = NULL;
        E.saveMs = 0;
        E.savePaused = 0;
    }
    UNLOCK;
}

AUDIO(void, pauseRecording)(JNIEnv *env, jobject self) {
    Java_com_calnebex_ralnovik_data_Audio_pauseSaving(env, self);
}

AUDIO(void, resumeRecording)(JNIEnv *env, jobject self) {
    Java_com_calnebex_ralnovik_data_Audio_resumeSaving(env, self);
}

/* Seconds recorded so far into the startSaving file. */
AUDIO(jfloat, getRecordOffset)(JNIEnv *env, jobject self) {
    LOCK; float r = E.saveFile ? (float) (savedMs() / 1000.0) : 0; UNLOCK;
    return r;
}

AUDIO(void, showPatternEmptyTip)(JNIEnv *env, jobject self, jint p) {
    /* a UI tip; nothing to do in the engine */
}

/* ---- voice takes ---- */

AUDIO(jboolean, isVoxExists)(JNIEnv *env, jobject self, jint i) {
    LOCK; int r = IN(i, NVOICE) && E.voxMs[i] > 0; UNLOCK;
    return r;
}

AUDIO(void, setVoxSelectedState)(JNIEnv *env, jobject self, jint i, jboolean state) {
    LOCK; if (IN(i, NVOICE)) E.voxSelected[i] = state; UNLOCK;
}

AUDIO(void, stopVoice)(JNIEnv *env, jobject self) {
    /* voice playback: nothing plays */
}

AUDIO(jboolean, startVoiceRecord)(JNIEnv *env, jobject self, jint id, jobject runnable) {
    LOCK;
    int ok = IN(id, NVOICE) && !E.voiceRecording;
    if (ok) {
        E.voiceRecording = 1;
        E.voiceId = id;
        E.voiceStartMs = now_ms();
        voiceCallback = runnable ? (*env)->NewGlobalRef(env, runnable) : NULL;
    }
    UNLOCK;
    return ok;
}

/* Ends the take in progress (its length is the time recorded) and runs startVoiceRecord's
 * Runnable on the calling thread. */
AUDIO(void, stopVoiceRecord)(JNIEnv *env, jobject self, jboolean state) {
    LOCK;
    jobject cb = NULL;
    if (E.voiceRecording) {
        E.voiceMs[E.voiceId] = (int) (now_ms() - E.voiceStartMs) + 1;
        E.voiceRecording = 0;
        cb = voiceCallback;
        voiceCallback = NULL;
    }
    UNLOCK;
    if (cb) {
        jclass c = (*env)->GetObjectClass(env, cb);
        jmethodID run = (*env)->GetMethodID(env, c, "run", "()V");
        if (run) (*env)->CallVoidMethod(env, cb, run);
        (*env)->DeleteGlobalRef(env, cb);
    }
}

AUDIO(jboolean, isVoiceRecording)(JNIEnv *env, jobject self) {
    LOCK; int r = E.voiceRecording; UNLOCK;
    return r;
}

AUDIO(jint, getVoiceRecordStateNative)(JNIEnv *env, jobject self) {
    LOCK; int r = E.voiceRecording; UNLOCK;
    return r;
}

AUDIO(jboolean, isVoiceRecordExists)(JNIEnv *env, jobject self, jint id) {
    LOCK; int r = IN(id, NVOICE) && E.voiceMs[id] > 0; UNLOCK;
    return r;
}

/* Keeps the recorded take of slot id as its vox. */
AUDIO(void, saveVoicePattern)(JNIEnv *env, jobject self, jint id) {
    LOCK; if (IN(id, NVOICE) && E.voiceMs[id] > 0) E.voxMs[id] = E.voiceMs[id]; UNLOCK;
}

AUDIO(void, initVoiceWaves)(JNIEnv *env, jobject self, jint id) {
    /* waves are silence */
}

AUDIO(jfloat, getVoiceOffset)(JNIEnv *env, jobject self, jint id) {
    return 0; /* no voice plays */
}

AUDIO(jshort, getVoiceWaveValue)(JNIEnv *env, jobject self, jint pattern, jint i) {
    return 0;
}

/* Group 5 holds the voices; other groups hold pack sounds, present once a pack base is open. */
AUDIO(jboolean, isSoundExists)(JNIEnv *env, jobject self, jint group, jint index) {
    LOCK;
    int r = group == 5 ? IN(index, NVOICE) && (E.voxMs[index] > 0 || E.voiceMs[index] > 0)
                       : E.baseOpen;
    UNLOCK;
    return r;
}

/* Voices: length of the take; pack sounds are not loaded: each lasts a beat at the tempo. */
AUDIO(jint, getSoundDurationMillis)(JNIEnv *env, jobject self, jint group, jint index) {
    LOCK;
    int r = group == 5 ? IN(index, NVOICE) ? (E.voxMs[index] ? E.voxMs[index] : E.voiceMs[index]) : 0
                       : E.baseOpen ? 60000 / E.bpm : 0;
    UNLOCK;
    return r;
}

/* ---- effects ---- */

/* The current effect is on while the XY pad is held or locked (its state, getFxState). */
AUDIO(void, setEffectEnabled)(JNIEnv *env, jobject self, jboolean b) {
    LOCK; E.fxEnabled = b; if (IN(E.fxIndex, NFX)) E.fx[E.fxIndex] = b; UNLOCK;
}

AUDIO(void, setEffectParameter)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    LOCK; E.fxX = x; E.fxY = y; UNLOCK;
}

/* Lock state of the current effect (read back by getCurrentFilterState). */
AUDIO(void, setEffectsState)(JNIEnv *env, jobject self, jboolean state) {
    LOCK; if (IN(E.fxIndex, NFX)) E.fx[E.fxIndex] = state; E.effectsState = state; UNLOCK;
}

AUDIO(void, setEffectIndex)(JNIEnv *env, jobject self, jint i) {
    LOCK; E.fxIndex = i; UNLOCK;
}

AUDIO(jfloat, getCurrentFilterX)(JNIEnv *env, jobject self) {
    LOCK; float r = E.fxX; UNLOCK;
    return r;
}

AUDIO(jfloat, getCurrentFilterY)(JNIEnv *env, jobject self) {
    LOCK; float r = E.fxY; UNLOCK;
    return r;
}

AUDIO(jboolean, isFXTouched)(JNIEnv *env, jobject self) {
    LOCK; int r = E.fxEnabled; UNLOCK;
    return r;
}

AUDIO(jboolean, getCurrentFilterState)(JNIEnv *env, jobject self) {
    LOCK; int r = IN(E.fxIndex, NFX) && E.fx[E.fxIndex]; UNLOCK;
    return r;
}

/* ---- pads and patterns ---- */

/* Toggles cell (row, step) of the selected pattern: an empty cell gets sub-step 0, a filled one
 * is cleared. Returns the new state. */
AUDIO(jboolean, setPadTouched)(JNIEnv *env, jobject self, jint step, jint row) {
    LOCK;
    unsigned char *c = cell(row, step);
    int r = 0;
    if (c) { *c = *c ? 0 : 1; r = *c != 0; }
    UNLOCK;
    return r;
}

/* Toggles sub-step sub of cell (row, step) in the selected pattern; returns its new state. */
AUDIO(jboolean, setPadInternalState)(JNIEnv *env, jobject self, jint row, jint step, jint sub) {
    LOCK;
    unsigned char *c = cell(row, step);
    int r = 0;
    if (c && IN(sub, NSUB)) { *c ^= 1 << sub; r = *c >> sub & 1; }
    UNLOCK;
    return r;
}

/* Stops every pattern, the voice take and the file being recorded; the data is kept. */
AUDIO(void, shutdown)(JNIEnv *env, jobject self) {
    Java_com_calnebex_ralnovik_data_Audio_stopVoiceRecord(env, self, JNI_TRUE);
    Java_com_calnebex_ralnovik_data_Audio_stopSaving(env, self);
    LOCK;
    memset(E.playing, 0, sizeof E.playing);
    UNLOCK;
}

AUDIO(jint, getLastTouchedPattern)(JNIEnv *env, jobject self, jint source) {
    LOCK; int r = E.lastTouched; UNLOCK;
    return r;
}

/* True while any pattern plays. */
AUDIO(jboolean, getPatternsTouchState)(JNIEnv *env, jobject self) {
    LOCK;
    int r = 0;
    for (int p = 0; p < NPAT; p++) r |= E.playing[p];
    UNLOCK;
    return r;
}

AUDIO(jboolean, getPatternTouchState)(JNIEnv *env, jobject self, jint id) {
    LOCK; int r = IN(id, NPAT) && E.playing[id]; UNLOCK;
    return r;
}

/* Switches pattern id on (queued: its playhead starts at 0 on the clock's next bar) or off. Out of
 * pro mode a group's patterns take turns: one switched on stops the group's other playing pattern,
 * whose pad view is switched off as its own tap would (PadView.performClick). */
AUDIO(void, setPatternTouchState)(JNIEnv *env, jobject self, jint id, jboolean state) {
    double t = clock_ms(env);
    jobject stopped[4];
    int n = 0;
    LOCK;
    if (IN(id, NPAT)) {
        if (state && !E.playing[id]) {
            double bar = 240000.0 / E.bpm;
            E.baseIter[id] = 0;
            E.startMs[id] = ceil(t / bar) * bar;
            E.loopsLit[id] = -1;
            for (int p = id / 4 * 4; p < id / 4 * 4 + 4 && !E.proMode; p++) {
                if (p == id || !E.playing[p]) continue;
                E.playing[p] = 0;
                if (padViews[p]) stopped[n++] = (*env)->NewLocalRef(env, padViews[p]);
            }
        }
        E.playing[id] = state != 0;
        E.lastTouched = id;
    }
    UNLOCK;
    for (int i = 0; i < n; i++) {
        jclass c = (*env)->GetObjectClass(env, stopped[i]);
        (*env)->CallVoidMethod(env, stopped[i], (*env)->GetMethodID(env, c, "setActive", "(Z)V"), JNI_FALSE);
        (*env)->CallVoidMethod(env, stopped[i], (*env)->GetMethodID(env, c, "setFirstTouched", "(Z)V"), JNI_FALSE);
        (*env)->CallVoidMethod(env, stopped[i], (*env)->GetMethodID(env, c, "resetBackground", "()V"));
        (*env)->CallVoidMethod(env, stopped[i], (*env)->GetMethodID(env, c, "postInvalidate", "()V"));
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, c);
        (*env)->DeleteLocalRef(env, stopped[i]);
    }
}

AUDIO(jboolean, isProMode)(JNIEnv *env, jobject self) {
    LOCK; int r = E.proMode; UNLOCK;
    return r;
}

AUDIO(void, setProMode)(JNIEnv *env, jobject self, jboolean state) {
    LOCK; E.proMode = state; UNLOCK;
}

/* Milliseconds per bar (4 beats). */
AUDIO(jint, getPatternTactTime)(JNIEnv *env, jobject self) {
    LOCK; int r = 240000 / E.bpm; UNLOCK;
    return r;
}

AUDIO(void, initVisualizationQueue)(JNIEnv *env, jobject self, jint n) {
    LOCK; E.vizLength = n > 0 ? n : 0; UNLOCK;
}

AUDIO(jint, getDiagramPoint)(JNIEnv *env, jobject self, jint i) {
    return 0; /* silence */
}

/* ---- the pads' clock: lights the pad view of each playing pattern at its start and at each loop ---- */

static JavaVM *vm;
static jclass clockClass; /* android.os.SystemClock as the app sees it */

static void *pad_clock(void *arg) {
    JNIEnv *env;
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL) != JNI_OK) return NULL;
    jmethodID uptime = (*env)->GetStaticMethodID(env, clockClass, "uptimeMillis", "()J");
    for (;;) {
        usleep(4000);
        double t = (double) (*env)->CallStaticLongMethod(env, clockClass, uptime);
        int lit[NPAT], n = 0;
        LOCK;
        for (int p = 0; p < NPAT; p++) {
            if (!E.playing[p] || t < E.startMs[p]) continue;
            long loops = (long) (iterations(p, t) / ((double) E.time[p] * ITER_PER_STEP));
            if (loops > E.loopsLit[p]) { E.loopsLit[p] = loops; lit[n++] = p; }
        }
        UNLOCK;
        for (int i = 0; i < n; i++) light_pad(env, lit[i]);
    }
    return NULL;
}

/* PadView.Companion.setPad(pad, index): the engine keeps each pad view to light it as it plays. */
JNIEXPORT void JNICALL Java_com_calnebex_ralnovik_components_launchpad_PadView_00024Companion_setPad(
        JNIEnv *env, jobject self, jobject pad, jint index) {
    if (!IN(index, NPAT)) return;
    jobject ref = (*env)->NewGlobalRef(env, pad);
    LOCK;
    jobject old = padViews[index];
    padViews[index] = ref;
    int start = vm == NULL;
    if (start) {
        (*env)->GetJavaVM(env, &vm);
        jclass c = (*env)->FindClass(env, "android/os/SystemClock");
        clockClass = (*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
    }
    UNLOCK;
    if (old) (*env)->DeleteGlobalRef(env, old);
    pthread_t thread;
    if (start && pthread_create(&thread, NULL, pad_clock, NULL) == 0) pthread_detach(thread);
}
