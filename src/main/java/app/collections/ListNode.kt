/*
 * Keeps nodes of a concurrent doubly linked list whose prev and next links sit in volatile fields
 * changed only through the companion's field updaters. A next link holding ListMarkers.CLOSED
 * reads as no successor, so getNext gives null both for the tail and for a closed link. remove
 * splices a node out by joining its nearest live neighbours, and starts over when either of them
 * is removed meanwhile.
 */
package app.collections

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

abstract class ListNode(head: ListSegment) {
    @Volatile
    private var `_prev$volatile`: Any? = head

    @Volatile
    private var `_next$volatile`: Any? = null

    fun getNext(): ListNode? {
        val next = nextUpdater.get(this)
        return if (next === ListMarkers.CLOSED) null else next as ListNode?
    }

    fun clearPrev() = prevUpdater.set(this, null)

    abstract val isRemoved: Boolean

    // Unlinks this node by joining its nearest live neighbours
    fun remove() {
        // A node with no successor is never unlinked, so the tail always stays in the list.
        if (getNext() == null) return

        remove1@ while (true) {
            var prev = prevUpdater[this] as ListNode?

            while (prev != null && prev.isRemoved)
                prev = prevUpdater[prev] as ListNode?

            var next: ListNode = getNext()!!

            while (next.isRemoved)
                next = next.getNext() ?: break

            while (true) {
                val next1 = prevUpdater[next]
                val newPrev = if (next1 == null) null else prev
                do {
                    if (prevUpdater.compareAndSet(next, next1, newPrev)) {
                        if (prev != null)
                            nextUpdater.set(prev, next)
                        // A neighbour removed while the links were being set would leave a stale
                        // link, so the whole search is repeated.
                        if (next.isRemoved && next.getNext() != null || prev != null && prev.isRemoved)
                            continue@remove1
                        return
                    }
                } while (prevUpdater[next] === next1)
            }
        }
    }

    companion object {
        /**
         * The field name strings must match the declared backing fields exactly, or newUpdater
         * throws when the companion is loaded.
         */
        val prevUpdater: AtomicReferenceFieldUpdater<ListNode, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(
                ListNode::class.java,
                Any::class.java,
                "_prev\$volatile"
            )
        val nextUpdater: AtomicReferenceFieldUpdater<ListNode, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(
                ListNode::class.java,
                Any::class.java,
                "_next\$volatile"
            )
    }
}
