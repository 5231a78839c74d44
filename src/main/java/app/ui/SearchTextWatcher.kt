/*
 * Refilters and resorts the adapter's packs on every text change. It keeps catalog packs whose
 * name or title contains the text, ignoring case, and shows the clear button only while text is
 * present.
 */
package app.ui

import app.ui2.PackListAdapter
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import app.pack.Pack2
import app.billing.PackCatalog
import com.calnebex.ralnovik.ext.Pack
import java.util.concurrent.ConcurrentHashMap

class SearchTextWatcher(
    private val clearButton: View,
    private val adapter: PackListAdapter
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        clearButton.visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE

        // Keep packs whose name or title contains the query
        val text = s.toString()
        // The cast requires payload to be that map type. With empty text, contains("") is true, so
        // every pack is kept.
        val allPacks = (PackCatalog.payload as ConcurrentHashMap<String, Pack>).values
        
        val filteredList = allPacks.filter { item ->
            val pack = item as Pack2
            val nameMatch = pack.name.contains(text, ignoreCase = true)
            val titleMatch = pack.title.contains(text, ignoreCase = true)
            nameMatch || titleMatch
        }
        
        // Sort keys, compared in order
        val f1 = SearchFilterFunction(0, text)
        val f2 = SearchFilterFunction(1, text)
        val f3 = SearchFilterFunction(2, text)
        
        val criteriaArray = arrayOf<(Any?) -> Comparable<*>?>(f1, f2, f3)
        
        // Ties on the name-match key fall through to the name index, then the title index.
        val filteredAndSorted = filteredList.sortedWith(
            compareBy(*criteriaArray)
        )
        
        // The whole list is replaced, and every row is redrawn.
        adapter.packs = filteredAndSorted
        adapter.notifyDataSetChanged()
    }

    override fun afterTextChanged(s: Editable) {
    }
}
