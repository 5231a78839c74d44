/*
 * Lists the files in the internal audio folder, sorting them by name when there are two or more.
 * On the main thread it then fills the recycler on the menu's second page, or shows that page's
 * placeholder when there are no files. File reading runs on the caller's dispatcher.
 */
package app.ralnovik.ui

import android.view.View
import android.widget.FrameLayout
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import app.analytics.NameSortComparator
import app.ui2.AudioFileAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun loadAudioFiles(holder: MenuLayout) {
    val folder = File(holder.pages[1].context.filesDir, "audio")

    var list: Array<File>? = null

    if (folder.exists()) {
        list = folder.listFiles()?.apply {
            if (size > 1) {
                sortWith(NameSortComparator)
            }
        }
    }

    withContext(Dispatchers.Main) {
        // Copying the captured var into a val lets the compiler smart-cast it to non-null inside
        // this lambda.
        val list = list

        (holder.pages[1] as FrameLayout).run {
            // The page must be a FrameLayout with the RecyclerView as its first child and the
            // placeholder as its second, or these casts throw.
            val recyclerView = this[0] as RecyclerView
            val placeholderView = this[1]

            if (list != null && list.isNotEmpty()) {
                recyclerView.visibility = View.VISIBLE
                placeholderView.visibility = View.GONE

                (recyclerView.adapter as AudioFileAdapter).apply {
                    files = ArrayList(list.asList())
                    notifyDataSetChanged()
                }
            } else {
                // INVISIBLE keeps the recycler's layout space while the placeholder is shown.
                recyclerView.visibility = View.INVISIBLE
                placeholderView.visibility = View.VISIBLE
            }
        }
    }
}
