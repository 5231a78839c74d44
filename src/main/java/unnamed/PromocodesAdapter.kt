/*
 * Lists each applied code as its code followed by describe's text, from a copy of the store's
 * list; while attached to a RecyclerView it listens to the store and, on each change, rereads the
 * list and rebinds every row.
 */
package unnamed

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import state.ObservableValue

/** PromocodesControlActivity's list of the promo codes applied in this session, kept up to date while shown. */
class PromocodesAdapter(private val activity: Activity, private val store: ObservableValue<List<PromocodeResponse>>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read once at creation: a change made before the adapter is attached shows only after a later
     * change fires the listener.
     */
    private var items = store.value

    private val listener: (Any?) -> Unit = {
        items = store.value
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        store.listeners.add(listener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        store.listeners.remove(listener)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(TextView(activity)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val answer = items[position]
        (holder.itemView as TextView).text = "${answer.promocode}: ${ApplyCallback.describe(answer)}"
    }
}
