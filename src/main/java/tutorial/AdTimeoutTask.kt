package tutorial

import kotlinx.coroutines.CoroutineScope

/** 15 s after the tutorial-end interstitial was asked for without an answer: reported as not shown. */
class AdTimeoutTask(private val c: TutorialScreen, @Suppress("UNUSED_PARAMETER") unused: Any?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        c.timeoutJob = null
        c.onResult(false)
        c.finish()
    }
}
