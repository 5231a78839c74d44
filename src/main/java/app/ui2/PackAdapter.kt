/*
 * Adapter for one pack group's horizontal list. It copies the group's pending pack names and, on
 * bind, looks each name up in the PackCatalog to give a PackView its pack. It remembers the
 * RecyclerView it is attached to so that new PackViews can size themselves against it.
 */
package app.ui2

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.billing.PackCatalog
import app.pack.NameQueue

import com.calnebex.ralnovik.components.packview.PackView

class PackAdapter(
        var packSource: NameQueue
) : RecyclerView.Adapter<GenericViewHolder>() {

    /**
     * Copy taken at construction, so later changes to packSource.pending do not change the item
     * count.
     */
    var packNames = packSource.pending.toTypedArray()
    /**
     * Non-null only between the attach and detach callbacks.
     */
    private var recyclerView: RecyclerView? = null

    override fun getItemCount() = packNames.size

    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        val packView = holder.itemView as PackView

        val pack = (packSource.packBase as PackCatalog).findPack(packNames[position])

        packView.pack = pack
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): GenericViewHolder {
        val holder = GenericViewHolder(PackView(group.context).apply {
            // Receives null if the adapter is not attached to a list at that moment.
            setDefaultLayoutParams(recyclerView)
        })

        return holder
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)

        recyclerView = rv
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        this.recyclerView = null
    }
}
