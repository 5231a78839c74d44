/*
 * Downloads the loading activity's pack MIDI with the application context; LoadProjectCoroutine
 * launches and joins it when the MIDI file is missing.
 */
package app.ui

import com.calnebex.ralnovik.activities.LoadingActivity
import kotlinx.coroutines.CoroutineScope

class PackLoadCoroutine(val activity: LoadingActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val pack = activity.pack
        val context = activity.applicationContext
        pack.downloadMidi(context)
    }
}
