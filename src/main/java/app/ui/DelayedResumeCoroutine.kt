/*
 * Suspends for 15 seconds; callers can cancel it to end the wait early.
 */
package app.ui

import kotlinx.coroutines.delay

internal suspend fun DelayedResumeCoroutine() {
    delay(15000L)
}
