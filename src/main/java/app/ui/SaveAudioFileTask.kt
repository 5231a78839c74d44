/*
 * Copies the recorded file into the shared Music collection through MediaStore, then marks the
 * save activity as saved and finishes it; a wrapper class exposes the suspend function as a
 * coroutine block. Before copying it may run a step on the main dispatcher, and it returns early
 * when there is no output file. It shows progress on the UI thread, inserts a MediaStore row and
 * streams the file into it. Failures go to Crashlytics rather than being thrown. Below API 29
 * without write permission, it only requests the permission and leaves the activity open.
 */
package app.ui

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.protobuf.w0_2
import app.dispatch.TaskRunner
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.SaveAudioFileActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The save step as a coroutine block: `w0_2.v(activity, Dispatchers.IO, SaveAudioFileTask(activity))`. */
class SaveAudioFileTask(private val activity: SaveAudioFileActivity) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused; the block delegates straight to saveAudioFile.
     */
    override suspend fun invoke(scope: CoroutineScope) = saveAudioFile(activity)
}

// Copies the rendered file into the public music folder, then closes the activity
suspend fun saveAudioFile(activity: SaveAudioFileActivity) {
    // When the check fails, runSaveStepOnMain runs on the main dispatcher and execution continues
    // below afterwards.
    if (!w0_2.q()) {
        withContext(Dispatchers.Main) {
            runSaveStepOnMain(activity)
        }
    }

    // A missing file reference and a missing file on disk both end like a success, with saved set
    // to true and the activity finished, but nothing is copied.
    val outputFile = activity.outputFile ?: run {
        activity.saved = true
        activity.finish()
        return
    }
    if (!outputFile.exists()) {
        activity.saved = true
        activity.finish()
        return
    }

    // 0 is PackageManager.PERMISSION_GRANTED. From Android Q onward this result is ignored,
    // because inserting with a relative_path needs no storage permission.
    val permissionGranted = ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == 0
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || permissionGranted) {
        // The progress bar takes the place of the dialog's content while the file is copied.
        activity.runOnUiThread(TaskRunner(activity, 15))
        // The directory is only used for the pre-Q _data path, and the result of mkdirs is not
        // checked.
        val storageDir = java.io.File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
            "RalnoVikRecords"
        )
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            // The keys are raw MediaStore column names. Title, display name and MIME type are
            // always set, plus either an absolute _data path before Q or a relative_path from Q
            // on.
            val values = ContentValues(4).apply {
                put("title", outputFile.name)
                put("_display_name", outputFile.name)
                put("mime_type", "audio/mp3")
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    put("_data", storageDir.absolutePath + "/" + outputFile.name)
                } else {
                    put("relative_path", Environment.DIRECTORY_MUSIC + "/RalnoVikRecords")
                }
            }
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Legacy path for API 28 and below
                    val contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    // insert may return null, and openOutputStream may too. In either case nothing
                    // is copied and no toast appears, but the activity still finishes below.
                    val newUri = activity.contentResolver.insert(contentUri, values)
                    if (newUri != null) {
                        val outputStream = activity.contentResolver.openOutputStream(newUri)
                        if (outputStream != null) {
                            // use closes both streams even when copyTo throws.
                            outputStream.use { os -> java.io.FileInputStream(outputFile).use { it.copyTo(os) } }
                            // The toast is posted on Main because the block is meant to run on
                            // Dispatchers.IO.
                            withContext(Dispatchers.Main) { Toast.makeText(activity, activity.getString(R.string.audio_saved), Toast.LENGTH_SHORT).show() }
                        }
                    }
                } else {
                    // MediaStore.Audio.Media.getContentUri path for API 29+
                    val contentUri = MediaStore.Audio.Media.getContentUri("external")
                    // Same null handling as the pre-Q branch: with no row or no stream, nothing is
                    // copied and no toast appears.
                    val newUri = activity.contentResolver.insert(contentUri, values)
                    if (newUri != null) {
                        val outputStream = activity.contentResolver.openOutputStream(newUri)
                        if (outputStream != null) {
                            outputStream.use { os -> java.io.FileInputStream(outputFile).use { it.copyTo(os) } }
                            withContext(Dispatchers.Main) { Toast.makeText(activity, activity.getString(R.string.audio_saved), Toast.LENGTH_SHORT).show() }
                        }
                    }
                }
            } catch (e: Exception) {
                // The exception is recorded and swallowed, so execution still reaches the saved
                // flag and finish below.
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        } else {
            // When storage is not mounted, nothing is written; the event is only recorded.
            FirebaseCrashlytics.getInstance().recordException(
                Exception("External storage is not writable")
            )
        }
        // Every outcome of the permitted branch ends here, including failed or skipped copies.
        activity.saved = true
        activity.finish()
    } else {
        // Permission not granted below API 29 - request it
        ActivityCompat.requestPermissions(
            activity,
            arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
            112
        )
    }
}
