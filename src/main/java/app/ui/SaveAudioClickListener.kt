/*
 * Handles the save-audio screen's buttons, with one listener per mode: 0 closes the screen, 1
 * opens name editing, 2 shares the output file, 3 starts the export, 4 clears the field's focus,
 * and any other mode applies the typed name. Mode 1 hides the header and shows the content layout,
 * and FocusListener kind 1 does the opposite when its field loses focus.
 */
package app.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.datastore.preferences.protobuf.w0_2
import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import helpers.CoroutineHelper
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.SaveAudioFileActivity
import utils.getNameWithoutDots
import kotlinx.coroutines.Dispatchers

class SaveAudioClickListener(
    val activity: SaveAudioFileActivity,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                activity.finish()
            }
            2 -> {
                val outputFile = activity.outputFile
                // Nothing happens when there is no output file or it no longer exists.
                if (outputFile != null && outputFile.exists()) {
                    try {
                        val builder = Intent(Intent.ACTION_SEND)
                        // Other apps get the file as a content URI with a read grant. Any
                        // exception is shown in a toast on the UI thread.
                        val fileProviderUri = FileProvider.getUriForFile(
                            activity,
                            "com.calnebex.ralnovik.provider",
                            activity.outputFile!!
                        )
                        val intent = Intent.createChooser(
                            builder.putExtra(Intent.EXTRA_STREAM, fileProviderUri)
                                .setType("audio/mp3")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            activity.resources.getString(R.string.share_file)
                        )
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        activity.runOnUiThread { Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show() }
                    }
                }
            }
            1 -> {
                // Without an output file the click is ignored; otherwise the field starts from the
                // file's name as getNameWithoutDots returns it.
                if (activity.outputFile != null) {
                    activity.nameEditText.setText(
                        activity.outputFile!!.getNameWithoutDots(),
                        TextView.BufferType.EDITABLE
                    )
                    val binding = activity.binding
                    binding.headerLayout.visibility = View.GONE
                    binding.contentLayout.visibility = View.VISIBLE
                    // Focus is requested first, and the keyboard call goes to
                    // CoroutineHelper.runDelayed with a 300 ms delay.
                    activity.nameEditText.requestFocus()
                    CoroutineHelper.runDelayed(
                        activity.nameEditText,
                        showKeyboard(activity),
                        300L
                    )
                }
            }
            3 -> {
                // exported guards the export: only a click made while it is false logs the event
                // and starts SaveAudioFileTask, and it is set true afterwards whether or not this
                // click started anything. A name still being edited is applied before the task is
                // handed off.
                if (!activity.exported) {
                    AnalyticsLogger.trackEvent(
                        activity,
                        AnalyticsEvent.app_record_button_save_click
                    )
                    if (activity.nameEditText.isFocused) {
                        activity.applyNewName()
                    }
                    w0_2.v(
                        activity,
                        Dispatchers.IO,
                        SaveAudioFileTask(activity)
                    )
                    SaveAudioFileActivity.saveInProgress = true
                }
                activity.exported = true
            }
            4 -> {
                // This only clears the field's focus; any reaction comes from the field's
                // focus-change listener.
                activity.nameEditText.clearFocus()
            }
            else -> {
                activity.applyNewName()
            }
        }
    }
}
