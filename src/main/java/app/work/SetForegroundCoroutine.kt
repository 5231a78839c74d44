/*
 * Completes the holder's underlying future with the worker's foreground info.
 */
package app.work

import androidx.work.CoroutineWorker

suspend fun FutureHolder.setForegroundCoroutine(worker: CoroutineWorker) {
    underlying.set(worker.getForegroundInfo())
}
