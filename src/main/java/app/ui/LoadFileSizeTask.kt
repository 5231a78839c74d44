package app.ui

import com.calnebex.ralnovik.activities.SaveAudioFileActivity
import kotlinx.coroutines.CoroutineScope
import utils.getNameWithoutDots

/**
 * Shows the name of the output file in the title view.
 */
class LoadFileSizeTask(private val activity: SaveAudioFileActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The "!!" throws if outputFile is null, and this view update must run on the main thread.
        activity.binding.titleView.text = activity.outputFile!!.getNameWithoutDots()
    }
}
