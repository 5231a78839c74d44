package listeners

import android.view.View
import com.calnebex.ralnovik.activities.SaveAudioRender

/** SaveAudioRender's ".." row: the folder list goes up to the parent folder. */
class CloseClickListener(private val adapter: SaveAudioRender.FolderAdapter) : View.OnClickListener {
    override fun onClick(view: View?) {
        adapter.navigateTo(adapter.currentFolder.parentFile ?: adapter.externalStorage)
    }
}
