/*
 * Runs the chosen action on the item's audio file and then dismisses the popup in every branch,
 * whether the action succeeded, failed or did nothing.
 */
package app.ralnovik.ui2

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.core.content.FileProvider
import app.audio.PackPreviewPlayer
import app.popup.AnchoredPopup
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.components.RenderPlayerItem
import java.io.FileNotFoundException

/**
 * Handles the buttons of a render item's popup menu.
 * action: 0 = share, 1 = rename, 2 = delete.
 */
class RenderItemClickListener(
    private val item: RenderPlayerItem,
    private val dialog: AnchoredPopup,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // A missing or absent file throws FileNotFoundException inside the try, so every
                // share failure ends in a long toast showing the exception message.
                item.also { renderItem ->
                    try {
                        (renderItem.audioFile?.takeIf { it.exists() } ?: throw FileNotFoundException("audio file not found")).let {
                            // The file is exposed through a FileProvider content URI; the
                            // read-grant flag lets the chosen app open it, and the new-task flag
                            // is needed because the item's context need not be an activity.
                            renderItem.context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(renderItem.context, "com.calnebex.ralnovik.provider", it))
                                .setType("audio/mp3")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share render audio file"))
                        }
                    } catch (e: Exception) {
                        Toast.makeText(renderItem.context, e.message, Toast.LENGTH_LONG).show()
                    }
                }
                dialog.dismiss()
            }
            1 -> {
                // Rename does nothing when the file is missing; otherwise it hands the file's
                // absolute path to the rename screen.
                item.also { renderItem ->
                    renderItem.audioFile?.takeIf { it.exists() }?.let {
                        renderItem.context.startActivity(Intent().setClassName(renderItem.context, RENAME_ACTIVITY)
                            .putExtra("absolutePath", it.absolutePath)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
                dialog.dismiss()
            }
            else -> {
                item.also { renderItem ->
                    try {
                        // The chain is null when the file is missing, does not exist or delete()
                        // returns false, and all three cases throw the same not-found error.
                        renderItem.audioFile?.takeIf { it.exists() }?.takeIf { it.delete() }?.also {
                            // The adapter list is updated only when the item's context is a
                            // MenuActivity, while the preview player is stopped after every
                            // successful delete.
                            if (renderItem.context is MenuActivity) (renderItem.context as MenuActivity).getPackAdapter().removeFile(it, renderItem.context as MenuActivity)

                            PackPreviewPlayer.stop()

                            // The MIDI file is keyed by pack and project number. It is removed only
                            // when both are known and it exists.
                            renderItem.pack?.also { pack -> renderItem.projectNumber?.let { projectNumber -> pack.getMidiFile(renderItem.context, projectNumber.toString()).let { if (it.exists()) it.delete() } } }
                        } ?: throw FileNotFoundException("audio file not found")
                    } catch (e: Exception) {
                        // Failures are both logged and shown as a toast.
                        e.printStackTrace()
                        Toast.makeText(renderItem.context, e.message, Toast.LENGTH_LONG).show()
                    }
                }
                dialog.dismiss()
            }
        }
    }
}

/** The rename dialog, named rather than linked so this row does not need that activity's code to build. */
private const val RENAME_ACTIVITY = "com.calnebex.ralnovik.activities.RenameFileActivity"
