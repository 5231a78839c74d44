/*
 * Hands its coroutine scope to the loading activity's loadJob and suspends until loadJob returns.
 */
package app.ui

import com.calnebex.ralnovik.activities.LoadingActivity
import kotlinx.coroutines.CoroutineScope

class RunLoadingFlow(val activity: LoadingActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.loadJob(scope)
    }
}
