/*
 * Shows one plain TextView row per address, from a copy of the client's ips list taken at
 * construction and again by each refresh, which TestCallback calls after its test call.
 */
package unnamed

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.server.ApiHolder

/** NetworkActivity's list of the addresses the app has reached its server at (ServerClient.ips). */
class IpsAdapter(private val state: ApiHolder) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items = snapshot()

    /**
     * The copy is taken while holding the list's monitor, so rows come from a fixed list rather
     * than the live one.
     */
    private fun snapshot(): List<String> = synchronized(state.client.ips) { state.client.ips.toList() }

    fun refresh() {
        items = snapshot()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(TextView(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = items[position]
    }
}
