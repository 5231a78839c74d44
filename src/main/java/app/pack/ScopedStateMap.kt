package app.pack

import app.analytics.BasePackHandler

/**
 * The pack catalogue: style name -> queue of pack names. The map itself records every pack name
 * once per style; `scope` holds the queues the menu shows, in the order styles were added.
 */
class ScopedStateMap : LinkedHashMap<String, NameQueue>() {
    val scope = LinkedHashMap<String, NameQueue>()

    // Run once the set is loaded and becomes the catalogue's current set
    val listener = ChangeListener()

    fun getOrCreateState(name: String, map: MutableMap<String, NameQueue>, owner: BasePackHandler): NameQueue =
        map.getOrPut(name) { NameQueue(name, owner) }

    // Takes over the listeners of the set this one replaces
    fun adoptListener(old: ChangeListener) {
        for (l in old) if (!listener.contains(l)) listener.add(l)
    }
}
