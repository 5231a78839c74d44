/*
 * Asks the input method manager to show the keyboard for the rename screen's name field as an
 * implicit request; if the service is missing, the !! throws NullPointerException, and the scope
 * is not used.
 */
package app.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.calnebex.ralnovik.activities.RenameFileActivity
import kotlinx.coroutines.CoroutineScope

class ShowKeyboardAction(val activity: RenameFileActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val inputMethodManager =
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)!!
        inputMethodManager.showSoftInput(activity.nameEditText, InputMethodManager.SHOW_IMPLICIT)
    }
}
