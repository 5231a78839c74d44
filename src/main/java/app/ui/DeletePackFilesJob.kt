package app.ui

import com.calnebex.ralnovik.activities.DownloadPack

class DeletePackFilesJob(
    private val pack: DownloadPack
) {

    /**
     * The data file is deleted only when the MIDI file exists. The downloads run either way, MIDI
     * first and then the pack.
     */
    suspend fun run() {
        val midiFile = pack.pack.midiFile
        if (midiFile.resolve(pack.applicationContext).exists()) {
            midiFile.resolve(pack.applicationContext).delete()
            pack.pack.dataFile.get(pack.applicationContext).delete()
        }

        pack.pack.downloadMidi(pack.applicationContext)
        DownloadPack.downloadPack(pack)
    }
}
