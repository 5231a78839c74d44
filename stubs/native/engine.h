/*
 * Stand-in for the app's native audio engine library "native-lib" (a device and an engine, not
 * rebuilt): state shared by audio.c (Audio) and netmemory.c (NetMemory). It plays no sound.
 *
 * Model: patterns are addressed by the int the app passes (0..NPAT-1). Each pattern holds a grid
 * of NROWS rows x NSTEPS steps; every cell is a 6-bit mask of sub-steps (bit z = sub-step z).
 * The pad calls (getPadRecordState, getPadInternalState, setPadInternalState, setPadTouched) work
 * on the grid of the selected pattern.
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <pthread.h>

#define NPAT 64
#define NROWS 8
#define NSTEPS 64
#define NSUB 6
#define NSOUNDS 64
#define NFX 16
#define NVOICE 16
#define ITER_PER_STEP 36 /* getIteration units per step; 6 per sub-step */

struct engine {
    int selectedPattern, selectedGroup, selectedPage;
    unsigned char grid[NPAT][NROWS][NSTEPS];
    int time[NPAT];          /* pattern length in steps */
    float volume[NPAT];
    int playing[NPAT];       /* pattern touch state */
    double startMs[NPAT];    /* clock time the playhead was last (re)set at; a queued pattern starts then */
    double baseIter[NPAT];   /* playhead at startMs */
    long loopsLit[NPAT];     /* loops of a playing pattern whose start its pad view was told of; -1 none yet */
    int lastTouched;
    int bpm;
    float soundSpeed[NSOUNDS];
    int fx[NFX];
    int fxIndex, fxEnabled, effectsState;
    float fxX, fxY;
    int proMode;
    /* voice takes: recording in progress, recorded take, saved vox */
    int voiceRecording, voiceId;
    double voiceStartMs;
    int voiceMs[NVOICE], voxMs[NVOICE], voxSelected[NVOICE];
    /* recording to file (startSaving .. stopSaving) */
    void *saveFile;          /* FILE* */
    int savePaused;
    double saveMs, saveResumeMs;
    int vizLength;
    double startClockMs;
    /* NetMemory */
    char basePath[4096], projectPath[4096];
    int baseOpen, playerCreated;
};

/* internal to the library, not exported */
#pragma GCC visibility push(hidden)
extern struct engine E;
extern pthread_mutex_t engine_lock;

double now_ms(void);
void engine_reset(void);
/* Reads a Standard MIDI File into patterns (see netmemory.c); lock held by the caller. */
int midi_load(const char *path, int onlyPattern, int setBpm);
#pragma GCC visibility pop

#endif
