/*
 * Adds each reported chunk to a running total and reports that total against max.
 */
package app.ui

import com.calnebex.ralnovik.activities.DownloadPack
import kotlin.jvm.internal.Ref

class DownloadProgressJob(
    private val pack: DownloadPack,
    private val progress: Ref.IntRef,
    private val max: Long,
    private val downloadedCounter: Ref.LongRef
) {

    suspend fun run() {
        // The counter is shared with the caller, so 400 plus a 100 chunk gives 500.
        downloadedCounter.element += progress.element.toLong()
        DownloadPack.updateProgress(pack, downloadedCounter.element, max)
    }
}
