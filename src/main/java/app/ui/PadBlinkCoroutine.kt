/*
 * After half a second, pulses every inactive pad of a 4×4 grid row by row, one row every 500 ms,
 * using index row*4+col from 0 to 15.
 */
package app.ui

import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.components.launchpad.PadView
import kotlinx.coroutines.delay

internal suspend fun PadBlinkCoroutine(activity: MainActivity) {
    delay(500L)
    repeat(4) {
        repeat(4) { col ->
            val pad = activity.getPad(it * 4 + col)
            if (!pad.active) {
                PadView.startPulse(pad)
            }
        }
        delay(500L)
    }
}
