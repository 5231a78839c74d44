/*
 * Suspends the caller for 25 000 ms through delay, which can be cancelled.
 */
package app.ui

import kotlinx.coroutines.delay

class Wait25sCoroutine {
    object Constants {
        const val WAIT_25S_MS: Long = 25000L
    }
    suspend fun invoke() {
        delay(Constants.WAIT_25S_MS);
    }
}
