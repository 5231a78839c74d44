package listeners

import android.view.View
import com.calnebex.ralnovik.activities.SaveAudioRender

/** A child folder row of SaveAudioRender: [position] is the row counted with the ".." row, so child position - 1. */
class FolderClickListener(private val adapter: SaveAudioRender.FolderAdapter, private val position: Int) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        adapter.childFolders?.getOrNull(position - 1)?.let { adapter.navigateTo(it) }
    }
}
