/*
 * Extends LinkedHashSet and keeps the items list in step with the set. Every override changes the
 * set first, touches items only when the set itself changed, and holds the instance's lock while
 * doing so.
 */
package app.ralnovik.ui

// Set that keeps insertion order and mirrors its elements in an indexable list.
class OrderedUniqueSet : LinkedHashSet<Any?>() {

    /**
     * Gives lookup by position, which a set lacks. Readers on other threads should lock on this
     * set, as PromoAdapter does.
     */
    val items = ArrayList<Any?>()

    @Synchronized
    override fun add(element: Any?): Boolean {
        return if (super.add(element)) {
            items.add(element)
        } else {
            false
        }
    }

    @Synchronized
    override fun addAll(elements: Collection<Any?>): Boolean {
        var added = false

        elements.forEach { item ->
            if (add(item)) {
                added = true
            }
        }

        return added
    }

    @Synchronized
    override fun clear() {
        super.clear()

        items.clear()
    }

    @Synchronized
    override fun remove(element: Any?): Boolean {
        return if (super.remove(element)) {
            items.remove(element)
        } else {
            false
        }
    }

    @Synchronized
    override fun removeAll(elements: Collection<Any?>): Boolean {
        // Converting to a set makes each membership check constant-time for both the set and the
        // list removal.
        val set = elements.toSet()

        return if (super.removeAll(set)) {
            items.removeAll(set)
            true
        } else {
            false
        }
    }

    @Synchronized
    override fun retainAll(elements: Collection<Any?>): Boolean {
        val set = elements.toSet()

        return if (super.retainAll(set)) {
            items.retainAll(set)
        } else {
            false
        }
    }
}
