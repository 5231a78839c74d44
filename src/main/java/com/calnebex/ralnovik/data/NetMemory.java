/*
 * Provides one shared INSTANCE whose native methods cover audio player setup, opening a pack base
 * with a path and password, MIDI loading, and opening and saving projects.
 */
package com.calnebex.ralnovik.data;

public final class NetMemory {
    public static final NetMemory INSTANCE = new NetMemory();

    public final native boolean createAudioPlayer();

    public final native boolean openPackBase(String path, String password);

    public final native boolean isPackBaseDeleted();

    public final native void loadMIDI(String midiFilePath);

    public final native void loadPatternMIDI(String midiFilePath, int index);

    public final native void openProject(String path);

    public final native void saveProject();

    public final native void deleteNativeRefs();
}
