/*
 * Suspend body that decrements a shared counter; the run that takes it to zero or below fires the
 * activity's loading callback, then cancels and clears its timer job.
 */
package app.ui

import com.calnebex.ralnovik.activities.AdLoadingActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class AdLoadingCoroutine(
    private val counter: Ref.IntRef,
    private val activity: AdLoadingActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val remain = --counter.element
        if (remain <= 0) {
            activity.loadingCallback.invoke()
            activity.timerJob?.cancel(null)
            activity.timerJob = null
        }
    }

}
