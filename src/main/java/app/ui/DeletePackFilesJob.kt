/*
 * Deletes the file from midFileProvider, along with the pack's save file, then downloads the MIDI
 * again and passes the pack to DownloadPack.downloadPack.
 */
package app.ui

import com.calnebex.ralnovik.activities.DownloadPack
import kotlinx.coroutines.CoroutineScope

class DeletePackFilesJob(
    private val pack: DownloadPack
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        val midiFile = pack.pack.midFileProvider
        // The save file is deleted only when the MIDI file exists, so a missing MIDI file leaves
        // any save file in place.
        if (midiFile.getFile(pack.applicationContext).exists()) {
            midiFile.getFile(pack.applicationContext).delete()
            pack.pack.saveFile.get(pack.applicationContext).delete()
        }

        pack.pack.downloadMidi(pack.applicationContext)
        DownloadPack.downloadPack(pack)
    }
}
