/*
 * Holds one value behind the delegate getValue and setValue. Each set first asks beforeChange,
 * which allows every change by default. Only after approval does it store the new value and then
 * call afterChange with the old and new values. Subclasses must implement afterChange, and they
 * can override beforeChange to veto a write and keep the old value.
 */
package app.observable

import kotlin.reflect.KProperty

/**
 * Base for properties whose changes are observed.
 *
 * @param initialValue Initial value of the property.
 */
abstract class ObservableProperty(initialValue: Any?) : PropertySetter {
    private var value = initialValue
    abstract fun afterChange(property: KProperty<*>, oldValue: Any?, newValue: Any?)

    open fun beforeChange(property: KProperty<*>, oldValue: Any?, newValue: Any?): Boolean {
        return true
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
      return value;
    }

    override fun toString(): String {
        return "ObservableProperty(value=$value)"
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        val oldValue = this.value
        if (!beforeChange(property,oldValue,value)) return
        this.value = value
        afterChange(property, oldValue, value)
    }
}
