/*
 * Runs the worker's doWork and completes its future with the result or the throwable.
 */
package app.work

import androidx.work.CoroutineWorker

suspend fun CoroutineWorker.doWorkCoroutine() {
    try {
        future.set(doWork())
    } catch (t: Throwable) {
        future.setException(t)
    }
}
