/*
 * Shows the main activity's tip, then makes its click target respond to clicks.
 */
package app.ui

import com.calnebex.ralnovik.activities.MainActivity

internal fun EnableBindingClickCoroutine(activity: MainActivity) {
    activity.showTip()
    activity.binding.clickTarget.setClickable(true)
}
