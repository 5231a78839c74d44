/*
 * Suspends for the given milliseconds, then runs the block with the supplied scope as its
 * receiver.
 */
package app.pack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun delayedBlock(
    coroutineScope: CoroutineScope,
    delay: Long,
    block: suspend CoroutineScope.() -> Unit
) {
    delay(delay)
    block(coroutineScope)
}
