/*
 * Handles the rename screen's buttons according to action. Actions 0 and 1 close the screen, and 1
 * clears focus from the name field first. Any other value renames the current file to the trimmed
 * name plus .mp3 in the same folder, then closes the screen.
 */
package app.ui

import android.view.View
import com.calnebex.ralnovik.activities.RenameFileActivity
import java.io.File

class RenameClickListener(
    val activity: RenameFileActivity,
    val action: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> activity.finish()
            1 -> {
                activity.nameEditText.clearFocus()
                activity.finish()
            }
            else -> {
                var name = activity.nameEditText.text.toString().trim()

                activity.file?.let { file ->
                    if (file.exists()) {
                        val parent = activity.file!!.parentFile?.absolutePath.orEmpty()
                        var newFile = File("$parent/$name.mp3")

                        // A new path equal to the current one is skipped, so the file is never
                        // counted as a clash with itself.
                        if (newFile.absolutePath != activity.file!!.absolutePath) {
                            // Append a counter until the name is free
                            var counter = 1
                            // On each pass, the name goes through
                            // duplicateSuffixRegex.removeCounter and then gets the next number
                            // appended, so it becomes name (1), then name (2), and so on.
                            while (newFile.exists()) {
                                name = activity.duplicateSuffixRegex.removeCounter(name) + " ($counter)"
                                newFile = File("$parent/$name.mp3")
                                counter++
                            }

                            // The file reference changes only when renameTo succeeds. On failure,
                            // the old file is kept.
                            if (activity.file!!.renameTo(newFile)) {
                                activity.file = newFile
                            }
                        }
                    }
                }

                activity.nameEditText.clearFocus()
                activity.finish()
            }
        }
    }
}
