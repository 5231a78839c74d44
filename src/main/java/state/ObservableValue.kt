package state

import app.events.ValueEmitter
import app.pack.ChangeListener

/**
 * A value that tells its listeners when it changes. A listener is a Runnable, a Function0 or a Function1 that
 * gets the new value (see [ChangeListener]).
 */
open class ObservableValue<T>(initial: T) {
    val listeners = ChangeListener()

    val emitter = ValueEmitter<T>(listeners)

    @Volatile
    open var value: T = initial
        set(value) {
            val changed = field != value
            field = value
            if (changed) emitter.emit(value)
        }

    fun get(): T = value

    fun set(value: T) {
        this.value = value
    }

    fun update(value: T) {
        this.value = value
    }
}
