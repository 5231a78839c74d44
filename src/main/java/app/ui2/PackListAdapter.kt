/*
 * Shows a given list of Pack objects as PackViews, binding each position directly to packs without
 * any catalog lookup. Like PackAdapter, it tracks its attached RecyclerView for the views' layout
 * params.
 */
package app.ui2

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.calnebex.ralnovik.components.packview.PackView
import com.calnebex.ralnovik.ext.Pack

class PackListAdapter : RecyclerView.Adapter<GenericViewHolder>() {

    /**
     * Must be set before the list first asks for its item count.
     */
    lateinit var packs: List<Pack>

    /**
     * Holds the list only between the attach and detach callbacks.
     */
    private var recyclerView: RecyclerView? = null

    override fun getItemCount() = packs.size

    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        val packView = holder.itemView as PackView

        val pack = packs[position]

        packView.pack = pack
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int) = GenericViewHolder(PackView(viewGroup.context).apply {
        setDefaultLayoutParams(recyclerView)
    })

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)

        recyclerView = rv
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        this.recyclerView = null
    }
}
