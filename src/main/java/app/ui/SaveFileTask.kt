package app.ui

import com.calnebex.ralnovik.activities.SaveAudioFileActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switches to the main thread to update the title view.
 */
@Suppress("unused")
class SaveFileTask(private val activity: SaveAudioFileActivity) : suspend () -> Unit {
    override suspend fun invoke() {
        // Switches to Main because LoadFileSizeTask writes the title view.
        withContext(Dispatchers.Main, LoadFileSizeTask(activity))
    }
}
