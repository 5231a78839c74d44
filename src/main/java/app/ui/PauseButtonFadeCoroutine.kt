/*
 * Runs DeviceUtils.fade on the pause button with arguments 1000 and 0.
 */
package app.ui

import device.DeviceUtils
import com.calnebex.ralnovik.activities.MainActivity

internal fun PauseButtonFadeCoroutine(activity: MainActivity) {
    DeviceUtils.fade(activity.binding.pauseButton, 1000L, 0L)
}
