package app.events

import app.pack.ChangeListener

/** Hands a value to each listener of a [ChangeListener] list. */
class ValueEmitter<T>(val listeners: ChangeListener) {
    fun emit(value: T) {
        listeners.notify(value)
    }
}
