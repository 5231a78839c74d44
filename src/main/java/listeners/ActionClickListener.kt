package listeners

import android.view.View
import android.widget.Toast
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.SaveAudioRender
import java.io.File
import java.io.IOException

/**
 * SaveAudioRender's save button: copies the render into the folder shown, named as typed (else the suggested
 * name) with the render's extension, then closes the screen (which removes the render).
 */
class ActionClickListener(private val activity: SaveAudioRender) : View.OnClickListener {
    override fun onClick(view: View?) {
        val render = activity.renderFile ?: return
        val folder = activity.folderAdapter?.currentFolder ?: return
        val typed = activity.fileNameView?.text?.toString()?.trim().orEmpty()
        val name = typed.ifEmpty { activity.fileNameView?.hint?.toString().orEmpty() }
        try {
            render.copyTo(File(folder, "$name.${render.extension}"), overwrite = true)
            Toast.makeText(activity, R.string.render_saved, Toast.LENGTH_SHORT).show()
            activity.finish()
        } catch (e: IOException) {
            Toast.makeText(activity, R.string.sry_cant_write, Toast.LENGTH_SHORT).show()
        }
    }
}
