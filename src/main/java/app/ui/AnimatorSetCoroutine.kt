/*
 * Suspend body that starts the given AnimatorSet on the main dispatcher, because Android animators
 * may only run on Looper threads.
 */
package app.ui

import android.animation.AnimatorSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AnimatorSetCoroutine(private val set: AnimatorSet) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.Main) {
            set.start()
        }
    }
}
