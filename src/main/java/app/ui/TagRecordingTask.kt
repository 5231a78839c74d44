/*
 * Picks an unused mp3 name in the app's audio folder from the album name and the current time, and
 * stores that file on the activity. It then copies the pack's save file to a MIDI file and writes
 * the temporary recording to the output with album and track-number tags. onFinished runs
 * afterwards even when reading or tagging fails; only a null pack or a failed cast stops it.
 */
package app.ui

import audio.Mp3Tagger
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.activities.SaveAudioFileActivity
import kotlinx.coroutines.CoroutineScope
import audio.AudioTag
import audio.Mp3Info

/** The tagging step as a coroutine block: `TagRecordingTask(packName, activity, SaveFileTask(activity))`. */
class TagRecordingTask(
    private val albumName: String,
    private val activity: SaveAudioFileActivity,
    private val onFinished: SaveFileTask
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused; the block delegates to tagRecording.
     */
    override suspend fun invoke(scope: CoroutineScope) = tagRecording(albumName, activity, onFinished)
}

suspend fun tagRecording(
    albumName: String,
    activity: SaveAudioFileActivity,
    onFinished: SaveFileTask
) {
    // Build a unique filename, appending an index while the name is taken
    val dateStr = java.text.SimpleDateFormat(
        "HH-mm ddMMM",
        java.util.Locale.ENGLISH
    ).format(java.util.Calendar.getInstance().time)
    
    var filename = "$albumName $dateStr"
    // The lazy block creates the folder on its first access, which happens on the next line.
    val outputDir = lazy { java.io.File(activity.filesDir, "audio").apply { mkdirs() } }
    
    activity.outputFile = java.io.File(outputDir.value, "$filename.mp3")

    var counter = 1
    // Each pass feeds the already suffixed name back into withIndexSuffix with a counter that
    // starts at 1 and grows by one per pass.
    while (activity.outputFile!!.exists()) {
        filename = activity.withIndexSuffix(counter, filename)
        activity.outputFile = java.io.File(outputDir.value, "$filename.mp3")
        counter++
    }

    // Copy the pack file and tag the audio file
    val tmpFile = java.io.File(activity.filesDir, MainActivity.TMP_RECORD)
    val outputFile = activity.outputFile
    if (outputFile != null) {
        val appContext = activity.applicationContext
        val midiTimestamp = System.currentTimeMillis()
        // The same timestamp names the MIDI file and is stored as the track_number tag.
        val midiFile = activity.pack!!.getMidiFile(appContext, midiTimestamp.toString())
        
        val externalUri = activity.pack!!.saveFile.resolve(appContext) as java.io.File
        try {
            // An existing MIDI file is overwritten. A copy failure is printed and tagging
            // continues.
            externalUri.copyTo(midiFile, true)
        } catch (e: java.io.IOException) {
            e.printStackTrace()
        }
        
        var mp3File: Mp3Info? = null
        var saved = false
        try {
            mp3File = Mp3Tagger.read(tmpFile)
        } catch (e: java.io.IOException) {
            e.printStackTrace()
        }
        
        // When reading fails, nothing is written to the output and the temporary file is kept.
        if (mp3File == null) {
            android.util.Log.i("NULL", "NULL")
        } else {
            val audioTag = AudioTag("name")
            audioTag.put("album", albumName)
            audioTag.put("track_number", midiTimestamp)
            try {
                // saved becomes true only after write returns without throwing.
                Mp3Tagger.write(tmpFile, outputFile, mp3File, audioTag)
                saved = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Deleted only once the tagged output file is written.
        if (saved) tmpFile.delete()
    }

    // Notify that tagging is complete
    onFinished()
}
