/*
 * Builds a coroutine block that asks InputMethodManager to show the soft keyboard for the
 * activity's nameEditText; the !! throws if the service lookup returns null.
 */
package app.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.calnebex.ralnovik.activities.SaveAudioFileActivity
import kotlinx.coroutines.CoroutineScope

fun showKeyboard(activity: SaveAudioFileActivity): suspend CoroutineScope.() -> Unit = {
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)!!.showSoftInput(
        activity.nameEditText, InputMethodManager.SHOW_IMPLICIT
    )
}
