/*
 * Hides the soft keyboard when a watched view loses focus, choosing the target's class by kind:
 * kind 0 treats it as a RenameFileActivity, and kind 1 treats it as a SaveAudioFileActivity, which
 * also gets its header layout shown in place of the content layout. Gaining focus, or any other
 * kind, does nothing.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.calnebex.ralnovik.activities.RenameFileActivity
import com.calnebex.ralnovik.activities.SaveAudioFileActivity

class FocusListener(val target: Any, val kind: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (kind) {
            0 -> {
                // The cast runs before the focus check, so a target whose class does not match its
                // kind throws ClassCastException even when focus is gained.
                val activity = target as RenameFileActivity
                if (!hasFocus) {
                    val inputMethodManager = activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                    ) as InputMethodManager?
                    inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }

            1 -> {
                val activity = target as SaveAudioFileActivity
                if (!hasFocus) {
                    val binding = activity.binding
                    binding.headerLayout.visibility = View.VISIBLE
                    binding.contentLayout.visibility = View.GONE
                    val inputMethodManager = activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                    ) as InputMethodManager?
                    inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }
    }
}
