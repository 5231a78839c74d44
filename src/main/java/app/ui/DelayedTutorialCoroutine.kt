/*
 * Builds a coroutine block whose only work is to suspend for 6000 ms.
 */
package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

fun delayTutorial(): suspend CoroutineScope.() -> Unit = {
    delay(6000L)
}
