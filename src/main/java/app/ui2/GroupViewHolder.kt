/*
 * Holder for one pack group row: a title, a horizontal pack list, and a label that marks every
 * pending pack of the group as viewed when clicked.
 */
package app.ui2

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.billing.PackCatalog
import com.calnebex.ralnovik.R

import java.util.HashMap

class GroupViewHolder(
        val adapter: MainAdapter,
        view: View
) :GenericViewHolder(view) {

    /**
     * Index into adapter.adapters that MainAdapter resets on each bind, so the click listener
     * always acts on the group that is currently shown.
     */
    var groupPosition = 0
    val titleView = view.findViewById<TextView>(R.id.title)!!
    val packsView = view.findViewById<RecyclerView>(R.id.pack_list)!!
    val newLabel = view.findViewById<View>(R.id.new_view)!!
    /**
     * Grid managers cached by span count, so rebinding to the same limit reuses one instance.
     */
    val layoutManagers = HashMap<Int, GridLayoutManager>()

    init {
        newLabel.setOnClickListener { v ->
            val queue = adapter.adapters[groupPosition].packSource
            queue.pending.map { (queue.packBase as PackCatalog).findPack(it) }
                .forEach { it.setAsViewed(true) }
        }
    }

}
