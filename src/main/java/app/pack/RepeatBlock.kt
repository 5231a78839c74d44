/*
 * Runs a suspend block once or repeatedly on the given scope, with optional pauses before the
 * first run and between runs.
 */
package app.pack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun repeatBlock(
    coroutineScope: CoroutineScope,
    delayedBeforeStart: Long,
    block: suspend CoroutineScope.() -> Unit,
    delayedAfterEnd: Long
) {
    if (delayedBeforeStart > 0) {
        delay(delayedBeforeStart)
    }

    // The block runs at least once; for example, delays of 100 and 500 wait 100 ms, then run every
    // 500 ms while the scope is active.
    do {
        block(coroutineScope)

        if (delayedAfterEnd > 0) {
            delay(delayedAfterEnd)
        }
    } while (coroutineScope.isActive && delayedAfterEnd > 0)
}
