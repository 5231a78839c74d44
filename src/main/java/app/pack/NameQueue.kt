/*
 * Keeps an ordered list of pending names without duplicates and runs a change listener each time a
 * name is added. Queues compare and hash by their own name only.
 */
package app.pack

import app.analytics.BasePackHandler
import java.util.LinkedList

class NameQueue(val name: String, val packBase: BasePackHandler, var limit: Int = 1) {
    val pending = LinkedList<String>()

    fun canAdd(name: String): Boolean = !pending.contains(name)

    /**
     * Here name is the parameter, not the queue's name; a duplicate returns false and does not
     * fire onChange.
     */
    fun enqueue(name: String): Boolean = if (!pending.contains(name)) {
        pending.add(name)
        onChange.run()
        true
    }
    else false

    val onChange = ChangeListener()

    override fun equals(other: Any?): Boolean {
        return other is NameQueue && name == other.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return name
    }
}
