package app.ralnovik.ui2

import com.calnebex.ralnovik.components.PlaytimeLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the playtime update of [playtimeLayout] on the main dispatcher.
 */
suspend fun playtimeUpdateJob(playtimeLayout: PlaytimeLayout) {
    // Switches to the main dispatcher because the update touches views.
    withContext(Dispatchers.Main, PlaytimeUpdateContinuation(playtimeLayout, null) as suspend CoroutineScope.() -> Unit)
}
