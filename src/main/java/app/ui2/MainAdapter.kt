/*
 * Builds the main screen list: position 0 is a banner, and each later position shows one pack
 * group from PackCatalog.packSet.scope. The constructor creates one PackAdapter per group, and
 * each bind swaps that adapter into whichever GroupViewHolder row is being bound. All inner lists
 * share one view pool. Binding maps position p to group p - 1, sets the title and label, then fits
 * a horizontal grid whose span count is the group's limit.
 */
package app.ui2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.billing.PackCatalog

import com.calnebex.ralnovik.R

import java.util.ArrayList

class MainAdapter : RecyclerView.Adapter<GenericViewHolder>() {

    private val viewPool = RecyclerView.RecycledViewPool()
    val adapters = ArrayList<PackAdapter>()

    init {
        PackCatalog.packSet.scope.values.forEach {
            val adapter = PackAdapter(it)
            adapters.add(adapter)
        }
    }

    /**
     * Adds one row for the banner, so three groups give a count of 4.
     */
    override fun getItemCount() = adapters.size + 1

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> 0
            else -> 1
        }
    }

    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        // Position 0 gives i = -1 and returns because the banner needs no binding, while position
        // 3 binds group 2.
        val i = position - 1

        if (i < 0) return

        holder as GroupViewHolder

        val packListView = holder.packsView

        holder.groupPosition = i

        val groupAdapter = holder.adapter.adapters[i] as PackAdapter

        val queue = groupAdapter.packSource

        holder.titleView.text = queue.name

        // The group named New hides its label but keeps the label's space.
        holder.newLabel.visibility = if (queue.name == "New") View.INVISIBLE else View.VISIBLE

        // The first bind sets the group's adapter, and later binds swap in another group's adapter
        // without asking to recycle the existing views.
        if (packListView.adapter == null) {
            packListView.adapter = holder.adapter.adapters[i] as RecyclerView.Adapter<GenericViewHolder>
        } else {
            packListView.swapAdapter(holder.adapter.adapters[i] as RecyclerView.Adapter<GenericViewHolder>, false)
        }

        val spanCount = groupAdapter.packSource.limit

        // Returns early when the current grid already has this span count, for example a limit of
        // 2 on a 2-span grid. The initial LinearLayoutManager always falls through to the grid
        // setup.
        if (packListView.layoutManager != null) {
            if (packListView.layoutManager is GridLayoutManager) {
                if ((packListView.layoutManager as GridLayoutManager).spanCount == spanCount)
                    return
            }
        }

        // Reuses this holder's cached grid for the span count, or creates and caches one.
        packListView.layoutManager = holder.layoutManagers.getOrPut(spanCount) {
            GridLayoutManager(holder.itemView.context, spanCount, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): GenericViewHolder {
        // Only position 0 has view type 0, so it alone gets the banner holder.
        if (viewType == 0) {
            return BannerViewHolder(group)
        }

        val groupView = LayoutInflater
                .from(group.context)
                .inflate(R.layout.item_pack_list, group, false)
                .apply {
                    findViewById<RecyclerView>(R.id.pack_list)!!.apply {
                        // Every inner list shares this pool, so pack views can move between group
                        // rows.
                        setRecycledViewPool(viewPool)
                        setItemViewCacheSize(2)
                        itemAnimator = null
                        // This layout is replaced by a horizontal grid on the first bind.
                        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    }
                }

        return GroupViewHolder(this, groupView)
    }

}
