/*
 * Maps a Pack2 to a sort key chosen by mode. Mode 0 gives 0 when the name contains the query,
 * ignoring case, and 1 otherwise. Modes 1 and 2 give the case-insensitive index of the query in
 * name or title, or −1. Any other mode returns query formatted with a Byte.
 */
package app.ui

import app.pack.Pack2

class SearchFilterFunction(
    private val mode: Int,
    private val query: String
) : (Any?) -> Comparable<*> {
    override fun invoke(p1: Any?): Comparable<*> {
        return when (mode) {
            0 -> {
                val pack = p1 as Pack2
                val title = pack.name
                if (title.contains(query, true)) 0 else 1
            }
            1 -> {
                val pack = p1 as Pack2
                pack.name.indexOf(query, 0, true)
            }
            2 -> {
                val pack = p1 as Pack2
                pack.title.indexOf(query, 0, true)
            }
            else -> {
                val relativeInt = p1 as Byte
                String.format(query, relativeInt)
            }
        }
    }
}
