/*
 * Adapter that shows one RenderPlayerItem row for each File in files. onCreateViewHolder inflates
 * a row, and onBindViewHolder gives it the file at its position.
 */
package app.ui2

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.RenderPlayerItem

import java.io.File
import java.util.ArrayList

class AudioFileAdapter : RecyclerView.Adapter<GenericViewHolder>() {
    /**
     * Must be assigned before the list first asks for getItemCount, otherwise reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var files: ArrayList<File>

    override fun getItemCount() = files.size

    override fun onBindViewHolder(personViewHolder: GenericViewHolder, i: Int) {
        val item = personViewHolder.itemView as RenderPlayerItem
        item.audioFile = files[i]
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): GenericViewHolder {
        return GenericViewHolder(
            (View.inflate(
            viewGroup.context,
            R.layout.view_render_player_item,
            null
        ) as RenderPlayerItem).apply {
            // The view is inflated with a null parent, so layout params are set here: full width
            // and content height.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        })
    }
}
