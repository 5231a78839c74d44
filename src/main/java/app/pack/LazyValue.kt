/*
 * Serves as a property delegate and as a Lazy that computes its value once, using double-checked
 * locking on the instance, and keeps it in a volatile field. setValue can replace the value later.
 */
package app.pack

import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LazyValue<T>(
    private val mode: Int,
    private val initializer: () -> T
): ReadOnlyProperty<Any?, T>, Lazy<T>, ReadWriteProperty<Any?, T> {

    /**
     * Both branches compute the value the same way, so every mode gives the same result.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        when (mode) {
            0x0 -> initValue(thisRef, property)
            else -> {
                cached ?: synchronized(this) {
                    cached ?: initializer().also { cached = it }
                }
            }
        }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        synchronized(this) {
            cached = value
        }
    }

    @Volatile
    private var cached: T? = null

    /**
     * Throws if read before getValue or setValue has stored a non-null value.
     */
    override val value: T
        get() = cached!!

    /**
     * A null from the initializer counts as not initialized, so the initializer runs again on the
     * next read.
     */
    override fun isInitialized(): Boolean = cached != null

    private fun initValue(thisRef: Any?, property: KProperty<*>): T =
        cached ?: synchronized(this) {
            cached ?: initializer().also { cached = it }
        }
}
