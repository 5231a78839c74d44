package app.pack

/**
 * A list of change listeners. A listener is a Runnable, a Function0, or a Function1 that gets the
 * notified value. run() calls them all with no value.
 */
class ChangeListener : ArrayList<Any>(), Runnable {

    override fun run() = notify(null)

    @Suppress("UNCHECKED_CAST")
    fun notify(arg: Any?) {
        // A copy, so a listener may remove itself while being called.
        for (listener in toTypedArray()) {
            when (listener) {
                is Runnable -> listener.run()
                is Function0<*> -> listener.invoke()
                is Function1<*, *> -> (listener as (Any?) -> Any?).invoke(arg)
            }
        }
    }
}
