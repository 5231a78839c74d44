/*
 * getFile returns the path inside Pack2's pack folder; nothing here checks that the file exists.
 */
package app.pack

import android.content.Context
import com.calnebex.ralnovik.ext.Pack
import java.io.File

/**
 * The pack's MIDI file, `<filesDir>/<pack>/midi.mid`.
 */
class MidiFileProvider(val packName: String) {
    fun getFile(context: Context): File = File(Pack2.getPackDir(context, packName), Pack.MIDI)
}
