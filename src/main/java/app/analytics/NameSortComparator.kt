package app.analytics

import app.pack.Pack2
import java.io.File

/**
 * Sort orders by kind: 4 files oldest first (lastModified), 11 packs newest first (date; packs
 * without a date last), any other kind by name. The companion object sorts by name.
 */
class NameSortComparator(val kind: Int) : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        4 -> (a as File).lastModified().compareTo((b as File).lastModified())
        11 -> compareValues((b as Pack2).date, (a as Pack2).date)
        else -> byName(a, b)
    }

    companion object : Comparator<Any?> {
        override fun compare(a: Any?, b: Any?): Int = byName(a, b)

        private fun nameOf(x: Any?): String = when (x) {
            is File -> x.name
            is Pack2 -> x.name
            else -> x.toString()
        }

        fun byName(a: Any?, b: Any?): Int = nameOf(a).compareTo(nameOf(b), ignoreCase = true)
    }
}
