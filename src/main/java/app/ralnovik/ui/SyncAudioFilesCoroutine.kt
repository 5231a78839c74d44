/*
 * Moves files from the app's external music folder into the internal audio folder, then lists the
 * internal folder sorted by name. On the main thread it shows that list in the recycler view. File
 * work runs on the caller's dispatcher.
 */
package app.ralnovik.ui

import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.analytics.NameSortComparator
import app.ui2.AudioFileAdapter
import com.calnebex.ralnovik.ext.RalnoVikActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun syncAudioFiles(
    activity: RalnoVikActivity,
    recyclerView: RecyclerView,
    placeholderView: View
) {
    val folder = File(activity.filesDir, "audio")
    val folderV0 = activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC)

    var list: Array<File>? = null

    // Files are moved only when the internal folder already exists; otherwise nothing is moved and
    // the list stays null.
    if (folder.exists()) {
        // Moves files from the external music folder into the internal audio folder
        if (folderV0 != null && folderV0.exists()) {
            folderV0.listFiles()?.forEach { file ->
                file.copyTo(File(folder, file.name))
                file.delete()
            }
        }

        list = folder.listFiles()?.apply {
            if (size > 1) {
                sortWith(NameSortComparator)
            }
        }
    }

    withContext(Dispatchers.Main) {
        val list = list

        // Unlike loadAudioFiles, a missing or empty list leaves both views' visibility unchanged.
        if (list != null && list.isNotEmpty()) {
            recyclerView.visibility = View.VISIBLE
            placeholderView.visibility = View.GONE

            (recyclerView.adapter as AudioFileAdapter).apply {
                files = ArrayList(list.asList())
                notifyDataSetChanged()
            }
        }
    }
}
