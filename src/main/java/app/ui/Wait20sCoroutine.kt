/*
 * Suspends the caller for 20 000 ms through delay, which can be cancelled.
 */
package app.ui

import kotlinx.coroutines.delay

class Wait20sCoroutine {
    object Constants {
        const val WAIT_20S_MS: Long = 20000L
    }

    suspend fun invoke() {
        delay(Constants.WAIT_20S_MS);
    }
}
