/*
 * Builds one of two values on demand: mode 0 returns the audio folder under the app's files
 * directory, creating it first, and any other mode wires up the save screen's name input and
 * returns it.
 */
package app.ui

import com.calnebex.ralnovik.activities.SaveAudioFileActivity
import java.io.File

class LazyFactory(val activity: SaveAudioFileActivity, val mode: Int) : kotlin.jvm.functions.Function0<Any> {
    override fun invoke(): Any {
        when (mode) {
            0 -> {
                val dir = File(activity.filesDir, "audio")
                if (!dir.exists()) dir.mkdirs()
                return dir
            }
            else -> {
                // Each call adds one more TrimFileNameWatcher to the same input, so calling this
                // branch twice stacks two watchers.
                val input = activity.binding.nameInput
                input.onFocusChangeListener = FocusListener(activity, 1)
                input.addTextChangedListener(TrimFileNameWatcher(1))
                return input
            }
        }
    }
}
