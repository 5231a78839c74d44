/*
 * Runs the block at once, with the supplied scope as its receiver.
 */
package app.pack

import kotlinx.coroutines.CoroutineScope

suspend fun runBlock(
    coroutineScope: CoroutineScope,
    block: suspend CoroutineScope.() -> Unit
) {
    block(coroutineScope)
}
